/*
 * Drives the running game as a returning player: it taps menu buttons, waits on ScreenManager for
 * the screen to change, then checks the visible labels, the audio state and the managers' state.
 * Game state is read and changed inside onGL, which hands back the block's value. All tests share
 * the one game that start() launches. Each test therefore ends by tapping back and calling menu(),
 * so the next test begins on the main menu. ui(), shows() and amount() search the current screen's
 * actor tree on every call, so they always see whichever screen is current at that moment.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.telvonex.gdxutils.actors.ExpandingButton;
import com.telvonex.lab.app.IAPManager;
import com.telvonex.lab.app.IARManager;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.StatsScreen;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.telvonex.lab.GameHarness.button;
import static com.telvonex.lab.GameHarness.onGL;
import static com.telvonex.lab.GameHarness.tap;
import static com.telvonex.lab.GameHarness.waitFor;
import static com.telvonex.lab.GameHarness.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's side screens and hidden gestures, for a returning player (one spike death).
 */
public class MenuScreensTest {

    /**
     * Prefix for the screens found with Class.forName, so AchievementsScreen and FeedbackScreen
     * are only resolved at run time; a renamed class makes the test fail with
     * ClassNotFoundException rather than a compile error.
     */
    private static final String SCREENS = "com.telvonex.lab.game.screens.";

    @BeforeClass
    public static void start() throws Exception {
        // Called before start, so the returning player's saved state is already in place when the
        // shared game starts.
        GameHarness.returningPlayer();
        GameHarness.start();
    }

    @Test
    public void statsAndAchievementsPageThroughTheirEntriesAndGoBack() throws Exception {
        // Locking first makes the check below prove that this visit unlocks the achievement, not
        // an earlier run.
        onGL(() -> Achievement.checkStats.lock());
        tap(button(menu(), Gui.instance().buttonStyles.openStats));
        waitForScreen(StatsScreen.class, 10);
        assertTrue("opening Stats unlocks its achievement", onGL(() -> Achievement.checkStats.isUnlocked()));
        assertTrue(shows("Sample Stats:"));
        // NEXT moves through the pages; after two taps the first page shows again, so the stats
        // screen has exactly two pages here.
        tap(GameHarness.textButton(ui(), "NEXT"));
        assertTrue(shows("Sample Deaths:"));
        assertTrue("the saved death is listed", shows("Stung by Spike"));
        tap(GameHarness.textButton(ui(), "NEXT"));
        assertTrue("pages wrap", shows("Sample Stats:"));
        // Back to the menu, where the achievements button is looked up next.
        tap(Gui.Buttons.back);

        tap(button(menu(), Gui.instance().buttonStyles.openAchievements));
        waitForScreen(Class.forName(SCREENS + "AchievementsScreen"), 10);
        assertTrue(shows("\"Corrupted data\""));
        tap(GameHarness.textButton(ui(), "NEXT"));
        assertTrue(shows("\"Test Complete\""));
        tap(GameHarness.textButton(ui(), "NEXT"));
        // Third shown page; the test expects the hidden, locked entry to be left out of the order
        // of pages.
        assertTrue("the hidden, locked \"To be Continued\" is skipped", shows("\"Going places\""));
        tap(GameHarness.textButton(ui(), "PREV"));
        tap(GameHarness.textButton(ui(), "PREV"));
        tap(GameHarness.textButton(ui(), "PREV"));
        // Three PREV taps from page three trace 3 → 2 ("Test Complete") → 1 ("Corrupted data") →
        // wrap to the last shown page.
        assertTrue("back from the first page wraps to the last shown one", shows("\"Marathoner\""));
        tap(Gui.Buttons.back);
        // Waits until the main menu is back, so the next test starts there.
        menu();
    }

