/*
 * Shows a terms dialog whose text comes from the first line of an HTML asset, or from five string
 * resources when that asset can't be opened. Every link becomes a LinkSpan that opens its URL
 * through the BambooCore web view helper, drawn in the green link color without an underline.
 * createContentView registers keyListener with SdkManager and onStop unregisters it. The deny
 * button ends the process; the accept button calls the stored callback and then pops the back
 * stack.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.account.BackKeyListener;
import app.account.SdkManager;
import app.sdk.PageUrls;
import com.welnevia.BambooCore;
import com.welnevia.BambooLayoutIds;
import com.welnevia.BambooStringResources;
import com.welnevia.BambooViewIds;
import com.welnevia.ColorResources;
import dialogs.ViewScaleHelper;
import callback.Callback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AgreementFragment extends BaseFragment implements View.OnClickListener {

    private Callback<Void> callback;

    public View rootView;

    /**
     * Returns true only while the fragment is visible and not detached, and false otherwise, for
     * as long as it stays registered between createContentView and onStop.
     */
    private final BackKeyListener keyListener = new BackKeyListener() {
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // 界面可见时拦截按键
            return isVisible() && !isDetached();
        }
    };

    /**
     * 尝试显示本地协议信息，读取文件失败时返回false
     */
    private boolean applyAgreementText() {
        try {
            InputStream is = this.getActivity().getAssets().open("bamboo_custom_agreement_text.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read, so the whole HTML must sit on one line. A missing or
            // empty first line still returns true, which leaves the layout's own text in place
            // with no fallback.
            String text = reader.readLine();
            if (text == null || text.isEmpty()) {
                return true;
            }
            TextView pView = (TextView) this.rootView.findViewById(BambooViewIds.game_sdk_agreement_tip);
            pView.setText(Html.fromHtml(text));
            pView.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence sequence = pView.getText();
            if (sequence instanceof Spannable) {
                int end = sequence.length();
                Spannable spannable = (Spannable) pView.getText();
                // The HTML's URLSpans are collected before clearSpans strips every span, including
                // any text styling from the HTML. Only the rebuilt LinkSpans remain, at the same
                // start and end offsets.
                URLSpan[] ellipsisSpans = spannable.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder ssb = new SpannableStringBuilder(sequence);
                ssb.clearSpans();
                for (URLSpan ellipsisSpan : ellipsisSpans) {
                    // Links that come from the HTML get an empty label for the web view.
                    LinkSpan llspan = new LinkSpan(ellipsisSpan);
                    ssb.setSpan(llspan, spannable.getSpanStart(ellipsisSpan),
                            spannable.getSpanEnd(ellipsisSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                pView.setText(ssb);
            }
        } catch (IOException e) {
            // 此处可能无法读到本地文件
            return false;
        }
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        this.rootView = inflater.inflate(BambooLayoutIds.bamboo_core_sdk_agreement_lm, container);
        // Giving the root a click listener makes it clickable, so taps on the background are
        // consumed here and match neither button id in onClick.
        this.rootView.setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.bamboo_core_sdk_agreement_deny).setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.bamboo_core_sdk_agreement_accept).setOnClickListener(this);

        if (!applyAgreementText()) {
            // fallback
            TextView pView = (TextView) this.rootView.findViewById(BambooViewIds.game_sdk_agreement_tip);
            Resources resources = rootView.getResources();
            String agreement_1 = resources.getString(BambooStringResources.bamboo_core_sdk_agreement_lm_1);
            String agreement_2 = resources.getString(BambooStringResources.bamboo_core_sdk_agreement_lm_2);
            String agreement_3 = resources.getString(BambooStringResources.bamboo_core_sdk_agreement_lm_3);
            String agreement_4 = resources.getString(BambooStringResources.bamboo_core_sdk_agreement_lm_4);
            String agreement_5 = resources.getString(BambooStringResources.bamboo_core_sdk_agreement_lm_5);

            SpannableStringBuilder ssb = new SpannableStringBuilder(agreement_1);
            // texts[i] pairs with urls[i]: user agreement, privacy, page 16, page 5.
            String[] texts = new String[]{agreement_2, agreement_3, agreement_4, agreement_5};
            String[] urls = new String[]{PageUrls.getUserAgreementUrl(),
                    PageUrls.getPrivacyUrl(),
                    PageUrls.getPage16Url(),
                    PageUrls.getPage5Url()
            };
            for (int i = 0; i < texts.length; i++) {
                String key = texts[i];
                String url = urls[i];
                if (key != null && !key.isEmpty()) {
                    // indexOf marks only the first occurrence of each label in agreement_1, and an
                    // empty or absent label adds no link. For example, with agreement_1 "Read the
                    // Terms" and label "Terms", start is 9 and the span covers 9 to 14.
                    int start = agreement_1.indexOf(key);
                    if (start != -1) {
                        ssb.setSpan(new LinkSpan(url, key),
                                start,
                                start + key.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            pView.setText(ssb);
            pView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // 监听按键事件
        SdkManager.getInstance().registerListener(keyListener);

        ViewScaleHelper.attach(getActivity(), rootView.findViewById(BambooViewIds.bamboo_core_sdk_agreement_panel));
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == BambooViewIds.bamboo_core_sdk_agreement_deny) {
            // System.exit(0) ends the whole process, not just this screen.
            System.exit(0);
        } else if (id == BambooViewIds.bamboo_core_sdk_agreement_accept) {
            // The callback runs before popBackStack, while the fragment is still attached.
            if (this.callback != null) {
                this.callback.onSuccess(null);
            }
            getFragmentManager().popBackStack();
        }
    }

    public void setCallback(Callback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the callback stops the destroyed fragment from holding on to the caller's
        // object.
        this.callback = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // 解除按键监听
        SdkManager.getInstance().unregisterListener(keyListener);
    }

    private class LinkSpan extends ClickableSpan {

        private String url;

        private String label;

        LinkSpan(URLSpan urlSpan) {
            url = urlSpan.getURL();
            label = "";
        }

        LinkSpan(String url, String label) {
            this.url = url;
            this.label = label;
        }

        @Override
        public void onClick(View view) {
            BambooCore.getInstance().getWebViewHelper().openWebView(getActivity(), url, label);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // ClickableSpan.updateDrawState turns the underline on and applies the link color, so
            // only the settings made after the super call take effect. The color comes from the
            // outer fragment's resources.
            paint.setUnderlineText(false);
            super.updateDrawState(paint);
            paint.setUnderlineText(false);
            paint.setColor(getResources().getColor(ColorResources.bamboo_green_text_lm));
        }
    }
}
