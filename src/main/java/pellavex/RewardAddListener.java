package pellavex;

/**
 * Outcome of showing a reward ad (RewardAd.show). Every method has an empty default, so an ad
 * implementation calls the ones it knows and a receiver overrides the ones it needs.
 */
public interface RewardAddListener {

    /** The ad is on screen. */
    default void onShow() {
    }

    /** The user earned the reward. */
    default void onReward() {
    }

    /** The ad was closed. */
    default void onClose() {
    }

    /** The ad could not be shown. */
    default void onError(int code, String msg) {
    }
}
