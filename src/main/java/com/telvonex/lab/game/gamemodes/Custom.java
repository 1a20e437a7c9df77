/*
 * Runs a level-based gamemode over a TestTrack. On restart it loads the track's current level,
 * saves progress, builds the level's rooms and clones its obstacles into the world, and can
 * schedule bots and show a progress HUD. Each update fires distance triggers until the level is
 * complete. It then calls onLevelComplete once and, unless autoEndLevel is off, ends the level:
 * the runner is frozen, the background stops, completion is recorded and the game fades to a
 * LevelCompleteScreen. levelEndFlag, set by endLevel, stops further level logic and makes quit
 * advance the track.
 */
package com.telvonex.lab.game.gamemodes;

import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.HUD;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.BotManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.gamescreens.LevelCompleteScreen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Extends {@link Gamemode} and adds support for gamemodes with levels
 * including triggers, background transitions, entity prefabs
 */
public class Custom extends Gamemode {

    public final TestTrack track;
    public final BotManager bots = new BotManager(this);

    /**
     * Cached from the track by the constructor and restart, and replaced by nextLevel; every
     * progress, trigger and room query reads it.
     */
    private TestTrack.Level currentLevel;

    /**
     * Flag that, if false, <b>makes the level not end automatically when its complete<b/> <br>
     * used to stay in the level after its beaten to finish other things
     */
    boolean autoEndLevel = true;

    // labels and bars
    private final Label progressLabel = new Label("0%", DialogManager.Transmission.Transmitter.bot.getStyle()) {
        @Override
        public void act(float delta) {
            // Progress is truncated to a whole percent, so 0.999 shows as 99%.
            setText((int) (levelProgress() * 100) + "%");
            Skins.Colors colors = Skins.colors();
            setColor(isLevelComplete() ? colors.color_complete : colors.color_incomplete);
            super.act(delta);
        }
    };
    private final HUD.Bar progressBar = new HUD.Bar(Color.WHITE, Color.CYAN) {
        @Override
        public float percent() {
            // The bar fills from the same clamped fraction the label shows.
            return levelProgress();
        }
    };

    // flags
    private boolean levelCompleteFlag = false;
    /**
     * Set only by endLevel; while true, updateGame runs only the base update, and quit moves to
     * the next level.
     */
    private boolean levelEndFlag = false;

    protected final float levelProgress() {
        // Distance over level length. With 40 tiles of width 10 and D = 200, this gives 200 / 400
        // = 0.5. A negative D before the start clamps to 0.
        return MathUtils.clamp(getD() / (currentLevel.tileCount() * Background.absoluteTileWidth()), 0f, 1f);
    }

    protected final boolean isLevelComplete() {
        // True on an empty entity list too; any entity that is not a Bot means obstacles remain.
        boolean onlyPlayerAlive = true;
        for (EntityManager.Entity e : EntityManager.entities())
            if (!(e instanceof BotManager.Bot)) {
                onlyPlayerAlive = false;
                break;
            }
        // Completion needs all three at once, so passing the end while obstacles remain or the
        // runner is hidden does not count.
        return onlyPlayerAlive && Runner.i().isVisible() && levelProgress() >= 1f;
    }

    public Custom(TestTrack track) {
        this.track = track;
        progressBar.setThickness(Gui.barThickness());
        // Picks a level here so sceneBuilder has one before the first restart.
        updateCurrentLevel();
    }

    private void updateCurrentLevel() {
        currentLevel = track.getCurrentLevel();
    }

    protected boolean saveTrackProgress() {
        return track.saveProgress();
    }

    /**
     * Saves relevant data, including {@link Stats stats} and the {@link TestTrack}'s progress
     */
    protected final boolean saveProgress() {
        Stats.save();
        // Stats are saved first; the result reflects only the track save.
        return saveTrackProgress();
    }

    /**
     * loads the next level,
     * important phrase: next, loading and NOT starting the level
     */
    public final void nextLevel() {
        // If the track has no further level, currentLevel stays unchanged and the overflow is only
        // logged.
        try {
            currentLevel = track.nextLevel();
            System.out.println("selected next level [" + track.getCurrentLevelID() + "/" + track.size() + "]");
        } catch (IndexOutOfBoundsException e) {
            System.err.println("currentLevel [" + track.getCurrentLevelID() + "] >= adventure size " + track.size());
        }
    }

    @Override
    protected Background.Room sceneBuilder() {
        return currentLevel.spawnRoom();
    }

    // intro controlling methods
    @Override
    protected boolean doBreakout() {
        // The breakout intro plays only on the first level, while the spawn room is showing.
        return track.getCurrentLevelID() == 0 && background.getCurrentRoom() == track.getCurrentLevel().spawnRoom();
    }

    @Override
    protected AudioManager.Track getIntroTrack() {
        // Later levels skip the intro music and go straight to the level's track.
        return track.getCurrentLevelID() == 0 ? super.getIntroTrack() : getGameTrack();
    }

    // music controlling methods
    protected AudioManager.Track getLevelTrack(byte levelID) {
        // Ignores levelID by default; override this to give levels their own music, since
        // getGameTrack is final.
        return super.getGameTrack();
    }

    @Override
    protected final AudioManager.Track getGameTrack() {
        return getLevelTrack(track.getCurrentLevelID());
    }

