/*
 * Checks saving across two JVMs. The class setup runs Session in a child java process with the
 * same classpath. That child plays a short session, saves stats, campaign progress and a learnt
 * skill, and taps exit; its exit code and output are kept. This JVM then starts the game and the
 * tests read back what the child saved. The later tests rewrite one save file each through
 * Gdx.files.local, and finally always restores the original bytes, so the tests do not depend on
 * their order.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.EntityManager.Obstacle.ObstacleType;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.StatsScreen;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.telvonex.lab.GameHarness.button;
import static com.telvonex.lab.GameHarness.onGL;
import static com.telvonex.lab.GameHarness.tap;
import static com.telvonex.lab.GameHarness.waitFor;
import static com.telvonex.lab.GameHarness.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A first game process plays a short session and leaves through the exit button (LabRun.quit ends
 * that process); this JVM is the next start and reads back what it saved.
 */
public class SavesTest {

    /**
     * Collects the child's stdout and stderr, in the working directory.
     */
    private static final File LOG = new File("exit-run.log");
    /**
     * Set once by the class setup: 0 means quit ended the child, 2 means an exception, 3 means it
     * was still running after exit.
     */
    private static int exitCode;

    @BeforeClass
    public static void sessionThenNextStart() throws Exception {
        // Uses the running JVM's own java binary and classpath, so the child runs exactly these
        // classes.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Session.class.getName())
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // After 150 s the child is killed and awaited, so exitValue does not throw; its nonzero
        // code then fails the exit test.
        if (!first.waitFor(150, TimeUnit.SECONDS)) first.destroyForcibly().waitFor();
        exitCode = first.exitValue();
        // Started only after the child has ended, so this game reads the files the child wrote.
        GameHarness.start();
    }

    /** The first process: a returning player's session, ended with the exit button. */
    public static final class Session {
        public static void main(String[] args) {
            try {
                GameHarness.returningPlayer();
                GameHarness.start();
                // Visiting Stats unlocks checkStats, which the next start expects to find
                // unlocked.
                tap(button(menu(), Gui.instance().buttonStyles.openStats));
                waitForScreen(StatsScreen.class, 10);
                tap(Gui.Buttons.back);
                tap(button(menu(), Gui.instance().buttonStyles.star));
                // Matched by simple name because FeedbackScreen is not referenced as a class here.
                waitFor("feedback", 10, () -> ScreenManager.current().getClass().getSimpleName().equals("FeedbackScreen") && !ScreenManager.isTransitioning());
                // Turns music off; the exit test expects that setting to be saved.
                tap(button(ScreenManager.current().ui.getRoot(), Gui.instance().buttonStyles.music));
                tap(Gui.Buttons.back);
                menu();
                onGL(() -> {
                    // A run that ended on a laser after 42 m, 3 jumps; quit is what saves it here.
                    Stats.SampleStat.setStat(Stats.SampleStat.distance, Gamemode.MeterToAbsolute(42));
                    Stats.SampleStat.setStat(Stats.SampleStat.jump, 3);
                    // Records the run as a laser death, so the next start counts one laser kill
                    // besides the returning player's spike.
                    Stats.SampleStat.conclude("R-2", ObstacleType.laser);
                    // Two campaign levels done, on the third, saved as Campaign saves its progress.
                    TestTrack campaign = Campaign.get();
                    // Two completed levels and level 2 selected; the next start reads back current
                    // level 2 and 2 completed.
                    campaign.completeLevel((byte) 0);
                    campaign.completeLevel((byte) 1);
                    campaign.selectLevel(2);
                    campaign.saveProgress(true);
                    Skill.jump.giveTip();
                });
                // The tip is given when it shows; learning the skill saves it.
                waitFor("jump learnt", 10, () -> { Skill.jump.learn(); return Skill.jump.learnt(); });
                tap(Gui.Buttons.exit);
                // If quit did not end the process within 30 s, the child prints why and exits with
                // 3, which tells it apart from the expected 0.
                Thread.sleep(30000);
                System.out.println("still running after exit");
                System.exit(3);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
                // Any failure is printed to the log and ends the child with 2.
                System.exit(2);
            }
        }
    }

