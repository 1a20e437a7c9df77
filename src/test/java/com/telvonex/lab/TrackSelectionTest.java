/*
 * Plays, edits, deletes, exports and imports custom tracks through the track list, with the game
 * started once for the whole class. The class setup points `user.home` at a fresh temporary
 * folder, so export writes there and import reads from there. It also writes a two-level track
 * straight into the local levels folder, then starts the game and reaches the list. The tests
 * drive the widgets through `TrackUi` and `GameHarness` and check files on disk as well as what
 * the list shows.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.file.FileChooser;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.gamemodes.Custom;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.gamescreens.DeathScreen;
import com.telvonex.lab.game.screens.gamescreens.LevelCompleteScreen;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import com.telvonex.lab.game.screens.trackscreens.TrackSelectionScreen;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static com.telvonex.lab.GameHarness.*;
import static com.telvonex.lab.TrackUi.*;
import static org.junit.Assert.*;

/**
 * The track list (one game): playing a saved track, and sharing tracks through the external
 * levels folder with VisUI's file chooser.
 */
public class TrackSelectionTest {

    /** The user's home, where the external levels folder lies: a folder of the test's own. */
    private static File home;

    @BeforeClass
    public static void startInCustomTests() throws Exception {
        // `user.home` is set before `start`, so the game already runs with the temporary home.
        home = Files.createTempDirectory("labrun-home").toFile();
        System.setProperty("user.home", home.getPath());
        returningPlayer();
        // two short levels, the second with spikes in the runner's way, and one life
        new File("levels").mkdirs();
        Files.write(new File("levels/Deadly.xml").toPath(), ("<adventure format=\"2\" ver=\"1\" desc=\"\" lives=\"1\">\n"
                + "<level spawn_speed=\"40\" tiles=\"0:1,\"/>\n"
                + "<level spawn_speed=\"40\" tiles=\"0:1,1:1,\"><Obstacles>\n"
                + "<obstacle type=\"spike\" x=\"100\" y=\"4\" r=\"0\"/><obstacle type=\"spike\" x=\"110\" y=\"12\" r=\"0\"/>\n"
                + "<obstacle type=\"spike\" x=\"200\" y=\"4\" r=\"0\"/><obstacle type=\"spike\" x=\"210\" y=\"12\" r=\"0\"/>\n"
                + "</Obstacles></level></adventure>\n").getBytes("UTF-8"));
        start();
        unlockAndEnter();
    }

    @AfterClass
    public static void removeHome() {
        // Removes the temporary home together with whatever export wrote into it.
        deleteTree(home);
    }

    @Test
    public void selectAndPlay() throws Exception {
        TrackSelectionScreen screen = list();
        assertTrue(onGL(() -> titles(screen).contains("Deadly", false)));
        // Child 0 of the row's buttons is play; the first level holds no obstacles, and the test
        // expects it to be beaten.
        tap(select(screen, "Deadly").getChildren().get(0)); // play

        waitForScreen(LevelCompleteScreen.class, 60);
        // The level complete screen keeps the game screen as `prev`, which gives access to the
        // running `Custom` mode and its track.
        Custom game = (Custom) ScreenManager.<LevelCompleteScreen>current().prev;
        assertEquals(1, game.track.getLevelsCompleted());
        tap(Gui.Buttons.nextLevel);
        // Level id 1 is the level with the spikes, which with a single life is expected to end on
        // the death screen.
        waitFor("level 2", 10, () -> game.track.getCurrentLevelID() == 1);
        waitForScreen(DeathScreen.class, 60);
        // the only life is gone: the track starts over, and the death screen offers it whole
        assertSame(ScreenManager.current().ui, Gui.Buttons.replayAdventure.getStage());
        assertEquals(0, game.track.getCurrentLevelID());
        tap(Gui.Buttons.replayAdventure);
        waitForScreen(LevelCompleteScreen.class, 60);
        assertEquals(0, game.track.getCurrentLevelID());
        // Quitting from level complete returns to the track list, which must be the same screen
        // object as before.
        tap(Gui.Buttons.quitGame);

        // back in the list, read again from the files: the first level stays beaten
        assertSame(screen, list());
        Group buttons = select(screen, "Deadly");
        TestTrack deadly = tracks(screen).getSelected();
        assertTrue(deadly.isLevelComplete(0));
        assertTrue(deadly.isLevelUnlocked(1));
        tap(buttons.getChildren().get(1)); // edit
        TrackEditorScreen editor = editor();
        // The editor opens with the selected track's title in its title field.
        assertEquals("Deadly", ((TextField) editor.ui.getRoot().findActor("Campaign title field")).getText());
        leave(editor);

        list();
        // Child 2 is delete. The list and the file are checked right after the tap with no wait,
        // so both must change at once.
        tap(select(screen, "Deadly").getChildren().get(2)); // delete
        assertFalse(onGL(() -> titles(screen).contains("Deadly", false)));
        assertFalse(new File("levels/Deadly.xml").exists());

        // a later visit opens the list, the editor's welcome was the first visit's only
        tap(Gui.Buttons.back);
        waitForScreen(MainMenuScreen.class, 10);
        // Entering through the main menu again must land on the list, not on the editor with its
        // welcome.
        tap(textButton(ScreenManager.<MainMenuScreen>current().ui.getRoot(), "Custom Tests"));
        list();
    }