    @Override
    public void restart() {
        updateCurrentLevel();
        currentLevel.restart();

        // flags
        levelCompleteFlag = levelEndFlag = false;
        autoEndLevel = true;

        // music
        sampleID = track.getSampleID();

        // save game
        saveProgress();

        super.restart();

        // bots
        bots.reset();
        if (currentLevel.hasBots) {
            // Bots enter only after the runner is both in place and active, in that order.
            game.addAction(Actions.sequence(waitForInPlaceRunnerAction(),
                    waitForActiveRunnerAction(),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            bots.fill().enterAll();
                        }
                    })));
        }

        // HUD
        if (currentLevel.showOverlay) {
            hud.addTop(progressBar, 0);
            if (Config.moreInfo)
                hud.addRight(progressLabel, 0);
            if (Config.DEV_MODE) {
                // The dev button calls endLevel directly, skipping the completion check.
                TextButton skipLevelBtn = new TextButton("skip\nlevel", Gui.skin());
                skipLevelBtn.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        endLevel();
                    }
                });
                skipLevelBtn.setSize(Gui.buttonSize(), Gui.buttonSize());
                hud.addRight(skipLevelBtn);
            }
        }

        // background
        background.setRules(true, false, true);
        // Without an intro, the background is rebuilt to hold just the spawn room.
        if (!doIntro()) {
            background.clear();
            background.addRoom(currentLevel.spawnRoom());
            background.scrollBy(0);
        }
        if (background.getTiles().size > 0)
            D = (-background.getTotalWidth() - background.getLeftEdgeX());
        // Level rooms are appended after the spawn tiles that D was measured against.
        background.addRooms(currentLevel.getRooms());

        // entities
        for (EntityManager.Obstacle originalObstacle : currentLevel.getObstacles()) {
            try {
                // Obstacles are cloned, so the level's originals stay untouched for later
                // restarts.
                EntityManager.Entity e = originalObstacle.clone();
                // Shifts level coordinates into world space. An x of 100 with D = -450 lands at
                // 550.
                e.setPosition(e.getX() - D, e.getY());
                // stateID is cleared to -1 before setState copies the original's state.
                e.stateID = -1;
                e.setState(originalObstacle.stateID);
                EntityManager.add(e);
            } catch (CloneNotSupportedException e) {
                // An obstacle that cannot be cloned is skipped and its trace printed.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (currentLevel.suspendInputUntilStart)
            suspendInput(true);
        // Moves D forward by the runner's XMax plus half its scaled width, capped at 0. With D =
        // -450, XMax 100 and width 40 at scale 1, D becomes -330.
        D = Math.min(0, D + Runner.i().XMax + Runner.i().getWidth() / 2f * Runner.i().getScaleX());
        hud.setVisible(currentLevel.showOverlay);
        // Speeds are negative here, so spawnSpeed is negated.
        background.setSpeed(-currentLevel.spawnSpeed);
    }

    @Override
    protected void onDeath(EntityManager.Obstacle.ObstacleType obstacleType) {
        // A life is taken before the base death handling runs.
        if (track.usesLives())
            track.currentLives--;
        super.onDeath(obstacleType);

        if (currentLevel.hasBots)
            bots.stopAll();

        // A lost track is reset before the save, so the saved state is the restarted one.
        if (track.status() == TestTrack.LOST)
            track.restart();

        saveProgress();
    }

    @Override
    protected void updateGame(float delta) {
        super.updateGame(delta);
        if (levelEndFlag)
            return;

        if (!isLevelComplete()) {
            // suspension lift
            if (D >= 0 && isInputSuspended())
                suspendInput(false);

            // level triggers
            if (Runner.i().stateID != 1) {
                for (TestTrack.Level.Trigger trigger : currentLevel.getTriggers()) {
                    // Each trigger fires once, when the metre distance first reaches its mark.
                    if (trigger.wasHit())
                        continue;
                    if (AbsoluteToMeter(getD()) >= trigger.getM())
                        trigger.trigger(this);
                }
            }
        } else {
            // onLevelComplete runs once per attempt, even while autoEndLevel keeps the level open.
            if (!levelCompleteFlag) {
                onLevelComplete(currentLevel, track.getCurrentLevelID());
                levelCompleteFlag = true;
            }
            // With autoEndLevel false, the level stays running until something calls endLevel.
            if (autoEndLevel)
                endLevel();
        }
    }

    final LevelCompleteScreen endLevel(LevelCompleteScreen screen) {
        // runner stuff
        Runner.i().XMax = null;
        Runner.i().accelerateX = false;

        // stamina
        Runner.i().stamina = 0f;
        Runner.i().updateStamina = false;

        // finishing move
        Runner.i().vx = -background.getSpeed() * 1.5f;
        if (Runner.i().stateID == Runner.CRAWL_STATE)
            Runner.i().setState(0);
        Runner.i().box = null;

        // exit bots if any
        if (bots.size() > 0)
            bots.exitAll();

        // stop background
        background.stop();

        // game save
        track.completeLevel(track.getCurrentLevelID());
        saveProgress();

        levelEndFlag = true;

        ScreenManager.fadeOutIn(screen);
        return screen;
    }

    protected final LevelCompleteScreen endLevel() {
        return endLevel(new LevelCompleteScreen(track));
    }

    /**
     * Empty hook for subclasses, called once when the level first becomes complete.
     */
    protected void onLevelComplete(TestTrack.Level currentLevel, byte currentLevelID) {
        // extend...
    }

    @Override
    public void quit() {
        // After a finished level, quitting advances to the next one, unless the track is already
        // won.
        if (!TestTrack.WON.equals(track.status()))
            if (levelEndFlag)
                nextLevel();
        saveProgress();
        super.quit();
    }

    @Override
    public void dispose() {
        // Only the progress bar is disposed here; the label is not.
        progressBar.dispose();
        super.dispose();
    }
}
