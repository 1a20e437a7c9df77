/*
 * Runs the endless mode. Each update marks the room at the runner's front edge as visited and
 * unlocks an achievement once all rooms are seen. After the controls are learnt, it reveals the
 * HUD, swaps rooms and speeds up at room boundaries, raises difficulty with distance and spawns
 * random obstacle patterns. A countdown, patternGenerationDelay, gates spawning and is reset by
 * delayPattern after each accepted pattern. Pattern type is limited by distance and pattern size
 * by difficulty. onStart resets difficulty, delay, speed and the visited flags.
 */
package com.telvonex.lab.game.gamemodes;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.entities.obstacles.Laser;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.GenerationManager;
import com.telvonex.lab.game.managers.MarkerManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.telvonex.lab.game.managers.ParticleManager;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

/**
 * The default game mode "Endless": <br>
 * The runner goes through rooms, randomly changing. <br>
 * Obstacle patterns are randomly generated. <br>
 * Certain elements change according to in-game distance.
 */
public final class Endless extends Gamemode {
    private byte latestPatternSize;
    private float patternGenerationDelay = 0f;
    private GenerationManager.Pattern latestPattern;
    /**
     * Recomputed from distance on every full update; onStart resets it to 1.
     */
    private float difficulty = 1f;

    /**
     * Makes the speed bump happen once per boundary, not on every frame the boundary condition
     * holds.
     */
    private boolean accelerated = true;
    /**
     * Indexed by Room ordinal and cleared at each start.
     */
    private boolean[] visitedRoomFlags = new boolean[Background.Room.values().length];

    /**
     * Number of tiles between room-swap attempts.
     */
    private static final byte ROOM_SIZE = 15;
    private static final float P_LEARN_DIST = 30f * 2; // approx. how much distance takes to let you learn a new pattern
    private static final float P_DELAY_MIN = 1f / 4, P_DELAY_MAX = 7f / 4; // the absolute min/max time, in seconds, until the next pattern is generated into the game
    private static final float P_DELAY_SCALE = 130f / 100; // higher means you have less time to deal with a higher pattern size

    private byte maxPatternSize() {
        // Difficulty 12 gives 2.4, and the byte cast truncates it to 2. The size stays between 1
        // and 5.
        return (byte) MathUtils.clamp(difficulty / 5f, 1, 5);
    }

    private void delayPattern(byte patternSize) {
        // A base of 0.25 to 1.75 s, times a random 1 to size+1, times 1.3. With base 1, size 2 and
        // a roll of 2, the delay is 1 * 3 * 1.3 = 3.9 s.
        patternGenerationDelay = MathUtils.random(P_DELAY_MIN, P_DELAY_MAX) * (MathUtils.random(patternSize) + 1) * P_DELAY_SCALE;
    }

    private boolean isSwapAllowed() {
// No swap while any fixed obstacle is past 85% of the right edge, or while a swap is already under
// way.
for (EntityManager.Entity e : EntityManager.get(EntityManager.FixedObstacle.class))
    if (e.getX() > background.RIGHT_EDGE * .85f)
        return false;
        return background.getSwapState() == Background.SwapState.NONE;
    }

    @Override
    public void restart() {
        // random song
        randomizeSampleID();

        super.restart();

        // HUD & its elements
        if (!Skill.learntControls()) {
            hud.setVisible(false);
            pause.setVisible(false);
        }

        if (Config.moreInfo)
            hud.addLeft(new Label("", Gui.instance().labelStyles.notesBodyStyle) {
                @Override
                public void act(float delta) {
                    super.act(delta);
                    setText("difficulty: " + Utils.round(difficulty, 2) +
                            "\nmax size: " + maxPatternSize() +
                            "\ndelay:    " + Utils.round(patternGenerationDelay, 2) +
                            "\npattern:  " + latestPattern + "[" + latestPatternSize + "]");
                }
            });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // hiding details until the controls are learnt
        if (!Skill.learntControls()) {
            // Queued HUD actions are cleared before hiding it for players still learning.
            hud.clearActions();
            hud.setVisible(false);
            pause.setVisible(false);
        }

        // reset variables
        difficulty = 1f;
        patternGenerationDelay = 0f;

        // speed
        background.setSpeed(-22.5f);

        for (int i = 0; i < visitedRoomFlags.length; i++)
            visitedRoomFlags[i] = false;

        // markers
        if (!Stats.firstGame()) {
            // Skipped on the first game, since there are no earlier distances to mark.
            MarkerManager.addMarker(new MarkerManager.Marker("Last Run", Stats.SampleStat.getLatest(Stats.SampleStat.distance), true));
            MarkerManager.addMarker(new MarkerManager.Marker("Best Run", Stats.SampleStat.getBest(Stats.SampleStat.distance), true));
        }

        // easter eggs
        if (Config.moreInfo)
            ParticleManager.show(ParticleManager.ParticleType.cake, Gdx.graphics.getWidth() / 2f, Gdx.graphics.getHeight() / 2f);

        // Calls the base update, not this class's, so no room, speed or pattern logic runs at
        // start.
        super.updateGame(0f);
    }

    @Override
    public void buildUI() {
        super.buildUI();
        if (!Skill.learntControls())
            pause.setVisible(false);
    }

