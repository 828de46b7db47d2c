/*
 * Lists the agreement pages. The three link rows open web pages through the BambooCore web view
 * helper with a title from string resources, one button opens the delete-account page, and another
 * calls goBack. The root takes its background from DeviceUtil and gets a click listener that
 * matches no branch in onClick.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.sdk.PageUrls;
import com.welnevia.BambooCore;
import com.welnevia.BambooLayoutIds;
import com.welnevia.BambooStringResources;
import com.welnevia.BambooViewIds;
import device.DeviceUtil;

/**
 * 协议列表
 */
public class AgreementListFragment extends BaseFragment implements View.OnClickListener {

    public View rootView;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        this.rootView = inflater.inflate(BambooLayoutIds.bamboo_core_agreement_list, container);
        View root = this.rootView.findViewById(BambooViewIds.bamboo_core_agreement_list);
        root.setBackgroundResource(DeviceUtil.getBackgroundResource());
        // Making the root clickable consumes taps on the background, which then fall through every
        // branch of onClick.
        this.rootView.setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.bamboo_core_sdk_agreement_list_quit)
                .setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.bamboo_core_sdk_agreement_delete)
                .setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.game_sdk_agreement_tv_user_agreement)
                .setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.game_sdk_agreement_tv_privacy_agreement)
                .setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.game_sdk_agreement_tv_sdk)
                .setOnClickListener(this);
        return this.rootView;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == BambooViewIds.bamboo_core_sdk_agreement_delete) {
            // Unlike the link rows, this button passes only the activity and leaves the page
            // choice to showDeleteAccountPage.
            BambooCore.getInstance().getWebViewHelper().showDeleteAccountPage(getActivity());
        } else if (id == BambooViewIds.bamboo_core_sdk_agreement_list_quit) {
            goBack();
        } else if (id == BambooViewIds.game_sdk_agreement_tv_user_agreement) {
            String url = PageUrls.getUserAgreementUrl();
            String title = this.rootView.getResources().getString(BambooStringResources.bamboo_core_sdk_user_agreement);
            BambooCore.getInstance().getWebViewHelper().openWebView(getActivity(), url, title);
        } else if (id == BambooViewIds.game_sdk_agreement_tv_privacy_agreement) {
            String url = PageUrls.getPrivacyUrl();
            String title = this.rootView.getResources().getString(BambooStringResources.bamboo_core_sdk_privacy_agreement);
            BambooCore.getInstance().getWebViewHelper().openWebView(getActivity(), url, title);
        } else if (id == BambooViewIds.game_sdk_agreement_tv_sdk) {
            // This row opens the page 5 URL under the same title string as the user-agreement row.
            String url = PageUrls.getPage5Url();
            String title = this.rootView.getResources().getString(BambooStringResources.bamboo_core_sdk_user_agreement);
            BambooCore.getInstance().getWebViewHelper().openWebView(getActivity(), url, title);
        }
    }
}
