/*
 * Drives the track editor end to end through its own widgets, using the `GameHarness` and
 * `TrackUi` helpers, then reads the saved files back with `TestTrack.load` to check what was
 * stored. All tests share one running game, started once in the class setup. Each UI test begins
 * with `createNew` from the track list and ends with `leave`, so the next test finds the list
 * showing again. Two tests work on `TestTrack` directly: one round-trips a hand-written XML file,
 * and one checks the copy and speed rules applied by `fix`.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.entities.obstacles.Spike;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.telvonex.lab.GameHarness.*;
import static com.telvonex.lab.TrackUi.*;
import static org.junit.Assert.*;

/**
 * The track editor (one game): building and saving a track through its own tools, the title
 * rules of a save, and what a saved track brings back on load.
 */
public class TrackEditorTest {

    @BeforeClass
    public static void startInCustomTests() throws Exception {
        // The order matters: `unlockAndEnter` needs the main menu that the started game shows, and
        // it ends with the track list on screen, where every test starts.
        returningPlayer();
        start();
        unlockAndEnter();
    }

    @Test
    public void editAndSave() throws Exception {
        TrackEditorScreen editor = createNew();
        Group root = editor.ui.getRoot();

        // Help opens a window over the editor; Exit must then close just that window, and
        // `assertSame` proves the editor is still the current screen.
        tap(root.findActor("Help"));
        waitWindow(editor, "Help");
        tap(root.findActor("Exit")); // closes the window only
        waitFor("help closed", 5, () -> !window(editor).isVisible());
        assertSame(editor, ScreenManager.current());

        retitle(editor, "Lab one");
        // The description field has no name, so it is found by its hint text; tapping it opens a
        // separate Edit Description window whose `TextArea` takes the text.
        TextField desc = first(root, TextField.class, f -> "Edit description".equals(f.getMessageText()));
        assertNotNull("description field", desc);
        tap(desc);
        waitWindow(editor, "Edit Description");
        tap(first(window(editor), TextArea.class, a -> true));
        type("Built by hand");
        confirm(editor);
        // One plus tap must leave the track with the 2 lives checked after saving.
        tap(button(root.findActor("Lives controls"), Gui.instance().buttonStyles.plus)); // 2 lives

        // Adding and then deleting a level exercises the delete confirmation and leaves one level,
        // as the size check after saving expects. `waitLevelTools` lets the level panel's
        // animation end before the next tap.
        tap(button(root.findActor("Levels controls"), Gui.instance().buttonStyles.plus)); // a second level
        waitLevelTools(editor);
        tap(button(root.findActor("Levels controls"), Gui.instance().buttonStyles.minus)); // deleted again
        waitWindow(editor, "Confirm Action");
        confirm(editor);
        waitLevelTools(editor);

        // The new track already holds the cages room, so adding factory gives the two rooms
        // asserted after saving.
        tap(textButton(root, "Add\nRoom"));
        choose(editor, "Select Room", Background.Room.factory);
        // Picking spike opens the obstacle's own settings window, which is confirmed unchanged.
        tap(textButton(root, "Add\nObstacle"));
        choose(editor, "Select Obstacle", EntityManager.Obstacle.ObstacleType.spike);
        waitWindow(editor, "Spike");
        confirm(editor);
        // Adds one event of every trigger type, so the saved level must hold as many triggers as
        // the enum has values. Dialog, notification and changeSpeed get input before confirming;
        // the other types keep their defaults.
        for (TestTrack.Level.TriggerType type : TestTrack.Level.TriggerType.values()) {
            tap(textButton(root, "Add\nEvent"));
            choose(editor, "Select Event", type);
            waitWindow(editor, type.toString());
            if (type == TestTrack.Level.TriggerType.dialog) {
                tap(first(window(editor), TextArea.class, a -> true));
                type("Hello");
            } else if (type == TestTrack.Level.TriggerType.notification) {
                // The notification's text field is the one whose hint is "text".
                tap(first(window(editor), TextField.class, f -> "text".equals(f.getMessageText())));
                type("Watch out");
            } else if (type == TestTrack.Level.TriggerType.changeSpeed) {
                // the speed field, "0.0"
                tap(first(window(editor), TextField.class, f -> f.getMaxLength() == 3));
                // END puts the cursor after the field's three characters, so the three backspaces
                // clear them before 30 is typed.
                press(Input.Keys.END);
                type("\b\b\b30");
            }
            confirm(editor);
        }

        // Save writes the file under the title; `load` reads that file back from the levels
        // folder, apart from the editor's in-memory track.
        tap(root.findActor("Save"));
        waitWindow(editor, "Action successful");
        TestTrack saved = load("Lab one");
        assertEquals("Built by hand", saved.getDesc());
        assertEquals(2, saved.getLives());
        assertEquals(1, saved.size());
        TestTrack.Level level = saved.getLevel((byte) 0);
        // After the delete, level 0 is the one that received the rooms, the obstacle and the
        // triggers.
        assertEquals(Array.with(Background.Room.cages, Background.Room.factory), level.getRooms());
        assertEquals(1, level.getObstacles().size);
        assertEquals(EntityManager.Obstacle.ObstacleType.spike, level.getObstacles().first().oType);
        assertEquals(TestTrack.Level.TriggerType.values().length, level.getTriggers().size);
        assertEquals("Hello", level.getTriggers(TestTrack.Level.DialogTrigger.class).first().broadcast.first().text);
        assertEquals("Watch out", level.getTriggers(TestTrack.Level.NotificationTrigger.class).first().getText());
        // A delta of 0 requires the typed 30 to come back exactly.
        assertEquals(30, level.getTriggers(TestTrack.Level.ChangeSpeedTrigger.class).first().getVF(), 0);

        // edited and saved again under the same title
        tap(button(root.findActor("Speed controls"), Gui.instance().buttonStyles.plus));
        // A second save under the same title replaces the file and must raise its version by one.
        tap(root.findActor("Save"));
        waitWindow(editor, "Action successful");
        TestTrack again = load("Lab one");
        assertEquals(saved.getVersion() + 1, again.getVersion());
        // After the single speed plus tap, the level's spawn speed must read 26.
        assertEquals(26, again.getLevel((byte) 0).spawnSpeed, 0);
        leave(editor);
    }

