/*
 * One method serves both kinds, so implementations tell them apart by the type string before
 * parsing the JSON.
 */
package callback;

/**
 * Receives what the analytics SDK learns while the application starts, as a name and a JSON text:
 * "Referrer" (the registration properties, once the agreement is accepted) and "DeepLink"
 * ({"sdk_source":…,"deepLink":{"status":1,"deepLinkData":uri}}, when an activity is opened by a
 * link).
 */
public interface ApplicationCallback {
    void report(String type, String json);
}
