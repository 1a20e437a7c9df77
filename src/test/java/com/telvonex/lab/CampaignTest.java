/*
 * Drives the running game through GameHarness to check the Campaign end to end: starting and
 * continuing it from the menu, finishing levels, dying and replaying, a special level's music, and
 * finishing the last level. The class setup saves a qualifying distance so the Campaign unlocks,
 * and it sets Config.invulnerable, which stays on for every test. The tests share one game and its
 * saved progress, so each starts by waiting for the main menu. The helpers poll conditions through
 * GameHarness.onGL and tap through any dialogue screen they meet.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.gamescreens.DeathScreen;
import com.telvonex.lab.game.screens.gamescreens.LevelCompleteScreen;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Campaign as a player runs it, and the progress rules it rests on. One game start: a returning
 * player who has made the 300 m run, with an invulnerable runner so levels run to their end.
 */
public class CampaignTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.returningPlayer();
        GameHarness.start();
        GameHarness.onGL(() -> {
            // The run that unlocks the Campaign, concluded and saved by the game's own Stats code
            Stats.SampleStat.setStat(Stats.SampleStat.distance, Achievement.unlockCampaign.requiredValue);
            Stats.SampleStat.conclude("T-2", EntityManager.Obstacle.ObstacleType.spike);
            Stats.save();
            // Never reset in this class, so the only death dieAndSee can cause is the lightning
            // bolt of the developer's long press.
            Config.invulnerable = true;
        });
        // Polls for up to 10 seconds; a failure here fails the whole class before any test runs.
        GameHarness.waitFor("campaign unlocked", 10, () -> Achievement.unlockCampaign.isUnlocked());
    }

    @Test
    public void campaignStartsAtTheSavedLevelPlaysOnAndFinishes() throws Exception {
        // A new player starts on the first level
        TextButton campaign = menuButton("Campaign");
        assertEquals("Campaign", campaign.getText().toString());
        GameHarness.tap(campaign);
        GameHarness.waitForScreen(Campaign.class, 15);
        // The cast turns the returned object into an int, so assertEquals compares numbers rather
        // than boxed objects.
        assertEquals(0, (int) GameHarness.onGL(() -> Campaign.get().getCurrentLevelID()));

        // Its triggers fire and its end shows the level complete screen, with the level saved as complete
        waitThroughDialogs("level complete", 240, () -> ScreenManager.current() instanceof LevelCompleteScreen);
        GameHarness.onGL(() -> {
            // Every trigger of level 0 must have been hit; the message names the failing trigger's
            // type and its getM value.
            for (TestTrack.Level.Trigger t : Campaign.get().getLevel((byte) 0).getTriggers())
                assertTrue(t.type + " at " + t.getM(), t.wasHit());
        });
        // Read back from the saved data, so this checks what was written and not only the Campaign
        // held in memory.
        assertEquals(1, savedCampaign().getLevelsCompleted());

        // Next level continues; a death there shows the death screen, with no lives on this track
        GameHarness.waitForScreen(LevelCompleteScreen.class, 10);
        GameHarness.tap(Gui.Buttons.nextLevel);
        dieAndSee(Gui.Buttons.replayGame, null);
        assertEquals(1, Campaign.get().getCurrentLevelID());

        // Back on the menu it continues, and the saved progress reads back as a restart reads it
        GameHarness.tap(Gui.Buttons.quitGame);
        // menuButton matches by prefix, so the full text is checked here to see that the button
        // reads Continue Campaign.
        assertEquals("Continue Campaign", menuButton("Continue").getText().toString());
        TestTrack saved = savedCampaign();
        assertEquals(1, saved.getCurrentLevelID());
        assertEquals(1, saved.getLevelsCompleted());

        // A menu built on level 6 of an unfinished Campaign plays the danger track
        GameHarness.onGL(() -> Campaign.get().selectLevel(Campaign.EARTHQUAKE_L_ID));
        GameHarness.tap(menuButton("Continue"));
        dieAndSee(Gui.Buttons.replayGame, null);
        GameHarness.tap(Gui.Buttons.quitGame);
        menuButton("Continue");
        assertEquals(AudioManager.Track.danger, GameHarness.onGL(() -> AudioManager.nowPlaying()));
        // The last level's cutscene runs to its end; leaving it finishes the Campaign
        GameHarness.onGL(() -> Campaign.get().selectLevel(Campaign.THE_REVELATION_L_ID));
        GameHarness.tap(menuButton("Continue"));
        // The condition also waits out the screen transition, so the label lookup below sees the
        // finished screen's actors.
        waitThroughDialogs("campaign complete", 120, () -> ScreenManager.current() instanceof LevelCompleteScreen
                && !ScreenManager.isTransitioning());
        GameHarness.onGL(() -> {
            assertNotNull(label(ScreenManager.current().ui.getRoot(), "Campaign complete"));
            assertEquals(TestTrack.WON, Campaign.get().status());
        });
        GameHarness.tap(Gui.Buttons.quitGame);
        assertFalse(menuButton("Custom Tests").isDisabled());
        assertTrue(Achievement.finishCampaign.isUnlocked());
        assertEquals("the finished Campaign's menu plays the title again", AudioManager.Track.title, GameHarness.onGL(() -> AudioManager.nowPlaying()));
    }

    @Test
    public void levelsUnlockInOrderAndTheTrackIsWonOnItsLastLevel() throws Exception {
        // Loaded without loadProgress, so the completion state comes from the file alone and the
        // shared game's saved progress cannot affect it.
        TestTrack t = GameHarness.onGL(() -> new TestTrack().load(Const.FileList.campaign.getHandle(Files.FileType.Internal)));
        assertTrue(t.isLevelUnlocked(0));
        assertFalse(t.isLevelUnlocked(1));
        t.completeLevel((byte) 0);
        assertTrue(t.isLevelUnlocked(1));
        assertFalse(t.isLevelUnlocked(2));
        // Completion never goes back
        t.completeLevel((byte) 4);
        t.completeLevel((byte) 1);
        assertEquals(5, t.getLevelsCompleted());
        assertTrue(t.isLevelUnlocked(5));

        byte last = (byte) (t.size() - 1);
        t.selectLevel(last);
        assertEquals(TestTrack.INCOMPLETE, t.status());
        t.completeLevel(last);
        assertEquals(TestTrack.WON, t.status());
        // With lives, running out of them comes before winning
        t.setLives((byte) 1);
        t.currentLives = 0;
        assertEquals(TestTrack.LOST, t.status());
        // After the last level nextLevel has no level to go to and throws
        // IndexOutOfBoundsException, which the empty catch accepts.
        try {
            t.nextLevel();
            fail("no level after the last");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void deathsTakeTheTracksLivesAndTheLastOneStartsItOver() throws Exception {
        // A separate track titled "lives" with two lives, reset to full and placed on level 1; its
        // progress is read back below under the same title.
        final TestTrack track = GameHarness.onGL(() -> {
            TestTrack t = new TestTrack().load(Const.FileList.campaign.getHandle(Files.FileType.Internal));
            t.setTitle("lives");
            t.setLives((byte) 2);
            t.resetCurrentLives();
            t.selectLevel(1);
            return t;
        });
        menuButton("Endless");
        // Dialogs close as soon as they are shown for this test only; the finally block turns the
        // switch off even when an assertion fails.
        Config.skipDialog = true;
        try {
            GameHarness.onGL(() -> Gamemode.play(Gamemode.GameType.custom, track));
            dieAndSee(Gui.Buttons.replayGame, "Lives left");
            assertEquals(1, track.currentLives);
            assertEquals(1, track.getCurrentLevelID());
            // A fresh load with the same title reads the progress written by the death, showing
            // that the lives and the level were saved.
            TestTrack saved = GameHarness.onGL(() -> {
                TestTrack t = new TestTrack().load(Const.FileList.campaign.getHandle(Files.FileType.Internal));
                t.setTitle("lives");
                return t.loadProgress();
            });
            assertEquals(1, saved.currentLives);
            assertEquals(1, saved.getCurrentLevelID());

            GameHarness.tap(Gui.Buttons.replayGame);
            // The last life is lost: the death screen offers replayAdventure and a lives line that
            // starts with None.
            dieAndSee(Gui.Buttons.replayAdventure, "None");
            // The lost track starts over from its first level with its lives back
            assertEquals(0, track.getCurrentLevelID());
            assertEquals(2, track.currentLives);
            GameHarness.tap(Gui.Buttons.quitGame);
            // Waits for the menu again, so the next test starts from it.
            menuButton("Endless");
        } finally {
            Config.skipDialog = false;
        }
    }

    /** The Campaign track as the game reads it at start: the shipped file and the saved progress. */
    private static TestTrack savedCampaign() throws Exception {
        // Loads the file afresh on each call, so every read shows the progress saved at that
        // moment.
        return GameHarness.onGL(() -> new TestTrack().load(Const.FileList.campaign.getHandle(Files.FileType.Internal)).loadProgress(true));
    }

    /** Waits for the faded-in main menu and returns its button whose text starts with the given words. */
    private static TextButton menuButton(final String text) throws Exception {
        // The menu counts as ready only when it is current, out of its transition, and its Buttons
        // group is fully opaque, so a fade-in still running keeps the wait going.
        GameHarness.waitFor("menu", 30, () -> ScreenManager.current() instanceof MainMenuScreen && !ScreenManager.isTransitioning()
                && ((MainMenuScreen) ScreenManager.current()).ui.getRoot().findActor("Buttons").getColor().a == 1);
        return GameHarness.onGL(() -> GameHarness.textButton(ScreenManager.current().ui.getRoot(), text));
    }

    /**
     * Once the runner runs, the developer's long press with an invulnerable runner: a lightning bolt,
     * which still kills. The death screen offers the given replay and the lives line (null: none).
     */
    private static void dieAndSee(final Button replay, final String lives) throws Exception {
        GameHarness.waitFor("runner", 30, () -> ScreenManager.current() == Gamemode.current()
                && !ScreenManager.isTransitioning() && Runner.i().isActive());
        // The long press at 0,0 goes straight to the gamemode's gesture manager rather than
        // through input events.
        GameHarness.onGL(() -> Gamemode.current().gestureManager.longPress(0, 0));
        waitThroughDialogs("death screen", 30, () -> ScreenManager.current() instanceof DeathScreen
                && !ScreenManager.isTransitioning());
        GameHarness.onGL(() -> {
            Group root = ScreenManager.current().ui.getRoot();
            // replay is a shared Gui actor; its being on the death screen's stage shows that
            // screen displays it.
            assertSame(root.getStage(), replay.getStage());
            if (lives == null) assertNull(label(root, "Lives left"));
            else assertNotNull(label(root, lives));
        });
    }

    /** Waits for the condition, reading every dialog that opens to its end as a player taps through it. */
    private static void waitThroughDialogs(String what, float seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (GameHarness.onGL(condition)) return;
            TextButton advance = GameHarness.onGL(() -> {
                ScreenManager.UIScreen s = ScreenManager.current();
                // Only a dialogue screen that has finished its transition gets tapped; any other
                // screen just waits for the next poll.
                if (!(s instanceof DialogManager.DialogueScreen) || ScreenManager.isTransitioning()) return null;
                TextButton next = GameHarness.textButton(s.ui.getRoot(), "NEXT");
                // NEXT is preferred, and DONE is tried only when there is no NEXT button.
                return next != null ? next : GameHarness.textButton(s.ui.getRoot(), "DONE");
            });
            if (advance != null) GameHarness.tap(advance);
            // Polls every quarter second, so at most one dialog page is advanced per poll.
            Thread.sleep(250);
        }
        // The failure names the awaited state and the screen the game was on at the deadline.
        fail("timed out waiting for " + what + " (screen: " + ScreenManager.getCurrent() + ")");
    }

    private static Label label(Group root, String text) {
        // Checks every actor that GameHarness.all gathers under root and returns the first Label
        // whose text starts with the given text, or null.
        for (Actor a : GameHarness.all(root, new Array<Actor>()))
            if (a instanceof Label && ((Label) a).getText().toString().startsWith(text)) return (Label) a;
        return null;
    }
}
