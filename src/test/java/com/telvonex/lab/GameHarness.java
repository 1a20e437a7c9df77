/*
 * Boots the real desktop game in the test JVM on a daemon thread and gives tests a static API for
 * driving it. They can run code between frames on the GL thread, poll a condition there until a
 * deadline, and send input either straight to the current input processor or through the window's
 * own GLFW callbacks. Saves are files in the working directory, so they must be cleared or written
 * before start. Every query and input goes through onGL, which blocks the test thread until the GL
 * thread has run it and rethrows whatever it threw, so asserts inside callbacks fail the test.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import com.telvonex.lab.desktop.DesktopIAPManager;
import com.telvonex.lab.desktop.DesktopIARManager;
import com.telvonex.lab.desktop.DesktopLauncher;
import com.telvonex.lab.desktop.DesktopPermissionsManager;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.utils.LoadState;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the game the way the desktop launcher does (surefire runs each test class in its own JVM,
 * with a copy of assets/ as the working directory) and drives it on the GL thread.
 */
public final class GameHarness {

    private GameHarness() {}

    /** Deletes what the game saved, so a start is a first start. */
    public static void clearSaves() {
        // Names are relative to the working directory; File.delete just returns false when a file
        // is missing, so a clean folder is fine.
        for (String f : new String[]{"stats", "skills", "achievements", "progress"})
            new File(f).delete();
        deleteTree(new File("levels"));
    }

    static void deleteTree(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        // Children are deleted first because File.delete cannot remove a directory that still has
        // entries.
        f.delete();
    }

    /**
     * Leaves the saves of a player who has died once, so the menu skips the first-game intro.
     * The game's own Stats code writes them, before the game starts.
     */
    public static void returningPlayer() {
        clearSaves();
        // No application exists yet, so Gdx.files is set by hand for Stats to save through.
        Gdx.files = new Lwjgl3Files();
        // One concluded run, killed by a spike, is what makes this a returning player.
        Stats.SampleStat.conclude("T-1", EntityManager.Obstacle.ObstacleType.spike);
        Stats.save();
    }

    /** Starts the game on its own thread and waits for the main menu (under the intro dialog on a first game). */
    public static void start() throws Exception {
        start(null);
    }

