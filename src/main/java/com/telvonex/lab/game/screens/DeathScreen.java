/*
 * Builds a failure screen with home and exit buttons in the top corners, a restart button in the
 * centre, and a failed-sample title and death description stacked around it. All positions come
 * from the screen size and the Gui spacing.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.gamemodes.Custom;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

/**
 * Offers the restart-adventure button when the current gamemode is a Custom whose track is
 * LOST, and the replay button otherwise.
 */
public final class DeathScreen extends EndRunScreen {
    @Override
    protected void buildUI() {
        // Top-left corner: x is one gap in from the left, y is one gap plus the button's height
        // below the top.
        Gui.Buttons.home.setPosition(Gui.sparsity(), Gdx.graphics.getHeight() - Gui.sparsity() - Gui.Buttons.home
                .getHeight());
        ui.addActor(Gui.Buttons.home);
        Button restartAdventure;
        // isAssignableFrom also accepts subclasses of Custom, so any Custom-derived gamemode whose
        // track is LOST gets the adventure button.
        if (Custom.class.isAssignableFrom(Gamemode.current().getClass()) && ((Custom) Gamemode.current())
                .track.status() == TestTrack.LOST)
            restartAdventure = Gui.Buttons.replayAdventure;
        else restartAdventure = Gui.Buttons.replayGame;
        restartAdventure.setPosition((Gdx.graphics.getWidth() - Gui.Buttons.replayGame.getWidth()) / 2f, (Gdx.graphics
                .getHeight() - Gui.Buttons.replayGame.getHeight()) / 2f);
        ui.addActor(restartAdventure);

        // Mirrors the home button into the top-right corner by subtracting the button width and
        // one gap from the screen width.
        Gui.Buttons.exit.setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - Gui.Buttons.exit.getWidth(),
                Gdx.graphics.getHeight() - Gui.sparsity() - Gui.Buttons.home.getHeight());
        ui.addActor(Gui.Buttons.exit);

        Label failTitle = new Label("Sample " + Gamemode.current().getSampleID() + "\n[FAILED]", Gui.skin());
        Label failDesc = new Label(Runner.i().killer.deathDesc(1)
                , failTitle.getStyle());

        failTitle.setAlignment(Align.center);
        failDesc.setAlignment(Align.center);

        // Sizing to the preferred size first lets centerX and the Y offset below use the label's
        // real dimensions.
        failDesc.setSize(failDesc.getPrefWidth(), failDesc.getPrefHeight());

        GdxUtils.centerX(failTitle);
        // The title sits one sparsity gap above the shown button and the description one gap
        // below it.
        failTitle.setY(restartAdventure.getY() + restartAdventure.getHeight() + Gui.sparsity());
        GdxUtils.centerX(failDesc);
        failDesc.setY(restartAdventure.getY() - (failDesc.getHeight() + Gui.sparsity()));

        ui.addActor(failDesc);
        // Actors added later draw on top, so the title is drawn after the description.
        ui.addActor(failTitle);
    }
}
