/*
 * Abstract base for a playable run: it owns a `game` stage drawn beneath the UI stage, a HUD with
 * distance, speed and tile labels and a stamina bar, and a static pointer to the running instance.
 * `play` builds a subclass and transitions into it, and the constructor reuses the main menu's
 * background when one is found behind it. `buildUI` calls `reset` and then either plays an intro
 * camera pan or goes straight to `restart`, which schedules the runner breakout and then `onStart`
 * to enable gameplay input. Each frame `update` acts the game stage, and outside cutscenes
 * `updateGame` adds to the distance and calls `onDeath` once when the runner dies. Subclasses
 * change the flow through `sceneBuilder`, `doBreakout`, `doIntro` and the track getters.
 */
package com.telvonex.lab.game;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.gdxutils.listeners.KonamiCodeListener;
import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.entities.obstacles.LightningBolt;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.gamemodes.Custom;
import com.telvonex.lab.game.gamemodes.Endless;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.MarkerManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.gamescreens.DeathScreen;
import com.telvonex.lab.game.screens.gamescreens.PauseScreen;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

import java.util.Locale;

public abstract class Gamemode extends ScreenManager.UIScreen implements Background.Container {
    /**
     * Recently issued sample IDs, shared by all gamemodes. `getRandomSampleID` uses it to avoid
     * repeats, and `randomizeSampleID` trims it so it holds at most 65 entries.
     */
    private static final Array<String> sampleIDArray = new Array<>();
    /**
     * Intro pan timing for `buildUI`: the background speeds up to -255 over 2s, holds at least
     * .25s, then slows over 3.75s. `RUNNER_SPAWN_DELAY` is the wait after the transition before
     * the breakout.
     */
    private static final float PAN_SPEED = -255f, PAN_ACCELERATION_DURATION = 2f, PAN_MIN_DURATION = .25f, PAN_DECELERATION_DURATION = 3.75f, RUNNER_SPAWN_DELAY = .5f;
    /**
     * Set by each constructor and cleared only when the transition started by `quit` runs its
     * completion runnable.
     */
    private static Gamemode current = null;

    /**
     * Holds the background, markers, entities and runner, which `buildGame` adds again on every
     * reset. It acts only while the game is not suspended.
     */
    public final Stage game = new Stage();
    protected final SquareButton pause = new SquareButton(Gui.instance().buttonStyles.pause);
    protected final HUD hud = new HUD(this);
    /**
     * Colour of the full-screen rectangle drawn over everything in `draw`. `reset` sets it back to
     * clear.
     */
    protected final Color fgc = Color.CLEAR.cpy();
    /**
     * The bar reads the runner's current stamina each time the HUD asks for a percent.
     */
    private final HUD.Bar stamina = new HUD.Bar() { public float percent() { return Runner.i().stamina; } };
    /**
     * Replaced on every reset and again in `onStart`. Only the instance made in `onStart` is wired
     * into a `GestureDetector`.
     */
    public GestureManager gestureManager = new GestureManager();
    public Background background;
    protected String sampleID;
    /**
     * Distance travelled in absolute units. `reset` sets it to 0 and `updateGame` adds to it.
     */
    protected float D = 0;
    public final Label
            dist = new Label("", DialogManager.Transmission.Transmitter.bot.getStyle()) {
                @Override
                public void act(float delta) {
                    // Negative distance shows as 0. For example, D=450 with scale factor 1.5 gives
                    // 450/150 = 3.0 meters.
                    setText(""+AbsoluteToMeter(Math.max(0, getD()))+Stats.Measure.distance);
                    super.act(delta);
                }
            },
            speed = new Label("", DialogManager.Transmission.Transmitter.bot.getStyle()) {
                @Override
                public void act(float delta) {
                    setText(Utils.round(background.getBaseSpeed(), 2)+" x "+Utils.round(background.getSpeedMultiplier(), 2)+Stats.Measure.speed);
                    super.act(delta);
                }
            },
            tiles = new Label("", DialogManager.Transmission.Transmitter.bot.getStyle()) {
                @Override
                public void act(float delta) {
                    setText(""+background.tileCount()+Stats.Measure.tile);
                    super.act(delta);
                }
            };
    /**
     * `deadFlag` starts true so death is not detected before `reset` arms it. `fromMainMenu` is
     * worked out in the constructor and cleared by `onStart`.
     */
    private boolean SUSPENDED = false, deadFlag = true, fromMainMenu;
    /**
     * The processor currently installed: either `ui` alone while input is suspended, or the
     * multiplexer `ip`.
     */
    private InputProcessor inputProcessor;
    private InputMultiplexer ip;

