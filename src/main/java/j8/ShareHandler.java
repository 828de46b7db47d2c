/*
 * Contract for starting a share; the handler argument lets one object start the share while
 * another receives its results.
 */
package j8;

import com.base.socializelib.interfcace.ShareLisener;
import com.base.socializelib.share.shareparam.BaseShareParam;

/**
 * Starts one share of the socialize layer. handler is the one that gets the results (usually the
 * receiver itself).
 */
public interface ShareHandler {
    void share(ShareHandler handler, BaseShareParam param, ShareLisener listener);
}
