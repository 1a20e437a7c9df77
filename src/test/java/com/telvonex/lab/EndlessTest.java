/*
 * Plays Endless Mode end to end on one shared game, sending real window input to jump, crawl,
 * stomp, pause, replay and die, and reads the results back from the HUD, the death screen and
 * Stats. Other tests call the game's static managers directly on the GL thread to check stat
 * bookkeeping, entity collisions and ordering, the geometry of generated patterns, and small
 * drawing details. All tests share one game and one JVM. Each test must therefore leave the game
 * at the main menu, and must reset Config.invulnerable in a finally block so later tests do not
 * inherit it.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.HUD;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.entities.obstacles.FloorTrap;
import com.telvonex.lab.game.entities.obstacles.Laser;
import com.telvonex.lab.game.entities.obstacles.LightningBolt;
import com.telvonex.lab.game.entities.obstacles.Plant;
import com.telvonex.lab.game.entities.obstacles.Solid;
import com.telvonex.lab.game.entities.obstacles.Spike;
import com.telvonex.lab.game.gamemodes.Endless;
import com.telvonex.lab.game.managers.BotManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.EntityManager.Obstacle.ObstacleType;
import com.telvonex.lab.game.managers.GenerationManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.gamescreens.DeathScreen;
import com.telvonex.lab.game.screens.gamescreens.PauseScreen;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Endless Mode as a returning player runs it from the main menu, and the rules it rests on:
 * pattern generation, records, and the Campaign unlock at 300 m. Each test starts and ends at the
 * main menu.
 */
public class EndlessTest {

    /**
     * Runs once for the class, and the order matters: returningPlayer writes the saves before
     * start launches the game, so the game loads a player who has already died once.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.returningPlayer();
        GameHarness.start();
    }

    /**
     * Every route back to the menu goes through here, so a test that left the game on some other
     * screen fails after 20 seconds instead of tapping the wrong actor; the screen is read from
     * the test thread once the wait has passed.
     */
    private static MainMenuScreen menu() throws Exception {
        GameHarness.waitForScreen(MainMenuScreen.class, 20);
        return ScreenManager.current();
    }

    /** Taps "Endless Mode" on the menu and waits for the run to start (after the intro or replay). */
    private static Endless play() throws Exception {
        // textButton returns null when no visible button's text starts with "Endless Mode", and
        // tap then throws on the GL thread, which onGL rethrows here.
        GameHarness.tap(GameHarness.textButton(menu().ui.getRoot(), "Endless Mode"));
        GameHarness.waitForScreen(Endless.class, 20);
        Endless run = ScreenManager.current();
        // Reaching the Endless screen is not enough, because the transition and any cutscene must
        // also finish before the runner is active.
        waitForStart(run);
        return run;
    }