    @Test
    public void theExitButtonUnlocksItsAchievementSavesAndQuits() throws Exception {
        // On failure the message points at the child's log.
        assertEquals("the first process ended by LabRun.quit (see " + LOG.getAbsolutePath() + ")", 0, exitCode);
        assertTrue(onGL(() -> Achievement.exit.isUnlocked()));
        assertFalse("the music setting, saved only on the way out", onGL(() -> AudioManager.isMusicEnabled()));
    }

    @Test
    public void theNextStartReadsBackStatsSkillsAchievementsAndProgress() throws Exception {
        onGL(() -> {
            // One spike death comes from the returning player's save, and one laser death from the
            // child's run.
            assertEquals(1, (int) Stats.killedBy.get(ObstacleType.spike));
            assertEquals(1, (int) Stats.killedBy.get(ObstacleType.laser));
            assertEquals(ObstacleType.laser, Stats.SampleStat.getLatestKiller());
            // 42 m went in through MeterToAbsolute and is converted back, within 0.01.
            assertEquals(42, Gamemode.AbsoluteToMeter(Stats.SampleStat.getBest(Stats.SampleStat.distance)), 0.01f);
            assertEquals(3, Stats.SampleStat.getTotal(Stats.SampleStat.jump), 0f);
            assertTrue(Skill.jump.learnt());
            assertFalse(Skill.double_jump.learnt());
            assertTrue(Achievement.checkStats.isUnlocked());
            // Only two levels were done, so the campaign achievement stays locked.
            assertTrue(Achievement.finishCampaign.isLocked());
            assertEquals(2, Campaign.get().getCurrentLevelID());
            assertEquals(2, Campaign.get().getLevelsCompleted());
        });
        assertNotNull(GameHarness.textButton(menu(), "Continue Campaign"));
    }

    @Test
    public void statsFileKeepsEveryField() throws Exception {
        final FileHandle file = Gdx.files.local(Const.FileList.stats.getPath());
        // The original bytes are restored in finally, whatever the result.
        final byte[] kept = file.readBytes();
        try {
            onGL(() -> {
                Stats.SampleStat.setStat(Stats.SampleStat.crawl, 5);
                Stats.SampleStat.conclude("S-9", ObstacleType.plant);
                Stats.unlockRoom(Background.Room.factory);
                AudioManager.setMusicEnabled(true);
                // Taken before saving, so the load below must bring back exactly this text.
                String saved = snapshot();
                assertTrue(Stats.save());

                // Changed after the save, so only a complete load can match the snapshot again.
                Stats.SampleStat.conclude("X-0", ObstacleType.spike);
                Stats.reset();
                AudioManager.setMusicEnabled(false);
                assertTrue(Stats.load());
                assertEquals(saved, snapshot());

                // A count stops at 127 rather than wrap below zero.
                Stats.killedBy.put(ObstacleType.spike, (byte) 127);
                Stats.SampleStat.conclude("X-1", ObstacleType.spike);
                assertEquals(127, (int) Stats.killedBy.get(ObstacleType.spike));
                // The total includes the capped 127 spike deaths.
                assertTrue(Stats.totalDeaths() >= 127);

                // An empty file ends the load at its header and leaves no stream open on it.
                file.writeBytes(new byte[0], false);
                // Loading an empty file still reports success.
                assertTrue(Stats.load());
                // The canonical path is compared with every /proc/self/fd link, which only exists
                // on Linux.
                String path = file.file().getCanonicalPath();
                for (File fd : new File("/proc/self/fd").listFiles())
                    try {
                        // A descriptor can close between the listing and this read; that case is
                        // skipped.
                        assertFalse(path.equals(Files.readSymbolicLink(fd.toPath()).toString()));
                    } catch (IOException closedMeanwhile) { }
                return null;
            });
        } finally {
            file.writeBytes(kept, false);
            // Reloads the restored file, so memory matches the disk again for other tests.
            onGL(() -> Stats.load());
        }
    }