    public enum GameType {
        endless, campaign, custom,
    }
    public enum CutsceneState {
        reset, base, mainMenu, intro, breakout, game,
    }

    /**
     * Truncates toward zero; a gap of 2.7 tile widths gives 2.
     */
    public static int AbsoluteToTile(float tileGap) { return (int)(tileGap/Background.absoluteTileWidth()); }
    /**
     * One meter is 100 × scale factor absolute units, rounded to one decimal. `MeterToAbsolute` is
     * the inverse without rounding.
     */
    public static float AbsoluteToMeter(float distance) { return Utils.round((distance/(100*Gui.getScaleFactor())), 1); }
    public static float MeterToAbsolute(float meters) { return meters*(100*Gui.getScaleFactor()); }
    /**
     * For `custom`, `data[0]` must be a `TestTrack`; the other types ignore `data`. With an intro,
     * if the screen on top already renders the very background the new gamemode borrowed, a plain
     * fade replaces the spiral transition.
     */
    public static void play(GameType type, Object... data) {
        Gamemode gamemode;

        switch (type) {
            case endless: gamemode = new Endless(); break;
            case campaign: gamemode = new Campaign(); break;
            case custom: gamemode = new Custom((TestTrack) data[0]); break;
            default: return;
        }

        // Drops any pending actions on the shared cutscene group before it is renamed for the new
        // run.
        MainMenuScreen.cutsceneGroup.clearActions();

        if (gamemode.doIntro()) {
            MainMenuScreen.cutsceneGroup.setName(CutsceneState.intro.toString());

            Background.Container container = Background.findTopRenderingContainer(ScreenManager.current());
            if (container != null && container.getBackground() == gamemode.background) {
                ScreenManager.fadeOutIn(gamemode);
                return;
            }
        }

        ScreenManager.transitionInto(gamemode, ScreenManager.Transition.spiral_corners);
    }
    public static Gamemode current() { return current; }

    /**
     * Retries until the ID is not among the recent ones. The number is below 100000, padded to six
     * digits, and the last five are kept; the letter is ASCII 65 to 90. For example, 4321 gives
     * "004321", then "04321", and with letter C the result is "C-04321".
     */
    static String getRandomSampleID() {
        String sample, number;
        while (true) {
            number = String.format(Locale.getDefault(), "%06d", Math.abs(MathUtils.random.nextInt((int)Math.pow(10, 5))));

            // One capital letter, a dash and the last five digits
            sample = (char)(MathUtils.random.nextInt(26)+65)+"-"+number.substring(number.length()-5);

            if (!sampleIDArray.contains(sample, false)) break;
        }
        return sample;
    }
    public String getSampleID() { return sampleID; }
    protected final void randomizeSampleID() {
        sampleID = getRandomSampleID();
        // The oldest entry is removed while the size is above 64, before the new ID is added.
        if (sampleIDArray.size > 64) sampleIDArray.removeIndex(0);
        sampleIDArray.add(sampleID);
    }

    /**
     * Negates the background speed, so a negative background speed gives a positive V and D grows.
     */
    public final float getV() { return -background.getSpeed(); }
    public final float getD() { return D; }

    /**
     * Must run while the previous screen is still current, since `super` takes
     * `ScreenManager.current()`. The loop walks the `prev` chain: the first `MainMenuScreen` lends
     * its background, and a chain without one gets a new `Background`. `fromMainMenu` becomes
     * false if any screen passed before the menu has `renderPrev` unset.
     */
    protected Gamemode() {
        super(ScreenManager.current());
        current = this;

        ScreenManager.UIScreen s = prev; fromMainMenu = true;
        while (true) {
            if (s == null) { background = new Background(); break; }
            if (s instanceof MainMenuScreen) { background = ((MainMenuScreen)s).getBackground(); break; }
            if (!s.renderPrev) fromMainMenu = false;
            s = s.prev;
        }

        randomizeSampleID();
    }

    protected Background.Room sceneBuilder() { return Background.Room.cages; }
    protected boolean doBreakout() { return true; }
    protected boolean doIntro() {
        return fromMainMenu &&
                background.getCurrentRoom() == Background.Room.cages &&
                doBreakout();
    }
    protected AudioManager.Track getIntroTrack() { return AudioManager.Track.cages; }
    protected AudioManager.Track getGameTrack() { return AudioManager.Track.run; }

