/*
 * Forwards the request through the shared channel lookup with null as the data, so the answer is
 * whatever the loaded channel reports for that key.
 */
package bridge;

import android.app.Activity;

/**
 * In-app review request (extend key "app_write_review"), run by the channel's store.
 */
public class ReviewHelper {
    private final SharedData sharedData;

    public ReviewHelper(SharedData sharedData) {
        this.sharedData = sharedData;
    }

    /**
     * @return true when the channel started its review flow; false when it has none
     */
    public boolean requestReview(Activity activity) {
        return sharedData.askChannel(activity, "app_write_review", null);
    }
}
