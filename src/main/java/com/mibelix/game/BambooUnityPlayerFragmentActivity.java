package com.mibelix.game;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;

/**
 * Fragment-capable Activity that hosts the Unity player, base of
 * BamBooUnityPlayerFragmentProxyActivity. It registers itself as the player's current activity and
 * covers the screen with a black start-up overlay until the game asks to dismiss it, at most 3 s.
 */
public abstract class BambooUnityPlayerFragmentActivity extends FragmentActivity {
    private final Runnable mOverlayTimeout = () -> hideOverlay();
    private View mOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mOverlay = new View(this);
        mOverlay.setBackgroundColor(Color.BLACK);
        mOverlay.setClickable(false);
        mOverlay.setFocusable(false);
        addContentView(mOverlay, new FrameLayout.LayoutParams(-1, -1));
        mOverlay.postDelayed(mOverlayTimeout, 3_000L);
    }

    /**
     * Hides the start-up overlay; callable from any thread, the hide runs on the main thread.
     */
    protected final void dismissUnityStartupOverlay() {
        if (mOverlay == null) return;
        mOverlay.post(() -> hideOverlay());
    }

    private void hideOverlay() {
        if (mOverlay == null) return;
        mOverlay.removeCallbacks(mOverlayTimeout);
        mOverlay.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (mOverlay != null) {
            mOverlay.removeCallbacks(mOverlayTimeout);
            mOverlay = null;
        }
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