    private boolean isCutsceneMode;
    public boolean isCutsceneMode() { return isCutsceneMode; }
    /**
     * Entering cutscene mode leaves only the UI stage taking input, clears notifications and hides
     * the HUD. Leaving it installs `ip` and shows the HUD.
     */
    protected void setCutsceneMode(boolean mode) {
        isCutsceneMode = mode;
        suspendInput(mode);
        if (mode) NotificationManager.clear(false);
        hud.show(!mode);
    }

    /**
     * Order matters here. The HUD is reset before its labels and bar are added again, and
     * `buildGame` runs last, after the managers are cleared. `ip` holds only the UI until
     * `onStart` adds the gesture detectors.
     */
    private void reset() {
        D = 0;
        Runner.reset();
        MarkerManager.clear();
        Stats.SampleStat.clearCurrent();
        background.resetTileCount();
        hud.reset();

        hud.addLeft(dist, 1);

        fgc.set(Color.CLEAR);

        // The speed and tile labels appear only when `Config.moreInfo` is set.
        if (Config.moreInfo) {
            hud.addLeft(speed);
            hud.addLeft(tiles);
        }

        hud.addTop(stamina);

        NotificationManager.clear(true);
        EntityManager.clear();
        deadFlag = false;

        gestureManager = new GestureManager();
        ip = new InputMultiplexer(ui);

        buildGame();
    }

    /**
     * Without an intro, the background is rebuilt from `sceneBuilder`; the intro path keeps the
     * background it panned. The action waits out the transition. With a breakout it also waits the
     * spawn delay, stops the music, breaks the runner out, shocks the camera, and waits until the
     * runner is both active and in place before `onStart` runs.
     */
    public void restart() {
        reset();

        setCutsceneMode(true);

        if (!doIntro()) background.rebuild(sceneBuilder());
        background.stop();
        AudioManager.playTrack(getIntroTrack(), false);
        // Without a breakout, the cutscene group is named for the game at once.
        MainMenuScreen.cutsceneGroup.setName((doBreakout() ? CutsceneState.reset : CutsceneState.game).toString());

        game.addAction(Actions.sequence(
                Actions.delay(ScreenManager.transitionDuration())
                ,(doBreakout() ? Actions.sequence(
                        Actions.delay(RUNNER_SPAWN_DELAY)
                        ,Actions.run(new Runnable() { public void run() {
                    AudioManager.stopMusic();
                    Runner.i().breakout();
                    MainMenuScreen.cutsceneGroup.setName(CutsceneState.breakout.toString());
                }})
                        ,CustomActions.CameraActions.shock(game.getCamera(), 1f)
                        ,(Actions.parallel(
                                waitForActiveRunnerAction()
                                ,waitForInPlaceRunnerAction()
                        ))
                ) : Actions.run(Utils.DO_NOTHING))
                ,Actions.run(new Runnable() { public void run() {
            onStart();
        }})
        ));

        // Unsuspends so the game stage acts and the scheduled sequence can run.
        suspendGame(false);
    }

    /**
     * True once the runner has an `XMax` and its x is at or past it; while `XMax` is null it stays
     * false.
     */
    protected final Action waitForInPlaceRunnerAction() {
        return new CustomActions.ConditionAction() {
            @Override
            protected boolean continueCondition() {
                return Runner.i().XMax != null && Runner.i().getX() >= Runner.i().XMax;
            }
        };
    }
    protected final Action waitForActiveRunnerAction() {
        return new CustomActions.ConditionAction() {
            @Override
            protected boolean continueCondition() {
                return Runner.i().isActive();
            }
        };
    }