    @Test
    public void feedbackTogglesMusicAsksForAReviewAndOffersDonationsThatStayUnpaid() throws Exception {
        // Records what the screen asks of the launcher's stand-ins, which still answer.
        final IAPManager billing = LabRun.iapManager;
        // Both originals are kept so that finally can put them back; later tests and classes see
        // the unwrapped managers again.
        final IARManager review = LabRun.iarManager;
        // asked holds the product ids and the "review" requests in call order; answers holds each
        // reply the wrapped manager passes on.
        final List<String> asked = new ArrayList<>(), answers = new ArrayList<>();
        // A one-element array, so the lambda below can read a value that the test changes later;
        // once it is true, the screen gets true whatever the wrapped manager reports.
        final boolean[] confirm = {false};
        // Delegates every getter unchanged and logs only purchase traffic; the listener is wrapped
        // so each outcome is recorded before the screen's own listener hears it.
        LabRun.iapManager = new IAPManager() {
            public boolean iapAvailable() { return billing.iapAvailable(); }
            public String get5ID() { return billing.get5ID(); }
            public String get15ID() { return billing.get15ID(); }
            public String get50ID() { return billing.get50ID(); }
            public void purchase(String id, final PurchaseListener l, boolean consumable) {
                asked.add(id);
                billing.purchase(id, new PurchaseListener() {
                    public void onPurchaseCompleted() { answers.add("paid"); l.onPurchaseCompleted(); }
                    public void onPurchaseFailed() { answers.add("unpaid"); l.onPurchaseFailed(); }
                }, consumable);
            }
        };
        // Written as a lambda, so IARManager has a single abstract method; the screen receives
        // confirmed || confirm[0].
        LabRun.iarManager = (final IARManager.ReviewCompleteListener l, boolean goodies) -> {
            asked.add("review");
            review.requestReview(confirmed -> { answers.add("confirmed " + confirmed); l.onReviewCompleted(confirmed || confirm[0]); }, goodies);
        };
        try {
            tap(button(menu(), Gui.instance().buttonStyles.star));
            waitForScreen(Class.forName(SCREENS + "FeedbackScreen"), 10);

            Button music = button(ui(), Gui.instance().buttonStyles.music);
            tap(music);
            // The first tap turns music off, and it must also stop the current track.
            assertFalse(onGL(() -> AudioManager.isMusicEnabled()));
            assertNull("the music stops", onGL(() -> AudioManager.nowPlaying()));
            tap(music);
            assertTrue(onGL(() -> AudioManager.isMusicEnabled()));
            // Turning music back on restarts the menu's title track rather than leaving silence.
            assertEquals("the menu's track plays again", AudioManager.Track.title, onGL(() -> AudioManager.nowPlaying()));

            final Button star = button(ui(), Gui.instance().buttonStyles.star);
            tap(star);
            assertEquals(Arrays.asList("review"), asked);
            assertEquals(Arrays.asList("confirmed false"), answers);
            // The wrapped manager answered false, so the star stays enabled for another try.
            assertFalse("unconfirmed, the review button stays usable", onGL(() -> star.isDisabled()));

            // Takes the first ExpandingButton found in the tree, so the screen is expected to hold
            // only one.
            final ExpandingButton donate = onGL(() -> (ExpandingButton) GameHarness.all(ui(), new Array<Actor>()).select(a -> a instanceof ExpandingButton).iterator().next());
            tap(donate);
            // Fully out when the group is as wide as its row of amounts.
            waitFor("the three amounts to slide out", 10, () -> amount("50") != null
                    && Math.abs(donate.getPrefWidth() - amount("50").getX() - amount("50").getWidth()) < 0.001f);
            // Recorded only after the 50 button's right edge meets the group's preferred width;
            // for example, x 120 plus width 40 gives 160.
            final float width = onGL(() -> donate.getPrefWidth());
            // The amounts are laid out left to right without overlap: 5, then 15, then 50.
            assertTrue("side by side", onGL(() -> amount("5").getX() + amount("5").getWidth() <= amount("15").getX()
                    && amount("15").getX() + amount("15").getWidth() <= amount("50").getX()));
            tap(amount("5"));
            tap(amount("15"));
            tap(amount("50"));
            // List.remove drops the first match only, which leaves just the donation traffic to
            // compare.
            asked.remove("review");
            answers.remove("confirmed false");
            assertEquals(Arrays.asList("donation_5", "donation_15", "donation_50"), asked);
            // Every purchase reported failure, and that reply reached the screen's listener each
            // time.
            assertEquals(Arrays.asList("unpaid", "unpaid", "unpaid"), answers);
            // Ten further frames give a closing animation time to begin; the exact-width check
            // below would catch one.
            final long frame = onGL(() -> Gdx.graphics.getFrameId());
            waitFor("ten frames", 10, () -> Gdx.graphics.getFrameId() > frame + 10);
            assertEquals("the amounts stay open", width, onGL(() -> donate.getPrefWidth()), 0f);

            // A confirmed review turns the button off, also when the screen opens again.
            confirm[0] = true;
            // confirm is now true, so this review counts as confirmed.
            tap(star);
            assertTrue(onGL(() -> star.isDisabled()));
            tap(Gui.Buttons.back);
            tap(button(menu(), Gui.instance().buttonStyles.star));
            waitForScreen(Class.forName(SCREENS + "FeedbackScreen"), 10);
            final Button again = button(ui(), Gui.instance().buttonStyles.star);
            // A new FeedbackScreen reads the confirmed state again and starts with the star
            // disabled.
            assertTrue(onGL(() -> again.isDisabled()));

            tap(Gui.Buttons.back);
            menu();
        } finally {
            // Restored even when an assertion fails, so the wrapping never leaks into other tests.
            LabRun.iapManager = billing;
            LabRun.iarManager = review;
        }
    }

