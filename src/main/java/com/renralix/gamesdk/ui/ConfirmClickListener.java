package com.renralix.gamesdk.ui;

/** Listener notified when the user confirms. */
public interface ConfirmClickListener {
  /**
   * Called on confirmation. AgreementLayout checks the agreement box before calling this.
   */
  void onConfirm();
}
