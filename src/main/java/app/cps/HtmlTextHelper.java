/*
 * Converts HTML-marked text to a trimmed plain string through Android's Html parser.
 */
package app.cps;

import android.os.Build;
import android.text.Html;

/**
 * 将带 HTML 标记或实体的文案转为纯文本，用于界面展示。
 */
public final class HtmlTextHelper {

    private HtmlTextHelper() {}

    /**
     * Drops the tags and decodes entities: {@code <b>用户协议</b>} gives "用户协议", and
     * {@code &amp;} gives "&amp;". Null gives "".
     */
    public static String toDisplayText(String html) {
        if (html == null || html.isEmpty()) {
            return "";
        }
        CharSequence text;
        // From API 24 the overload that takes a mode is used; legacy mode matches the behaviour of
        // the older single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }
        // Trimming removes the line breaks that block tags such as p leave at the ends.
        return text.toString().trim();
    }
}
