/*
 * Helpers shared by the track tests, which drive the Custom Tests screens by tapping, typing and
 * polling on top of `GameHarness`. Most helpers wait until the widget they need is current,
 * settled and touchable, because screen transitions and window animations would swallow a tap.
 * Each returns only once the next state is reached, so calls chain in the order a test makes them.
 * Actors are found by their names on the stage, and reads of widget state run through `onGL`.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Array;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import com.telvonex.lab.game.screens.trackscreens.TrackSelectionScreen;

import static com.telvonex.lab.GameHarness.*;

/** Drives Custom Tests' screens (track list and editor) through their own widgets. */
final class TrackUi {

    private TrackUi() {}

    /**
     * Unlocks Custom Tests through the campaign achievement and enters them: the first visit after
     * the unlock opens the editor and its welcome, which the player dismisses and leaves for the
     * track list.
     */
    static void unlockAndEnter() throws Exception {
        // The unlock runs through `onGL`; the menu must then finish fading in before its buttons
        // take a tap.
        onGL(() -> Achievement.finishCampaign.unlock());
        waitFor("menu faded in", 10, () -> ((MainMenuScreen) ScreenManager.current()).ui.getRoot()
                .findActor("Buttons").getColor().a == 1);
        tap(textButton(ScreenManager.<MainMenuScreen>current().ui.getRoot(), "Custom Tests"));
        // Custom Tests was only just unlocked, so this first entry lands in the editor rather than
        // the list.
        TrackEditorScreen editor = editor();
        waitWindow(editor, "Behold- The Editor");
        tap(textButton(window(editor), "I don't need help"));
        waitFor("welcome closed", 5, () -> !window(editor).isVisible());
        leave(editor);
    }

    // ---- track list

    /**
     * Waits for the track list, loaded: it reloads its folder each time it shows, on a load
     * screen of its own.
     */
    static TrackSelectionScreen list() throws Exception {
        // Three conditions must hold together: the list is current, no transition runs, and input
        // goes to the list's own stage. A tap made right after this returns then reaches the list.
        waitFor("track list", 20, () -> ScreenManager.getCurrent() instanceof TrackSelectionScreen
                && !ScreenManager.isTransitioning() && Gdx.input.getInputProcessor() == ScreenManager.current().ui);
        return ScreenManager.current();
    }

    /** The titles the list shows (read on the GL thread). */
    static Array<String> titles(TrackSelectionScreen screen) {
        Array<String> titles = new Array<>();
        for (TestTrack t : tracks(screen).getItems()) titles.add(t.getTitle());
        return titles;
    }

    @SuppressWarnings("unchecked")
    static List<TestTrack> tracks(TrackSelectionScreen screen) {
        // The track list is the actor inside the scroll pane named `TestTrack ScrollPane`.
        return (List<TestTrack>) ((ScrollPane) screen.ui.getRoot().findActor("TestTrack ScrollPane")).getActor();
    }

    /** Taps the track's row and waits for its play, edit and delete buttons (in that order). */
    static Group select(TrackSelectionScreen screen, String title) throws Exception {
        List<TestTrack> list = tracks(screen);
        // `row` is -1 when no track has the title; the tap then lands above the list, and the wait
        // below runs out.
        int row = onGL(() -> {
            for (int i = 0; i < list.getItems().size; i++)
                if (list.getItems().get(i).getTitle().equals(title)) return i;
            return -1;
        });
        // Rows run down from the top, so row i's centre is height − (i + 0.5) × itemHeight; with
        // height 300 and item height 50, row 1 is tapped at y 225.
        tapAt(list, list.getWidth() / 2, list.getHeight() - (row + 0.5f) * list.getItemHeight());
        Group buttons = screen.ui.getRoot().findActor("TestTrack Actors");
        // The row's buttons fade in after a selection; full alpha and touchable mean they now take
        // taps.
        waitFor(title + " selected", 5, () -> list.getSelected() != null && list.getSelected().getTitle().equals(title)
                && buttons.getColor().a == 1 && buttons.isTouchable());
        return buttons;
    }