    @Test
    public void achievementsLoadOnlyAddsUnlocks() throws Exception {
        final FileHandle file = Gdx.files.local(Const.FileList.achievements.getPath());
        final byte[] kept = file.readBytes();
        try {
            onGL(() -> {
                // Saved unlocked, locked in memory since: loading unlocks it.
                Achievement.doubleStomp.unlock();
                // Read right after unlock, so these bytes are expected to hold doubleStomp as
                // unlocked.
                byte[] saved = file.readBytes();
                Achievement.doubleStomp.lock();
                // Saved locked (and hidden), unlocked in memory since: it stays unlocked.
                Achievement.droneExplode.unlock();
                // Writes those earlier bytes back, from before droneExplode was unlocked.
                file.writeBytes(saved, false);

                assertTrue(Achievement.load());
                assertTrue(Achievement.doubleStomp.isUnlocked());
                assertTrue(Achievement.droneExplode.isUnlocked());
                // laserMiss was never unlocked here, so after loading it must still be hidden.
                assertTrue("a locked secret stays hidden", Achievement.laserMiss.isHidden());
            });
        } finally {
            file.writeBytes(kept, false);
        }
    }

    @Test
    public void progressIsOneEntryPerTrackInEachCatalog() throws Exception {
        final FileHandle file = Gdx.files.local(Const.FileList.progress.getPath());
        final byte[] kept = file.readBytes();
        try {
            onGL(() -> {
                TestTrack campaign = Campaign.get();
                // Saves with true go to one catalog and with false to the other; each track keeps
                // one entry per catalog.
                campaign.selectLevel(1);
                assertTrue(campaign.saveProgress(true));
                campaign.selectLevel(3);
                assertTrue(campaign.saveProgress(true));
                campaign.selectLevel(4);
                assertTrue(campaign.saveProgress(false));
                campaign.selectLevel(0);
                // Level 3, saved later, replaced the earlier level 1 entry in the true catalog.
                assertEquals("the later editor save replaced the first", 3, campaign.loadProgress(true).getCurrentLevelID());
                assertEquals(4, campaign.loadProgress(false).getCurrentLevelID());
                // Reading the false catalog left the true entry unchanged.
                assertEquals(3, campaign.loadProgress(true).getCurrentLevelID());
            });
        } finally {
            file.writeBytes(kept, false);
            // Reloads the restored progress into the campaign in memory.
            onGL(() -> Campaign.get().loadProgress(true));
        }
    }

    /** Everything the stats file holds, as text. */
    private static String snapshot() {
        // Compared as text, so any field that load misses shows up as a difference in the string.
        StringBuilder s = new StringBuilder();
        for (Stats.SampleStat stat : Stats.SampleStat.values())
            s.append(stat).append(' ').append(Stats.SampleStat.getLatest(stat)).append(' ')
                    .append(Stats.SampleStat.getBest(stat)).append(' ').append(Stats.SampleStat.getTotal(stat)).append('\n');
        for (ObstacleType t : ObstacleType.values())
            s.append(t).append(' ').append(Stats.killedBy.get(t)).append('\n');
        for (Background.Room r : Background.Room.values())
            s.append(r).append(' ').append(Stats.isRoomUnlocked(r)).append('\n');
        // Adds the latest and best sample ids, the latest killer and the music flag, which the
        // stats file also holds.
        return s.append(Stats.SampleStat.getLatestSampleID()).append(' ').append(Stats.SampleStat.getBestSampleID())
                .append(' ').append(Stats.SampleStat.getLatestKiller()).append(" music ").append(AudioManager.isMusicEnabled()).toString();
    }

    private static Group menu() throws Exception {
        // Waits up to 20 s for the main menu, then returns its root.
        waitForScreen(MainMenuScreen.class, 20);
        return ScreenManager.current().ui.getRoot();
    }
}