    @Test
    public void theHiddenSpotSwitchesAmongTheSkinsWithTextures() throws Exception {
        // Placeholder runner folders 0, 1 and 2 exist, so every skin can be chosen.
        assertEquals(Arrays.asList(Skins.basic, Skins.pinkSlime, Skins.hatGuy), Arrays.asList(onGL(() -> Skins.available().toArray(Skins.class))));
        // Starting on basic makes the loop cycle pinkSlime, hatGuy, then back to basic, leaving
        // the selection as it found it.
        onGL(() -> Skins.select(Skins.basic));
        for (final Skins next : new Skins[]{Skins.pinkSlime, Skins.hatGuy, Skins.basic}) {
            // Taken again on each pass, because the menu's root after a skin change may belong to
            // a new screen.
            final Group root = menu();
            // The hidden spot is the fully transparent button whose width is 0.325 of
            // buttonSize(); with a size of 200 that is 65.
            tap(onGL(() -> GameHarness.all(root, new Array<Actor>())
                    .select(a -> a instanceof Button && a.getColor().a == 0 && a.getWidth() == Gui.buttonSize() * 0.325f)
                    .iterator().next()));
            // Also waits for any transition to end, so the next pass's menu() finds the settled
            // screen.
            waitFor("skin " + next, 10, () -> Skins.selected() == next && !ScreenManager.isTransitioning());
        }
    }

    @Test
    public void aLongPressOnTheTitlePlaysItsFiveSecondScene() throws Exception {
        final Group root = menu();
        // The menu may still be fading in, and a touch that arrives before it becomes touchable
        // would be ignored.
        waitFor("the menu to be shown", 10, () -> root.getColor().a == 1 && root.isTouchable());
        // The title is the Image that sits directly under the root, not one nested in a button.
        final Image title = onGL(() -> (Image) GameHarness.all(root, new Array<Actor>()).select(a -> a instanceof Image && a.getParent() == root).iterator().next());
        final AudioManager.Track before = onGL(() -> AudioManager.nowPlaying());
        // Held past the gesture's long-press time (1.1 s).
        onGL(() -> touch(title, true));
        // Sleeps on the test thread, so the game's frames keep running while the touch is held.
        Thread.sleep(1500);
        onGL(() -> touch(title, false));
        // Once the scene starts, the menu ignores input and the cages track plays.
        assertEquals(Touchable.disabled, onGL(() -> root.getTouchable()));
        assertEquals(AudioManager.Track.cages, onGL(() -> AudioManager.nowPlaying()));
        // About five seconds after the press (1.5 s + 3.5 s), the scene is expected to be still
        // running.
        Thread.sleep(3500);
        assertEquals("the menu is faded out during the scene", 0f, onGL(() -> root.getColor().a), 0f);
        assertEquals(Touchable.disabled, onGL(() -> root.getTouchable()));
        // Up to 20 s for the fade back; the earlier track must then be playing again.
        waitFor("the menu to come back", 20, () -> root.getColor().a == 1 && root.isTouchable());
        assertEquals(before, onGL(() -> AudioManager.nowPlaying()));
    }