    /** Opens the list's plus button and taps the item whose text starts with these words. */
    static void plus(TrackSelectionScreen screen, String item) throws Exception {
        Group root = screen.ui.getRoot();
        Actor plus = root.findActor("PlusEB");
        // collapsed (it closes by itself a while after opening), then expanded: the first item
        // takes the plus button's place
        waitFor("plus collapsed", 5, () -> plus.hit(plus.getWidth() / 2, plus.getHeight() / 2, true) instanceof SquareButton);
        tap(plus);
        waitFor("plus expanded", 5, () -> {
            Actor hit = plus.hit(plus.getWidth() / 2, plus.getHeight() / 2, true);
            return hit != null && !(hit instanceof SquareButton) && textButton(root, item) != null;
        });
        tap(textButton(root, item));
    }

    /** The text under the list (read on the GL thread). */
    static String descText(TrackSelectionScreen screen) {
        return ((Label) screen.ui.getRoot().findActor("Desc Label")).getText().toString();
    }

    // ---- editor

    /** Opens a new track from the track list's plus button. */
    static TrackEditorScreen createNew() throws Exception {
        // `list` waits for the track list to be current before its plus button is used.
        plus(list(), "Create");
        return editor();
    }

    /** Saves a track of the player's own, as the editor would, before the editor opens. */
    static void saveTrack(final String title, final String desc) throws Exception {
        onGL(() -> {
            TestTrack track = new TestTrack();
            track.setTitle(title);
            track.setDesc(desc);
            // Written without any editor window, so the next `createNew` already finds the file on
            // disk.
            track.save();
            return null;
        });
    }

    static TrackEditorScreen editor() throws Exception {
        waitForScreen(TrackEditorScreen.class, 10);
        return ScreenManager.current();
    }

    /**
     * Leaves the editor for the track list: Exit first closes an open window, and asks before
     * leaving unsaved work.
     */
    static void leave(TrackEditorScreen editor) throws Exception {
        Actor exit = editor.ui.getRoot().findActor("Exit");
        // Waits out any window animation first, so the visibility read below is final.
        waitFor("window settled", 5, () -> !window(editor).hasActions());
        if (onGL(() -> window(editor).isVisible())) {
            tap(exit);
            waitFor("window closed", 5, () -> !window(editor).isVisible());
        }
        tap(exit);
        // Exit either switches screens or, with unsaved work, opens a confirm window; waiting for
        // either outcome covers both paths.
        waitFor("editor left", 10, () -> ScreenManager.current() != editor || window(editor).isVisible());
        if (onGL(() -> ScreenManager.current() == editor)) {
            waitWindow(editor, "Confirm Action");
            confirm(editor);
        }
        list();
    }

    /** Types a new title over the old one. */
    static void retitle(TrackEditorScreen editor, String title) throws Exception {
        TextField field = editor.ui.getRoot().findActor("Campaign title field");
        tap(field);
        press(Input.Keys.END);
        // Builds one backspace per character in the field, so a 5-letter title gives five `\b`
        // before the new text. END has just put the cursor last, so each backspace erases one
        // character.
        type(new String(new char[onGL(() -> field.getText().length())]).replace('\0', '\b') + title);
    }

    static Window window(TrackEditorScreen editor) {
        // Every editor window is the one actor named Window; which window is open is told by its
        // title.
        return editor.ui.getRoot().findActor("Window");
    }

    static String windowText(TrackEditorScreen editor) throws Exception {
        return onGL(() -> {
            StringBuilder s = new StringBuilder();
            // Collects the text of every `Label` in the window, one per line, so callers can test
            // it with `contains`.
            for (Actor a : all(window(editor), new Array<Actor>()))
                if (a instanceof Label) s.append(((Label) a).getText()).append('\n');
            return s.toString();
        });
    }

    /** Waits for the editor's window with this title to open and take touches. */
    static void waitWindow(TrackEditorScreen editor, String title) throws Exception {
        waitFor("window " + title, 5, () -> {
            Window w = window(editor);
            // Touchable and free of actions means the open animation has ended, and the title
            // check makes sure the right window is showing.
            return w.isVisible() && w.getTouchable() == Touchable.enabled && !w.hasActions()
                    && w.getTitleLabel().getText().toString().equals(title);
        });
    }

    /** Taps the window's OK button. */
    static void confirm(TrackEditorScreen editor) throws Exception {
        // The OK button is the one with the `v` style.
        tap(button(window(editor), Gui.instance().buttonStyles.v));
    }
}