    @Test
    public void exportAndImport() throws Exception {
        TrackEditorScreen editor = createNew();
        Group root = editor.ui.getRoot();
        retitle(editor, "Shared");
        tap(root.findActor("Save"));
        waitWindow(editor, "Action successful");
        // Export is refused while the track's maker has not beaten it.
        tap(root.findActor("Export"));
        waitWindow(editor, "Failed to export");
        assertTrue(windowText(editor).contains("You must beat your track yourself"));

        tap(root.findActor("Exit")); // closes the window
        waitFor("window closed", 5, () -> !window(editor).isVisible());
        // Play runs the new, empty track, which must end on level complete; quitting returns to
        // the editor, and export then succeeds.
        tap(root.findActor("Play"));
        waitForScreen(LevelCompleteScreen.class, 60);
        tap(Gui.Buttons.quitGame); // back to the editor
        waitForScreen(TrackEditorScreen.class, 10);
        tap(root.findActor("Export"));
        waitWindow(editor, "Action successful");
        // Export writes into the levels folder under `user.home`, the temporary home set up for
        // the class.
        File exported = new File(home, "levels/Shared.xml");
        assertTrue(exported.exists());
        leave(editor);

        TrackSelectionScreen screen = list();
        // Deleting the local copy leaves only the exported file, so the import has its name free.
        tap(select(screen, "Shared").getChildren().get(2)); // delete
        assertFalse(new File("levels/Shared.xml").exists());
        importFile(screen, "Shared.xml");
        waitFor("imported", 5, () -> titles(screen).contains("Shared", false));
        // The imported local file must hold the same text as the exported one.
        assertEquals(new String(Files.readAllBytes(exported.toPath()), "UTF-8"), Gdx.files.local("levels/Shared.xml").readString());

        // a second import of the same name is refused, and so is a file that is no track
        importFile(screen, "Shared.xml");
        waitFor("refused", 5, () -> descText(screen).endsWith("File already exists"));
        // An unfinished root element, placed in the external folder so the chooser lists it.
        Files.write(new File(home, "levels/Broken.xml").toPath(), "<adventure".getBytes("UTF-8"));
        importFile(screen, "Broken.xml");
        waitFor("refused", 5, () -> descText(screen).endsWith("File is Invalid"));
        // Neither refused import may add a list entry or a local file.
        assertEquals(Array.with("Shared"), onGL(() -> titles(screen)));
        assertFalse(new File("levels/Broken.xml").exists());
    }

    /** Imports a file of the external levels folder through the list's file chooser. */
    private static void importFile(TrackSelectionScreen screen, String name) throws Exception {
        plus(screen, "Import");
        // A one-element array lets the polling lambda hand the found item out.
        FileChooser.FileItem[] item = new FileChooser.FileItem[1];
        waitFor(name + " in the chooser", 10, () -> {
            FileChooser chooser = first(screen.ui.getRoot(), FileChooser.class, c -> true);
            // While the chooser still runs an action, or the item is covered, nothing is taken,
            // and the next poll tries again.
            item[0] = chooser == null || chooser.hasActions() ? null
                    : first(chooser, FileChooser.FileItem.class, i -> i.getFile().name().equals(name) && onTop(i));
            return item[0] != null;
        });
        tap(item[0]);
        // Open confirms the chosen file; the chooser must then leave the stage before the helper
        // returns.
        tap(textButton(first(screen.ui.getRoot(), FileChooser.class, c -> true), "Open"));
        waitFor("chooser closed", 5, () -> first(screen.ui.getRoot(), FileChooser.class, c -> true) == null);
    }

    /** Whether a touch at the actor's centre reaches it (it is laid out and nothing covers it). */
    private static boolean onTop(Actor a) {
        if (a.getStage() == null) return false;
        Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
        // `hit` with touchable true returns the topmost touchable actor at that point; the item
        // counts only if that actor is the item itself or one of its children.
        Actor hit = a.getStage().hit(p.x, p.y, true);
        return hit != null && hit.isDescendantOf(a);
    }
}