    /**
     * Gameplay input is layered: UI first, then a Konami-code detector that spawns a lightning
     * bolt, then the gesture detector with a new `GestureManager`. `ip` is built before
     * `setCutsceneMode(false)` so that `suspendInput` installs the new multiplexer and not the
     * UI-only one from `reset`.
     */
    protected void onStart() {
        fromMainMenu = false;

        MainMenuScreen.cutsceneGroup.setName(CutsceneState.game.toString());

        ip = new InputMultiplexer(ui, new GestureDetector(new KonamiCodeListener() {
            @Override
            protected void onComplete() {
                EntityManager.add(new LightningBolt());
            }
        }), new GestureDetector(gestureManager = new GestureManager()));

        setCutsceneMode(false);

        Runner.i().start();

        AudioManager.playTrack(getGameTrack(), false);

        hud.setVisible(true);
        hud.show(true);

        // Counts the starting room as the first visited.
        Stats.SampleStat.setStat(Stats.SampleStat.roomsVisited, 1);

        Skill.resetTips();
        Skill.jump.giveTip();
        Skill.crawl.giveTip();
    }
    /**
     * Death by going out of bounds eases the background to a stop over 1s; any other cause stops
     * it at once. A dialogue screen on top is closed, and the failure sound plays on its own
     * thread.
     */
    protected void onDeath(EntityManager.Obstacle.ObstacleType deathSource) {
        if (deathSource == EntityManager.Obstacle.ObstacleType.outOfBounds) background.setSpeed(0, 1f, Interpolation.pow3Out);
        else background.stop();

        if (ScreenManager.current() instanceof DialogManager.DialogueScreen)
            ScreenManager.current().back();

        new Thread(new Runnable() { @Override public void run() {
            AudioManager.stopMusic();
            AudioManager.newSFXGame("test failed").play();
        }}).start();

        ParallelAction deathAction = Actions.parallel();

        deathAction.addAction(CustomActions.CameraActions.shock(game.getCamera(), 1f));

        switch (deathSource) {
            case floorTrap:
                // Random amplitude of 0.5 to 1 screen scale, with a random sign.
                deathAction.addAction(CustomActions.CameraActions.shake(game.getCamera(),
                        MathUtils.random(.5f, 1f)*(MathUtils.randomBoolean() ? -1 : 1)*Gui.getScale(), -.75f*Gui.getScale(), 0, .2f, 1
                )); break;
            // A laser freezes the runner, shakes the camera ten times, then gives it gravity and
            // an upward push again, except with the hatGuy skin.
            case laser:
                deathAction.addAction(Actions.sequence(
                        Actions.run(new Runnable() { public void run() {
                            Runner.i().gravity = 0; Runner.i().vy = 0;
                        }})
                        ,CustomActions.CameraActions.shake(game.getCamera(),
                                Gui.getScale() *.65f, 0, 0, Runner.eDesc.interval*2f/10, 10
                        )
                        ,Actions.run(new Runnable() { public void run() {
                            if (Skins.selected() == Skins.hatGuy) return;
                            Runner.i().gravity = 10; Runner.i().vy = 30;
                        }})
                )); break;
            case spike:
            case plant:
                // Spikes and plants freeze the runner only with the basic skin.
                if (Skins.selected() == Skins.basic) deathAction.addAction(Actions.run(new Runnable() { public void run() {
                    Runner.i().gravity = 0; Runner.i().vy = 0;
                }})); break;
            default: break;
        }

        // Stats are concluded and saved before the death screen is built, with the distance it
        // shows (the runner stops recording it once dead, a frame or two earlier).
        Stats.SampleStat.setStat(Stats.SampleStat.distance, getD());
        Stats.SampleStat.conclude(getSampleID(), deathSource);
        Stats.save();

        final DeathScreen deathScreen = new DeathScreen(deathSource);

        deathScreen.show();
        show();

        // The death effects run in parallel, then after 2 more seconds the game fades into the
        // death screen.
        ui.addAction(Actions.sequence(deathAction
                ,Actions.delay(2f)
                ,Actions.run(new Runnable() { public void run() {
                    ScreenManager.fadeOutIn(deathScreen);
                }})
        ));
    }

    /**
     * True leaves only `ui` installed; false installs `ip`.
     */
    public void suspendInput(boolean bool) {
        inputProcessor = bool ? ui : ip;
        Gdx.input.setInputProcessor(getInputProcessor());
    }
    public void suspendGame(boolean bool) { SUSPENDED = bool; }
    /**
     * True whenever the installed processor is not the current `ip` object.
     */
    public boolean isInputSuspended() { return inputProcessor != ip; }
    public boolean isGameSuspended() { return SUSPENDED; }

    protected void updateGame(float delta) {
        // With V=200, delta .016 and scale 1.5, D grows by 4.8.
        D += getV()*delta*Gui.getScale();

        // State 1 is the dead runner
        if (Runner.i().stateID == 1 && !deadFlag) {
            onDeath(Runner.i().killer);
            deadFlag = true;
        }
    }

