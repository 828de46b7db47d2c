package callback;

/**
 * Push-notification listener that the analytics SDK hands on to its advert adapters
 * (AnalyticsApi.setFCMNotificationListener). No adapter calls it back yet.
 */
public interface FcmNotificationListener {
}
