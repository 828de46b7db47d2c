package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.renralix.gamesdk.GameSDKImpl;

import agreement.ui.AgreementConfirmFragment;
import log.Logger;
import model.AgreementItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts AgreementConfirmFragment for games whose activity is not a FragmentActivity. The confirm
 * listener travels through ListenerRegistry, because it cannot go into the Intent. Results are
 * handled as in GameWindowManager: agree calls the listener, the links open their pages in
 * WebViewActivity. The activity finishes when the fragment closes.
 */
public class SdkFragmentHostActivity extends FragmentActivity {
    private static final String TAG = "SdkFragmentHostActivity";
    private static final String EXTRA_AGREEMENTS = "agreements";
    private static final String EXTRA_LISTENER_KEY = "listener_key";
    private static final String EXTRA_AUTH_AGREEMENT = "auth_agreement";
    private static final String STATE_LISTENER_KEY = "state_listener_key";

    private ConfirmClickListener listener;
    private boolean authAgreement;
    /**
     * Registry key under which the listener is parked while the activity may be recreated; null
     * when it is not parked.
     */
    private String parkedListenerKey;

    public static void start(Activity activity, List<AgreementItem> agreementItems,
                             ConfirmClickListener listener, boolean isAuthAgreement) {
        Intent intent = new Intent(activity, SdkFragmentHostActivity.class);
        if (agreementItems != null && !agreementItems.isEmpty()) {
            intent.putParcelableArrayListExtra(EXTRA_AGREEMENTS, new ArrayList<>(agreementItems));
        }
        intent.putExtra(EXTRA_LISTENER_KEY, ListenerRegistry.register(listener));
        intent.putExtra(EXTRA_AUTH_AGREEMENT, isAuthAgreement);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authAgreement = getIntent().getBooleanExtra(EXTRA_AUTH_AGREEMENT, false);
        // A recreated activity takes the listener parked by onSaveInstanceState; a new one takes
        // the listener registered by start.
        String key = savedInstanceState != null
                ? savedInstanceState.getString(STATE_LISTENER_KEY)
                : getIntent().getStringExtra(EXTRA_LISTENER_KEY);
        listener = ListenerRegistry.unregister(key);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.setFragmentResultListener(AgreementConfirmFragment.RESULT_KEY, this,
                (requestKey, result) -> handleResult(result));
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // The page closed itself (agree or cancel). A detach caused by recreation keeps
                // the host.
                if (f instanceof AgreementConfirmFragment && !isChangingConfigurations() && !isFinishing()) {
                    finish();
                }
            }
        }, false);

        if (savedInstanceState == null) {
            AgreementConfirmFragment fragment = AgreementConfirmFragment.newInstance(readAgreementItems());
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    private List<AgreementItem> readAgreementItems() {
        // API 33 added the typed getter; older versions use the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getIntent().getParcelableArrayListExtra(EXTRA_AGREEMENTS, AgreementItem.class);
        }
        return getIntent().getParcelableArrayListExtra(EXTRA_AGREEMENTS);
    }

    /**
     * Same actions as GameWindowManager.handleConfirmResult: 1 agree, 2 user agreement, 3 privacy
     * policy, 4 an extension agreement carried in the result.
     */
    private void handleResult(Bundle result) {
        int action = result.getInt(AgreementConfirmFragment.ARG_ACTION_KEY, 0);
        AgreementItem item;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            item = result.getParcelable(AgreementConfirmFragment.ARG_AGREEMENT_KEY, AgreementItem.class);
        } else {
            item = result.getParcelable(AgreementConfirmFragment.ARG_AGREEMENT_KEY);
        }
        String url = item == null ? null : item.getUrl();
        String title = item == null ? null : item.getTitle();
        GameWindowManager windowManager = GameSDKImpl.get().getGameWindowManager();
        // The agree tap needs no window manager, so it is delivered even after SDK exit; the
        // pages do need it.
        if (windowManager == null && action != AgreementConfirmFragment.ACTION_AGREE) {
            Logger.warn(TAG, "handleResult: no window manager, page not opened, action=" + action);
            return;
        }
        ConfirmDispatcher.dispatch(action, title, url, listener, windowManager == null ? null
                : new AgreementCallback(windowManager, this, authAgreement));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listener != null) {
            if (parkedListenerKey == null) {
                parkedListenerKey = ListenerRegistry.register(listener);
            }
            outState.putString(STATE_LISTENER_KEY, parkedListenerKey);
        }
    }

    @Override
    protected void onDestroy() {
        // A parked listener is left for the recreated activity, and dropped otherwise.
        if (parkedListenerKey != null && !isChangingConfigurations()) {
            ListenerRegistry.unregister(parkedListenerKey);
            parkedListenerKey = null;
        }
        super.onDestroy();
    }
}