    @Test
    public void saveRefusesAnEmptyTitleAndOffersOverwriteOrRenameForATakenOne() throws Exception {
        // Written through `TestTrack` directly, so a file named Taken exists before the editor
        // opens.
        saveTrack("Taken", "first");
        TrackEditorScreen editor = createNew();
        Group root = editor.ui.getRoot();

        // An emptied title must block the save with the unnamed message.
        retitle(editor, "");
        tap(root.findActor("Save"));
        waitWindow(editor, "Failed to save");
        assertTrue(windowText(editor).contains("Track cannot be unnamed"));

        // A taken title fails too, and the failure window then offers both Rename to and
        // Overwrite. The file on disk keeps its first description until Overwrite is tapped.
        retitle(editor, "Taken");
        tap(root.findActor("Save"));
        waitWindow(editor, "Failed to save");
        assertTrue(windowText(editor).contains("file already exists with the name \"Taken\""));
        assertEquals("first", load("Taken").getDesc());
        assertNotNull(textButton(window(editor), "Rename to"));
        TextButton overwrite = textButton(window(editor), "Overwrite");
        assertNotNull("the player's own track, not a built-in one, may be overwritten", overwrite);
        tap(overwrite);
        waitWindow(editor, "Action successful");
        // After the overwrite the file holds the editor's track, whose description was never set
        // and reads empty.
        assertEquals("", load("Taken").getDesc());
        leave(editor);
    }

