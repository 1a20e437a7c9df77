/*
 * Screen that lists the test tracks kept in a local levels folder, shows the selected track's
 * levels and description, and lets the user play, edit, delete, create or import tracks. When it
 * is shown and no loader is active, reloadAllFiles either creates the folder or clears the list
 * and fades into TrackLoadScreen, which reads the track files on a worker and hands each loaded
 * track back through add. Adding, deleting, importing and finishing a load each fire a ChangeEvent
 * on storyList. Its listener then rebuilds the level list, the description text, the help label's
 * visibility and the fade of the track buttons. The static TrackLoadScreen.instance keeps a second
 * load from starting while one is still active or fading out.
 */
package com.telvonex.lab.game.screens.trackscreens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.actors.ExpandingButton;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.app.PermissionsManager;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.utilscreens.ThreadedScreen;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.file.FileChooser;
import com.kotcrab.vis.ui.widget.file.FileChooserAdapter;
import com.kotcrab.vis.ui.widget.file.FileTypeFilter;

public final class TrackSelectionScreen extends ScreenManager.UIScreen {
    /**
     * Relative path of the levels folder, resolved against local storage for the tracks this
     * screen lists.
     */
    private static final String PATH = Const.Folder.levels.getPath();
    
    /**
     * Plus button that expands to reveal the Create and Import buttons added in buildUI.
     */
    private final ExpandingButton openStory = new ExpandingButton(new SquareButton(Gui.instance().buttonStyles.plus));
    private final FileHandle locals = Gdx.files.local(PATH);
    /**
     * Holds the play, edit and delete buttons together with the level scroll pane, so one fade
     * action shows or hides all of them and switches their touchability.
     */
    private final Group storyActors = new Group();
    /**
     * Track rows are colored by state: an invalid track uses color_fail whatever its completion,
     * and a valid one uses color_complete or color_incomplete.
     */
    private final List<TestTrack> storyList = new List<TestTrack>(Gui.skin()) {
        @Override
        protected GlyphLayout drawItem(Batch batch, BitmapFont font, int index, TestTrack track, float x, float y,
                                       float width) {
            // The alpha is saved and restored after setColor so that fades applied through the
            // font still take effect. Copying the skin color keeps the alpha write from changing
            // the shared skin color.
            final float a = font.getColor().a;
            final Skins.Colors c = Skins.colors();
            final boolean valid = track.isValid();
            
            font.setColor(valid ? track.isComplete() ? c.color_complete.cpy() : c.color_incomplete.cpy() :
                                  c.color_fail.cpy());
            font.getColor().a = a;
            
            return super.drawItem(batch, font, index, track, x, y, width);
        }
    };
    /**
     * Rows are colored by the selected track's state at the row index: locked, unlocked and
     * complete, or unlocked and incomplete. It relies on a track being selected whenever rows
     * exist, because the change listener empties this list when the selection is null.
     */
    private final List<Byte> levelList = new List<Byte>(Gui.skin()) {
        @Override
        protected GlyphLayout drawItem(Batch batch, BitmapFont font, int index, Byte level, float x, float y, float
                width) {
            final float a = font.getColor().a;
            final Skins.Colors c = Skins.colors();
            final boolean unlocked = storyList.getSelected().isLevelUnlocked(index);
            
            font.setColor(unlocked ? storyList.getSelected().isLevelComplete((byte) index) ? c.color_complete.cpy() :
                                                                                             c.color_incomplete.cpy()
                                   : c.color_locked.cpy());
            
            font.getColor().a = a;
            
            // The label drawn is index + 1, so row 0 reads as level 1 whatever Byte is stored.
            return super.drawItem(batch, font, index, (byte) (index + 1), x, y, width);
        }
    };
    
    /**
     * Visible only while storyList has no items, as set in the change listener.
     */
    private final Label helpLabel = new Label("There's nothing here.\n\nClick the plus button to build a new Test Track.",
                                              Gui.instance().labelStyles.notesBodyStyle);
    
