/*
 * Exit confirmation screen built on BaseFragment. The exit button reports success to the optional
 * callback and closes the screen. The cancel button reports error 3003, then pops the back stack
 * if an entry named after this class exists, and closes the screen otherwise.
 */
package com.renralix.gamesdk.ui;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dialogs.ViewScaleHelper;

import app.account.ResultCallback;

import app.res2.LayoutRes;
import app.res2.ViewIds;

public class ExitFragment extends BaseFragment implements View.OnClickListener {
    private ResultCallback<Void> resultCallback;

    @Override
    public View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a non-null root, inflate attaches the layout to container and returns container, so
        // the lookups below search the whole content frame.
        View view = inflater.inflate(LayoutRes.renralix_game_sdk_exit, container);

        view.findViewById(ViewIds.game_sdk_exit_exit).setOnClickListener(this);
        view.findViewById(ViewIds.game_sdk_exit_cancel).setOnClickListener(this);
        ViewScaleHelper.attach(getActivity(), view.findViewById(ViewIds.game_sdk_exit_root));

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.game_sdk_exit_cancel) {

            if (resultCallback != null) {
                resultCallback.onError(3003, "");
            }

            FragmentManager fragmentManager = getFragmentManager();
            // Scans the entries by name; the first match pops once and returns.
            int size = getFragmentManager().getBackStackEntryCount();
            for (int index = 0; index < size; index++) {
                if (fragmentManager.getBackStackEntryAt(index).getName().equals(getClass().getSimpleName())) {
                    popFragment();
                    return;
                }
            }
            closeFragment();
        } else if (view.getId() == ViewIds.game_sdk_exit_exit) {

            if (resultCallback != null) {
                resultCallback.onSuccess(null);
            }

            closeFragment();
        }
    }

    /**
     * Must be set before a button is tapped for the result to be delivered; while it is null,
     * clicks only navigate.
     */
    public void setResultCallback(ResultCallback<Void> resultCallback) {
        this.resultCallback = resultCallback;
    }
}