    private static void waitForStart(final Endless run) throws Exception {
        GameHarness.waitFor("run start", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All four conditions must hold together. Comparing against this same run object
                // also lets the method wait out a replay, which keeps the screen instance but
                // starts a new sample.
                return ScreenManager.getCurrent() == run && !ScreenManager.isTransitioning() && !run.isCutsceneMode() && Runner.i().isActive();
            }
        });
    }

    /** Waits for the runner on the ground with its stamina back, so a fling jumps at full power. */
    private static void waitForJump() throws Exception {
        GameHarness.waitFor("stamina", 10, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tests treat stateID 0 as standing on the ground; a stamina above .9 counts
                // as recovered.
                return Runner.i().stateID == 0 && Runner.i().stamina > .9f;
            }
        });
    }

    /** A fling up jumps; the first one teaches the jump (once its tip is on screen), which starts the distance. */
    private static void jump() throws Exception {
        // The second of settling comes before the ground and stamina check, so that a tip which
        // has only just appeared can take the fling.
        Thread.sleep(1000);
        waitForJump();
        // Window pixels run y down, so going from 400 to 150 is an upward fling down the middle
        // column.
        GameHarness.fling(480, 400, 480, 150);
        GameHarness.waitFor("jump", 5, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // On the first call this checks both that the skill was learnt and that the runner
                // is airborne; after that, learnt() is already true and only the air state is
                // tested.
                return Skill.jump.learnt() && Runner.i().stateID == Runner.IN_AIR_STATE;
            }
        });
    }

    private static float meters(Endless run) {
        // getD is the run's distance in absolute units; the HUD, the 300 m wait and the death
        // screen label all use this same conversion to metres.
        return Gamemode.AbsoluteToMeter(run.getD());
    }

    private static int state() throws Exception {
        // Read between frames on the GL thread, like every other read of game state in these
        // tests, rather than from the test thread.
        return GameHarness.onGL(new Callable<Integer>() {
            @Override
            public Integer call() {
                return Runner.i().stateID;
            }
        });
    }

    /**
     * Searches every actor under the root, nested groups included, and returns the first Label
     * whose text begins with start, or null; the death screen labels are matched this way because
     * their ends vary.
     */
    private static Label label(ScreenManager.UIScreen screen, String start) {
        for (Actor a : GameHarness.all(screen.ui.getRoot(), new Array<Actor>()))
            if (a instanceof Label && ((Label) a).getText().toString().startsWith(start))
                return (Label) a;
        return null;
    }

    @Test
    public void endlessRunsPausesDiesAndReplays() throws Exception {
        // Invulnerable, so that the run's own obstacles can't end it before the lightning bolt does.
        Config.invulnerable = true;
        // The finally block resets the flag even when an assertion fails, since every later test
        // in the same JVM would otherwise run invulnerable.
        try {
            final Endless run = play();
            // The first jump teaches the skill, and per jump()'s own description that is what
            // starts the distance, so the wait below depends on it.
            jump();

            // The distance grows on the HUD while the first room gives way to the corridor.
            GameHarness.waitFor("distance and room change", 15, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Polled every 100 ms on the GL thread: more than 2 m covered, and the
                    // background has moved off the cages room.
                    return meters(run) > 2 && run.background.getCurrentRoom() != Background.Room.cages;
                }
            });
            // The label must be digits and dots followed by m, for example "3.4m", and must have
            // moved off "0.0m".
            assertTrue(run.dist.getText().toString().matches("[0-9.]+m"));
            assertNotEquals("0.0m", run.dist.getText().toString());

            // A drag down on the ground crawls for as long as it is held, and stomps in the air.
            waitForJump();
            // Drags down from y 200 to 350 over .2 s without releasing, so the button is still
            // held when the state is read.
            GameHarness.drag(480, 200, 480, 350, .2f, false);
            assertEquals(Runner.CRAWL_STATE, state());
            // After the release and 100 ms, the runner must be back in state 0.
            GameHarness.release();
            Thread.sleep(100);
            assertEquals(0, state());
            // A stomp needs the runner in the air, so the fling jumps first and a second downward
            // drag, released this time, follows at once.
            waitForJump();
            GameHarness.fling(480, 400, 480, 150);
            GameHarness.drag(480, 200, 480, 350, .2f, true);
            assertEquals(Runner.STOMP_STATE, state());

            // The pause button (it fades in once the controls are learnt) suspends the run.
            final Actor pause = run.ui.getRoot().findActor("pause");
            GameHarness.waitFor("pause button", 10, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Being visible is not enough; the button must also have faded all the way to
                    // alpha 1.
                    return pause.isVisible() && pause.getColor().a == 1;
                }
            });
            GameHarness.tap(pause);
            GameHarness.waitForScreen(PauseScreen.class, 5);
            // The sample id and distance are taken while paused. They are compared after the
            // resume (same sample, farther on) and after the replay (new sample, shorter).
            final String sample = run.getSampleID();
            final float d = run.getD();
            Thread.sleep(300);
            // 300 ms later the distance must match exactly, with zero tolerance, which shows the
            // run is frozen while paused.
            assertEquals(d, run.getD(), 0);

            // Resume goes on with the same run.
            PauseScreen paused = ScreenManager.current();
            // The resume button is found by the identity of its style, since it has no text; if no
            // button matches, resume stays null and the tap throws.
            SquareButton resume = null;
            for (Actor a : GameHarness.all(paused.ui.getRoot(), new Array<Actor>()))
                if (a instanceof SquareButton && ((SquareButton) a).getStyle() == Gui.instance().buttonStyles.resume)
                    resume = (SquareButton) a;
            GameHarness.tap(resume);
            GameHarness.waitForScreen(Endless.class, 5);
            // The distance passing the value taken at pause shows that the same run is moving
            // again.
            GameHarness.waitFor("run goes on", 5, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return run.getD() > d;
                }
            });
            // The same sample id proves that resuming did not start a new run.
            assertEquals(sample, run.getSampleID());

            // Escape, the desktop's back key, pauses too; replay starts a new run.
            GameHarness.key(GLFW.GLFW_KEY_ESCAPE);
            GameHarness.waitForScreen(PauseScreen.class, 5);
            // Replay reuses the screen, so waitForStart waits on the same run object.
            GameHarness.tap(Gui.Buttons.replayGame);
            waitForStart(run);
            assertNotEquals(sample, run.getSampleID());
            // The fresh run starts near zero, so its distance is below the one taken at pause, for
            // example 0.3 m against 12 m.
            assertTrue(run.getD() < d);

            // The Konami gesture spawns a lightning bolt, which kills the runner.
            final int deaths = Stats.totalDeaths();
            waitForJump();
            // Up, up, down, down, left, right, left, right as flings: y runs down, so 400 to 150
            // is up, and x from 700 to 300 is left.
            GameHarness.fling(480, 400, 480, 150);
            GameHarness.fling(480, 400, 480, 150);
            GameHarness.fling(480, 150, 480, 400);
            GameHarness.fling(480, 150, 480, 400);
            GameHarness.fling(700, 300, 300, 300);
            GameHarness.fling(300, 300, 700, 300);
            GameHarness.fling(700, 300, 300, 300);
            GameHarness.fling(300, 300, 700, 300);
            // Two zero-length released drags end the gesture. After the first, no bolt may exist
            // yet, so the sequence is only complete with the second.
            GameHarness.drag(480, 300, 480, 300, .01f, true);
            assertEquals(0, EntityManager.get(LightningBolt.class).size);
            GameHarness.drag(480, 300, 480, 300, .01f, true);
            Thread.sleep(100);
            // The bolt kills despite invulnerability; state 1 is what these tests treat as dead.
            assertEquals(1, state());
            assertEquals(ObstacleType.lightningBolt, Runner.i().killer);

            // The death screen names the killer; the run is recorded with the distance it shows.
            GameHarness.waitForScreen(DeathScreen.class, 10);
            DeathScreen death = ScreenManager.current();
            // The whole text must match exactly: "Sample got " followed by the killer's deathDesc
            // for the argument 2.
            assertEquals("Sample got " + ObstacleType.lightningBolt.deathDesc(2), label(death, "Sample got ").getText().toString());
            // The label text is the float from meters(run) followed by m, for example 12.5 becomes
            // "12.5m", so the screen shows this run's converted distance.
            assertNotNull(label(death, meters(run) + "m"));
            final Label best = label(death, "Best: ");
            // The value that goes with "Best: " is taken to be the sibling one z-index above the
            // label in the same parent.
            final Actor bestR = best.getParent().getChildren().get(best.getZIndex() + 1);
            // The midpoint from the label's left edge to the value's right edge must lie within
            // half a pixel of the window's centre. For example, on a window 960 wide, a label at
            // 400 and a value ending at 560 give 480.
            assertEquals("the best row is centred", Gdx.graphics.getWidth() / 2f, (best.getX() + bestR.getX() + bestR.getWidth()) / 2, 0.5f);
            // The latest recorded distance equals the run's absolute distance exactly, not the
            // rounded metres on screen.
            assertEquals(run.getD(), Stats.SampleStat.getLatest(Stats.SampleStat.distance), 0);
            assertEquals(deaths + 1, Stats.totalDeaths());
            assertEquals(run.getSampleID(), Stats.SampleStat.getLatestSampleID());
            assertEquals(ObstacleType.lightningBolt, Stats.SampleStat.getLatestKiller());

            // From the second death on, the death screen replays by itself after a countdown; the
            // buttons of the new run still answer.
            final String dead = run.getSampleID();
            GameHarness.waitFor("replay", 20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ScreenManager.getCurrent() == run && !dead.equals(run.getSampleID());
                }
            });
            waitForStart(run);
            GameHarness.tap(pause);
            GameHarness.waitForScreen(PauseScreen.class, 5);
            // Quitting from the pause screen ends the test at the main menu, which the next test
            // expects.
            GameHarness.tap(Gui.Buttons.quitGame);
            menu();
        } finally {
            Config.invulnerable = false;
        }
    }

    @Test
    public void aRunOf300mUnlocksTheCampaign() throws Exception {
        // Campaign must start disabled; this is what makes the unlock checked at the end
        // observable.
        assertTrue(GameHarness.textButton(menu().ui.getRoot(), "Campaign").isDisabled());
        final Endless run = play();
        jump();
        // Invulnerable and fast, the run gets to 300 m in a few seconds.
        Config.invulnerable = true;
        // Invulnerability is turned on only after the jump has been taught, and the finally block
        // clears it before the achievement checks.
        try {
            GameHarness.onGL(new Runnable() {
                @Override
                public void run() {
                    // Set on the GL thread because the background is updated there every frame.
                    run.background.setSpeed(-700);
                }
            });
            GameHarness.waitFor("300 m", 20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Polled every 100 ms for up to 20 s until the converted distance reaches 300.
                    return meters(run) >= 300;
                }
            });
            // Only a lightning bolt kills an invulnerable runner.
            GameHarness.onGL(new Runnable() {
                @Override
                public void run() {
                    // Added straight to the entity manager, with no gesture, on the GL thread.
                    EntityManager.add(new LightningBolt());
                }
            });
            GameHarness.waitFor("death", 5, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // State 1 is the same dead state that the first test asserts after the bolt.
                    return Runner.i().stateID == 1;
                }
            });
        } finally {
            Config.invulnerable = false;
        }

        // The achievement pops up as the run is recorded.
        GameHarness.waitFor("popup", 5, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looks among the achievement stage's top-level actors for a Label showing the
                // achievement's name wrapped in double quotes.
                Actor name = null;
                for (Actor a : Achievement.stage.getActors())
                    if (a instanceof Label && ((Label) a).getText().toString().equals("\"" + Achievement.unlockCampaign.name + "\""))
                        name = a;
                // The achievement must be unlocked, its name label present, and the popup's root
                // faded fully in to alpha 1.
                return Achievement.unlockCampaign.isUnlocked() && name != null && Achievement.stage.getRoot().getColor().a == 1;
            }
        });
        // The death screen follows the popup; quitting from it returns to the menu, where Campaign
        // must now be enabled and read exactly "Campaign".
        GameHarness.waitForScreen(DeathScreen.class, 10);
        GameHarness.tap(Gui.Buttons.quitGame);
        TextButton campaign = GameHarness.textButton(menu().ui.getRoot(), "Campaign");
        assertFalse(campaign.isDisabled());
        assertEquals("Campaign", campaign.getText().toString());
    }

    @Test
    public void concludedRunsKeepLatestBestAndTotals() throws Exception {
        // Waits for the menu so that no run is writing stats while they are set by hand.
        menu();
        // Everything runs on the GL thread, so it cannot interleave with the game's own stat
        // updates.
        GameHarness.onGL(new Runnable() {
            @Override
            public void run() {
                Stats.SampleStat distance = Stats.SampleStat.distance, jump = Stats.SampleStat.jump;
                // far is the best so far plus 20 m in absolute units, so it always beats the best.
                // best, total and deaths are snapshots to compare against.
                float best = Stats.SampleStat.getBest(distance), total = Stats.SampleStat.getTotal(distance), far = best + Gamemode.MeterToAbsolute(20);
                int deaths = Stats.totalDeaths(), spikes = Stats.killedBy.get(ObstacleType.spike);

                // A run beyond the best becomes the best sample, as a whole.
                for (Stats.SampleStat s : Stats.SampleStat.values()) Stats.SampleStat.setStat(s, 0);
                // Every current stat was zeroed just before, so only distance and jump carry
                // values into this conclusion.
                Stats.SampleStat.setStat(distance, far);
                Stats.SampleStat.setStat(jump, 3);
                // conclude records the current stats as run T-2 killed by a spike; the asserts
                // below show it becomes latest and best, the spike kill count rises, and the
                // current distance returns to 0.
                Stats.SampleStat.conclude("T-2", ObstacleType.spike);
                assertEquals(far, Stats.SampleStat.getLatest(distance), 0);
                assertEquals(far, Stats.SampleStat.getBest(distance), 0);
                assertEquals(3, Stats.SampleStat.getBest(jump), 0);
                assertEquals("T-2", Stats.SampleStat.getBestSampleID());
                assertEquals(0, Stats.SampleStat.getCurrent(distance), 0);
                assertEquals(spikes + 1, (int) Stats.killedBy.get(ObstacleType.spike));

                // A shorter run is the latest only; the best sample keeps all its stats.
                Stats.SampleStat.setStat(distance, far / 2);
                Stats.SampleStat.setStat(jump, 7);
                // Half of far is below the best, so T-2 stays best with its jump of 3, while T-3
                // becomes latest with its jump of 7.
                Stats.SampleStat.conclude("T-3", ObstacleType.plant);
                assertEquals(far / 2, Stats.SampleStat.getLatest(distance), 0);
                assertEquals(7, Stats.SampleStat.getLatest(jump), 0);
                assertEquals(far, Stats.SampleStat.getBest(distance), 0);
                assertEquals(3, Stats.SampleStat.getBest(jump), 0);
                assertEquals("T-2", Stats.SampleStat.getBestSampleID());
                assertEquals("T-3", Stats.SampleStat.getLatestSampleID());
                // The total adds every concluded run; for example, with a total of 100 and far at
                // 40, it becomes 100 + 40 + 20 = 160.
                assertEquals(total + far + far / 2, Stats.SampleStat.getTotal(distance), 0);
                assertEquals(deaths + 2, Stats.totalDeaths());

                // Saved and loaded back as they were.
                assertTrue(Stats.save());
                assertTrue(Stats.load());
                assertEquals(far, Stats.SampleStat.getBest(distance), 0);
                assertEquals(far / 2, Stats.SampleStat.getLatest(distance), 0);
                assertEquals(7, Stats.SampleStat.getLatest(jump), 0);
                assertEquals("T-2", Stats.SampleStat.getBestSampleID());
                // The latest killer, plant, must survive the round trip as well.
                assertEquals(ObstacleType.plant, Stats.SampleStat.getLatestKiller());
                assertEquals(deaths + 2, Stats.totalDeaths());
            }
        });
    }

    @Test
    public void entitiesCollideSortAndLeaveAndBotsAllDie() throws Exception {
        // A live run is needed because the BotManager below is built on it.
        final Endless run = play();
        Config.invulnerable = true;
        try {
            GameHarness.onGL(() -> {
                // Collisions are found with the entities or types asked for, or with any for none.
                Spike a = new Spike(), b = new Spike();
                // Both spikes sit at the same far-off position, so their areas overlap.
                a.setPosition(-5000, 5000);
                b.setPosition(-5000, 5000);
                EntityManager.add(a);
                EntityManager.add(b);
                // Each collision query returns a boolean array indexed by Collision ordinal, and
                // only the area entry is checked.
                int area = EntityManager.Collision.area.ordinal();
                assertTrue(EntityManager.collisionsWithAny(a, b)[area]);
                // With no other entity named, a is tested against every entity, and b is found.
                assertTrue(EntityManager.collisionsWithAny(a)[area]);
                assertTrue(EntityManager.collisionsWithAnyOf(a, Spike.class)[area]);
                // Limited to lightning bolts, the query finds nothing, since none were added.
                assertFalse(EntityManager.collisionsWithAnyOf(a, LightningBolt.class)[area]);
                // Removed so they do not remain in the running game.
                a.remove();
                b.remove();

                // Draw order is one order: two active obstacles, two floor traps, and YMins less
                // than 1 apart compare alike both ways.
                Laser l1 = new Laser(), l2 = new Laser();
                FloorTrap f1 = new FloorTrap(), f2 = new FloorTrap();
                // For two lasers, l1 against l2 must have the opposite sign of l2 against l1, and
                // a tie must be 0 both ways.
                assertEquals(-Integer.signum(l1.compareTo(l2)), Integer.signum(l2.compareTo(l1)));
                assertEquals(-Integer.signum(f1.compareTo(f2)), Integer.signum(f2.compareTo(f1)));
                // With a's YMin half a unit above b's, a must sort before b and b after a.
                a.YMin = b.YMin + .5f;
                assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);

                // Killing all bots kills each one; with respawn on, each gets a successor.
                BotManager bots = new BotManager(run).fill();
                bots.killAll();
                int dead = 0;
                // Counts the Bot entities in state 1. It must equal MAX, and the manager must
                // still hold MAX bots after the kill.
                for (BotManager.Bot bot : EntityManager.get(BotManager.Bot.class)) if (bot.stateID == 1) dead++;
                assertEquals(BotManager.MAX, dead);
                assertEquals(BotManager.MAX, bots.size());
                // Every bot entity is removed so none stay in the running game.
                for (BotManager.Bot bot : EntityManager.get(BotManager.Bot.class)) bot.remove();
            });
            // Inactive entities side by side all leave the group on the next frame.
            final Spike[] gone = GameHarness.onGL(() -> {
                Spike[] s = {new Spike(), new Spike()};
                for (Spike x : s) {
                    // Placed far off the left of the screen.
                    x.setX(-10000);
                    EntityManager.add(x);
                }
                return s;
            });
            // Runs in a separate onGL call, posted only after the add has finished, so the check
            // comes on a later pass of the GL loop.
            GameHarness.onGL(() -> assertTrue(!gone[0].hasParent() && !gone[1].hasParent()));
        } finally {
            Config.invulnerable = false;
        }
        // Quits the run on the GL thread, then waits for the menu for the next test.
        GameHarness.onGL(() -> run.quit());
        menu();
    }

    @Test
    public void patternsKeepTheirSizeAndArePassable() throws Exception {
        // Runs from the menu, where nothing else is generating obstacles.
        menu();
        GameHarness.onGL(new Runnable() {
            @Override
            public void run() {
                // u converts the game's units into the pixel positions that obstacles use; ground
                // is the floor's height and width is the window's width.
                float u = Gui.getScale(), ground = EntityManager.groundLevel(), width = Gdx.graphics.getWidth();
                // The runner's box: 7 units standing, 3 crawling; a full jump rises (140 / 1.2)^2 / (2 * 17 * 15) units.
                float standTop = ground + 7 * u, crawlTop = ground + 3 * u, jumpTop = ground + (float) Math.pow(140 / 1.2, 2) / (2 * 17 * 15) * u;
                // Every pattern at every size from 0 to one past its maximum, five times each, so
                // that variation between generations gets exercised.
                for (GenerationManager.Pattern p : GenerationManager.Pattern.values())
                    for (byte size = 0; size <= p.max_size + 1; size++)
                        for (int k = 0; k < 5; k++) {
                            // Cleared first so that each generation is checked on its own.
                            EntityManager.clear();
                            Array<EntityManager.Obstacle> all = GenerationManager.generate(p, size, null);
                            Array<EntityManager.Obstacle> main = new Array<>();
                            String at = p + "[" + size + "]";
                            for (EntityManager.Obstacle o : all) {
                                // Solids are extras; everything else is a main obstacle of the
                                // pattern, and only those are counted.
                                if (!(o instanceof Solid)) main.add(o);
                                // A spike's left edge is its x minus its scaled radius; every
                                // obstacle must start at or beyond the window's right edge, within
                                // .01.
                                float left = o instanceof Spike ? o.getX() - ((Spike) o).getRadius() * u : o.getX();
                                assertTrue(at + " starts right of the screen", left >= width - .01f);
                            }
                            // Sizes above the maximum are clamped: a max_size of 3 asked for 4
                            // gives 3 main obstacles, and size 0 gives none.
                            assertEquals(at, Math.min(size, p.max_size), main.size);

                            for (int i = 0; i < main.size; i++) {
                                EntityManager.Obstacle o = main.get(i), prev = i > 0 ? main.get(i - 1) : null;
                                switch (p) {
                                    case floor_trap:
                                    case trap_with_solid:
                                        // edge to edge, deploying together
                                        assertTrue(at, o instanceof FloorTrap);
                                        // Each trap's time must equal the first trap's exactly.
                                        assertEquals(at, main.first().getTime(), o.getTime(), 0);
                                        // Each trap starts at the previous one's right edge; for
                                        // example, a previous trap at 1000 with width 20 and scale
                                        // 2 puts the next at 1040.
                                        if (prev != null) assertEquals(at, prev.getX() + prev.getWidth() * prev.getScaleX(), o.getX(), .01f);
                                        break;
                                    case spike:
                                        // the lowest point of the orbit passes over a crawling runner
                                        assertTrue(at, o.getY() - ((Spike) o).getRadius() * u + 1.5f * o.getScaleY() > crawlTop);
                                        break;
                                    case laser_random:
                                        // beams a crawl passes under or a jump clears, fired one after another
                                        float bottom = o.getY() + 2.5f * o.getScaleY(), top = o.getY() + (o.getHeight() - 2.5f) * o.getScaleY();
                                        assertTrue(at, bottom >= crawlTop || top <= jumpTop);
                                        // Consecutive lasers must be at least half a background
                                        // tile apart in x.
                                        if (prev != null) assertTrue(at, o.getX() - prev.getX() >= Background.absoluteTileWidth() / 2 - .01f);
                                        break;
                                    case laser_synced:
                                        // one wall over the crawling runner
                                        assertTrue(at, o instanceof Laser);
                                        assertEquals(at, main.first().getX(), o.getX(), 0);
                                        // The first beam's bottom is at or above crawlTop, and
                                        // each next laser starts where the previous one ends, so
                                        // together they stack into one column.
                                        if (prev == null) assertTrue(at, o.getY() + 2.5f * o.getScaleY() >= crawlTop);
                                        else assertEquals(at, prev.getY() + prev.getHeight() * prev.getScaleY(), o.getY(), .01f);
                                        break;
                                    case plant:
                                        // one to two plant widths of ground to land on between plants
                                        assertTrue(at, o instanceof Plant);
                                        if (prev != null) {
                                            // gap is the empty ground from the previous plant's
                                            // right edge to this plant's x; with a width of 30, it
                                            // must lie between 30 and 60.
                                            float w = prev.getWidth() * prev.getScaleX(), gap = o.getX() - prev.getX() - w;
                                            assertTrue(at, gap >= w - .01f && gap <= 2 * w + .01f);
                                        }
                                        break;
                                }
                            }
                            // solids float over the standing runner, low enough to land on from a jump
                            for (EntityManager.Obstacle o : all)
                                if (o instanceof Solid) assertTrue(at, o.getY() > standTop && o.getY() <= ground + 15 * u + .01f);
                            // trap_with_solid adds at least one solid per gap between its traps;
                            // for example, 4 traps need 3 or more solids.
                            if (p == GenerationManager.Pattern.trap_with_solid && size > 0) {
                                assertTrue(at, all.size - main.size >= main.size - 1);
                                // a solid takes the bounce of the room it shows in (the menu's cages look like the corridor)
                                Solid solid = null;
                                for (EntityManager.Obstacle o : all) if (o instanceof Solid) solid = (Solid) o;
                                // Moved to the middle of the screen and acted once, so it takes
                                // its variant from the room showing there.
                                solid.setX(width / 2);
                                solid.act(0);
                                assertEquals(at, Background.Room.corridor, solid.variant);
                                assertEquals(at, .3f, solid.bounceFactor, 0);
                            }
                        }
                // Leaves no generated obstacles behind on the menu.
                EntityManager.clear();
            }
        });
    }

    /**
     * A laser hurts through its whole damage window, a shock shakes as hard as it is asked to, a
     * vertical HUD bar draws its ghost above the fill and its shadow as faint as the fill, and the
     * pink skin has its own stamina colours.
     */
    @Test
    public void laserShockHudBarAndSkinFollowTheirInput() throws Exception {
        // Runs from the menu; everything below is built by hand and never added to a stage.
        menu();
        GameHarness.onGL(() -> {
            Laser laser = new Laser();
            // act(0) updates the laser from its set frame without moving time on; frames 30 to 34
            // must carry a damage box and frame 35 must not.
            laser.setState(0);
            for (int frame = 30; frame <= 35; frame++) {
                laser.setAnimationFrameIndex(frame);
                laser.act(0);
                if (frame < 35) assertNotNull("frame " + frame, laser.box);
                else assertNull(laser.box);
            }

            // Two cameras are shaken with strengths 1 and 2 for the same .01 s; the second must
            // move exactly twice as far as the first, within 1e-4.
            OrthographicCamera one = new OrthographicCamera(), two = new OrthographicCamera();
            Action once = CustomActions.CameraActions.shock(one, 1), twice = CustomActions.CameraActions.shock(two, 2);
            // An action needs an actor before it can act, and a bare Actor is enough.
            once.setActor(new Actor());
            twice.setActor(new Actor());
            once.act(.01f);
            twice.act(.01f);
            assertNotEquals(0, one.position.x, 0);
            assertEquals(2 * one.position.x, two.position.x, 1e-4f);

            // A one-element array lets the anonymous Bar read a value that changes after the bar
            // is made.
            final float[] percent = {1};
            final Array<float[]> rects = new Array<>();
            // Records the position, size and first corner alpha of each gradient rect call instead
            // of drawing.
            ShapeRenderer recorder = new ShapeRenderer() {
                @Override
                public void rect(float x, float y, float w, float h, Color c1, Color c2, Color c3, Color c4) {
                    rects.add(new float[]{x, y, w, h, c1.a});
                }
            };
            HUD.Bar bar = new HUD.Bar() {
                @Override
                public float percent() { return percent[0]; }
            };
            bar.setHorizontal(false);
            bar.setMaxSize(100);
            bar.setThickness(10);
            // act runs while percent is 1 and draw runs after it drops to .5; the ghost expected
            // below spans y 50 to 100 of the 100-long bar, the half above the fill.
            bar.act(0);
            percent[0] = .5f;
            // The alpha of .5 passed to draw comes back as the shadow's alpha.
            bar.draw(recorder, .5f);
            recorder.dispose();
            // shadow, ghost, fill
            assertEquals(3, rects.size);
            assertEquals(.5f, rects.get(0)[4], 1e-6f);
            assertEquals(0, rects.get(1)[0], 0);
            assertEquals(50, rects.get(1)[1], 0);
            assertEquals(50, rects.get(1)[3], 0);

            // The selected skin is saved and restored so later tests keep the player's skin;
            // assertSame requires the exact Color constants, not equal copies.
            Skins skin = Skins.selected();
            Skins.select(Skins.pinkSlime);
            assertSame(Color.MAGENTA, Skins.colors().color_stamina);
            assertSame(Color.PURPLE, Skins.colors().color_stamina_g);
            Skins.select(skin);
        });
    }
}