    /** As start(), with the asset path cache of this version on (null leaves it off, as the desktop does). */
    public static void start(final String assetPathsCacheVer) throws Exception {
        // The Lwjgl3Application constructor runs the game loop and only returns when the game
        // exits, so it gets a thread of its own.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // With a cache version, LabRun is built directly with the desktop managers and
                // that version; otherwise it uses the launcher's own game.
                new Lwjgl3Application(assetPathsCacheVer == null ? DesktopLauncher.newGame()
                        : new LabRun(new DesktopIAPManager(), new DesktopIARManager(), new DesktopPermissionsManager(), assetPathsCacheVer), DesktopLauncher.config());
            }
        }, "game");
        // A daemon thread, so the JVM can exit at the end of the tests while the window is still
        // open.
        t.setDaemon(true);
        t.start();
        waitFor("main menu", 90, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Not ready until the app instance exists, loading has reached LOADED and no
                // transition is running.
                if (LabRun.instance == null || LabRun.getLoadState() != LoadState.LOADED || ScreenManager.isTransitioning()) return false;
                ScreenManager.UIScreen s = ScreenManager.current();
                // On a first game, a screen opened over the menu also counts, because its prev is
                // the menu.
                return s instanceof MainMenuScreen || s != null && s.prev instanceof MainMenuScreen && Stats.firstGame();
            }
        });
    }

    /** Runs c on the GL thread between frames and returns its result. */
    public static <T> T onGL(final Callable<T> c) throws Exception {
        while (Gdx.app == null) Thread.sleep(50);
        // The result and any error cross threads through atomics, and the latch makes the test
        // thread wait for the runnable.
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Every Throwable, assertion errors included, is caught here, so the GL thread
                // keeps running and the failure is handed back.
                try { result.set(c.call()); } catch (Throwable e) { error.set(e); }
                done.countDown();
            }
        });
        // Gives up after 30 s, failing the test if the game loop is stuck.
        assertTrue("GL thread did not answer", done.await(30, TimeUnit.SECONDS));
        // Checked exceptions are rethrown as they are; errors such as AssertionError are wrapped
        // in a RuntimeException.
        if (error.get() instanceof Exception) throw (Exception) error.get();
        if (error.get() != null) throw new RuntimeException(error.get());
        return result.get();
    }

    /**
     * Runnable form of onGL, for work that returns nothing.
     */
    public static void onGL(final Runnable r) throws Exception {
        onGL(new Callable<Object>() {
            @Override
            public Object call() { r.run(); return null; }
        });
    }

    /**
     * Polls the condition on the GL thread every 100 ms until it returns TRUE; null and false both
     * keep it waiting, and an exception ends the wait at once.
     */
    public static void waitFor(String what, float seconds, Callable<Boolean> condition) throws Exception {
        // The deadline is in milliseconds; for example, 2.5 s puts it 2500 ms ahead.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(onGL(condition))) return;
            Thread.sleep(100);
        }
        // The current screen is read from the test thread here, only for the message.
        fail("timed out waiting for " + what + " (screen: " + ScreenManager.getCurrent() + ")");
    }

    public static void waitForScreen(final Class<?> type, float seconds) throws Exception {
        waitFor(type.getSimpleName(), seconds, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits for the transition to end, so the new screen's UI is in place before
                // anyone taps it.
                return type.isInstance(ScreenManager.getCurrent()) && !ScreenManager.isTransitioning();
            }
        });
    }

    /** Taps the actor's centre through the screen's input processor, as a touch would. */
    public static void tap(final Actor a) throws Exception {
        onGL(new Runnable() {
            @Override
            public void run() {
                // Converts the actor's centre to stage coordinates, then to screen coordinates
                // with y down, as touch events use.
                Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
                a.getStage().stageToScreenCoordinates(p);
                InputProcessor in = Gdx.input.getInputProcessor();
                // Pointer 0 and button 0, down and then up within the same call between frames.
                in.touchDown((int) p.x, (int) p.y, 0, 0);
                in.touchUp((int) p.x, (int) p.y, 0, 0);
            }
        });
    }

    /** The first visible text button under root whose text starts with the given words. */
    public static TextButton textButton(Group root, String text) {
        // Searches in the depth-first order of all, so the first match in tree order wins.
        for (Actor a : all(root, new Array<Actor>()))
            if (a instanceof TextButton && a.isVisible() && ((TextButton) a).getText().toString().startsWith(text))
                return (TextButton) a;
        return null;
    }

    /**
     * Appends every descendant of root to out, depth first with each parent before its children,
     * and returns out so calls can chain.
     */
    public static Array<Actor> all(Group root, Array<Actor> out) {
        SnapshotArray<Actor> children = root.getChildren();
        for (Actor a : children) {
            out.add(a);
            if (a instanceof Group) all((Group) a, out);
        }
        return out;
    }

    /** Taps a point given in the actor's own coordinates, as a touch would. */
    public static void tapAt(final Actor a, final float x, final float y) throws Exception {
        onGL(new Runnable() {
            @Override
            public void run() {
                // Same as tap, but for a point given in the actor's local coordinates.
                Vector2 p = a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(x, y)));
                InputProcessor in = Gdx.input.getInputProcessor();
                in.touchDown((int) p.x, (int) p.y, 0, 0);
                in.touchUp((int) p.x, (int) p.y, 0, 0);
            }
        });
    }

    /*
     * Mouse and keyboard through the window's own GLFW callbacks, as the desktop delivers a real
     * mouse and key (event times included, so a quick drag is a fling); the game gets them on its
     * next frame. Coordinates are window pixels, y down.
     */

    private static long window() {
        // The cast only holds on the LWJGL3 backend, which start uses.
        return ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
    }

    private static void cursor(float x, float y) {
        // Setting a GLFW callback returns the one it replaces, so setting null and then putting
        // the old one back is how the installed callback is fetched.
        GLFWCursorPosCallback c = GLFW.glfwSetCursorPosCallback(window(), null);
        GLFW.glfwSetCursorPosCallback(window(), c);
        // Invoked directly on the GL thread, as GLFW would invoke it while polling events.
        c.invoke(window(), x, y);
    }

    private static void mouseButton(int action) {
        GLFWMouseButtonCallback c = GLFW.glfwSetMouseButtonCallback(window(), null);
        GLFW.glfwSetMouseButtonCallback(window(), c);
        // Left button with no modifiers.
        c.invoke(window(), GLFW.GLFW_MOUSE_BUTTON_LEFT, action, 0);
    }

    /** Presses at (x1, y1) and moves to (x2, y2) in ten steps over the given seconds; releases there if release. */
    public static void drag(final float x1, final float y1, final float x2, final float y2, final float seconds, final boolean release) throws Exception {
        // The whole drag runs inside one onGL call, so the GL thread is blocked throughout and the
        // sleeps only spread out the event times.
        onGL(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                cursor(x1, y1);
                mouseButton(GLFW.GLFW_PRESS);
                for (int i = 1; i <= 10; i++) {
                    // Each of the ten steps waits a tenth of the time, seconds times 100 ms; for
                    // example, .1 s gives 10 ms steps.
                    Thread.sleep((long) (seconds * 100));
                    // Step i lands i tenths of the way along; for example, from y 400 to 150, step
                    // 5 is at 275.
                    cursor(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
                }
                // Without a release the button stays down, as a held crawl needs, until release()
                // is called.
                if (release) mouseButton(GLFW.GLFW_RELEASE);
                return null;
            }
        });
    }

    /** Types the characters through the screen's input processor, as a keyboard would ('\b' deletes). */
    public static void type(final String chars) throws Exception {
        onGL(new Runnable() {
            @Override
            public void run() {
                // Each character goes to whatever input processor is current, one keyTyped call
                // per character.
                for (char c : chars.toCharArray()) Gdx.input.getInputProcessor().keyTyped(c);
            }
        });
    }

    /** Presses and releases a key through the screen's input processor. */
    public static void press(final int keycode) throws Exception {
        onGL(new Runnable() {
            @Override
            public void run() {
                // Goes to the input processor directly, unlike key(), which goes through GLFW.
                Gdx.input.getInputProcessor().keyDown(keycode);
                Gdx.input.getInputProcessor().keyUp(keycode);
            }
        });
    }

    /** The first visible actor of the type under root that passes the test, or null. */
    public static <T extends Actor> T first(Group root, Class<T> type, Predicate<? super T> test) {
        for (Actor a : all(root, new Array<Actor>()))
            if (type.isInstance(a) && a.isVisible() && test.test(type.cast(a))) return type.cast(a);
        return null;
    }

    /** A quick drag: a fling. */
    public static void fling(float x1, float y1, float x2, float y2) throws Exception {
        // With .1 s, each of the ten steps waits 10 ms.
        drag(x1, y1, x2, y2, .1f, true);
    }

    /** Releases the mouse button where the cursor is. */
    public static void release() throws Exception {
        onGL(new Runnable() {
            @Override
            public void run() { mouseButton(GLFW.GLFW_RELEASE); }
        });
    }

    /** Presses and releases the key (a GLFW key code). */
    public static void key(final int glfwKey) throws Exception {
        onGL(new Runnable() {
            @Override
            public void run() {
                // Fetches the installed key callback with the same set-and-restore step as the
                // mouse.
                GLFWKeyCallback c = GLFW.glfwSetKeyCallback(window(), null);
                GLFW.glfwSetKeyCallback(window(), c);
                // Scancode 0 and no modifiers, with the press and release sent back to back.
                c.invoke(window(), glfwKey, 0, GLFW.GLFW_PRESS, 0);
                c.invoke(window(), glfwKey, 0, GLFW.GLFW_RELEASE, 0);
            }
        });
    }

    /** The first visible button of this style under root. */
    public static Button button(final Group root, final Button.ButtonStyle style) throws Exception {
        // Matched by identity of the style object, searching on the GL thread.
        return onGL(() -> first(root, Button.class, b -> b.getStyle() == style));
    }
}