    @Test
    public void aSaveStoppedByTheLevelCheckOrAClashKeepsEveryTrackOnce() throws Exception {
        saveTrack("Other", "other");
        TrackEditorScreen editor = createNew();
        Group root = editor.ui.getRoot();
        // Saving as Mine first gives the track a file under a title other than the one it is about
        // to clash with.
        retitle(editor, "Mine");
        tap(root.findActor("Save"));
        waitWindow(editor, "Action successful");

        // a notification without text fails the level check while the title is taken
        tap(textButton(root, "Add\nEvent"));
        // Confirmed with its text left empty, so the level check has something to reject.
        choose(editor, "Select Event", TestTrack.Level.TriggerType.notification);
        waitWindow(editor, TestTrack.Level.TriggerType.notification.toString());
        confirm(editor);
        // The level check runs before the clash check: the first failure names the empty
        // notification even though Other is taken.
        retitle(editor, "Other");
        tap(root.findActor("Save"));
        waitWindow(editor, "Failed to save");
        assertTrue(windowText(editor).contains("Notification must have text"));
        tap(root.findActor("Exit")); // closes the window only
        // The level holds only this trigger, so the first `TriggerLabel` found is the
        // notification's.
        edit(editor, first(root, TrackEditorScreen.TriggerLabel.class, l -> true), TestTrack.Level.TriggerType.notification);
        tap(first(window(editor), TextField.class, f -> "text".equals(f.getMessageText())));
        type("Watch out");
        confirm(editor);
        // With the level now valid, the same save stops at the title clash, and Other's file keeps
        // its old description.
        tap(root.findActor("Save"));
        waitWindow(editor, "Failed to save");
        assertTrue(windowText(editor).contains("file already exists with the name \"Other\""));
        assertEquals("other", load("Other").getDesc());

        // Overwrite replaces Other with this one-trigger track and must remove the file saved as
        // Mine, so the track is stored only once.
        tap(textButton(window(editor), "Overwrite"));
        waitWindow(editor, "Action successful");
        assertEquals(1, load("Other").getLevel((byte) 0).getTriggers().size);
        assertFalse("the track's file under its previous title is gone", Const.Folder.levels.getChildHandle("Mine", Files.FileType.Local).exists());
        leave(editor);
    }

    @Test
    public void aDialogEditClosedWithoutConfirmingChangesNothing() throws Exception {
        TrackEditorScreen editor = createNew();
        Group root = editor.ui.getRoot();
        retitle(editor, "Boxes");
        TestTrack.Level.TriggerType dialog = TestTrack.Level.TriggerType.dialog;
        tap(textButton(root, "Add\nEvent"));
        choose(editor, "Select Event", dialog);
        waitWindow(editor, dialog.toString());
        tap(first(window(editor), TextArea.class, a -> true));
        type("Hello");
        confirm(editor);

        // edited, then closed without confirming
        Group label = first(root, TrackEditorScreen.DialogTriggerLabel.class, l -> true);
        // Reopens the dialog trigger's editor, types more text, then closes with the x button
        // instead of confirming.
        edit(editor, label, dialog);
        TextArea text = first(window(editor), TextArea.class, a -> true);
        tap(text);
        type(" there");
        tap(button(window(editor), Gui.instance().buttonStyles.x));
        waitFor("closed", 5, () -> !window(editor).isVisible());
        // Reopening must refill the same `TextArea` from the trigger, so it shows Hello again and
        // not the unconfirmed text.
        edit(editor, label, dialog);
        // The widget's text is read through `onGL`, on the thread that runs the game's UI.
        assertEquals("the editor shows the trigger's text again", "Hello", onGL(() -> text.getText()));
        tap(button(window(editor), Gui.instance().buttonStyles.x));
        waitFor("closed", 5, () -> !window(editor).isVisible());
        tap(root.findActor("Save"));
        waitWindow(editor, "Action successful");
        // The saved file confirms that the unconfirmed edit never reached the track.
        assertEquals("Hello", load("Boxes").getLevel((byte) 0).getTriggers(TestTrack.Level.DialogTrigger.class).first().broadcast.first().text);
        leave(editor);
    }

