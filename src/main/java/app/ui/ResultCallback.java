/*
 * Adapts the health tip page's action listener to a dialog callback by passing each action code,
 * together with the stored callback, to PageNavigator.dispatchResult, so only codes 1, 4 and 5 run
 * it.
 */
package app.ui;

import com.welnevia.BambooChannelBase;

import agreement.ui.HealthGameTipFragment;

public final class ResultCallback implements HealthGameTipFragment.ActionListener {
    private final BambooChannelBase.DialogCallback dialogCallback;

    public ResultCallback(BambooChannelBase.DialogCallback dialogCallback) {
        this.dialogCallback = dialogCallback;
    }

    @Override
    public final void onAction(int action) {
        PageNavigator.dispatchResult(dialogCallback, action);
    }
}
