/*
 * Builds HTTP request builders for the SDK: forUrl wraps a caller's complete URL unchanged, while
 * forApi puts an API path after the base URL resolved from AppConfig and attaches an encoded
 * common query string. getBaseUrl reads the config on every call, so forApi and getHostTag follow
 * the current overseas and dev flags instead of a cached host.
 */
package http;

import android.net.Uri;
import android.text.TextUtils;

import app.account.AppConfig;

/**
 * Factories for {@link HttpClient.RequestBuilder}: plain GET requests to a full URL, and POST
 * requests to the SDK's own API under {@link #getBaseUrl()}.
 */
public final class HttpRequests {

    /** Built-in API host, used when the config names none. */
    private static final String DEFAULT_BASE_URL = "https://bamboo.example";

    /** Built-in API host of dev builds (is_dev). */
    private static final String DEFAULT_DEV_BASE_URL = "https://bamboo-t1.example";

    private HttpRequests() {
    }

    /**
     * GET request to a full URL, without the common parameters.
     */
    public static HttpClient.RequestBuilder forUrl(String url) {
        return new HttpClient.RequestBuilder(url, false);
    }

    /**
     * POST request to an API path under the base URL. commonParams is an already encoded query
     * string (may be null) that goes into the URL.
     */
    public static HttpClient.RequestBuilder forApi(String path, String commonParams) {
        // The path is appended to the base URL with no separator added, so it must carry its own
        // leading slash; a null commonParams is handed to the builder as it is.
        return new HttpClient.RequestBuilder(getBaseUrl() + path, true).setCommonParams(commonParams);
    }

    /**
     * Base URL of the SDK API. It comes from app_config.json: "bamboo_url" for overseas builds
     * (is_over_sea), "renralix_url" otherwise. Without that key the built-in host is used, its
     * test host in dev builds.
     */
    public static String getBaseUrl() {
        AppConfig config = AppConfig.getInstance();
        String url = config.isOverseas() ? config.getOverseasBrandUrl() : config.getDomesticBrandUrl();
        if (TextUtils.isEmpty(url)) {
            // Example: an overseas dev build whose config lacks the overseas key falls back to the
            // dev host, even when the domestic key is set.
            url = config.isDev() ? DEFAULT_DEV_BASE_URL : DEFAULT_BASE_URL;
        }
        return url;
    }

    /**
     * Host name of the base URL, e.g. "bamboo.example"; "" when it has none.
     */
    public static String getHostTag() {
        String host = Uri.parse(getBaseUrl()).getHost();
        return host == null ? "" : host;
    }
}
