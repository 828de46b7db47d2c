/*
 * Compound view that inflates the privacy layout into itself and routes the checkbox, its
 * surrounding row and the agreement and privacy links to one click handler. confirmAgreement
 * serves as a gate: it reports whether the box is unchecked and, given a listener, opens a confirm
 * window. Confirming that window checks the box and then calls the listener.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.renralix.gamesdk.GameSDKImpl;

import app.cps.PrefsStore;

import app.res2.LayoutRes;
import app.res2.ViewIds;

public class AgreementLayout extends LinearLayout implements View.OnClickListener {

  public AgreementLayout(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
      setupViews(context);
  }

  private void setupViews(Context paramContext) {
      // With attachToRoot true, the inflated views are added to this layout.
      View rootView = LayoutInflater.from(paramContext).inflate(LayoutRes.renralix_game_sdk_privacy_layout, this, true);
      CheckBox agreeCheckBox = (CheckBox)rootView.findViewById(ViewIds.game_sdk_agreement_agree_rb);
      agreeCheckBox.setOnClickListener(this);
      rootView.findViewById(ViewIds.game_sdk_agreement_agree_rb_rl).setOnClickListener(this);
      rootView.findViewById(ViewIds.game_sdk_agreement_agreement).setOnClickListener(this);
      rootView.findViewById(ViewIds.game_sdk_agreement_privacy).setOnClickListener(this);
      setTag("RenralixAgreementLayout");
      // A stored "checkAgreement" of 1 forces the box unchecked; any other value keeps the
      // layout's default state.
      if (PrefsStore.getInt2("checkAgreement", 0) == 1) {
          agreeCheckBox.setChecked(false);
      }
  }



  /**
   * Returns true when the box is not checked, meaning the caller should stop. An unchecked box
   * gives true and shows the dialog if a listener is given.
   */
  public boolean confirmAgreement(ConfirmClickListener listener) {
    CheckBox checkBox = findViewById(ViewIds.game_sdk_agreement_agree_rb);
    boolean isChecked = checkBox.isChecked();
    // With a null listener no dialog is shown and only the result is returned.
    if (listener != null && !isChecked) {
      // Show the agreement confirmation dialog
      com.renralix.gamesdk.GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindow(
          (Activity) getContext(),
          new ConfirmClickListener() {
            @Override
            public void onConfirm() {
              // Auto-check the agreement checkbox when user confirms the dialog
              checkBox.setChecked(true);
              listener.onConfirm();
            }
          });
    }
    return !isChecked;
  }

  @Override
  public void onClick(View view) {
    GameSDKImpl impl = GameSDKImpl.get();

    // Tapping the row toggles the box. The box's own clicks also reach this method but match no
    // branch, so its built-in toggle stands.
    if (view.getId() == ViewIds.game_sdk_agreement_agree_rb_rl) {
        CheckBox checkBox = findViewById(ViewIds.game_sdk_agreement_agree_rb);
        checkBox.setChecked(!checkBox.isChecked());

    } else if (view.getId() == ViewIds.game_sdk_agreement_agreement) {
        impl.getGameWindowManager()
                .showLoginUserAgreement(this.getContext(), false);
    } else if (view.getId() == ViewIds.game_sdk_agreement_privacy) {
        impl.getGameWindowManager()
                .showLoginPrivacy(this.getContext(), false);
    }
  }

  /**
   * The listener is set on the checkbox, so it also fires when the confirm dialog checks the box.
   */
  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    CheckBox checkBox = findViewById(ViewIds.game_sdk_agreement_agree_rb);
    checkBox.setOnCheckedChangeListener(listener);
  }
}