    /**
     * A track file as an import brings it, read and saved again by the game: triggers (a literal
     * backslash in a dialogue too), the notification's style and obstacle bounds come back the same.
     */
    @Test
    public void savedTrackComesBackTheSame() throws Exception {
        // Written straight into the local levels folder. The XML holds an entity-escaped
        // notification text, a doubled backslash, a pattern without a variant, and an obstacle
        // with all four bounds.
        FileHandle file = Gdx.files.local("levels/Round trip.xml");
        file.writeString("<adventure format=\"2\" ver=\"4\" desc=\"both ways\" lives=\"3\">\n"
                + "<level spawn_speed=\"30\" has_bots=\"true\" tiles=\"0:1,1:2,\"><Triggers>\n"
                + "<trigger m=\"2\" type=\"entityPattern\"><Pattern name=\"plant\" size=\"2\" entity_variant=\"factory\"/></trigger>\n"
                + "<trigger m=\"3\" type=\"dialog\"><Transmission transmitter=\"bot\" expression=\"hidden\" text=\"C:\\\\new\"/></trigger>\n"
                + "<trigger m=\"4\" type=\"changeSpeed\"><Add VF=\"5\" duration=\"2\"/></trigger>\n"
                + "<trigger m=\"5\" type=\"changeTrack\"><Track id=\"4\"/></trigger>\n"
                + "<trigger m=\"6\" type=\"notification\"><Notification text=\"Look &quot;up&quot; &amp;amp;\" priority=\"Force\" "
                + "showTime=\"Long\" style=\"notesTitle\"/></trigger>\n"
                + "<trigger m=\"7\" type=\"entityPattern\"><Pattern name=\"laser_synced\" size=\"5\"/></trigger>\n"
                + "</Triggers><Obstacles>\n"
                + "<obstacle type=\"boulder\" x=\"40\" y=\"10\" xMin=\"5\" xMax=\"90\" yMin=\"8\" yMax=\"60\"/>\n"
                + "</Obstacles></level></adventure>\n", false);
        // `describe` turns the loaded track into plain text; the expected string below is what the
        // game makes of the file.
        String read = onGL(() -> describe(new TestTrack().load(file)));
        // The expected text pins how the file is read. The tiles attribute yields three rooms, and
        // the changeTrack id reads as danger. `&quot;` and `&amp;amp;` come back as a quote and a
        // literal `&amp;`. The two backslashes in the file read as one, giving `C:\new`. The
        // laser_synced pattern written with size 5 comes back with size 3 and no variant.
        assertEquals("desc=both ways lives=3 levels=1\n"
                + "rooms=[cages, corridor, corridor] obstacles=[boulder x5.0-90.0 y8.0-60.0]\n"
                + "entityPattern@2.0 plant 2 factory\n"
                + "dialog@3.0 bot hidden C:\\new\n"
                + "changeSpeed@4.0 add 5.0 over 2.0\n"
                + "changeTrack@5.0 danger\n"
                + "notification@6.0 Look \"up\" &amp; Force Long notesTitle\n"
                + "entityPattern@7.0 laser_synced 3 null\n", read);
        // Loads the file, saves that track, and loads what `save` returns; this second read must
        // describe exactly the same as the first.
        String saved = onGL(() -> describe(new TestTrack().load(new TestTrack().load(file).save())));
        assertEquals(read, saved);
        file.delete();
    }

    /**
     * A played copy of a track keeps its own errors and obstacles, and an Add speed event carries
     * into the speed the next level starts at.
     */
    @Test
    public void trackCopiesKeepTheirOwnAndSpeedsCarryOn() throws Exception {
        onGL(() -> {
            TestTrack track = new TestTrack();
            // `fix` returns false for an untitled track. The titled clone then passes while the
            // original stays invalid, so each copy keeps its own errors.
            assertFalse("unnamed", track.fix());
            TestTrack copy = track.clone();
            copy.setTitle("Copy");
            assertTrue(copy.fix());
            assertFalse(track.isValid());
            // An obstacle added to the copy's level must not appear in the original's, so copies
            // do not share levels.
            copy.getLevel((byte) 0).addObstacle(new Spike());
            assertEquals(0, track.getLevel((byte) 0).getObstacles().size);

            TestTrack.Level.ChangeSpeedTrigger add = new TestTrack.Level.ChangeSpeedTrigger();
            add.setAdd(true);
            add.setVF(10);
            // Level 0 starts at 25, and its Add trigger of 10 makes `fix` set level 1's spawn
            // speed, written as 0 here, to 25 + 10 = 35.
            track.getLevel((byte) 0).spawnSpeed = 25;
            track.getLevel((byte) 0).addTrigger(add);
            track.addLevel().spawnSpeed = 0;
            track.fix();
            assertEquals(35, track.getLevel((byte) 1).spawnSpeed, 0);
            return null;
        });
    }

