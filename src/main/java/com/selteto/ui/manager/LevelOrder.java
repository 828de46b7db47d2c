/*
 * Maps each mode to a numeric rank and compares the ranks, holding no state.
 */
package com.selteto.ui.manager;

/**
 * Ranks the health-game tip modes, so FragmentUiManager can tell whether a new tip request may
 * replace the one already shown. Mode 2 (the play-time reminder, which lets the player continue)
 * is the weakest; mode 1 (the anti-addiction exit tip) outranks it, and mode 3 (the age-limit tip)
 * outranks both. A mode outside 1-3 ranks below all of them.
 */
final class LevelOrder {
    private LevelOrder() {
    }

    /**
     * True when requestedMode ranks at least as high as activeMode, so the request may take over
     * the active tip. Equal modes pass, so a repeated request refreshes the tip.
     */
    static boolean isAtLeast(int activeMode, int requestedMode) {
        return rank(requestedMode) >= rank(activeMode);
    }

    private static int rank(int mode) {
        // Worked cases: active 3 with requested 2 compares 1 >= 3 and is refused; active 2 with
        // requested 1 compares 2 >= 1 and passes; an unknown active mode ranks 0, so any request
        // passes.
        switch (mode) {
            case 2:
                return 1;
            case 1:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }
}
