/*
 * Never suspends the gamemode, and saves stats when it is constructed.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.lab.game.Stats;

abstract class EndRunScreen extends MidRunScreen {
    EndRunScreen() {
        super(false);
        Stats.save();
    }
}