    public TrackSelectionScreen(MainMenuScreen prev) {
        super(prev, true);
    }
    
    /**
     * A missing folder is created and no load is started. Anything at that path that is not a
     * directory is deleted first. Only an existing folder is cleared and reloaded.
     */
    private void reloadAllFiles() {
        // check if locals folder exists as dir
        if (!locals.isDirectory()) {
            // if does, but isn't dir, delete (not likely)
            if (locals.exists()) locals.delete();
            // create dir
            locals.mkdirs();
        } else {
            // hide helpLabel while loading
            helpLabel.setVisible(false);
            // remove all items from list
            storyList.clearItems();
            // begin loading files on another thread
            ScreenManager.fadeIn(new TrackLoadScreen(this, locals), 0.3f, null);
        }
    }
    
    /**
     * An empty array returns at once, leaving the selection and the UI untouched. Otherwise the
     * first of the new tracks is selected and a change event refreshes the level list and labels.
     */
    private void addAll(Array<TestTrack> tts) {
        if (tts.size == 0) return;
        
        storyList.getItems().addAll(tts);
        storyList.invalidateHierarchy();
        storyList.setSelected(tts.first());
        storyList.fire(new ChangeListener.ChangeEvent());
    }
    
    /**
     * Called once per track published by the loader. The selection is left as is, and the fired
     * event still refreshes the help label and the buttons.
     */
    private void add(TestTrack tt) {
        storyList.getItems().add(tt);
        storyList.invalidateHierarchy();
        storyList.fire(new ChangeListener.ChangeEvent());
    }
    
    /**
     * The list changes only when TestTrack.delete reports success. The selection is cleared first
     * if it points at the deleted track, so the change listener sees null and hides the track
     * buttons.
     */
    private void delete(TestTrack tt) {
        if (TestTrack.delete(tt.getTitle())) {
            if (storyList.getSelected() == tt) {
                storyList.setSelectedIndex(-1);
            }
            
            storyList.getItems().removeValue(tt, true);
            storyList.invalidateHierarchy();
            storyList.fire(new ChangeListener.ChangeEvent());
        }
    }
    
    @Override
    public void buildUI() {
        // FileChooser is a VisUI widget, so VisUI has to be loaded before the chooser is built
        // below.
        if (!VisUI.isLoaded()) VisUI.load(VisUI.SkinScale.X2);
        
        final ScrollPane storyScroll = new ScrollPane(storyList), levelScroll = new ScrollPane(levelList);
        final Label storyDescLabel = new Label("", Gui.instance().labelStyles.notesBodyStyle);
          
        // openStory that expands to create new TTs
        openStory.setSize(Gui.buttonSize(), Gui.buttonSize());
        // Bottom-right corner, inset by the sparsity margin on both axes.
        openStory.setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - openStory.getWidth(), Gui.sparsity());
        openStory.setName("PlusEB");
    
