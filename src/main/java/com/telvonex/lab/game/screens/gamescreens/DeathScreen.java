/*
 * Builds the failure overlay shown when a run ends on an obstacle: quit, replay and stats buttons
 * plus a staged "Sample N: FAILURE" message naming what killed the sample. The replay button is
 * centered, and every label is stacked above or below it. One action sequence on the ui root
 * reveals the labels in turn. When more than one death has been recorded and the single-game
 * replay button is in use, a 3-2-1 countdown is queued after that reveal and clicks replay by
 * itself unless a button is clicked first. Endless runs add distance labels, and Custom tracks
 * that use lives add a lives row.
 */
package com.telvonex.lab.game.screens.gamescreens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.gamemodes.Custom;
import com.telvonex.lab.game.gamemodes.Endless;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.StatsScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public final class DeathScreen extends EndRunScreen
{
    /**
     * Obstacle type that ended the run; its deathDesc(2) supplies the text of the reason label.
     */
    private final EntityManager.Obstacle.ObstacleType killer;

    public DeathScreen(EntityManager.Obstacle.ObstacleType killer)
    {
        super();
        this.killer = killer;
    }

    @Override
    public void buildUI()
    {
        quit.setPosition(Gui.sparsity(), Gdx.graphics.getHeight() - Gui.sparsity() - quit.getHeight());
        ui.addActor(quit);

        final Button replay;
        // A Custom track whose status is LOST gets the adventure replay button, and every other
        // case restarts the single game. The choice also decides whether the auto-replay countdown
        // below can run, since that needs replayGame.
        if (game instanceof Custom && TestTrack.LOST.equals(((Custom) game).track.status()))
        {
            replay = Gui.Buttons.replayAdventure;
        } else {
            replay = Gui.Buttons.replayGame;
        }
        // Only the vertical position matters at this point, because the labels are stacked from
        // replay's Y. The later centerXY call also settles X.
        GdxUtils.centerY(replay);
        ui.addActor(replay);

        final SquareButton statsBtn = new SquareButton(Gui.instance().buttonStyles.openStatsGame);
        final Label
                sample = new Label("Sample " + game.getSampleID() + ": ", Gui.skin()),
                result = new Label("FAILURE", sample.getStyle()),
                reason = new Label("Sample got " + killer.deathDesc(2), sample.getStyle());
        GdxUtils.centerX(reason);
        // The reason sits one sparsity above replay's top edge, and sample/result sit one sparsity
        // above the reason.
        reason.setY(replay.getY() + replay.getHeight() + Gui.sparsity());
        // Centers sample and result as one pair. For example, with a screen width of 1000, sample
        // 200, sparsity 20 and result 180, sample X = (1000 - 400) / 2 = 300 and result X = 300 +
        // 200 + 20 = 520.
        sample.setPosition((Gdx.graphics.getWidth() - (sample.getWidth() + Gui.sparsity() + result.getWidth())) / 2,
                reason.getY() + reason.getHeight() + Gui.sparsity());
        result.setPosition(sample.getX() + sample.getWidth() + Gui.sparsity(), sample.getY());
        result.setColor(Skins.colors().color_fail);
        sample.setAlignment(Align.left);
        GdxUtils.centerXY(replay);
        statsBtn.setSize(Gui.buttonSize());
        statsBtn.setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - statsBtn.getWidth(), Gdx.graphics.getHeight() - Gui.sparsity() - statsBtn.getHeight());
        statsBtn.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                final StatsScreen statsScreen = new StatsScreen(new MainMenuScreen());
                statsScreen.setPage(StatsScreen.Pages.deaths.ordinal());
                ScreenManager.transitionInto(statsScreen, ScreenManager.Transition.darken);
            }
        });
        ui.addActor(statsBtn);
        ui.addActor(sample);
        ui.addActor(result);
        ui.addActor(reason);

        // The typing action receives sample's full text now, before the label is emptied below. It
        // types that text, waits 0.85s, shows result, waits 0.5s, then fades reason in over 0.5s.
        final SequenceAction sequence = Actions.sequence(
                CustomActions.slowTypeAction(sample, sample.getText().toString()),
                Actions.delay(0.85F),
                Actions.addAction(Actions.visible(true), result),
                Actions.delay(0.5F),
                Actions.addAction(Actions.fadeIn(0.5F), reason));
        // Sets the starting state the sequence animates from: sample empty, result hidden and
        // reason fully transparent.
        sample.setText("");
        result.setVisible(false);
        reason.getColor().a = 0;
        ui.addAction(sequence);

        // Auto-replay countdown, cancelled by clicking any button
        if (Stats.totalDeaths() > 1 && replay == Gui.Buttons.replayGame)
        {
            // Centered within replay's scaled bounds, then nudged right by a quarter of
            // Gui.getScale(). It starts hidden and untouchable, so clicks on that spot still reach
            // replay.
            final Label deathCountdown = new Label(" ", Gui.skin());
            GdxUtils.centerXY(deathCountdown, replay.getX(), replay.getX() + replay.getWidth() * replay.getScaleX(),
                    replay.getY(), replay.getY() + replay.getHeight() * replay.getScaleY());
            deathCountdown.setX(deathCountdown.getX() + ( Gui.getScale() / 4 ));
            deathCountdown.setVisible(false);
            deathCountdown.setColor(Skins.colors().color_gold);
            deathCountdown.setTouchable(Touchable.disabled);
            ui.addActor(deathCountdown);

            // Timeline once queued: the ui root's color is set to white, then after 0.5s "3"
            // appears with a beep. "2" and "1" follow at 0.95s steps, and after a final 0.95s the
            // label hides and replay is clicked programmatically, about 3.35s in total.
            final SequenceAction countdownAction = Actions.sequence(
                    Actions.color(Color.WHITE),
                    Actions.delay(0.5F),
                    Actions.run(new Runnable() {
                        @Override
                        public void run()
                        {
                            deathCountdown.setVisible(true);
                            deathCountdown.setText("3");
                            AudioManager.newSFXGame("beep").play();
                        }
                    }),
                    Actions.delay(0.95F),
                    Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deathCountdown.setText("2");
                            AudioManager.newSFXGame("beep").play();
                        }
                    }),
                    Actions.delay(0.95F),
                    Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deathCountdown.setText("1");
                            AudioManager.newSFXGame("beep").play();
                        }
                    }),
                    Actions.delay(0.95F),
                    Actions.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deathCountdown.setVisible(false);
                            GdxUtils.performClick(replay);
                        }
                    }));
            // Appended to the reveal so the countdown starts only after reason has faded in. The
            // run step merely queues countdownAction on the root, so anything appended to sequence
            // later, such as the Endless fades, plays alongside it.
            sequence.addAction(Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    ui.addAction(countdownAction);
                }
            }));

            // Only clicks whose target is a Button cancel the countdown. Removing the action stops
            // it for good, and clicks on labels or empty space leave it running.
            ui.addListener(new ClickListener()
            {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    if (event.getTarget() instanceof Button)
                    {
                        ui.getRoot().removeAction(countdownAction);
                        deathCountdown.setVisible(false);
                    }
                }
            });
        }

        // Endless runs show this run's distance converted to meters and, from the second death on,
        // the best distance.
        if (game instanceof Endless)
        {
            final Label
                    record = new Label("" + Gamemode.AbsoluteToMeter(game.getD()) + Stats.SampleStat.distance.measure, game.dist.getStyle()),
                    best   = new Label("Best: ", reason.getStyle()),
                    bestR  = new Label("" + Gamemode.AbsoluteToMeter(Stats.SampleStat.getBestOf(Stats.SampleStat.distance)) + Stats.SampleStat.distance.measure, record.getStyle());

            GdxUtils.centerX(record);
            // The record sits one sparsity below replay. Best/bestR are centered as a pair one
            // sparsity below the record, using the same arithmetic as sample/result.
            record.setY(replay.getY() - (record.getHeight() + Gui.sparsity()));
            best.setPosition((Gdx.graphics.getWidth() - (best.getWidth() + Gui.sparsity() + bestR.getWidth())) / 2, record.getY() - Gui.sparsity() - best.getHeight());
            bestR.setPosition(best.getX() + best.getWidth() + Gui.sparsity(), best.getY());
            // These fades run after the failure message has finished, with 0.5s gaps; best and
            // bestR fade together.
            sequence.addAction(Actions.sequence(
                    Actions.delay(0.5F),
                    Actions.addAction(Actions.fadeIn(0.5F), record),
                    Actions.delay(0.5F),
                    Actions.addAction(Actions.fadeIn(0.5F), best),
                    Actions.addAction(Actions.fadeIn(0.5F), bestR)));
            ui.addActor(record);
            // On a first recorded death the best pair is never added to the stage, so only the
            // record shows.
            if (Stats.totalDeaths() > 1)
            {
                // Gold marks a run whose distance equals the stored best, meaning it matched or
                // set the record; bestR takes the same color.
                record.setColor(Stats.SampleStat.getLatest(Stats.SampleStat.distance) == Stats.SampleStat.getBestOf(Stats.SampleStat.distance) ? Skins.colors().color_gold : Color.WHITE);
                bestR.setColor(record.getColor());
                ui.addActor(best);
                ui.addActor(bestR);
            }
            // Alpha 0 makes the fade-ins start from invisible. It is also set on best/bestR when
            // they were not added.
            best.getColor().a = 0;
            bestR.getColor().a = 0;
            record.getColor().a = 0;
        } else if (game instanceof Custom)
        {
            final TestTrack track = ((Custom) game).track;

            // Shows "Lives left: n / max", or "None" in fail color once currentLives reaches zero
            // or below.
            if (track.usesLives())
            {
                // For example, currentLives 0 gives "Lives left: None" with "None" in the fail
                // color. currentLives 2 with getLives() 3 gives "Lives left: 2 / 3", with the 2 in
                // the success color.
                final boolean gameOver = track.currentLives <= 0;

                final Table livesTable = new Table();
                final Color lives_color = Skins.colors().color_gold;
                livesTable.add(new Label("Lives left: ", result.getStyle())).getActor().setColor(lives_color);
                final Label livesLabel = livesTable.add(new Label(gameOver ? "None" : "" + track.currentLives, result.getStyle())).getActor();
                final Skins.Colors colors = Skins.colors();
                livesLabel.setColor(gameOver ? colors.color_fail : colors.color_success);
                if (!gameOver)
                {
                    livesTable.add(new Label(" / ", result.getStyle())).getActor().setColor(lives_color);
                    livesTable.add(new Label("" + track.getLives(), result.getStyle()));
                }

                GdxUtils.centerX(livesTable);
                // The table is never packed, so its height comes from getPrefHeight; the row then
                // sits one sparsity below replay.
                livesTable.setY(replay.getY() - Gui.sparsity() - livesTable.getPrefHeight());
                ui.addActor(livesTable);
            }
        }
    }
}