    /**
     * Culling is turned off and the actors are added in draw order: background at the bottom, then
     * markers, entities and the runner on top.
     */
    private void buildGame() {
        game.getRoot().setName("game");
        game.getRoot().clear();
        GdxUtils.resetCamera(game.getCamera());
        game.getRoot().setCullingArea(null);

        game.addActor(background);
        game.addActor(MarkerManager.getGroup());
        game.addActor(EntityManager.getGroup());
        game.addActor(Runner.i());
    }
    @Override
    public void buildUI() {
        // `reset` runs first so the HUD holds its labels before it is added to the UI.
        reset();

        ui.addActor(MainMenuScreen.cutsceneGroup);

        // Intro timeline: speed up for 2s, hold .25s, wait for the tiles to align, then slow down.
        // `restart` runs after 3.75 - .125 = 3.625s, slightly before the slowdown ends.
        if (doIntro()) {
            game.addAction(Actions.sequence(Actions.run(new Runnable() { public void run() {
                setCutsceneMode(true);
                AudioManager.playTrack(getIntroTrack(), false);
                background.setSpeed(PAN_SPEED, PAN_ACCELERATION_DURATION, Interpolation.pow5In);
            }}), Actions.delay(PAN_ACCELERATION_DURATION), Actions.delay(PAN_MIN_DURATION)
                ,background.waitForTileAlign()
                ,Actions.run(new Runnable() { public void run() {
                    background.setSpeed(0, PAN_DECELERATION_DURATION, Interpolation.pow2);
                }})
                ,Actions.delay(PAN_DECELERATION_DURATION-PAN_MIN_DURATION/2)
                ,Actions.run(new Runnable() { public void run() {
                    restart();
                }})
            ));
        } else {
            game.addAction(Actions.run(new Runnable() { public void run() {
                restart();
            }}));
        }

        pause.addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { pause(); }});
        // Places the button at the top left, since libGDX y grows upward: x is the sparsity and y
        // is the screen height minus the sparsity and the button size.
        pause.setBounds(Gui.sparsity(), Gdx.graphics.getHeight()-Gui.sparsity()-Gui.buttonSize(), Gui.buttonSize(), Gui.buttonSize()); pause.setName("pause");

        stamina.setThickness(Gui.barThickness());
        stamina.setColor(Skins.colors().color_stamina); stamina.setGhostColor(Skins.colors().color_stamina_g);

        ui.addActor(hud); ui.addActor(pause);
    }

    @Override
    protected final void update(float delta) {
        super.update(delta);
        if (!SUSPENDED) {
            game.act(delta);
            if (!isCutsceneMode()) updateGame(delta);
        }
    }
    @Override
    protected void draw() {
        game.setDebugAll(Config.drawDebug);
        game.getRoot().setDebug(game.isDebugAll(), true);
        game.draw();

        super.draw();

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        Gui.SR.begin(ShapeRenderer.ShapeType.Filled);
        Gui.SR.rect(
                0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()
                ,fgc, fgc, fgc, fgc
        );
        Gui.SR.end();
    }

    @Override
    public void dispose() {
        game.dispose();
        stamina.dispose();
        super.dispose();
    }

    @Override
    public boolean back() {
        pause();
        return isGameSuspended();
    }

    @Override
    protected InputProcessor getInputProcessor() { return inputProcessor; }

    @Override
    public void pause() {
        // Pausing is ignored until the controls are learnt, during a transition, or while another
        // screen is on top.
        if (!Skill.learntControls() || ScreenManager.isTransitioning() || ScreenManager.current() != this) return;

        // No pausing once the runner is dead
        if (Runner.i().stateID == 1) return;

        ScreenManager.fadeOutIn(new PauseScreen(!Stats.firstGame(), !Stats.firstGame() && !isCutsceneMode()));
    }

    @Override
    public Background getBackground() { return background; }

    /**
     * `current` is cleared only when the transition back to the previous screen runs its runnable.
     */
    public void quit() {
        ScreenManager.transitionInto(prev, ScreenManager.Transition.darken, new Runnable() {
            @Override
            public void run() {
                current = null;
            }
        });
    }

    /**
     * `touching` is set by pans and cleared by a tap, pan stop or pinch stop. Flings and pans go
     * to the runner with y negated. A fling returns true; the other handlers return false or the
     * adapter's result.
     */
    public static final class GestureManager extends GestureDetector.GestureAdapter {
        private boolean touching;

        private GestureManager() { unTouch(); }

        public boolean isTouching() { return touching; }
        private void unTouch() { touching = false; }

        @Override
        public boolean tap(float x, float y, int count, int button) {
            unTouch();
            return false;
        }

        @Override
        public boolean longPress(float x, float y) {
            // A long press spawns a lightning bolt only when `Config.invulnerable` is set.
            if (Config.invulnerable) EntityManager.add(new LightningBolt());
            return super.longPress(x, y);
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            Runner.i().handleFling(velocityX, -velocityY);
            return true;
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            touching = true;
            Runner.i().handlePan(-deltaY);
            return super.pan(x, y, deltaX, deltaY);
        }

        @Override
        public boolean panStop(float x, float y, int pointer, int button) {
            unTouch();
            return super.panStop(x, y, pointer, button);
        }

        @Override
        public void pinchStop() {
            unTouch();
        }
    }
}