    @Test
    public void managersLeaveNoTransitionOverlapOrStoppedSoundBehind() throws Exception {
        menu();
        onGL(() -> {
            // A screen set directly is no transition.
            ScreenManager.setScreen(ScreenManager.current());
            assertFalse(ScreenManager.isTransitioning());

            // A stopped sound plays again.
            final List<String> calls = new ArrayList<>();
            // game is kept to be restored; other is an anonymous subclass whose addAsset calls
            // register recording proxies, so no files are loaded.
            AssetManager game = AudioManager.assetManager, other = new AssetManager() {{
                addAsset(Const.Folder.sound.getChildPath("game/recorded"), Sound.class, recorder(Sound.class, calls));
                addAsset(AudioManager.Track.lost.getPath(), Music.class, recorder(Music.class, calls));
            }};
            AudioManager.assetManager = other;
            // The sound is created while other is the asset manager, so it wraps the recording
            // Sound; the original manager is restored straight away.
            AudioManager.SoundAdapter sound = AudioManager.newSFXGame("recorded");
            AudioManager.assetManager = game;
            sound.play();
            sound.stop();
            sound.play();
            // Exactly two "play" calls show that the play after stop reached the Sound again.
            assertEquals(2, Collections.frequency(calls, "play"));

            // Music from one asset manager stops when another takes over.
            calls.clear();
            AudioManager.Track before = AudioManager.nowPlaying();
            // Playing lost through other and then switching back must pause other's Music, which
            // the recorded "pause" call shows.
            AudioManager.setAssetManager(other);
            AudioManager.playTrack(AudioManager.Track.lost, true);
            AudioManager.setAssetManager(game);
            assertTrue(calls.contains("pause"));
            other.dispose();
            // other is disposed, and the track from before plays again for the later tests.
            AudioManager.playTrack(before, true);
        });

        // A notification shown while the one before fades out waits for it.
        final NotificationManager.Notification first = onGL(() -> new NotificationManager.Notification("first", NotificationManager.Priority.Low, null, Gui.skin().get(Label.LabelStyle.class)));
        final NotificationManager.Notification second = onGL(() -> new NotificationManager.Notification("second", NotificationManager.Priority.Low, null, Gui.skin().get(Label.LabelStyle.class)));
        onGL(() -> {
            NotificationManager.show(first);
            first.hide();
            NotificationManager.show(second);
            // The second waits off the stage while the first is still hiding.
            assertFalse(second.hasParent());
        });
        waitFor("the second notification", 5, () -> !first.hasParent() && second.hasParent());
        // Clears the queue so no notification stays on screen for other tests.
        onGL(() -> NotificationManager.clear(true));
    }

    /** A stand-in for the interface that records the names of the methods called on it. */
    private static <T> T recorder(Class<T> type, final List<String> calls) {
        // Primitive return types get default values, because a proxy that returns null for a
        // primitive throws NullPointerException; long returns the running call count, so each play
        // gets a different id.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == long.class) return (long) calls.size();
            if (r == float.class) return 0f;
            if (r == int.class) return 0;
            return null;
        }));
    }

    /** Waits for the main menu and returns its root. */
    private static Group menu() throws Exception {
        // Allows up to 20 s, which covers a screen transition back to the menu.
        waitForScreen(MainMenuScreen.class, 20);
        return ui();
    }

    private static Group ui() {
        // The current screen's stage root; it changes whenever the screen does.
        return ScreenManager.current().ui.getRoot();
    }

    private static TextButton amount(String ils) {
        // amount("15") looks for the text button labelled "15 ILS".
        return GameHarness.textButton(ui(), ils + " ILS");
    }

    private static boolean shows(final String text) throws Exception {
        // Matches only visible labels whose whole text is equal, so a hidden page or a longer text
        // does not count.
        return onGL(() -> GameHarness.all(ui(), new Array<Actor>())
                .select(a -> a instanceof Label && a.isVisible() && ((Label) a).getText().toString().equals(text)).iterator().hasNext());
    }

    /** A touch going down on, or up from, the actor's centre, through the screen's input. */
    private static void touch(Actor a, boolean down) {
        // Converts the centre from local to stage coordinates and then to screen coordinates,
        // which flips y, so the processor gets the position it would get from a real touch.
        Vector2 p = a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
        InputProcessor in = Gdx.input.getInputProcessor();
        // Pointer 0 and button 0, sent straight to the current input processor.
        if (down) in.touchDown((int) p.x, (int) p.y, 0, 0);
        else in.touchUp((int) p.x, (int) p.y, 0, 0);
    }
}
