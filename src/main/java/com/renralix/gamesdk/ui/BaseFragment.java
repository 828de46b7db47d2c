/*
 * Base class for SDK screens hosted as fragments: it gives them a shared root frame, hides the
 * keyboard on touch, and provides navigation helpers and error toasts. onCreate records whether
 * the SDK is initialized. onCreateView then either asks the subclass to fill the content frame
 * through createContent or starts tearing the SDK fragments down. popFragment, removeFragments and
 * closeFragment re-post themselves to the main thread and act on the fragment manager only while
 * the fragment is started and its state is not saved; otherwise they set a flag in a Bundle that
 * the GameWindowManager keeps per class name, and onStart reads, clears and replays those flags.
 * Most lifecycle callbacks are final, so subclasses hook in through createContent, onContentShown,
 * onContentDestroyed and the open-failure overrides.
 */
package com.renralix.gamesdk.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.net.AccountApi;

import app.account.AppConfig;
import app.account.SdkManager;

import log.Logger;

import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;

import app.cps.NetworkMonitor;
import app.cps.ToastUtils;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    /**
     * Context handed to onAttach; null until the fragment is attached.
     */
    public Context context;

    /**
     * This is the parent ViewGroup passed to onCreateView, not the inflated root;
     * setProgressVisible searches it, so that method needs onCreateView to have run first.
     */
    private View containerView;

    /**
     * Snapshot of SDK initialization taken in onCreate. When false, no content is built,
     * onContentDestroyed is skipped and onStart asks to remove the SDK fragments.
     */
    private boolean contentEnabled;
    /**
     * Set by onOpenFailed and never cleared; while set, onStart does not call onContentShown.
     */
    private boolean openFailed;

    /**
     * True between onStart and onStop; the navigation helpers act directly only while it is set
     * and otherwise defer through the cached flags.
     */
    private boolean started;

    /**
     * Keys of the deferred-request flags, written into the per-class cached Bundle and consumed in
     * onStart.
     */
    private final String needPopKey = "KEY_NEED_POP";
    private final String needPopAllKey = "KEY_NEED_POP_ALL";
    private final String needCloseKey = "KEY_NEED_CLOSE";

    /**
     * Hides the soft keyboard on each ACTION_DOWN that reaches the root frame, then returns false
     * so the event is left unconsumed for any other handling.
     */
    private boolean onTouchHideKeyboard(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                //该函数请求隐藏输入法，参数为要隐藏输入法视图的窗口token
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment system adds the returned frame to the
        // container itself.
        FrameLayout rootView = (FrameLayout) inflater.inflate(LayoutRes.renralix_game_sdk_base_fragment, container, false);
        containerView = container;

        rootView.setOnTouchListener(this::onTouchHideKeyboard);

        // Any exception from the subclass's createContent is reported to onOpenFailed with stage
        // "create_view", and the root is still returned so the fragment keeps a view.
        try {

            FrameLayout content = rootView.findViewById(ViewIds.game_sdk_base_content);

            if (contentEnabled) {
                View view = createContent(inflater, content, savedInstanceState);
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
                // When AppConfig reports isAppId1037, setting a click listener makes the content
                // view clickable, so taps on the content are consumed there; the handler itself
                // does nothing.
                if (AppConfig.getInstance().isAppId1037() && view != null) {
                    view.setOnClickListener(BaseFragment::onContentClick);
                }
            } else {
                // Before onStart has run, started is false, so this call stores the pop-all flag
                // instead of acting, and onStart replays it.
                removeFragments();
            }
        } catch (Exception exception) {
            onOpenFailed("create_view", exception);
        }
        return rootView;

    }

    /**
     * Subclasses build their screen into the base content frame passed as container. The returned
     * view may be null, and any thrown exception ends up in onOpenFailed.
     */
    public abstract View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    private static void onContentClick(View view) {

    }

    /**
     * Called from onStart on every start, as long as content is enabled and opening has not
     * failed.
     */
    public void onContentShown() {
    }

    /**
     * Called from onDestroyView, but only when content was enabled.
     */
    public void onContentDestroyed() {
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A retained instance keeps this object and its flags across activity recreation, and
        // onCreate is not run again then, so contentEnabled stays fixed.
        setRetainInstance(true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentEnabled = GameSDKImpl.get().isInitialized();
        Logger.info("BambooBaseFragment", "onCreate: " + contentEnabled);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (!contentEnabled) {
            return;
        }
        onContentDestroyed();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Not final, so subclasses may override it, but an override must call super, because this body
     * sets started and replays deferred requests.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set before the replay so the helpers called below can act at once instead of deferring
        // again.
        started = true;

        GameWindowManager manager = GameSDKImpl.get().getGameWindowManager();
        if (manager != null) {
            // Flags are keyed by simple class name, so all instances of the same subclass share
            // them.
            Bundle fragmentParams = manager.getCachedBundle(getClass().getSimpleName());
            boolean needPop = fragmentParams.getBoolean(needPopKey, false);
            boolean needRemoveAll = fragmentParams.getBoolean(needPopAllKey, false);
            boolean needClose = fragmentParams.getBoolean(needCloseKey, false);
            Logger.info("BambooBaseFragment", "onResume needPop: " + needPop + "  needRemoveAll:" + needRemoveAll);

            // Cleared before acting, so a replayed request that still cannot run writes a fresh
            // flag rather than leaving the old one to fire again on the next start.
            fragmentParams.remove(needPopKey);
            fragmentParams.remove(needPopAllKey);
            fragmentParams.remove(needCloseKey);
            // A pending pop runs first. Remove-all then takes precedence over close, since
            // removeFragments closes this fragment as part of its work.
            if (needPop) {
                popFragment();
            }
            if (needRemoveAll) {
                removeFragments();
            } else if (needClose) {
                closeFragment();
            }
        }
        // For example, if the SDK was uninitialized at onCreate, every start tries to remove the
        // SDK fragments and onContentShown is never called.
        if (!contentEnabled) {
            removeFragments();
        } else if (!openFailed) {
            onContentShown();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Pops the top back stack entry. isStateSaved exists only from API 26, so older versions check
     * started alone, and an IllegalStateException from the pop falls through to the deferred flag.
     */
    public void popFragment() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkManager.getMainHandler().post(this::popFragment);
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        if (started && (Build.VERSION.SDK_INT < 26 || !fragmentManager.isStateSaved())) {
            try {
                fragmentManager.popBackStack();
                return;
            } catch (IllegalStateException ex) {
                Logger.warnWithThrowable("BambooBaseFragment", "登录页面暂不可回退，等待恢复", ex);
            }
        }
        // Not possible right now: remember the request and replay it in onStart
        GameWindowManager manager = getWindowManager();
        if (manager != null) {
            Bundle fragmentParams = manager.getCachedBundle(getClass().getSimpleName());
            fragmentParams.putBoolean(needPopKey, true);
        }
    }

    /**
     * Follows the same threading and deferral rules as popFragment, recording the pop-all flag
     * when it cannot act.
     */
    public void removeFragments() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkManager.getMainHandler().post(this::removeFragments);
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // Closes this fragment first. On API 26+ it then removes every fragment whose class name
        // contains the SDK package; below 26 it pops up to and including the "RenralixBackStack"
        // entry.
        if (started && (Build.VERSION.SDK_INT < 26 || !fragmentManager.isStateSaved())) {
            try {
                closeFragment();

                if (Build.VERSION.SDK_INT >= 26) {
                    List<Fragment> fragments = fragmentManager.getFragments();

                    if (fragments != null) {
                        FragmentTransaction ftra = fragmentManager.beginTransaction();

                        // Matches on a substring of the full class name, so classes in subpackages
                        // are removed too; all removals go into one transaction that is committed
                        // once.
                        for (Fragment fragment : fragments) {
                            if (fragment.getClass().getName().contains("com.renralix.gamesdk")) {
                                ftra.remove(fragment);
                            }
                        }

                        ftra.commit();
                    }

                } else {
                    fragmentManager.popBackStack("RenralixBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                return;
            } catch (IllegalStateException ex) {
                Logger.warnWithThrowable("BambooBaseFragment", "登录页面暂不可移除，等待恢复", ex);
            }
        }
        GameWindowManager manager = getWindowManager();
        if (manager != null) {
            Bundle fragmentParams = manager.getCachedBundle(getClass().getSimpleName());
            fragmentParams.putBoolean(needPopAllKey, true);
        }
    }

    /**
     * Notifies the account object even when closeFragment only deferred the close.
     */
    void closeWindow() {
        closeFragment();
        GameSDKImpl.get().getAccount().onWindowClosed();
    }

    /**
     * Pops the back stack once per entry, using the count read before the loop (three entries give
     * three calls), then detaches this fragment. An unready state or an IllegalStateException
     * defers the request through the close flag.
     */
    public void closeFragment() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkManager.getMainHandler().post(this::closeFragment);
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        if (started && (Build.VERSION.SDK_INT < 26 || !fragmentManager.isStateSaved())) {
            try {
                int backStackEntryCount = fragmentManager.getBackStackEntryCount();

                for (int index = 0; index < backStackEntryCount; index++) {
                    Logger.error("BambooBaseFragment", "close popBackStack : " + backStackEntryCount);
                    fragmentManager.popBackStack();
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.detach(this);
                fragmentTransaction.commit();

                return;
            } catch (IllegalStateException ex) {
                Logger.warnWithThrowable("BambooBaseFragment", "登录页面暂不可关闭，等待恢复", ex);
            }
        }
        GameWindowManager manager = getWindowManager();
        if (manager != null) {
            Bundle fragmentParams = manager.getCachedBundle(getClass().getSimpleName());
            fragmentParams.putBoolean(needCloseKey, true);
        }
    }

    /**
     * May return null; every caller here checks for that before using it.
     */
    GameWindowManager getWindowManager() {
        return GameSDKImpl.get().getGameWindowManager();
    }

    /**
     * Override to change the message passed to notifyLoginFailed.
     */
    protected String getOpenFailureMessage() {
        return "登录窗口打开失败";
    }

    /**
     * A null exception logs an empty error text and skips the unhandled-exception log. With the
     * default shouldCloseOnFailure of false, the failure is only recorded and logged.
     */
    protected void onOpenFailed(String stage, Exception exception) {
        openFailed = true;
        String message = exception == null ? "" : exception.getMessage();
        Logger.error("BambooBaseFragment", "onWindowOpenFailed: fragment=" + getClass().getSimpleName() + ", stage=" + stage + ", error=" + message);
        if (exception != null) {
            Logger.logUnhandled(exception);
        }
        if (!shouldCloseOnFailure()) {
            return;
        }
        GameWindowManager.dismissGuideAsync();
        // The report runs later on the main thread, after the guide dismissal has been requested.
        SdkManager.getMainHandler().post(this::reportOpenFailure);
    }

    protected boolean shouldCloseOnFailure() {
        return false;
    }

    /**
     * If registering the current activity fails, the error is logged and the login failure with
     * code -1 is still reported.
     */
    private void reportOpenFailure() {
        try {
            GameSDKImpl.get().getGameWindowManager().registerCurrentActivity();
        } catch (Exception ex) {
            Logger.logUnhandled(ex);
        }
        GameSDKImpl.get().getAccount().notifyLoginFailed(-1, getOpenFailureMessage());
    }

    /**
     * True when the fragment is detached, hidden or being removed.
     */
    boolean isInactive() {
        return isDetached() || isHidden() || isRemoving();
    }

    /**
     * Picks the toast in this order: the resource mapped from errorCode (-1 means no mapping),
     * then a connection message when the network is down, then the given text, then a generic
     * network error. For example, an unmapped code with the network up and an empty msg shows the
     * generic error.
     */
    public void showRequestError(int errorCode, String msg) {
        int resId = AccountApi.errorCodeToResId(errorCode);

        if (resId != -1) {
            showToastResource(resId);
        } else if (!NetworkMonitor.isNetworkAvailable()) {
            showToastResource(StringRes.renralix_game_sdk_net_net_conn);
        } else if (!TextUtils.isEmpty(msg)) {
            showToastMessage(msg);
        } else {
            showToastResource(StringRes.renralix_game_sdk_net_net_error);
        }
    }

    /**
     * Uses the same precedence as showRequestError.
     */
    public void showRequestFailure(int errorCode, String msg) {
        int resId = AccountApi.errorCodeToResId(errorCode);

        if (resId != -1) {
            showToastResource(resId);
        } else if (!NetworkMonitor.isNetworkAvailable()) {
            showToastResource(StringRes.renralix_game_sdk_net_net_conn);
        } else if (!TextUtils.isEmpty(msg)) {
            showToastMessage(msg);
        } else {
            showToastResource(StringRes.renralix_game_sdk_net_net_error);
        }
    }

    /**
     * Toggles the progress frame between VISIBLE and GONE, and does nothing when the container
     * holds no such view.
     */
    public void setProgressVisible(boolean visible) {
        FrameLayout flPb = containerView.findViewById(ViewIds.fl_game_sdk_base_pb);
        if (flPb == null) {
            return;
        }
        if (visible) {
            flPb.setVisibility(View.VISIBLE);
        } else {
            flPb.setVisibility(View.GONE);
        }
    }

    /**
     * Skips the toast when the fragment has no context, such as after it is detached.
     */
    public void showToastResource(int resId) {
        Context activity = this.getContext();
        if (activity == null) {
            return;
        }
        ToastUtils.show(activity, activity.getString(resId));
    }


    public void showToastMessage(String msg) {
        ToastUtils.show(this.getContext(), msg);
    }
}