    @Override
    protected void updateGame(float delta) {
        // The room is sampled at the runner's front edge, x plus scaled width.
        visitedRoomFlags[background.getRoom(Runner.i().getX() + Runner.i().getWidth() * Runner.i().getScaleX()).ordinal()] = true;
        boolean everyRoomVisited = true;
for (boolean visited : visitedRoomFlags)
    if (!visited) {
        everyRoomVisited = false;
        break;
    }
        // Unlock is requested on every frame once all rooms are seen.
        if (everyRoomVisited)
            Achievement.allRooms.unlock();

        if (!Skill.learntControls()) {
            // Resetting the tile count keeps room swaps from piling up before the controls are
            // learnt.
            background.resetTileCount();
            return;
        }

        super.updateGame(delta);

        // SHOW GAME ASSETS
        if (!hud.isMVisible() && !pause.isVisible()) {
            // set visible but transparent before showing
            hud.setVisible(true);

            Color hudColor = hud.getColor();
            Color pauseColor = pause.getColor();
            pauseColor.a = 0f;

            hudColor.a = 0f;

            hud.addAction(Actions.delay(2f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    pause.setVisible(true);
                    hud.show(true);
                }
            })));
        }

        if (Runner.i().stateID == 1) {
            // In runner state 1, tiles stop counting and no room, difficulty or pattern logic
            // runs.
            background.resetTileCount();
            return;
        }

        // SPEED & SWAP
        if (background.tileCount() > 0 && background.tileCount() % ROOM_SIZE == 0 || background.getCurrentRoom() == Background.Room.cages)
        {
            if (isSwapAllowed()) {
                // Candidates leave out the current room, the cages and locked rooms, unless
                // ignoreLocks is set.
                Array<Background.Room> availableRooms = new Array<Background.Room>();
for (Background.Room r : Background.Room.values()) {
    // skip the current room and the cages
    if (r == background.getCurrentRoom() || r == Background.Room.cages)
        continue;

    if (!Stats.isRoomUnlocked(r)) {
        if (Config.ignoreLocks) {
            System.out.println("Room swap: Ignoring locks, adding [" + r.name() + "] anyways");
        } else continue;
    }

    availableRooms.add(r);
}
                if (availableRooms.size > 0) {
                    Background.Room next = availableRooms.random();
                    background.changeRoom(next);
                    // The swap notice is shown only in moreInfo mode or with more than two rooms
                    // unlocked.
                    if (Config.moreInfo || Stats.countUnlockedRooms() > 2)
                        NotificationManager.show(new Background.RoomChangeNotification(next));
                    Stats.SampleStat.incrementStat(Stats.SampleStat.roomsVisited, 1f);
                }
            }
            if (!accelerated) {
                // Speeds are negative, so subtracting 2.5 makes the background faster.
                background.setSpeed(background.getBaseSpeed() - 2.5f);
                accelerated = true;
            }
        } else accelerated = false;

        // DIFFICULTY
        difficulty = 1f + AbsoluteToMeter((getD() - MeterToAbsolute(100f)) / 12f);

        // OBSTACLE PATTERNS
        if (background.getSwapState() == Background.SwapState.NONE)
            if (background.getCurrentRoom() != Background.Room.cages) // pause pattern creation when there's CAGES
                if ((patternGenerationDelay -= delta) <= 0f)
            // note: delayPattern is called when a pattern is completed and pushed into the game
            for (byte i = 0; i < 5; i++) // random pattern
            {
                // pattern choice
                GenerationManager.Pattern pattern = GenerationManager.Pattern.values()[Utils.randomizeWithProbability(GenerationManager.Pattern.probArray)]; // weighted randomization
                boolean patternAvailable = false;

                // difficulty tweaks
                for (byte j = 0; j <= (int) Math.min(AbsoluteToMeter(getD()) / P_LEARN_DIST, GenerationManager.Pattern.values().length - 1) && !patternAvailable; j++) // pattern choice is limited by learn distance i.e. easier patterns come first
                    patternAvailable = (GenerationManager.Pattern.values()[j] == pattern);

                if (!patternAvailable)
                    continue;

                // pattern initialization
                byte patternSize = (byte) Math.min(Math.min(MathUtils.random.nextInt(maxPatternSize()) + 1, maxPatternSize()), pattern.max_size);
                Array<EntityManager.Obstacle> obstacles = GenerationManager.generate(pattern, patternSize, null);
                // A pattern is rejected if it is empty, if it is a laser pattern while more than
                // one laser is out, or if it would put more than 4 rotating obstacles on screen.
                if (obstacles == null || obstacles.size == 0 ||
                        // LASER RULE
                        (pattern == GenerationManager.Pattern.laser_random || pattern == GenerationManager.Pattern.laser_synced) && EntityManager.get(Laser.class).size > 1 ||
                        // no more than 4 rotating obstacles on screen
                        GdxUtils.countValue(GdxUtils.toClassArray(obstacles), EntityManager.RotatingObstacle.class, true) + EntityManager.get(EntityManager.RotatingObstacle.class).size > 4)
                    continue; // will run for another pattern

                // PATTERN CAME THROUGH, APPLY
                latestPattern = pattern;
                // Kept only for the debug label.
                latestPatternSize = patternSize;

                EntityManager.add(obstacles); // pattern generation
                // An accepted pattern restarts the countdown and ends the frame's tries.
                delayPattern(patternSize);
                return;
            }
    }
}
