package com.telvonex.lab.game.screens;

import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.managers.ScreenManager;

/**
 * A screen shown during a run, which may suspend the current gamemode while it's open.
 *
 */
abstract class MidRunScreen extends ScreenManager.UIScreen {
    private final boolean suspend;

    MidRunScreen(boolean suspend) {
        // The screen to return to is always the gamemode that was running when this screen was
        // built.
        super(Gamemode.current(), true);
        this.suspend = suspend;
    }

    // ========== MAIN METHODS

    void close() {
        // Resumes the gamemode that show() suspended, before switching back to it.
        if (suspend) Gamemode.current().suspendGame(false);
        ScreenManager.setScreen(Gamemode.current());
    }

    // ========== SCENE2D METHODS

    @Override
    public void show() {
        super.show();
        if (suspend) Gamemode.current().suspendGame(true);
    }
}