    /** What a track holds, as text to compare. */
    private static String describe(TestTrack t) {
        // Prints the track header, then each level's rooms, obstacles and triggers. A trigger of a
        // class not handled below prints only its type and position.
        StringBuilder s = new StringBuilder("desc=" + t.getDesc() + " lives=" + t.getLives() + " levels=" + t.size());
        for (int i = 0; i < t.size(); i++) {
            TestTrack.Level l = t.getLevel((byte) i);
            s.append("\nrooms=").append(l.getRooms()).append(" obstacles=[");
            // Each obstacle prints its four bounds through `bound`, so a null bound reads as none.
            for (EntityManager.Obstacle o : l.getObstacles())
                s.append(o.oType).append(" x").append(bound(o.XMin)).append('-').append(bound(o.XMax))
                        .append(" y").append(bound(o.YMin)).append('-').append(bound(o.YMax));
            s.append("]\n");
            for (TestTrack.Level.Trigger tr : l.getTriggers()) {
                // `getM` prints as a float, which is why the expected text shows positions such as
                // 2.0.
                s.append(tr.type.name()).append('@').append(tr.getM()).append(' ');
                if (tr instanceof TestTrack.Level.EntityPatternTrigger) {
                    TestTrack.Level.EntityPatternTrigger p = (TestTrack.Level.EntityPatternTrigger) tr;
                    s.append(p.getPattern()).append(' ').append(p.getSize()).append(' ').append(p.getVariant());
                } else if (tr instanceof TestTrack.Level.DialogTrigger) {
                    for (com.telvonex.lab.game.managers.DialogManager.Transmission m : ((TestTrack.Level.DialogTrigger) tr).broadcast)
                        s.append(m.transmitter).append(' ').append(m.expression).append(' ').append(m.text);
                } else if (tr instanceof TestTrack.Level.ChangeSpeedTrigger) {
                    TestTrack.Level.ChangeSpeedTrigger c = (TestTrack.Level.ChangeSpeedTrigger) tr;
                    s.append(c.isAdd() ? "add " : "set ").append(c.getVF()).append(" over ").append(c.getDuration());
                } else if (tr instanceof TestTrack.Level.ChangeTrackTrigger) {
                    s.append(((TestTrack.Level.ChangeTrackTrigger) tr).getTrack());
                } else if (tr instanceof TestTrack.Level.NotificationTrigger) {
                    TestTrack.Level.NotificationTrigger n = (TestTrack.Level.NotificationTrigger) tr;
                    // The style is printed as the name the skin finds for the style object, such
                    // as notesTitle, not as the object itself.
                    s.append(n.getText()).append(' ').append(n.getPriority()).append(' ').append(n.getShowTime())
                            .append(' ').append(Gui.skin().find(n.getStyle()));
                }
                s.append('\n');
            }
        }
        return s.toString();
    }

    /** A bound in GUI units, as the file holds it. */
    private static String bound(Float b) {
        // Dividing by `Gui.getScale` turns the obstacle's bound back into the number the file
        // holds, so xMin 5 prints 5.0. `Locale.ROOT` keeps a dot as the decimal separator whatever
        // the machine's locale.
        return b == null ? "none" : String.format(java.util.Locale.ROOT, "%.1f", b / Gui.getScale());
    }

    private static TestTrack load(String title) throws Exception {
        // Reads the file by title from the local levels folder, so it sees exactly what the last
        // save wrote.
        return onGL(() -> new TestTrack().load(Const.Folder.levels.getChildHandle(title, Files.FileType.Local)));
    }

    /** Picks an item in the window's select box, as from its drop-down, and confirms. */
    @SuppressWarnings("unchecked")
    private static void choose(TrackEditorScreen editor, String title, Object item) throws Exception {
        waitWindow(editor, title);
        // Sets the selection on the select box itself, without opening its list; the OK that
        // follows applies it.
        onGL(() -> ((SelectBox<Object>) first(window(editor), SelectBox.class, b -> true)).setSelected(item));
        confirm(editor);
    }

    /** Opens a trigger's editor by tapping its label; a first tap may only end a selection. */
    private static void edit(TrackEditorScreen editor, Group label, TestTrack.Level.TriggerType type) throws Exception {
        // Waits until no window is showing, so the taps below go to the label.
        waitFor("window closed", 5, () -> !window(editor).isVisible());
        tap(label.getChildren().first());
        // The window check runs through `onGL`; only when the window is still closed is the label
        // tapped a second time.
        if (!onGL(() -> window(editor).isVisible())) tap(label.getChildren().first());
        waitWindow(editor, type.toString());
    }

    private static void waitLevelTools(TrackEditorScreen editor) throws Exception {
        // The Level tools group runs actions while it switches levels; once none are left, the
        // shown level has settled and its buttons are where taps expect them.
        waitFor("level shown", 5, () -> !editor.ui.getRoot().findActor("Level tools").hasActions());
    }
}
