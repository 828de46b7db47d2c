/*
 * Contract for per-context checks of availability, enabled state and operator name.
 */
package app.util3;

import android.content.Context;

public interface EnvironmentChecker {
    boolean isAvailable(Context ctx);

    boolean isEnabled(Context ctx);

    /**
     * 得到运营商名字
     */
    String getOperatorName(Context ctx);

}
