/*
 * Collects a referrer code in two steps. Confirm on the input panel checks that the field is not
 * empty and fades to a hint panel; cancel2 fades back, and confirm2 reads the field again and
 * sends it with BambooApi.inheritUser. On success the process exits two seconds after a message is
 * shown. On failure the server message, or a network-error string, is shown and the hint panel
 * stays up. Both panels sit in the inflated view, and every step finds them through getView().
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.bamboo.BambooApi;
import com.welnevia.BambooLayoutIds;
import com.welnevia.BambooStringResources;
import com.welnevia.BambooViewIds;
import http.ResponseCallback;
import log.Logger;

/**
 * 需要输入邀请码
 */
public class ReferrerCodeFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        this.rootView = inflater.inflate(BambooLayoutIds.bamboo_core_sdk_referrer_input, container);

        this.rootView.findViewById(BambooViewIds.game_sdk_referrer_cancel)
                .setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.game_sdk_referrer_confirm)
                .setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.game_sdk_referrer_cancel2)
                .setOnClickListener(this);
        this.rootView.findViewById(BambooViewIds.game_sdk_referrer_confirm2)
                .setOnClickListener(this);
        return this.rootView;
    }

    /**
     * 切换输入框和提示框状态
     */
    private void toggleInputVisibility() {
        final View inputll = getView().findViewById(BambooViewIds.renralix_game_sdk_referrer_input_ll);
        final View hintLl = getView().findViewById(BambooViewIds.renralix_game_sdk_referrer_hint_ll);
        // isShown is true only if the input panel and all its ancestors are visible, and it
        // decides which way the fade runs. A second tap before the 150 ms fade ends still sees the
        // input shown and starts another fade-out.
        final boolean shown = inputll.isShown();
        ValueAnimator alphaAni;
        if (shown) {
            alphaAni = ValueAnimator.ofFloat(1.f, 0.f);
            alphaAni.setDuration(150);
            // Both branches keep the two alphas summing to 1 and differ only in the animated
            // range; at the midpoint of either fade both panels sit at 0.5.
            alphaAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (Float) animation.getAnimatedValue();
                    inputll.setAlpha(alpha);
                    hintLl.setAlpha(1.f - alpha);
                }
            });
        } else {
            alphaAni = ValueAnimator.ofFloat(0.f, 1.f);
            alphaAni.setDuration(150);
            alphaAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (Float) animation.getAnimatedValue();
                    inputll.setAlpha(alpha);
                    hintLl.setAlpha(1.f - alpha);
                }
            });
        }
        alphaAni.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (shown) {
                    hintLl.setVisibility(View.VISIBLE);
                } else {
                    inputll.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The end state leaves exactly one panel visible, and the outgoing one becomes
                // GONE, so it no longer takes layout space.
                if (shown) {
                    inputll.setVisibility(View.GONE);
                    hintLl.setVisibility(View.VISIBLE);
                } else {
                    inputll.setVisibility(View.VISIBLE);
                    hintLl.setVisibility(View.GONE);
                }
            }
        });
        alphaAni.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == BambooViewIds.game_sdk_referrer_cancel) {
            goBack();
        } else if (id == BambooViewIds.game_sdk_referrer_confirm) {
            EditText editText = (EditText) getView().findViewById(BambooViewIds.game_sdk_referrer_et);
            String value = editText.getText().toString();
            if (TextUtils.isEmpty(value)) {
                showMessageRes(BambooStringResources.bamboo_core_sdk_referrer_empty);
                return;
            }
            // 切换提示
            this.toggleInputVisibility();
        } else if (id == BambooViewIds.game_sdk_referrer_cancel2) {
            this.toggleInputVisibility();
        } else if (id == BambooViewIds.game_sdk_referrer_confirm2) {
            // The field is read again at send time, and an empty value is rejected before any
            // request is made.
            EditText editText = (EditText) getView().findViewById(BambooViewIds.game_sdk_referrer_et);
            String value = editText.getText().toString();
            if (TextUtils.isEmpty(value)) {
                showMessageRes(BambooStringResources.bamboo_core_sdk_referrer_empty);
                return;
            }
            // Each callback turns loading back off as its first step, whether the request succeeds
            // or fails.
            setLoading(true);
            BambooApi.inheritUser(value, new ResponseCallback() {
                @Override
                public void onSuccess(String msg) {
                    setLoading(false);
                    showMessageRes(BambooStringResources.bamboo_core_sdk_bind_inherit_success);
                    // this::exitApp refers to the anonymous callback's own method. The exit runs
                    // 2000 ms later on the main looper, after the success message has been shown.
                    new Handler(Looper.getMainLooper()).postDelayed(this::exitApp, 2000L);
                }

                @Override
                public void onFail(int code, String msg) {
                    setLoading(false);
                    // A non-empty server message is shown as text; otherwise the generic
                    // network-error resource is used.
                    if (!TextUtils.isEmpty(msg)) {
                        postMessage(msg);
                    } else {
                        showMessageRes(BambooStringResources.bamboo_core_sdk_net_error);
                    }
                }

                private void exitApp() {
                    System.exit(-1);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the root view's parent at error level on every resume.
        Logger.error("ReferrerCodeFragment", "onResume: " + this.rootView.getParent());
    }
}
