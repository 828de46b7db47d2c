/*
 * Four constant toolbar labels; as static final String literals, they are inlined at compile time
 * into the code that reads them.
 */
package webviewresources;

/**
 * Texts of the web page toolbar, used as the content descriptions of its buttons. They are plain
 * strings, not resource ids: the packaged resources carry no entries for them.
 */
public final class Strings {
    public static final String selteto_ui_webview_close = "关闭";
    public static final String selteto_ui_webview_back = "后退";
    public static final String selteto_ui_webview_forward = "前进";
    public static final String selteto_ui_webview_refresh = "刷新";

    private Strings() {
    }
}
