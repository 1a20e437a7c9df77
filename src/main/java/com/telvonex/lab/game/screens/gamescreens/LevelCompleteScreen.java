/*
 * Builds the overlay shown after beating a level, or a whole track when its status is WON. A won
 * track shows "Track Complete", or "Campaign complete" plus a typed story line for Campaign, with
 * quit and adventure replay side by side. Otherwise it shows "Level Complete" with quit and
 * next-level in one row and game replay beneath. Rooms earned here are unlocked in Stats and
 * announced in a typed message, and levels launched from the track editor are reported as
 * beatable. All timed text shares one sequence that starts with a 1.75s delay.
 */
package com.telvonex.lab.game.screens.gamescreens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

public final class LevelCompleteScreen extends EndRunScreen
{
    private final Button next, restart;
    /**
     * Set during buildUI on a won Campaign and read in hide to grant the campaign achievement.
     */
    private boolean completedCampaign;
    private final TestTrack track;

    public LevelCompleteScreen(TestTrack track)
    {
        super();
        next = Gui.Buttons.nextLevel;
        restart = Gui.Buttons.replayAdventure;
        this.track = track;
    }

    @Override
    public void buildUI()
    {
        final Label success = new Label("", Gui.instance().labelStyles.notesTitleStyle);
        final SequenceAction sequence = Actions.sequence(Actions.delay(1.75F));
        final Array<Background.Room> unlocked = new Array<>();
        // The adventure replay button for a won track and the game replay button otherwise. The
        // unlock message is positioned below whichever is chosen.
        final Button restart;

        if (TestTrack.WON.equals(track.status()))
        {
            restart = this.restart;
            GdxUtils.centerY(quit);
            // Centers quit and restart as a pair on the vertical middle. For example, with width
            // 1000, restart 200, sparsity 20 and quit 100, quit X = (1000 - 320) / 2 = 340 and
            // restart X = 340 + 100 + 20 = 460.
            quit.setX((Gdx.graphics.getWidth() - restart.getWidth() - Gui.sparsity() - quit.getWidth()) / 2.0F);
            restart.setPosition(quit.getX() + quit.getWidth() + Gui.sparsity(), quit.getY());

            if (prev.prev instanceof TrackEditorScreen)
                Achievement.playOwnLevel.unlock();

            if (game instanceof Campaign)
            {
                completedCampaign = true;
                // Queued only if not yet unlocked, so replaying a finished campaign announces
                // nothing new.
                if (!Stats.isRoomUnlocked(Background.Room.factory))
                    unlocked.add(Background.Room.factory);

                success.setText("Campaign complete");
                success.pack();
                success.setColor(Skins.colors().color_gold);

                final Label story = new Label("", Gui.skin());
                story.setAlignment(Align.center);
                GdxUtils.centerX(story);
                // The story sits four sparsities below restart, leaving room above it for the
                // unlock message.
                story.setY(restart.getY() - Gui.sparsity() * 4 - story.getHeight());
                story.setColor(Skins.colors().color_gold);

                final AlphaAction fadeOut = Actions.fadeOut(1.8F);
                fadeOut.setTarget(story);

                // Types the story, holds it 1.8s, fades it over 1.8s and pauses 0.5s, so any
                // unlock message that follows starts only after that.
                sequence.addAction(Actions.sequence(
                        CustomActions.slowTypeAction(story, "To be Continued...?"),
                        Actions.delay(1.8F),
                        fadeOut,
                        Actions.delay(0.5F)));

                ui.addActor(story);
            } else
                success.setText("Track Complete");

            success.pack();
            AudioManager.newSFXGame("track complete").play();
        } else
        {
            restart = replay;
            // Places quit just above the vertical middle at (height + sparsity) / 2, so the row
            // below for restart straddles the center.
            quit.setY((Gdx.graphics.getHeight() + Gui.sparsity()) / 2.0F);
            quit.setX((Gdx.graphics.getWidth() - (next.getWidth() + Gui.sparsity() + quit.getWidth())) / 2.0F);
            next.setPosition(quit.getX() + quit.getWidth() + Gui.sparsity(), quit.getY());
            restart.setPosition(quit.getX(), quit.getY() - restart.getHeight() - Gui.sparsity());

            success.setText("Level Complete");
            success.pack();

            ui.addActor(next);
            AudioManager.newSFXGame("level complete").play();

            // The greenhouse unlocks once the current level ID is 5 or higher and the room is
            // still locked.
            if (!Stats.isRoomUnlocked(Background.Room.greenhouse) && track.getCurrentLevelID() >= 5)
                unlocked.add(Background.Room.greenhouse);
        }

        // Runs for both outcomes, so editor-launched levels are marked beatable whether or not the
        // track was finished.
        if (prev.prev instanceof TrackEditorScreen) {
            ((TrackEditorScreen) prev.prev).notifyBeatable(track.getCurrentLevelID());
            track.getCurrentLevel().beatable = true;
        }

        GdxUtils.centerX(success);
        success.setY(quit.getY() + quit.getHeight() + Gui.sparsity());
        success.setAlignment(Align.center);

        if (unlocked.size > 0)
        {
            // Each room is unlocked in Stats as soon as it is added to the text, before the
            // message is shown.
            final StringBuilder unlockedSB = new StringBuilder("Unlocked:\t\t ");

            for (int i = 0; i < unlocked.size; i++)
            {
                Stats.unlockRoom(unlocked.get(i));
                unlockedSB.append(Utils.plural(unlocked.get(i).name()));
                if (i > 0 && i < unlocked.size - 1)
                    unlockedSB.append(",\t ");
            }
            final Label unlockedMsg = new Label(unlockedSB, Gui.instance().labelStyles.notesBodyStyle);
            unlockedMsg.setAlignment(Align.center);
            GdxUtils.centerX(unlockedMsg);
            // Uses the scaled height so the message ends one sparsity below restart.
            unlockedMsg.setY(restart.getY() - unlockedMsg.getHeight() * unlockedMsg.getScaleY() - Gui.sparsity());

            final AlphaAction fadeOut = Actions.fadeOut(0.5F);
            fadeOut.setTarget(unlockedMsg);
            // The typing action receives the full text before the label is emptied below, then
            // holds 1.8s and fades out over 0.5s.
            sequence.addAction(Actions.sequence(
                    CustomActions.slowTypeAction(unlockedMsg, unlockedMsg.getText()),
                    Actions.delay(1.8F),
                    fadeOut));
            unlockedMsg.setText("");
            ui.addActor(unlockedMsg);
        }

        ui.addActor(restart);
        ui.addActor(quit);
        ui.addActor(success);
        ui.addAction(sequence);
    }

    @Override
    public void hide()
    {
        // The achievement is granted when the overlay leaves, and only if buildUI took the
        // won-Campaign branch.
        if (completedCampaign) Achievement.finishCampaign.unlock();
    }
}