        final ClickListener create_new = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                /* First step is to go to editor */
                ScreenManager.transitionInto(new TrackEditorScreen(instance), ScreenManager.Transition.spiral_corners);
            }
        };
        
        openStory.setHideRootOnExpand(true);
        openStory.setPositive(false);
        openStory.setSpacing(Gui.sparsity());
        openStory.setDuration(0.5f);
        openStory.setCollapseAfter(1.8f);
        
        // Both buttons take the plus button's size, so the expanded row lines up with it.
        final TextButton create = new TextButton("Create\nNew", Gui.skin()), import_ = new TextButton("Import",
                                                                                                       Gui.skin());
        create.setSize(openStory.getWidth(), openStory.getHeight());
        import_.setSize(create.getWidth(), create.getHeight());
        
        create.addListener(create_new);
        
        final FileChooser chooser = new FileChooser(FileChooser.Mode.OPEN);
        chooser.setPrefsName("labrun.visui.prefs");
        chooser.setFavoriteFolderButtonVisible(true);
        chooser.setSelectionMode(FileChooser.SelectionMode.FILES);
        chooser.setMultiSelectionEnabled(true);
        chooser.setGroupMultiSelectKey(Input.Keys.SHIFT_LEFT);
        chooser.setViewModeButtonVisible(false);
        // Only files with the levels folder's extension are offered, and that extension name
        // serves as both the rule's label text and its filter.
        final FileTypeFilter filter = new FileTypeFilter(Config.moreInfo);
        filter.addRule("Test Track files (*." + Const.Folder.levels.extension.name() + ")",
                       Const.Folder.levels.extension.name());
        chooser.setFileTypeFilter(filter);
        chooser.clearRecentDirectories();
        // start in LabRun's external levels folder, created first if necessary (the chooser
        // leaves a missing folder for the home folder)
        final FileHandle loc = Const.Folder.levels.getHandle(Files.FileType.External);
        if (!loc.exists()) loc.mkdirs();
        chooser.setDirectory(loc);
        // remove LabRun's folder from favorites and add it back
        while (chooser.removeFavorite(loc));
        chooser.addFavorite(loc);

        import_.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Without read permission the click only requests it and returns, so the user has
                // to press Import again after granting it.
                if (!LabRun.permManager.hasPermissions(PermissionsManager.Permission.READ_EXTERNAL)) {
                    LabRun.permManager.requestPermissions(PermissionsManager.Permission.READ_EXTERNAL);
                    return;
                }
                
                // The listener is replaced on every click, and it captures storyDescLabel for
                // error reporting.
                chooser.setListener(new FileChooserAdapter() {
                    @Override
                    public void selected(Array<FileHandle> files) {
                        final Array<TestTrack> loadedStoryMode = new Array<TestTrack>();
                        String err = null;
                        FileHandle fail = null;
                        
                        // The first failure stops the whole batch. Tracks loaded before it are
                        // still added. With three files where the second already exists locally,
                        // the first is added, the second and third are skipped, and the error
                        // names the second.
                        handle_files:
                        for (FileHandle file : files) {
                            // Holds the file currently being handled, so the error text names the
                            // one that stopped the loop.
                            fail = file;
                            // make sure we're not overwriting a file
                            final FileHandle dst = Const.Folder.levels.getChildHandle(file.nameWithoutExtension(),
                                                                                      Files.FileType.Local);
                            
                            // An existing local file with the same base name is never replaced;
                            // the import stops here instead.
                            if (dst.exists()) {
                                // report error and break file handling
                                err = "File already exists";
                                break handle_files;
                            }
                            
                            // copy file over
                            file.copyTo(dst.parent());
                            
                            // If loading fails, the copy already placed in the local folder is
                            // deleted, so a later reload does not pick it up.
                            try {
                                // attempt loading new story mode
                                loadedStoryMode.add(new TestTrack().load(dst));
                            } catch (Exception e) {
                                dst.delete();
                                // With moreInfo the exception's own message is shown; otherwise a
                                // generic line is shown.
                                err = Config.moreInfo ? e.getMessage() : "File is Invalid";
                                break;
                            }
                        }
                        
                        // Successful tracks are added before the error text is set. The change
                        // event fired by addAll and by clearing the selection would otherwise
                        // overwrite that text with the normal description.
                        addAll(loadedStoryMode);
                        
                        // report error to label
                        if (err != null) {
                            storyList.setSelectedIndex(-1);
                            storyDescLabel.setText("Error loading file \"" + fail.nameWithoutExtension() + "\"" +
                                   "\n" + err
                            );
                        }
                    }
                });

                // The chooser leaves a margin of one button size on each side, both horizontally
                // and vertically.
                chooser.setSize(Gdx.graphics.getWidth() - Gui.buttonSize() * 2,
                                Gdx.graphics.getHeight() - Gui.buttonSize() * 2);
                chooser.closeOnEscape();

                ui.addActor(chooser.fadeIn());
            }
        });
        
        openStory.addActor(create);
        openStory.addActor(import_);
        
        // buttons
        final SquareButton playStory = new SquareButton(Gui.instance().buttonStyles.playStory),
                           editStory = new SquareButton(Gui.instance().buttonStyles.editStory),
                           deleteStory = new SquareButton(Gui.instance().buttonStyles.deleteStory);
        
        // Nothing happens while the button is disabled. Otherwise the level picked in levelList is
        // stored on the track before it is launched as a custom game.
        playStory.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!playStory.isDisabled()) {
                    final TestTrack tt = storyList.getSelected();
                    tt.selectLevel(levelList.getSelectedIndex());
                    Gamemode.play(Gamemode.GameType.custom, tt);
                }
            }
        });
        // The selected level index is passed on through the track, so the editor opens at that
        // level.
        editStory.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                final TestTrack tt = storyList.getSelected();
                tt.selectLevel(levelList.getSelectedIndex());
                ScreenManager.transitionInto(new TrackEditorScreen(instance, tt),
                                             ScreenManager.Transition.spiral_corners);
            }
        });
        deleteStory.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                delete(storyList.getSelected());
            }
        });
        
        storyActors.addActor(playStory);
        storyActors.addActor(editStory);
        storyActors.addActor(deleteStory);
    
        // Buttons are laid out right to left from the top-right corner, in the order they were
        // added. With width 1000, button size 100 and sparsity 10, play sits at x=890, edit at 780
        // and delete at 670.
        for (int i = 0; i < storyActors.getChildren().size; i++) {
            final Actor a = storyActors.getChildren().get(i);
            if (a instanceof SquareButton) {
                final SquareButton b = (SquareButton) a;
                b.setSize(Gui.buttonSize());
                b.setPosition(Gdx.graphics.getWidth() - (i + 1) * (Gui.buttonSize() + Gui.sparsity()),
                              Gdx.graphics.getHeight() - (Gui.sparsity() + Gui.buttonSize()));
            }
        }
        
        // Starts fully transparent; the change listener fades the group in once a track is
        // selected.
        storyActors.getColor().a = 0;
        
        // Listeners for lists
        storyList.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final TestTrack storySel = storyList.getSelected();
                String desc = "";
                boolean enableButtons = false;
                
                if (storySel != null) {
                    // setup list items (levels)
                    final int length = storySel.size();
                    final Byte[] levels = new Byte[length];
                    byte beaten = 0;
                    for (byte j = 0; j < length; j++) {
                        if (length > 1 && storySel.isLevelComplete(j)) beaten++;
                        levels[j] = (byte) (j + 1);
                    }
                    levelList.setItems(levels);
                    levelList.setSelectedIndex(Math.min(length - 1, beaten));
                    // description label
                    desc = storySel.getDesc();
                    // When moreInfo is off, a few titles (compared in lower case) show fixed
                    // replacement text instead of their stored description.
                    if (!Config.moreInfo) {
                        switch(storySel.getTitle().toLowerCase()) {
                            case "we are number one":
                                desc = "Hey";
                                break;
                            case "turn down for":
                                desc = "what";
                                break;
                            case "my name":
                                desc = "Jeff";
                                break;
                            case "never gonna":
                                desc = "give you up";
                                break;
                            case "hey now":
                                desc = "you're an All Star";
                                break;
                            case "somebody once told me":
                                desc = "the world was gonna row me";
                                break;
                        }
                    }
                    // An empty description becomes "---"; any other is quoted. With description Go
                    // and 2 of 3 lives, the label reads "Go" with quotes, then a newline and
                    // Lives: 2/3. A version line goes first only with moreInfo.
                    desc = desc.equals("")? "---" : "\"" + desc + "\"";
                    desc = (Config.moreInfo? "version: " + storyList.getSelected().getVersion() + "\n" : "") + desc
                            + "\nLives: " + storySel.currentLives + "/" + storySel.getLives();
                    
                    enableButtons = true;
                } else {
                    levelList.setItems(new Byte[0]);  // empty list
                }
                
                storyDescLabel.setText(desc);
                
                // help label cond
                helpLabel.setVisible(storyList.getItems().size == 0);
                
                // Clears any fade still running from an earlier change, so the new fade does not
                // compete with it.
                storyActors.clearActions();
                
                if (enableButtons) {
                    // The play icon shows whether the whole track is beatable. With moreInfo the
                    // level listener later switches it to the selected level's state.
                    playStory.setStyle(storySel.isBeatable()?
                                       Gui.instance().buttonStyles.playStory :
                                       Gui.instance().buttonStyles.playStoryUntested);
                    // An invalid track cannot be played unless moreInfo is set.
                    playStory.setDisabled(!Config.moreInfo && !storySel.isValid());

                    editStory.setVisible(true);
                    
                    // Touch is enabled only after the fade-in ends. On fade-out it is disabled
                    // first, so buttons that are half faded out cannot be clicked.
                    storyActors.addAction(Actions.sequence(Actions.fadeIn(0.3f, Interpolation.smoother), Actions.touchable(Touchable.enabled)));
                } else {
                    storyActors.addAction(Actions.sequence(Actions.touchable(Touchable.disabled), Actions.fadeOut(0.5f, Interpolation.smoother)));
                }
            }
        });
        levelList.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (storyList.getSelected() != null) {
                    // Unless ignoreLocks is set, picking a locked level snaps the selection back
                    // to the track's current level.
                    if (!Config.ignoreLocks && !storyList.getSelected().isLevelUnlocked(levelList.getSelectedIndex()))
                        levelList.setSelectedIndex(storyList.getSelected().getCurrentLevelID());
                    
                    if (Config.moreInfo) {
                        playStory.setStyle(storyList.getSelected().getLevel((byte) levelList.getSelectedIndex()).beatable?
                                           Gui.instance().buttonStyles.playStory :
                                           Gui.instance().buttonStyles.playStoryUntested);
                    }
                } else {
                    // With no track selected, the level selection is kept empty.
                    levelList.setSelectedIndex(-1);
                }
            }
        });
        
        // storyDescLabel
        storyDescLabel.setAlignment(Align.center);
        storyDescLabel.setWrap(true);
        // Two thirds of the screen width less both margins, one button high, centered horizontally
        // along the bottom margin.
        storyDescLabel.setSize(2f * Gdx.graphics.getWidth() / 3f - 2 * Gui.sparsity(), Gui.buttonSize());
        GdxUtils.centerX(storyDescLabel);
        storyDescLabel.setY(Gui.sparsity());
        
        // storyScroll
        storyScroll.setPosition(Gui.sparsity(), storyDescLabel.getY() + storyDescLabel.getHeight() + Gui.sparsity());
        storyScroll.setSize(3f * Gdx.graphics.getWidth() / 4f - storyScroll.getX(),
                            Gdx.graphics.getHeight() - storyScroll.getY() - (Gui.sparsity() + Gui.Buttons.back.getHeight() + Gui.sparsity()));
        storyScroll.setScrollingDisabled(true, false);
        
        // levelScroll
        levelScroll.setPosition(storyScroll.getX() + storyScroll.getWidth() + Gui.sparsity(),
                                storyScroll.getY());
        levelScroll.setSize(Gdx.graphics.getWidth() - Gui.sparsity() - levelScroll.getX(),
                            storyScroll.getHeight());
        levelScroll.setScrollingDisabled(true, false);
        
        // Centered over the combined area of both scroll panes.
        GdxUtils.centerXY(helpLabel, storyScroll.getX(), levelScroll.getX() + levelScroll.getWidth(),
                    storyScroll.getY(), levelScroll.getY() + levelScroll.getHeight());
        helpLabel.setAlignment(Align.center);

        storyActors.setName("TestTrack Actors");
        storyDescLabel.setName("Desc Label");
        storyScroll.setName("TestTrack " + storyScroll.getClass().getSimpleName());
        levelScroll.setName("Level " + levelScroll.getClass().getSimpleName());

        // Placed inside storyActors, so the level list fades and loses touch together with the
        // track buttons.
        storyActors.addActor(levelScroll);
        
        // Actors added later draw on top, so the plus button and the back button stay above the
        // lists.
        ui.addActor(storyScroll);
        ui.addActor(storyDescLabel);
        ui.addActor(helpLabel);
        ui.addActor(storyActors);
        ui.addActor(openStory);
        ui.addActor(Gui.Buttons.back);
    }
    
    @Override
    public void show() {
        prev.show();
        super.show();
        // Returning to this screen leaves the plus button collapsed.
        openStory.clearActions();
        openStory.setProgress(0);

        // The loader fades back into this screen, and instance stays set until deInstance runs
        // after that fade, so this check keeps the return from starting another load.
        if (TrackLoadScreen.instance == null) reloadAllFiles();
    }
    
    /**
     * Threaded loading screen: doTask reads the track files, each track is published as progress,
     * and onComplete returns to the selection screen.
     */
    private static final class TrackLoadScreen extends ThreadedScreen<TestTrack, Void> {
        /** Instance Holder */
        private static TrackLoadScreen instance;
    
        /**
         * De-Instantiation Runnable task for post fade out
         * @see #back()
         */
        private static final Runnable deInstance = new Runnable() {
            @Override
            public void run() {
                instance = null;
            }
        };
        
        /**
         * Written by the worker in doTask and read by getStatus, hence volatile. num stays -1
         * until the folder is listed, which keeps the status empty before then.
         */
        private volatile int index, num = -1;
        private final FileHandle dir;
        
        /**
         * Registers itself as the active loader, which TrackSelectionScreen.show checks.
         */
        TrackLoadScreen(TrackSelectionScreen trackScreen, FileHandle dir) {
            super(trackScreen);
            instance = this;
            this.dir = dir;
            setDesc("Loading Files");
        }
    
        @Override
        protected void onProgress(TestTrack progress) {
            ((TrackSelectionScreen) prev).add(progress);
        }
    
        /**
         * Fires even when no track was published, so an empty folder still ends up showing the
         * help label.
         */
        @Override
        protected void onComplete(Void result) {
            // force update ui selection change
            ((TrackSelectionScreen) prev).storyList.fire(new ChangeListener.ChangeEvent());
            back();
        }
    
        @Override
        protected Void doTask() {
            // Only files with the levels extension are listed.
            final FileHandle[] files = dir.list(Const.Folder.levels.extension.toString());
            
            num = files.length;
            for (int i = 0; i < files.length; i++) {
                // index counts the file being loaded, starting from 1
                index = i + 1;
                final FileHandle file = files[i];
                
                // Each file has its own try block. A file that fails to load is printed and
                // skipped while the rest still load. Saved progress is read before the track is
                // published.
                try {
                    final TestTrack track = new TestTrack().load(file);
                    track.loadProgress();
                    publishProgress(track);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            return null;
        }
    
        @Override
        protected String getStatus() {
            synchronized (this) {
                // Shows the file being loaded out of the total, e.g. 3/10. The text stays empty
                // before listing and when the folder has no matching files.
                return num > 0? index + "/" + num : "";
            }
        }
    
        @Override
        public boolean back() {
            // Fades back to the selection screen and clears the static instance once the fade
            // ends. Returns true.
            ScreenManager.fadeOutIn(prev, 0.3f, deInstance);
            return true;
        }
    }
}
