/*
 * The constructor suspends only what the flags ask for and what is not already suspended, and it
 * remembers which suspensions it applied. Back then fades to the game and lifts just those,
 * leaving any suspension that was in force beforehand.
 */
package com.telvonex.lab.game.screens.gamescreens;

import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import com.telvonex.lab.game.screens.trackscreens.TrackSelectionScreen;
import com.telvonex.lab.game.screens.utilscreens.OverlayScreen;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Overlay screen shown over the running game; suspends the game and/or its input
 * while open and restores them when going back.
 */
public abstract class MidRunScreen extends OverlayScreen
{
    protected final Gamemode game;

    /**
     * The resume button is created per screen, while replay, quit and exit come from Gui.Buttons.
     */
    final Button replay;
    final SquareButton resume, quit, exit;

    private final boolean
            suspendedGame,
            suspendedInput;

    MidRunScreen(boolean suspendGame, boolean suspendInput)
    {
        super(Gamemode.current());
        this.game = Gamemode.current();

        replay = Gui.Buttons.replayGame;
        resume = new SquareButton(Gui.instance().buttonStyles.resume);
        quit = Gui.Buttons.quitGame;
        exit = Gui.Buttons.exit;

        // For example, if the game is already suspended when the overlay opens, suspendedGame is
        // false and back will not resume it.
        this.suspendedGame = suspendGame && !game.isGameSuspended();
        if (suspendedGame) game.suspendGame(true);
        this.suspendedInput = suspendInput && !game.isInputSuspended();
        if (suspendedInput) game.suspendInput(true);

        resume.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                MidRunScreen.this.back();
            }
        });

        // Quit's icon shows where quitting leads: the editor, the track list, or home for any
        // other previous screen.
        if (game.prev instanceof TrackEditorScreen)
            quit.setStyle(Gui.instance().buttonStyles.editStoryGame);
        else if (game.prev instanceof TrackSelectionScreen)
            quit.setStyle(Gui.instance().buttonStyles.list);
        else
            quit.setStyle(Gui.instance().buttonStyles.home);

        resume.setSize(Gui.buttonSize());
    }

    @Override
    public boolean back()
    {
        // Suspensions are lifted in the runnable, tied to the fade back to the game. The result
        // tells whether a transition is in progress.
        ScreenManager.fadeOutIn(game, Gui.DURATION, new Runnable()
        {
            @Override
            public void run()
            {
                if (suspendedGame) game.suspendGame(false);
                if (suspendedInput) game.suspendInput(false);
            }
        });
        return ScreenManager.isTransitioning();
    }
}
