/*
 * Base for end-of-run overlays: suspends input only, and back quits the game outright.
 */
package com.telvonex.lab.game.screens.gamescreens;

abstract class EndRunScreen extends MidRunScreen
{
    EndRunScreen()
    {
        super(false, true);
    }

    @Override
    public boolean back() {
        game.quit();
        return true;
    }
}
