/*
 * Builds the pause overlay drawn over the paused game. It has a continue button that fades back
 * into the current game mode and then closes this screen, the shared home button beside it, and a
 * title naming what was suspended. The shared replay button sits below them and is added only
 * outside cutscenes.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * ui screen that appears on top of the game screen while it is paused.
 * offers continuing back into the current {@link Gamemode}, going home, and a replay option when not in a cutscene.
 */
public final class PauseScreen extends MidRunScreen
{
    /**
     * Set once at construction; it picks the title word and decides whether the replay button is
     * shown.
     */
    private final boolean isCutscene;

    public PauseScreen(boolean isCutscene)
    {
        super(true);
        this.isCutscene = isCutscene;
    }

    @Override
    protected void buildUI()
    {
        Button continueButton = new Button(Gui.instance().buttonStyles.next);
        continueButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent e, float x, float y)
            {
                // Fades over half the standard GUI duration into the current game mode, passing
                // close() as the callback.
                ScreenManager.fadeOutIn(Gamemode.current(), Gui.DURATION / 2, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        close();
                    }
                });
            }
        });
        // Continue sits half a gap left of centre, so with width 800, gap 20 and size 100 it spans
        // x 290 to 390 and home spans 410 to 510, centring the pair.
        continueButton.setBounds((Gdx.graphics.getWidth() - Gui.sparsity()) / 2 - Gui.buttonSize(), (Gdx.graphics.getHeight() + Gui.sparsity()) / 2, Gui.buttonSize(), Gui.buttonSize());
        Gui.Buttons.home.setBounds(continueButton.getX() + continueButton.getWidth() + Gui.sparsity(), continueButton.getY(), Gui.buttonSize(), Gui.buttonSize());
        // Replay sits one gap below and is as wide as both buttons plus the gap between them.
        Gui.Buttons.replayGame.setBounds(continueButton.getX(), continueButton.getY() - Gui.sparsity() - Gui.buttonSize(), Gui.buttonSize() * 2 + Gui.sparsity(), Gui.buttonSize());
        Label title = new Label((isCutscene ? "Cutscene" : "Test") + " Suspended", DialogueScreen.Transmission.Transmitter.info.getStyle());
        title.pack();
        GdxUtils.centerX(title);
        title.setY(continueButton.getY() + continueButton.getHeight() + Gui.sparsity());
        ui.addActor(title);
        ui.addActor(continueButton);
        ui.addActor(Gui.Buttons.home);
        // Replay is positioned even in cutscenes but is only added outside them.
        if (!isCutscene) ui.addActor(Gui.Buttons.replayGame);
    }
}
