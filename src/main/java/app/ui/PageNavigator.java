/*
 * Opens SDK pages on a host activity: fragments added over the android.R.id.content container with
 * a back-stack entry, a loading popup, in-app web pages and an external feedback link. The UI
 * calls run on the main thread, comparing the current thread with the main looper's thread and
 * either running inline or posting to handler. The LoadingPopup is created lazily and dropped on
 * hide, so every show after a hide uses a new one. Result codes from the health tip page come back
 * through dispatchResult, and only codes 1, 4 and 5 run the callback.
 */
package app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.welnevia.BambooChannelBase;

import com.selteto.ui.webview.CommonWebViewActivity;

import app.account.ActivityUtils;
import app.account.AppConfig;

import device.DeviceUtil;

import log.Logger;

import model.RoleInfo;

import callback.Callback;

import java.util.TimeZone;

public class PageNavigator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The application context is kept instead of the passed one, so the navigator holds no
     * reference to an activity.
     */
    private final Context appContext;

    private LoadingPopup loadingPopup;

    public PageNavigator(Context context) {
        this.appContext = context.getApplicationContext();
    }

    private static void handleResultCode(BambooChannelBase.DialogCallback callback, int resultCode) {
        // Codes 1, 4 and 5 run the callback and any other code is ignored; a null callback is also
        // ignored.
        if (resultCode == 1 || resultCode == 4 || resultCode == 5) {
            if (callback != null) {
                callback.run();
            }
        }
    }

    private static void addFragment(Activity activity, String tag, Fragment fragment) {
        // Every page is added on top of the activity's content container, so pages stack over the
        // host's own UI.
        View contentView = activity.findViewById(android.R.id.content);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        if (tag != null && tag.length() != 0) {
            transaction.add(contentView.getId(), fragment, tag);
        } else {
            transaction.add(contentView.getId(), fragment);
        }
        // All entries share one back-stack name, so BaseFragment.goBack and the back key pop the
        // most recent page.
        transaction.addToBackStack("WelneVia");
        // The commit is skipped for an invalid activity, and commitAllowingStateLoss lets it go
        // through after the state has been saved; any failure is logged.
        if (ActivityUtils.isActivityValid(activity)) {
            try {
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
    }

    public static void dispatchResult(BambooChannelBase.DialogCallback callback, int resultCode) {
        handleResultCode(callback, resultCode);
    }

    private void showLoading(Activity activity) {
        if (loadingPopup == null) {
            loadingPopup = new LoadingPopup();
        }
        loadingPopup.show(activity);
    }

    private void hideLoading() {
        if (loadingPopup != null) {
            // The popup is dropped after hiding, so the next showLoading creates a new one.
            loadingPopup.hide();
            loadingPopup = null;
        }
    }

    private static void openWebPage(Activity activity, String url, String title) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        // The last argument is 1 when DeviceUtil reports a non-domestic device and 0 otherwise.
        CommonWebViewActivity.start(activity, url, title, !DeviceUtil.isDomestic() ? 1 : 0);
    }

    private void showFragment(final Activity activity, final Fragment fragment) {
        showFragmentWithTag(activity, fragment, null);
    }

    private void showFragmentWithTag(final Activity activity, final Fragment fragment, final String tag) {
        Runnable showTask = () -> {
            addFragment(activity, tag, fragment);
        };
        Thread mainThread = Looper.getMainLooper().getThread();
        // Fragment transactions must run on the main thread, so calls from other threads are
        // posted to the main-looper handler.
        if (Thread.currentThread() == mainThread) {
            showTask.run();
        } else {
            handler.post(showTask);
        }
    }

    public void dismissLoading() {
        PageNavigator pageNavigator = this;
        Runnable task = () -> pageNavigator.hideLoading();
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public void showFirstPage(Activity activity) {
        showFragment(activity, new ReferrerCodeFragment());
    }

    public void showSecondPage(Activity activity) {
        showFragment(activity, new AgreementListFragment());
    }

    public void showAgreementFragment(Activity activity, Callback<Void> callback) {
        FragmentManager fm = activity.getFragmentManager();
        // The fragment is searched for by its tag, then as the fragment currently in the content
        // container, so a second call does not add a second agreement page.
        Fragment existing = fm.findFragmentByTag(AgreementFragment.class.getName());
        if (!(existing instanceof AgreementFragment)) {
            View contentView = activity.findViewById(android.R.id.content);
            if (contentView != null) {
                Fragment topFragment = fm.findFragmentById(contentView.getId());
                if (topFragment instanceof AgreementFragment) {
                    existing = topFragment;
                }
            }
        }
        // An existing page only gets the new callback; the previous callback is replaced and not
        // called here.
        if (existing instanceof AgreementFragment) {
            ((AgreementFragment) existing).setCallback(callback);
            return;
        }
        AgreementFragment newFragment = new AgreementFragment();
        newFragment.setCallback(callback);
        showFragmentWithTag(activity, newFragment, AgreementFragment.class.getName());
    }

    public void showVerifyPage(Activity activity, BambooChannelBase.DialogCallback callback) {
        // ResultCallback routes the tip page's action code through dispatchResult, so only codes
        // 1, 4 and 5 reach the callback.
        com.selteto.ui.manager.FragmentUiManager.showHealthGameTip(activity, 1, 0, false, new ResultCallback(callback));
    }

    public void showDeleteAccountPage(Activity activity) {
        showFragment(activity, new DeleteAccountFragment());
    }

    public void openFeedback(Activity activity, String token, RoleInfo roleInfo) {
        StringBuilder sb = new StringBuilder();
        // The base address is chosen by AppConfig's overseas flag; the query parameters are
        // appended below.
        if (!AppConfig.getInstance().isOverseas()) {
            sb.append("https://pages.game-cn.example/feedback?");
        } else {
            sb.append("https://pages.game-global.example/feedback?");
        }
        // Only the server and role names are URI-encoded; token, app id, server id and role id are
        // appended as given. The timezone is the raw UTC offset without daylight saving, converted
        // from milliseconds to whole hours by integer division: UTC+5:30 gives 19,800,000 ms,
        // which becomes 5.
        String url = sb
                .append("token=").append(token)
                .append("&app_id=").append(AppConfig.getInstance().getAppId())
                .append("&server_id=").append(roleInfo.getServerId())
                .append("&server_name=").append(Uri.encode(roleInfo.getServerName()))
                .append("&role_id=").append(roleInfo.getRoleId())
                .append("&role_name=").append(Uri.encode(roleInfo.getRoleName()))
                .append("&timezone=").append(TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60)
                .toString();
        // ACTION_VIEW hands the URL to whatever app handles it, so the feedback page opens outside
        // the SDK.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public void showLoadingOnMain(Activity activity) {
        PageNavigator pageNavigator = this;
        // Both creating and showing the popup happen on the main thread, inline or posted.
        Runnable task = () -> pageNavigator.showLoading(activity);
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public void openWebView(Activity activity, String url, String title) {
        Runnable task = () -> openWebPage(activity, url, title);
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
