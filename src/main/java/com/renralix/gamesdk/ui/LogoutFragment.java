/*
 * Shows a logout confirmation with exit and cancel buttons. Cancel notifies the window manager's
 * logout listener and then leaves the screen, either by popping it from the back stack or by
 * closing it. Exit performs the logout through GameSDKImpl, shows a success toast, notifies a
 * logout listener and closes the fragment.
 */
package com.renralix.gamesdk.ui;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;

import dialogs.ViewScaleHelper;
import app.res2.LayoutRes;
import app.res2.StringRes;
import app.res2.ViewIds;

public class LogoutFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.renralix_game_sdk_logout, container);
        view.findViewById(ViewIds.game_sdk_logout_exit).setOnClickListener(this);
        view.findViewById(ViewIds.game_sdk_logout_cancel).setOnClickListener(this);
        ViewScaleHelper.attach(getActivity(), view.findViewById(ViewIds.game_sdk_logout_root));
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.game_sdk_logout_cancel) {
            RenralixSdk.LogoutListener callback = getWindowManager().getLogoutListener();
            if (callback != null) {
                callback.onCancel();
            }
            FragmentManager fm = getFragmentManager();
            // Scans every back-stack entry, not only the top one, for an entry named after this
            // class's simple name. A match leads to popFragment(). With no match, for example on
            // an empty stack, closeFragment() runs instead.
            int backStackCount = getFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                String entryName = fm.getBackStackEntryAt(i).getName();
                if (entryName.equals(getClass().getSimpleName())) {
                    popFragment();
                    return;
                }
            }
            closeFragment();
            return;
        }
        if (v.getId() == ViewIds.game_sdk_logout_exit) {
            // consumeLogoutPending() is called once here, and its result is passed to
            // performLogout.
            GameSDKImpl.get().performLogout(getActivity(), GameSDKImpl.get().consumeLogoutPending());
            showToastResource(StringRes.renralix_game_sdk_logout_success);
            RenralixSdk.LogoutListener callback2 = getWindowManager().getLogoutListener();
            // Falls back to the listener held by GameSDKImpl when the window manager has none. If
            // neither is set, no success callback fires.
            if (callback2 == null) {
                callback2 = GameSDKImpl.get().getLogoutListener();
            }
            if (callback2 != null) {
                callback2.onSuccess();
            }
            closeFragment();
        }
    }
}
