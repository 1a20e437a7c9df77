package com.telvonex.lab.game.screens;

import com.telvonex.lab.Gui;
import com.telvonex.lab.Utils;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Story;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.gamemodes.CustomStory;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

/**
 * Offers the restart-adventure button when the current gamemode is a CustomStory whose story is
 * LOST, and the replay button otherwise.
 */
public final class DeathScreen extends EndRunScreen {
    @Override
    protected void buildUI() {
        Gui.Buttons.home.setPosition(Gui.sparsity(), Gdx.graphics.getHeight() - Gui.sparsity() - Gui.Buttons.home
                .getHeight());
        ui.addActor(Gui.Buttons.home);
        Button restartAdventure;
        if (CustomStory.class.isAssignableFrom(Gamemode.current().getClass()) && ((CustomStory) Gamemode.current())
                .story.status() == Story.LOST)
            restartAdventure = Gui.Buttons.restartAdventure;
        else restartAdventure = Gui.Buttons.replay;
        // Both choices are centred using the replay button's size.
        restartAdventure.setPosition((Gdx.graphics.getWidth() - Gui.Buttons.replay.getWidth()) / 2f, (Gdx.graphics
                .getHeight() - Gui.Buttons.replay.getHeight()) / 2f);
        ui.addActor(restartAdventure);

        Gui.Buttons.exit.setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - Gui.Buttons.exit.getWidth(),
                Gdx.graphics.getHeight() - Gui.sparsity() - Gui.Buttons.home.getHeight());

        Label failTitle = new Label("Sample " + Gamemode.current().getSampleID() + "\n[FAILED]", Gui.skin());
        Label failDesc = new Label(Runner.instance().killer.deathReason + " by " + Runner.instance().killer.fullName()
                , failTitle.getStyle());

        failTitle.setAlignment(Align.center);
        failDesc.setAlignment(Align.center);

        // Sizing to the preferred size lets the centring and the gap below the button use the real
        // text height.
        failDesc.setSize(failDesc.getPrefWidth(), failDesc.getPrefHeight());

        Utils.centerX(failTitle);
        // The title sits one sparsity gap above the replay button and the description one gap
        // below it.
        failTitle.setY(Gui.Buttons.replay.getY() + Gui.Buttons.replay.getHeight() + Gui.sparsity());
        Utils.centerX(failDesc);
        failDesc.setY(Gui.Buttons.replay.getY() - (failDesc.getHeight() + Gui.sparsity()));

        ui.addActor(failDesc);
        ui.addActor(failTitle);
    }
}
