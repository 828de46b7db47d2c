/*
 * Gives callers a fresh, empty LineBreakConfig.Builder on each call.
 */
package app.text;

import android.graphics.text.LineBreakConfig;

public final class LineBreakConfigs {
    public static LineBreakConfig.Builder createBuilder() {
        return new LineBreakConfig.Builder();
    }
}
