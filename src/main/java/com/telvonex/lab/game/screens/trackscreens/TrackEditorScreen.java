/*
 * Runs the screen on which a player builds a TestTrack level by level: a scrolling Background
 * shows the current level's rooms, and a group of edit interfaces over it stands for that level's
 * triggers and obstacles. Touches go to the stage first and then to a background gesture detector
 * that scrolls, edits tiles on long press and hides the bottom tools on double tap; drags on
 * interfaces move either the selection or the view. A shared selection array decides which
 * interfaces follow drags, are highlighted and push their positions into the level data, and one
 * shared window carries every form, question, error and help text, replaced on each open. Edits
 * write straight into the track and clear its saved flag and the level's beatable flag; saving and
 * export first pass the track's fix() check, and buildLevel rebuilds the whole view from the track
 * after structural changes.
 */
package com.telvonex.lab.game.screens.trackscreens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.XMLSerializable;
import com.telvonex.gdxutils.actors.AnimationActor;
import com.telvonex.gdxutils.actors.LabelNode;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.app.PermissionsManager;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.entities.obstacles.Laser;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.GenerationManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Tree;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/**
 * User interface for the creation of {@link TestTrack}s.<br>
 */
@SuppressWarnings("ALL")
public final class TrackEditorScreen extends ScreenManager.UIScreen implements Background.Container
{
    /**
     * Static, so it outlives this screen: buildUI shows the welcome window when it is true or when
     * Config.moreInfo is set, and resets it to false at that point, so another welcome needs it
     * raised again from outside.
     */
    public static boolean firstTimeEditor;
    /**
     * storyTools parents the track-wide controls along the top and also the editInterfaces group
     * and levelTools, so hiding or fading storyTools would take those with it. levelTools holds
     * the per-level controls along the bottom; a double tap on the background fades it out or in,
     * and its touchable state doubles as a guard against starting a second fade midway.
     */
    private final Group
            storyTools = new Group(),
            levelTools = new Group();
    /**
     * Group that holds the {@link ObstacleEdit}s and {@link TriggerLabel}s that currently exist on the
     * selected {@link TestTrack.Level} ({@link #track})<br>.
     * Apart from the rest of this screen's UI which is fixed,
     * the InterfaceGroup is moved around by the {@link #background} scrolling.<br>
     */
    private final Group editInterfaces = new Group()
    {
        // Before the children go, each EditInterface among them is dropped from the selection.
        // libGDX Array.removeValue removes through removeIndex, which the selection overrides, so
        // each dropped interface also gets onSelectChange(false) and is not left marked selected
        // while detached.
        @Override
        public void clearChildren ()
        {
            for (Actor child : getChildren())
            {
                if (child instanceof EditInterface)
                    selection.removeValue((EditInterface) child, true);
            }
            super.clearChildren();
        }
        
        // The selection is only touched when the group really held the actor, and the group's own
        // result is passed through, so EditInterface.delete can tell a failed removal apart and
        // show its error.
        @Override
        public boolean removeActor (Actor actor)
        {
            if (super.removeActor(actor))
            {
                if (actor instanceof EditInterface)
                    selection.removeValue((EditInterface) actor, true);
                return true;
            }
            return false;
        }
        
        // With anything selected, coloured guides are painted with the shared ShapeRenderer before
        // the children, so they sit underneath the interfaces: a vertical bar through each
        // selected trigger label and a grey shade to the right of each selected laser. With an
        // empty selection the batch is left untouched and only the children draw.
        @Override
        protected void drawChildren (Batch batch, float parentAlpha)
        {
            if (selection.size > 0)
            {
                // The sprite batch is ended here and begun again after the shapes, since the batch
                // and the ShapeRenderer cannot both be drawing at once; skipping either call would
                // break the draw of the children that follows.
                batch.end();
                
                // allows transparency
                Gdx.gl.glEnable(GL20.GL_BLEND);
                // Standard alpha blending lets the gradient corners coloured alpha0 fade to fully
                // transparent instead of drawing as solid colour.
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                Gui.SR.begin(ShapeRenderer.ShapeType.Filled);
                for (int
                     i = 0;
                     i < TrackEditorScreen.this.selection.size;
                     i++)
                {
                    // The loop indexes the outer selection field by position and reads each
                    // interface's current colour, which onSelectChange set to the full colour()
                    // while selected.
                    EditInterface ei = TrackEditorScreen.this.selection.get(i);
                    Color tint = ei.getColor();
                    // alpha0 is the same tint with alpha lowered by one; Color.sub clamps the
                    // result, so any starting alpha ends at 0 and gives the transparent end of
                    // each gradient.
                    Color alpha0 = tint.cpy().sub(0f, 0f, 0f, 1f);
                    if (ei instanceof TriggerLabel)
                    {
                        // pad is negative: minus the smaller of half the label height and two font
                        // line heights. With a 200 px label and 20 px lines, pad is -40, so the
                        // lower bar stops 40 px inside the label's bottom and the upper bar starts
                        // 40 px below its top; with a 60 px label, pad is -30 and both ends meet
                        // at the label's middle.
                        Label represent = (Label) ei.represent;
                        // distance from edges
                        float pad = -Math.min(represent.getHeight() / 2, represent.getStyle().font.getLineHeight() * 2);
                        // The bar is a tenth of a meter wide in screen units, and each fading part
                        // is a third of the screen height long.
                        float width = Gamemode.MeterToAbsolute(.1f);
                        float height = Gdx.graphics.getHeight() / 3f;
                        // The label's x is local to this scrolled group, so the group's own x is
                        // added to put it in the same frame as the screen-sized rectangles; the
                        // result then goes through the meter conversion and back, the same round
                        // trip touchUp uses to snap interfaces, so the bar lines up with where the
                        // label snaps.
                        float x = Gamemode.MeterToAbsolute(Gamemode.AbsoluteToMeter(ei.getX() + getX()));
                        float y = ei.getY() - pad;
                        float y_top = ei.getY() + represent.getHeight() + pad;
                        // gradient below the label
                        Gui.SR.rect(x, 0,
                                width, y - height,
                                tint, tint, tint, tint);
                        // ShapeRenderer takes corner colours as bottom-left, bottom-right,
                        // top-right, top-left, so this part is solid at its base and transparent
                        // where it meets the label.
                        Gui.SR.rect(x, y - height,
                                width, height,
                                tint, tint, alpha0, alpha0);
                        // gradient above the label
                        Gui.SR.rect(x, y_top,
                                width, height,
                                alpha0, alpha0, tint, tint);
                        // Solid remainder above the upper gradient; its height, screen height
                        // minus y_top, reaches at or past the top of the screen, so no gap is left
                        // there.
                        Gui.SR.rect(x, y_top + height,
                                width, Gdx.graphics.getHeight() - y_top,
                                tint, tint, tint, tint);
                    }
                    else if (ei instanceof ObstacleEdit)
                    {
                        // For ObstacleEdit the target is the obstacle itself; only lasers get a
                        // guide.
                        EntityManager.Obstacle target = (EntityManager.Obstacle) ei.target;
                        // shade the area right of the laser
                        if (target instanceof Laser)
                        {
                            // Grey at half alpha, so the level stays visible through the shade.
                            Color grey = Color.GRAY.cpy().sub(0f, 0f, 0f, .5f);
                            // x is the laser's right edge in the same frame as the screen: its x
                            // plus its width times its x scale plus the group's scroll offset. The
                            // shade runs from there to the right screen edge over the full screen
                            // height.
                            float x = target.getX() + target.getWidth() * target.getScaleX() + editInterfaces.getX();
                            float width = Gdx.graphics.getWidth() - x;
                            Gui.SR.rect(x, 0,
                                    width, Gdx.graphics.getHeight(),
                                    grey, grey, grey, grey);
                        }
                    }
                }
                Gui.SR.end();
                batch.begin();
            }
            // Children are drawn after the shapes, so selected interfaces sit on top of their
            // guides.
            super.drawChildren(batch, parentAlpha);
        }
    };
    /**
     * Shared window used for editing and messages.<br>
     */
    private final Window window = new Window("Edit", Gui.skin())
    {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void setModal (boolean modal)
        {
            // The style is swapped with the modal flag, so a window made modal, such as the edit
            // form or the welcome window, looks different from plain messages; openWindow_ resets
            // it to non-modal on each open.
            super.setModal(modal);
            setStyle
                    (
                            !modal ? Gui.skin().get(Window.WindowStyle.class)
                                   : Gui.skin().get("modal", Window.WindowStyle.class)
                    
                    );
        }
    };
    /**
     * The track being edited; every control writes straight into it or its current level, and
     * buildLevel rebuilds the view from it.
     */
    private final TestTrack track;
    /**
     * Scrolling background showing the current level's spawn room and rooms; it is the first stage
     * actor, so everything else draws over it, and its left edge drives how far the interface
     * group is shifted.
     */
    private final Background background = new Background();
    /**
     * Interfaces the user has selected. The overrides keep each interface's selected flag in step
     * with membership, which sets its colour and decides whether its position is pushed into the
     * level data by TriggerLabel.act and ObstacleEdit.positionChanged. Drags and background pans
     * move every selected interface together.
     */
    private final Array<EditInterface> selection = new Array<EditInterface>()
    {
        @Override
        public void add (EditInterface ei)
        {
            // Each direct add, from a tap, long press, clone, conversion or newly created item,
            // marks the interface selected.
            super.add(ei);
            ei.onSelectChange(true);
        }
        
        @Override
        public void addAll (EditInterface[] eis, int start, int count)
        {
            super.addAll(eis, start, count);
            for (EditInterface ei : eis)
                ei.onSelectChange(true);
        }
        
        @Override
        public EditInterface removeIndex (int index)
        {
            // removeIndex is also the path libGDX's removeValue takes, which is how
            // tap-to-deselect and the editInterfaces overrides end up clearing the selected flag.
            EditInterface ei = super.removeIndex(index);
            ei.onSelectChange(false);
            return ei;
        }
        
        @Override
        public void removeRange (int start, int end)
        {
            // The items are copied before super.removeRange shifts the array, so the loop can
            // still reach the removed interfaces by their old indices and mark them unselected.
            EditInterface[] eis = toArray();
            super.removeRange(start, end);
            for (; start < end; start++)
                eis[start].onSelectChange(false);
        }
        
        @Override
        public void clear ()
        {
            // Each interface is marked unselected before the array empties, because afterwards
            // they can no longer be reached; this is what dims the whole selection when the
            // background is tapped.
            for (int i = 0; i < size; i++)
                get(i).onSelectChange(false);
            super.clear();
        }
    };
    /**
     * True when the track counts as saved: an existing track starts saved, a new one does not.
     * notifyTrackChanged clears it, the save button is disabled while it is true, and back() asks
     * for confirmation while it is false.
     */
    private boolean hasSaved = true;
    /**
     * Holds the title being typed; the track keeps its previous title until a play or save copies
     * the field in, and play puts the old title back afterwards.
     */
    private final TextField titleField = new TextField("", Gui.skin());
    /**
     * Total amount of time spent in the screen
     */
    private double time = 0;
    
    /**
     * {@link GestureDetector} that delivers one-finger gestures on the {@link Background} itself.<br>
     */
    private final GestureDetector.GestureAdapter backgroundGA = new GestureDetector.GestureAdapter()
    {
        // A touch while a window is open closes it and returns false; with no window open it
        // returns true.
        @Override
        public boolean touchDown (float x, float y, int pointer, int button)
        {
            // a touch on the background closes the open window
            return !closeWindow();
        }
        
        // A tap on empty background drops the whole selection. A double tap toggles levelTools:
        // isVisible() is read once when the sequence is built, so a visible group fades to 0 and
        // is then hidden, while a hidden one is shown at its leftover alpha and fades to 1. Touch
        // is off during the half-second fade, and the isTouchable check refuses a new toggle until
        // it ends.
        @Override
        public boolean tap (float x, float y, int count, int button)
        {
            if (selection.size > 0)
                selection.clear();
            if (count == 2 && levelTools.isTouchable())
            {
                levelTools.addAction
                        (
                                Actions.sequence
                                        (
                                                Actions.touchable(Touchable.disabled),
                                                Actions.visible(true),
                                                Actions.alpha(levelTools.isVisible() ? 0 : 1, .5f),
                                                Actions.visible(!levelTools.isVisible()),
                                                Actions.touchable(Touchable.enabled)
                                        
                                        )
                        );
            }
            return true;
        }
        
        @Override
        public boolean longPress (float x, float y)
        {
            // Long press edits the background tile under the finger; a press with no tile, or on a
            // tile not found in the tile list, is left unhandled.
            Background.Tile selected_tile = background.getTile(x);
            if (selected_tile == null)
                return false;
            // A tile with a to room is a transition between two rooms; the level's room list has
            // no entry for it, so it cannot be edited.
            if (selected_tile.to != null)
            {
                openErrorWindow("Transition Tiles are auto-generated\n" +
                        "and cannot be edited.");
                return true;
            }
            Array<Background.Room> rooms = track.getCurrentLevel().getRooms();
            // The tile index becomes an index into the level's room list by counting, from -1, the
            // tiles with no to room at or before it. With tiles [A, A→B, B], pressing B counts A
            // and B and gives 1; pressing A gives 0.
            int selected_index = background.getTiles().indexOf(selected_tile, true);
            int selected_room = -1;
            if (selected_index < 0)
                return false;
            for (int j = 0; j <= selected_index; j++)
            {
                if (background.getTiles().get(j).to == null)
                    selected_room += 1;
            }
            if (selected_room < 0)
                return false;
            TextButton remove = new TextButton("Remove\nTile", Gui.skin());
            TextButton change = new TextButton("Change\nRoom", Gui.skin());
            // Copied into an effectively final local so the click listeners below can capture it.
            int finalSelected_room = selected_room;
            remove.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float _x, float _y)
                {
                    // Refuses a removal that would leave fewer than MIN_TILES rooms: with
                    // MIN_TILES 3 and three rooms, 3 - 1 < 3 and the error shows. Otherwise the
                    // room is removed and buildLevel rebuilds the background and interfaces from
                    // the track, so the view matches the shortened list.
                    if (track.getCurrentLevel().getRooms().size - 1 < TestTrack.Level.MIN_TILES)
                        openErrorWindow("Level must contain at\n" +
                                "least " + Utils.amount("Tile", TestTrack.Level.MIN_TILES, true) + ".");
                    else
                    {
                        track.getCurrentLevel().getRooms().removeIndex(finalSelected_room);
                        notifyLevelChanged();
                        buildLevel();
                    }
                }
            });
            change.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float _x, float _y)
                {
                    // Works out which rooms this tile may become. next is the following room in
                    // this level, else the first room of the next level when there is one, else
                    // null; preceding is the previous room, or the spawn room for the first entry.
                    // A following cages room forces cages, cages is only offered after cages, and
                    // the tile's current room is never offered. Example: preceding corridor and
                    // next cages leaves only cages, which is then removed, so the error shows.
                    Array<Background.Room> options = new Array<>(Background.Room.values());
                    Background.Room next
                            = (finalSelected_room + 1 <  rooms.size)
                              ? rooms.get(finalSelected_room + 1)
                              : (track.getCurrentLevelID() + 1 < track.size()
                                 && track.getLevel((byte) (track.getCurrentLevelID() + 1)).getRooms().size > 0)
                                ? track.getLevel((byte) (track.getCurrentLevelID() + 1)).getRooms().first()
                                : null;
                    Background.Room preceding
                            = (finalSelected_room - 1 >= 0)
                              ? rooms.get(finalSelected_room - 1)
                              : track.getCurrentLevel().spawnRoom();
                    if (next == Background.Room.cages)
                    {
                        options.clear();
                        options.add(Background.Room.cages);
                    }
                    if (preceding != Background.Room.cages)
                        options.removeValue(Background.Room.cages, true);
                    options.removeValue(selected_tile.from, true);
                    
                    if (options.size == 0)
                        openErrorWindow("Tile has no rooms it can possibly change into.");
                    else
                    {
                        SelectBox<Background.Room> sb = new SelectBox<>(Gui.skin());
                        sb.setItems(options);
                        GdxUtils.setAlignmentAll(sb, Align.center);
                        openWindow
                                (
                                        "Select Room", sb,
                                        confirmButton
                                                (
                                                        new Runnable()
                                                        {
                                                            @Override
                                                            public void run ()
                                                            {
                                                                // Replacing is a remove then an insert at the same
                                                                // index, so the list length and the other rooms'
                                                                // positions stay unchanged.
                                                                track.getCurrentLevel().getRooms().removeIndex(finalSelected_room);
                                                                track.getCurrentLevel().getRooms().insert(finalSelected_room, sb.getSelected());
                                                                notifyLevelChanged();
                                                                buildLevel();
                                                            }
                                                        }
                                                )
                                );
                    }
                }
            });
            // No content, only Change and Remove with an invisible spacer between them.
            openWindow
                    (
                            "Edit Tile", null,
                            change, sneakySpacer(), remove
                    );
            return true;
        }
        
        @Override
        public boolean pan (float x, float y, float deltaX, float deltaY)
        {
            // The shift is measured from the background's left edge before and after scrolling
            // instead of taken from deltaX, so the interfaces follow exactly the scroll the
            // background made.
            float previousX = background.getLeftEdgeX();
            background.scrollBy(deltaX);
            float shift = (background.getLeftEdgeX() - previousX);
            // The whole interface group moves with the background, keeping unselected interfaces
            // fixed to their place in the level.
            editInterfaces.moveBy(shift, 0);
            // Selected interfaces are moved back by the same amount, so they stay put on screen
            // and travel through the level while the view scrolls. Example: a shift of 50 moves
            // the group right by 50 and each selected interface left by 50 inside it. Their level
            // positions change, so the level is marked changed.
            if (selection.size > 0)
            {
                for (EditInterface ei : selection)
                    ei.moveBy(-shift, 0);
                notifyLevelChanged();
            }
            return true;
        }
    };
    /**
     * Input chain returned by getInputProcessor: the stage first, then the background gesture
     * detector.
     */
    private final InputMultiplexer ip;
    
    /**
     * @param prev  the previous screen
     * @param track the track to edit
     */
    TrackEditorScreen (ScreenManager.UIScreen prev, TestTrack track)
    {
        super(prev, false);
        
        {
            // Half-second long press, the same delay editAGL uses for interfaces, so holding
            // behaves alike on both.
            GestureDetector gd = new GestureDetector(backgroundGA);
            gd.setLongPressSeconds(.5f);
            // The stage comes first, so widgets and interfaces take their touches before the
            // background sees them.
            ip = new InputMultiplexer(ui, gd);
        }
        
        this.track = track;
    }
    
    /**
     * Creates an editor for a new track
     */
    public TrackEditorScreen (ScreenManager.UIScreen prev)
    {
        // A brand new track starts unsaved, so leaving it asks for confirmation even before any
        // edit.
        this(prev, new TestTrack());
        hasSaved = false;
    }
    
    /**
     * Invisible, disabled button placed between two buttons in a window row purely as a gap.
     */
    private Button sneakySpacer ()
    {
        Button spacer = new Button(Gui.skin());
        spacer.setWidth(Gui.sparsity() * 2);
        spacer.setVisible(false);
        spacer.setDisabled(true);
        return spacer;
    }
    
    /**
     * Checkmark button for a window row: it runs onAccept, which may be null, and plays the
     * success sound; closing the window is left to the row listener in openWindow_.
     */
    private Button confirmButton (final Runnable onAccept)
    {
        Button button = new SquareButton(Gui.instance().buttonStyles.v);
        button.addListener(new ClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                if (onAccept != null)
                    onAccept.run();
                AudioManager.newSFXActions("success").play();
            }
        });
        return button;
    }
    
    /**
     * Cross button that closes the window with the usual fade and sound.
     */
    private Button closeButton ()
    {
        Button button = new SquareButton(Gui.instance().buttonStyles.x);
        button.addListener(new ClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                closeWindow();
            }
        });
        return button;
    }
    
    /**
     * Sets the content of the "Edit" window.<br>
     */
    private Window openWindow_ (boolean doAnimate, String title, Actor content, Button... buttons)
    {
        // Clearing without animation removes the previous children and title straight away, so the
        // new content is not appended to the old.
        closeWindow_(false);
        Table titleTable = window.getTitleTable();
        Label titleLabel = window.getTitleLabel();
        titleLabel.setText(Utils.toSingleLine(title));
        titleTable.pad(Gui.sparsity());
        // Top padding equal to the title row's preferred height keeps the content below the title.
        window.padTop(titleTable.getPrefHeight());
        titleLabel.invalidateHierarchy();
        titleLabel.setAlignment(Align.center);
        window.align(Align.center);
        // Margin of half a button plus the spacing on each side. With a 100 px button, 10 px
        // spacing and a 1280×720 screen: margin 60, width between 384 and 1160, height between 216
        // and 600.
        float sparsity = Gui.buttonSize() / 2 + Gui.sparsity();
        float min_W = Gdx.graphics.getWidth() * .3f,
              max_W = Gdx.graphics.getWidth() - 2 * sparsity,
              min_H = Gdx.graphics.getHeight() * .3f,
              max_H = Gdx.graphics.getHeight() - 2 * sparsity;
        if (content != null)
        {
            boolean isLayout = content instanceof Layout;
            // Labels keep the width the caller set, which bounds their wrapping; other layouts use
            // their preferred size, plain actors their current size.
            float prefWidth = isLayout && !(content instanceof Label) ? ((Layout) content).getPrefWidth() :
                    content.getWidth();
            float prefHeight = isLayout ? ((Layout) content).getPrefHeight() : content.getHeight();
            float pad = Gui.sparsity() * 2;
            Table content_ = new Table();
            // The cell is fixed to the content's preferred size, so when the window caps the
            // ScrollPane the content scrolls rather than being squeezed.
            content_.add(content)
                    .size(prefWidth, prefHeight);
            ScrollPane scrollPane = new ScrollPane(content_);
            scrollPane.setOverscroll(false, false);
            // The pane is limited to the screen minus margins and its own padding on both sides.
            window.add(scrollPane)
                    .maxSize(Math.min(scrollPane.getPrefWidth(), max_W - 2 * pad),
                            Math.min(scrollPane.getPrefHeight(), max_H - 2 * pad))
                    .pad(pad)
                    .center()
                    .row();
        }
        // Null entries are skipped, such as the clone button of a target that cannot be cloned.
        if (buttons != null && buttons.length > 0)
        {
            // Buttons are three quarters of a full button high; square buttons get square cells,
            // others their preferred width.
            float buttonH = Gui.buttonSize() * .75f;
            Table buttonTable = new Table(Gui.skin());
            // simulates dismissable windows
            buttonTable.addListener
                    (
                            new ClickListener()
                            {
                                @Override
                                public void clicked (InputEvent event, float x, float y)
                                {
                                    // The click's target is the deepest actor hit, such as a
                                    // button's label. Invisible targets and disabled buttons do
                                    // not close the window; anything else in the row does, so
                                    // accept buttons need not close it themselves.
                                    Actor target = event.getTarget();
                                    if (target.isVisible())
                                    {
                                        if (!(target instanceof Button) || !((Button) target).isDisabled())
                                            TrackEditorScreen.this.closeWindow();
                                    }
                                }
                            }
                    );
            for (int i = 0; i < buttons.length; i++)
            {
                Button button = buttons[i];
                if (button != null)
                {
                    button.setHeight(buttonH);
                    buttonTable.add(button)
                            .size(button instanceof SquareButton ? buttonH : button.getPrefWidth(), button.getHeight())
                            .padLeft(i > 0 ? Gui.sparsity() : 0);
                }
            }
            window.add(buttonTable)
                    .padBottom(Gui.sparsity())
                    .center();
        }
        // Each open starts non-modal; callers that want the modal style set it on the returned
        // window.
        window.setModal(false);
        window.setKeepWithinStage(true);
        // clamp keeps the window between 30% of the screen and the screen minus margins in each
        // direction.
        window.setSize(MathUtils.clamp(window.getPrefWidth(), min_W, max_W),
                MathUtils.clamp(window.getPrefHeight(), min_H, max_H));
        GdxUtils.centerXY(window);
        window.setVisible(true);
        // Pending actions are cleared, so a fade-out started by closeWindow_(true) cannot hide
        // this window when its final step runs.
        window.clearActions();
        if (doAnimate)
        {
            // closeWindow_(false) above left the window untouchable, and it becomes touchable only
            // after the 0.15 s fade-in, so taps during the fade are ignored.
            window.getColor().a = 0;
            window.addAction
                    (
                            Actions.sequence
                                    (
                                            Actions.fadeIn(.15f),
                                            Actions.touchable(Touchable.enabled)
                                    )
                    );
        }
        else
        {
            window.getColor().a = 1;
            window.setTouchable(Touchable.enabled);
        }
        return window;
    }
    
    /**
     * Returns false when nothing is showing. The animated path disables touch, fades out over 0.3
     * s and then runs the immediate path, which hides the window, drops its children and clears
     * the title.
     */
    private boolean closeWindow_ (boolean doAnimate)
    {
        if (!window.isVisible())
            return false;
        // Stops a fade-in still running, so it cannot bring the window back while closing.
        window.clearActions();
        if (doAnimate)
        {
            window.addAction
                    (
                            Actions.sequence
                                    (
                                            Actions.touchable(Touchable.disabled),
                                            Actions.fadeOut(.3f),
                                            Actions.run(new Runnable()
                                            {
                                                @Override
                                                public void run ()
                                                {
                                                    closeWindow_(false);
                                                }
                                            })
                                    )
                    );
        }
        else
        {
            window.setTouchable(Touchable.disabled);
            window.getColor().a = 0;
            window.setVisible(false);
            window.clearChildren();
            window.getTitleLabel().setText("");
        }
        return true;
    }
    
    private Window openWindow (String title, Actor content, Button... buttons)
    {
        // Opening sound, then the animated open; openTextWindow goes to openWindow_ directly and
        // so skips this sound, leaving its callers to play their own.
        AudioManager.newSFXActions("open window").play();
        return openWindow_(true, title, content, buttons);
    }
    
    private Window openTextWindow (String title, String stringContent, Button... buttons)
    {
        // A new Label is sized to its unwrapped text, so the width becomes that text width capped
        // at 75% of the screen before wrapping is turned on. Example: 900 px of text on a 1000 px
        // screen wraps at 750 px; shorter text stays on one line.
        Label content = new Label(stringContent, Gui.skin());
        content.setAlignment(Align.top);
        content.setWidth(Math.min(content.getWidth(), Gdx.graphics.getWidth() * .75f));
        content.setWrap(true);
        return openWindow_(true, title, content, buttons);
    }
    
    /**
     * The success helper and the three failure helpers below differ only in sound and title
     * prefix; the body text goes through openTextWindow.
     */
    private Window openSuccessWindow (String success, Button... buttons)
    {
        AudioManager.newSFXActions("success").play();
        return openTextWindow("Action successful", "Successfully " + success, buttons);
    }
    
    private Window openFailureWindow (String failedAction, String errMsg, Button... buttons)
    {
        AudioManager.newSFXActions("error").play();
        return openTextWindow("Failed to " + failedAction, errMsg, buttons);
    }
    
    private Window openErrorWindow (String message, Button... buttons)
    {
        AudioManager.newSFXActions("error").play();
        return openTextWindow("Error", message, buttons);
    }
    
    private Window openErrorWindow (String workingOn, String errMsg, Button... buttons)
    {
        AudioManager.newSFXActions("error").play();
        return openTextWindow("Error trying to " + workingOn, errMsg, buttons);
    }
    
    /**
     * Asks a yes/no question with only a confirm button; declining means touching the background
     * or pressing back, both of which close the window. The label is capped at 35% of the screen
     * width, narrower than plain text windows.
     */
    private Window openConfirmWindow (String what, final Runnable onAccept)
    {
        Label content = new Label("Are you sure you want to " + what + "?", Gui.skin());
        content.setAlignment(Align.top);
        content.setWrap(true);
        content.setWidth(Math.min(content.getWidth(), Gdx.graphics.getWidth() * .35f));
        return openWindow
                (
                        "Confirm Action", content,
                        confirmButton(onAccept)
                );
    }
    
    /**
     * Failure window with a Details button; the stack trace is printed only when Config.moreInfo
     * is set.
     */
    private Window openExceptionWindow (String workingOn, final Exception e)
    {
        TextButton details = new TextButton("Details", Gui.skin());
        details.addListener
                (
                        new ClickListener()
                        {
                            @Override
                            public void clicked (InputEvent event, float x, float y)
                            {
                                // Details lists class and message of the first two throwables in
                                // the cause chain and counts the rest. With a chain of four
                                // throwables, the first two are written, streak ends at 4 and
                                // considered at 2, so it ends with And 2 more.
                                StringBuilder details = new StringBuilder();
                                int streak = 0, considered = 0;
                                Throwable cause = e;
                                while (cause != null)
                                {
                                    if (streak > 0)
                                        details.append("\n\n");
                                    streak++;
                                    if (streak <= 2)
                                    {
                                        details.append(cause.getClass().getName())
                                                .append("\n")
                                                .append(cause.getLocalizedMessage());
                                        considered = streak;
                                    }
                                    cause = cause.getCause();
                                }
                                if (streak > considered)
                                    details.append("\n\nAnd ").append(streak - considered).append(" more.");
                                openTextWindow
                                        (
                                                "Details", details.toString()
                                        );
                            }
                        }
                );
        if (Config.moreInfo)
            e.printStackTrace();
        return openFailureWindow(workingOn, "An Exception occurred.", details);
    }
    
    /**
     * Animated close that plays the closing sound only when a window was actually showing; the
     * result tells callers whether the touch or back press was used up.
     */
    private boolean closeWindow ()
    {
        if (closeWindow_(true))
        {
            AudioManager.newSFXActions("close window").play();
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether the track counts as saved
     */
    private boolean hasSaved ()
    {
        return hasSaved;
    }
    
    /**
     * Public entry for marking a level beatable; the level is picked by its byte id, and a
     * ChangeEvent is fired on storyTools. The saved flag is left as it is.
     */
    public void notifyBeatable (final byte level)
    {
        track.getLevel(level).beatable = true;
        storyTools.fire(new ChangeListener.ChangeEvent());
    }
    
    /**
     * Notifies an action has been committed to the {@link #track} or {@link TestTrack.Level}.<br>
     */
    private void notifyTrackChanged ()
    {
        hasSaved = false;
    }
    
    /**
     * An edit to the current level also drops its beatable flag, which the play button's style
     * reads every frame, then counts as a track change.
     */
    private void notifyLevelChanged ()
    {
        track.getCurrentLevel().beatable = false;
        notifyTrackChanged();
    }
    
    /**
     * Spawns the {@link #track}'s {@link TestTrack.Level#spawnRoom()},
     * the rest of the {@link TestTrack.Level#getRooms()}, the {@link TestTrack.Level.Trigger}s and the {@link EntityManager.Obstacle}s
     */
    private void buildLevel ()
    {
        // The result of fix() is not checked here; only tryFix stops an action when the check
        // fails.
        track.fix();
        background.setRules(false, false, false);
        background.reset();
        background.setSpeed(1);
        background.setRoom(track.getCurrentLevel().spawnRoom());
        background.addRooms(track.getCurrentLevel().getRooms());
        background.stop();
        background.scrollBy(background.getTotalWidth());
        // The group offset is reset together with the background, the state from which pan later
        // shifts both by the same amount.
        editInterfaces.setX(0);
        // The selection is emptied first so every interface is marked unselected before the group
        // is cleared.
        selection.clear();
        editInterfaces.clearChildren();
        // Triggers whose type has no label class get no interface on screen.
        for (TestTrack.Level.Trigger trigger : track.getCurrentLevel().getTriggers())
        {
            if (trigger.type.lClass != null)
            {
                try
                {
                    //noinspection unchecked
                    TriggerLabel label = (TriggerLabel) trigger.type.lClass.getConstructor(TrackEditorScreen.class,
                            trigger.type.tClass).newInstance(this, trigger);
                    editInterfaces.addActor(label);
                }
                catch (Exception e)
                {
                    // A failure reports the trigger and the loop goes on with the rest.
                    openExceptionWindow("Create Label for Event " + trigger, e);
                }
            }
        }
        for (EntityManager.Obstacle obstacle : track.getCurrentLevel().getObstacles())
        {
            try
            {
                // ObstacleEdit's constructor can throw CloneNotSupportedException, because it
                // clones the obstacle for its pending-edit copy.
                ObstacleEdit ei = new ObstacleEdit<>(obstacle);
                editInterfaces.addActor(ei);
            }
            catch (Exception e)
            {
                openExceptionWindow("Create Interface for Obstacle " + obstacle, e);
            }
        }
    }
    
    /**
     * Builds all widgets once. Many positions are taken from earlier widgets (help left of play,
     * save left of help, export left of save, each bottom button left of the last levelTools
     * child), so the order of the blocks matters.
     */
    @Override
    public void buildUI ()
    {
////////////////////////////  Screen
        buildLevel();
        ui.addActor(background);
        
        storyTools.setName("Campaign tools");
        ui.addActor(storyTools);
        
        // The interface group sits inside storyTools before levelTools, so the bottom controls
        // draw over interfaces.
        storyTools.addActor(editInterfaces);
        
        storyTools.addActor(levelTools);
        
        // Play
        SquareButton play = new SquareButton(Gui.instance().buttonStyles.playStory)
        {
            @Override
            public void act (float delta)
            {
                // The style follows the current level's beatable flag every frame, so an edit
                // switches the icon at once.
                setStyle
                        (
                                track.getCurrentLevel().beatable ?
                                        Gui.instance().buttonStyles.playStory :
                                        Gui.instance().buttonStyles.playStoryUntested
                        );
                super.act(delta);
            }
        };
        {
            play.setSize(Gui.buttonSize());
            // Top-right corner, one spacing from each edge.
            play.setPosition
                    (
                            Gdx.graphics.getWidth() - Gui.sparsity() - play.getWidth(),
                            Gdx.graphics.getHeight() - (Gui.sparsity() + play.getHeight())
                    );
            play.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    // The field's title is put on the track just for the check and the played
                    // clone, then the previous title is put back, so playing never renames the
                    // track. A clone is handed to the game rather than the track being edited.
                    String title = track.getTitle();
                    track.setTitle(titleField.getText());
                    try
                    {
                        if (tryFix("play Track"))
                            Gamemode.play(Gamemode.GameType.custom, track.clone());
                    }
                    catch (Exception e)
                    {
                        openExceptionWindow("Play track", e);
                    }
                    track.setTitle(title);
                    // cancel stops the click from travelling further up the actor tree.
                    event.cancel();
                }
            });
            play.setName("Play");
            storyTools.addActor(play);
        }
        
        // Help
        SquareButton help = new SquareButton(Gui.instance().buttonStyles.editorHelp);
        {
            help.setSize(Gui.buttonSize());
            // play and help share the button size, so help sits directly left of play.
            help.setPosition
                    (
                            play.getX()
                                    - play.getWidth(),
                            play.getY()
                    );
            help.setName("Help");
            // Added to the stage itself, not to storyTools.
            ui.addActor(help);
        }
        
        // Exit
        SquareButton exit = new SquareButton(Gui.instance().buttonStyles.prev);
        {
            exit.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    // back() decides whether to close an open window, ask about unsaved changes or
                    // leave the screen.
                    event.cancel();
                    back();
                }
            });
            exit.setSize(Gui.buttonSize());
            // Top-left corner.
            exit.setPosition
                    (
                            Gui.sparsity(),
                            Gdx.graphics.getHeight() - (Gui.sparsity() + exit.getHeight())
                    );
            exit.setName("Exit");
            ui.addActor(exit);
        }
        
        // Window
        {
            // The window starts hidden, empty and untouchable.
            closeWindow_(false);
            window.addListener(new InputListener()
            {
                @Override
                public boolean handle (Event e)
                {
                    // Returning true marks every event reaching the window as handled, so the
                    // stage reports its touches as used and the InputMultiplexer does not pass
                    // them to the background gestures, whose touchDown would close the window.
                    super.handle(e);
                    return true; // window ALWAYS eats the event
                }
            });
            window.setName("Window");
            // Added after storyTools, so it draws over all the tools and interfaces.
            ui.addActor(window);
        }
        
//////////////////////////  Level tools
        levelTools.setName("Level tools");
        
        // Title
        {
            // Title limited to 20 characters from ValidFileNameFilter, since trySave uses it as
            // the file name; Enter hides the on-screen keyboard.
            titleField.setMaxLength(20);
            titleField.setAlignment(Align.left);
            titleField.setTextFieldFilter(new ValidFileNameFilter());
            titleField.setTextFieldListener(new CloseKeyboardListener());
            // An untitled track shows unnamed, which becomes its title on save unless edited.
            titleField.setText(track.getTitle() == null ? "unnamed" : track.getTitle());
            titleField.setMessageText("Edit title");
            // Typing marks the track unsaved even though the track's own title is only updated on
            // save.
            titleField.addListener(new ChangeListener()
            {
                @Override
                public void changed (ChangeEvent event, Actor actor)
                {
                    notifyTrackChanged();
                }
            });
            // Placed right of the exit button, centred in the upper half of its height, and
            // stretched to a third of the screen width. Example: exit at x 10, 100 px wide,
            // spacing 10, 1200 px screen: x 120, width -120 + 400 - 10 = 270.
            titleField.setX(exit.getX() + exit.getWidth() + Gui.sparsity());
            GdxUtils.centerY(titleField, exit.getY() + exit.getHeight() / 2, exit.getY() + exit.getHeight());
            titleField.setWidth(-titleField.getX() + Gdx.graphics.getWidth() / 3f - Gui.sparsity());
            titleField.setName("Campaign title field");
            storyTools.addActor(titleField);
        }
        
        // Desc
        {
            // A disabled field used as a button that shows the description; a ChangeEvent fired on
            // it, as after a confirmed edit, reloads its text from the track.
            final TextField descEdit = new TextField("", Gui.skin());
            descEdit.setHeight(titleField.getHeight());
            descEdit.setPosition(titleField.getX() + titleField.getWidth() + Gui.sparsity(), titleField.getY());
            descEdit.setMessageText("Edit description");
            descEdit.setDisabled(true);
            descEdit.addListener(new ChangeListener()
            {
                @Override
                public void changed (ChangeEvent event, Actor actor)
                {
                    descEdit.setText(track.getDesc());
                }
            });
            // One TextArea is reused for every edit; it is refilled from the track on each click,
            // so an unconfirmed edit is dropped.
            final TextArea descField = new TextArea("", Gui.skin());
            descField.setMaxLength(126);
            descField.setFillParent(true);
            descField.setAlignment(Align.topLeft);
            descField.setTextFieldFilter(new ValidFileNameFilter());
            // Tab does not move focus out of the area.
            descField.setFocusTraversal(false);
            descEdit.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    descField.setText(track.getDesc());
                    // Confirming writes the text to the track, marks it unsaved and refreshes the
                    // displayed field.
                    openWindow
                            (
                                    "Edit Description", descField,
                                    confirmButton
                                            (
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run ()
                                                        {
                                                            track.setDesc(descField.getText());
                                                            notifyTrackChanged();
                                                            descEdit.fire(new ChangeListener.ChangeEvent());
                                                        }
                                                    }
                                            )
                            );
                }
            });
            storyTools.addActor(descEdit);
        }
        
        // Levels controls
        final SelectBox<String> levelSB = new SelectBox<>(Gui.skin());
        final SquareButton addLevel = new SquareButton(Gui.instance().buttonStyles.plus);
        final SquareButton removeLevel = new SquareButton(Gui.instance().buttonStyles.minus);
        {
            Group levelsControls = new Group();
            // Rebuilds the select box items as Level 1 to Level n and lays out the controls: box
            // below the title, plus and minus to its right, minus hidden when one level is left.
            final Runnable updateLevelList = new Runnable() // rebuilds the list and positions the level controls
            {
                @Override
                public void run ()
                {
                    int levelAmount = track.size();
                    String[] items = new String[levelAmount];
                    for (int i = 0; i < levelAmount; i++)
                        items[i] = "Level " + (i + 1);
                    levelSB.setItems(items);
                    levelSB.pack();
                    levelSB.setX(titleField.getX());
                    GdxUtils.centerY(levelSB, exit.getY(), exit.getY() + exit.getHeight() / 2);
                    addLevel.setX(levelSB.getX() + levelSB.getWidth());
                    GdxUtils.centerY(addLevel, levelSB.getY(), levelSB.getY() + levelSB.getHeight());
                    removeLevel.setPosition(addLevel.getX() + addLevel.getWidth(), addLevel.getY());
                    removeLevel.setVisible(track.size() > 1);
                }
            };
            levelSB.addListener
                    (
                            new ClickListener()
                            {
                                @Override
                                public void clicked (InputEvent event, float x, float y)
                                {
                                    // The click is cancelled so it goes no further up the actor
                                    // tree.
                                    event.cancel();
                                }
                            }
                    );
            // Switching level fades the bottom tools out over 0.25 s with touch off on them and on
            // the level controls, selects and builds the new level while they are invisible, fades
            // back in, then restores touch.
            levelSB.addListener(new ChangeListener()
            {
                @Override
                public void changed (ChangeEvent event, Actor actor)
                {
                    try
                    {
                        levelTools.addAction
                                (
                                        Actions.sequence
                                                (
                                                        Actions.run(new Runnable()
                                                        {
                                                            @Override
                                                            public void run ()
                                                            {
                                                                levelsControls.setTouchable(Touchable.disabled);
                                                                levelTools.setTouchable(Touchable.disabled);
                                                            }
                                                        }),
                                                        Actions.fadeOut(.25f, Interpolation.pow3In),
                                                        Actions.run(new Runnable()
                                                        {
                                                            @Override
                                                            public void run ()
                                                            {
                                                                // Level ids are bytes, so the list index is cast.
                                                                track.selectLevel((byte) levelSB.getSelectedIndex());
                                                                buildLevel();
                                                            }
                                                        }),
                                                        Actions.fadeIn(.25f, Interpolation.pow3Out),
                                                        Actions.run(new Runnable()
                                                        {
                                                            @Override
                                                            public void run ()
                                                            {
                                                                levelsControls.setTouchable(Touchable.enabled);
                                                                levelTools.setTouchable(Touchable.enabled);
                                                            }
                                                        })
                                                )
                                );
                    }
                    catch (IndexOutOfBoundsException ignore)
                    {
                    }
                }
            });
            addLevel.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    // A new level is appended and selected; setSelectedIndex fires the box's
                    // change event, which runs the fade and builds the new level.
                    track.addLevel();
                    notifyTrackChanged();
                    updateLevelList.run();
                    levelSB.setSelectedIndex(track.size() - 1);
                }
            });
            removeLevel.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    openConfirmWindow
                            (
                                    "delete this level and everything in it",
                                    new Runnable()
                                    {
                                        @Override
                                        public void run ()
                                        {
                                            // The box is then set to whatever level the track
                                            // reports as current after the removal, which again
                                            // goes through the change listener.
                                            track.removeLevel((byte) levelSB.getSelectedIndex());
                                            notifyTrackChanged();
                                            updateLevelList.run();
                                            levelSB.setSelectedIndex(track.getCurrentLevelID());
                                        }
                                    }
                            );
                }
            });
            addLevel.setSize(Gui.buttonSizeSmall());
            removeLevel.setSize(addLevel.getSize());
            // The current level is read before updateLevelList, because setting new items can move
            // the box's selection.
            byte currentLevel = track.getCurrentLevelID();
            updateLevelList.run();
            levelSB.setSelectedIndex(currentLevel);
            // The change event is fired by hand so the level is built through the same fade path
            // even when the index did not change.
            levelSB.fire(new ChangeListener.ChangeEvent());
            levelsControls.addActor(levelSB);
            levelsControls.addActor(addLevel);
            levelsControls.addActor(removeLevel);
            levelsControls.setName("Levels controls");
            storyTools.addActor(levelsControls);
        }
        
        // Lives controls
        {
            Group livesControls = new Group();
            final Label livesLabel = new Label("", Gui.skin());
            final SquareButton addLife;
            livesControls.addActor(addLife = new SquareButton(Gui.instance().buttonStyles.plus));
            final SquareButton subtractLife;
            livesControls.addActor(subtractLife = new SquareButton(Gui.instance().buttonStyles.minus));
            // Shows Lives: n, or a slash when the track does not use lives. Plus is shown while
            // lives are used and one more stays at or below 10; minus while lives are not used or
            // one fewer stays at or above MIN_LIVES. With plus hidden, minus moves left into its
            // place.
            final Runnable updateLivesLabel = new Runnable()
            {
                @Override // updates the label and the positions of the lives buttons
                public void run ()
                {
                    livesLabel.setText
                            (
                                    "Lives: " +
                                            (track.usesLives() ? "" + track.getLives() : "/")
                            );
                    livesLabel.pack();
                    livesLabel.setX(removeLevel.getX() + removeLevel.getWidth() + Gui.sparsity());
                    GdxUtils.centerY(livesLabel, levelSB.getY(), levelSB.getY() + levelSB.getHeight());
                    addLife.setVisible(track.usesLives() && track.getLives() + 1 <= 10);
                    subtractLife.setVisible(!track.usesLives() || track.getLives() - 1 >= TestTrack.MIN_LIVES);
                    addLife.setX(livesLabel.getX() + livesLabel.getWidth());
                    GdxUtils.centerY(addLife, livesLabel.getY(), livesLabel.getY() + livesLabel.getHeight());
                    subtractLife.setPosition(addLife.getX() + (addLife.isVisible() ? addLife.getWidth() : 0), addLife.getY());
                }
            };
            addLife.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    track.setLives((byte) (track.getLives() + 1));
                    // currentLives is kept equal to the new count.
                    track.currentLives = track.getLives();
                    notifyTrackChanged();
                    updateLivesLabel.run();
                }
            });
            subtractLife.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    // Pressing minus while lives are unused switches them on at MAX_LIVES;
                    // otherwise it lowers the count by one.
                    if (!track.usesLives())
                        track.setLives(TestTrack.MAX_LIVES);
                    else
                        track.setLives((byte) (track.getLives() - 1));
                    track.currentLives = track.getLives();
                    notifyTrackChanged();
                    updateLivesLabel.run();
                }
            });
            addLife.setSize(addLevel.getSize());
            subtractLife.setSize(removeLevel.getSize());
            livesControls.addActor(addLife);
            livesControls.addActor(livesLabel);
            livesControls.addActor(subtractLife);
            updateLivesLabel.run();
            livesControls.setName("Lives controls");
            storyTools.addActor(livesControls);
        }
        
        // Save
        final SquareButton save;
        {
            save = new SquareButton(Gui.instance().buttonStyles.saveStory)
            {
                @Override
                public void act (float delta)
                {
                    // Disabled while the track counts as saved, re-checked every frame.
                    setDisabled(hasSaved());
                    super.act(delta);
                }
            };
            save.setSize(Gui.buttonSize());
            // Left of help, along the top edge.
            save.setPosition
                    (
                            help.getX() - save.getWidth(),
                            Gdx.graphics.getHeight() - (save.getHeight() + Gui.sparsity())
                    );
            save.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    event.cancel();
                    // A ClickListener added to a libGDX Button still fires while the button is
                    // disabled, so the state is checked here.
                    if (!save.isDisabled())
                    {
                        // The field text is the new title; the track's current title is the one
                        // being replaced. The track takes the new title before the check, so
                        // validation sees it. When validation or a clash stops the save, the old
                        // title is put back.
                        final String title = titleField.getText();
                        String replacement = track.getTitle();
                        track.setTitle(titleField.getText());
                        if (tryFix("save"))
                            trySave(title, replacement);
                        else
                            track.setTitle(replacement);
                    }
                }
            });
            save.setName("Save");
            storyTools.addActor(save);
        }
        
        // Export
        {
            SquareButton export = new SquareButton(Gui.instance().buttonStyles.exportStory)
            {
                @Override
                public void act (float delta)
                {
                    // Checked while the track is not beatable; once checked, the || isChecked()
                    // keeps it checked until a click toggles it off. Programmatic change events
                    // are off below, so this per-frame setChecked fires nothing.
                    setChecked(!track.isBeatable() || isChecked());
                    super.act(delta);
                }
            };
            export.setSize(Gui.buttonSize());
            export.setPosition
                    (
                            save.getX() - export.getWidth(),
                            save.getY()
                    );
            export.setProgrammaticChangeEvents(false);
            export.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    event.cancel();
                    if (!export.isDisabled())
                    {
                        // Export needs a beaten track unless Config.ignoreLocks is set, then
                        // passes the same check as saving.
                        if (!track.isBeatable() && !Config.ignoreLocks)
                            openFailureWindow
                                    (
                                            "export", "You must beat your track yourself before sharing it with " +
                                                    "others."
                                    );
                        else if (tryFix("export"))
                        {
                            try
                            {
                                // track.export() returns the written file, shown without its
                                // extension.
                                openSuccessWindow("exported to \n" +
                                        "\"" + track.export().pathWithoutExtension() + "\"");
                            }
                            catch (PermissionsManager.MissingPermissionsException e)
                            {
                                // When permissions are missing, a listener is set that re-runs
                                // this click once all the missing permissions are held, going
                                // through the beatable check and the track check again; then the
                                // request is made through the manager the exception carries.
                                LabRun.permManager.setRequestListener(new PermissionsManager.PermissionRequestListener()
                                {
                                    @Override
                                    public void onPermGiven (PermissionsManager.Permission thisPerm)
                                    {
                                        if (LabRun.permManager.hasPermissions(e.missing))
                                            clicked(event, x, y);
                                    }
                                });
                                e.permManager.requestPermissions(e.missing);
                            }
                            catch (Exception e)
                            {
                                openExceptionWindow("export", e);
                            }
                        }
                    }
                }
            });
            export.setName("Export");
            storyTools.addActor(export);
        }
        
        {
            final ActorGestureListener editAGL = new ActorGestureListener()
            {
                // On release, selected interfaces with snapToMeters set are moved onto the meter
                // round trip of their x; trigger labels set that flag.
                @Override
                public void touchUp (InputEvent event, float x, float y, int pointer, int button)
                {
                    for (EditInterface ei : selection)
                    {
                        if (ei.snapToMeters)
                            ei.setX(Gamemode.MeterToAbsolute(Gamemode.AbsoluteToMeter(ei.getX())));
                    }
                }
                
                @Override
                public void tap (InputEvent event, float x, float y, int count, int button)
                {
                    // Hits land on an interface's represent actor, its only child, so the parent
                    // is tested. While a selection exists, tapping toggles membership; otherwise
                    // the tap opens the interface's editor.
                    Actor targetActor = getTouchDownTarget();
                    if (targetActor.getParent() instanceof EditInterface)
                    {
                        EditInterface targetEI = (EditInterface) targetActor.getParent();
                        if (selection.size > 0)
                        {
                            if (!selection.contains(targetEI, true))
                                selection.add(targetEI);
                            else
                                selection.removeValue(targetEI, true);
                        }
                        else
                            targetEI.edit();
                    }
                }
                
                @Override
                public boolean longPress (Actor actor, float x, float y)
                {
                    // A long press starts a new selection holding only the pressed interface.
                    Actor targetActor = getTouchDownTarget();
                    if (targetActor.getParent() instanceof EditInterface)
                    {
                        selection.clear();
                        selection.add((EditInterface) targetActor.getParent());
                    }
                    return true;
                }
                
                @Override // drags the selection or a trigger label, otherwise scrolls the background
                public void pan (InputEvent event, float x, float y, float deltaX, float deltaY)
                {
                    // Unlike tap and longPress, the event target is used here.
                    Actor targetActor = event.getTarget();
                    if (targetActor.getParent() instanceof EditInterface)
                    {
                        EditInterface targetEI = (EditInterface) targetActor.getParent();
                        // Dragging a selected interface moves the whole selection; trigger labels
                        // move only sideways, since only their x is tied to the trigger's
                        // distance.
                        if (selection.contains(targetEI, true))
                        {
                            for (EditInterface ei : selection)
                                ei.moveBy(deltaX, ei instanceof TriggerLabel ? 0 : deltaY);
                            notifyLevelChanged();
                        }
                        else if (selection.isEmpty() && targetEI instanceof TriggerLabel)
                        {
                            targetEI.moveBy(0, deltaY);
                            targetEI.setY(MathUtils.clamp(targetEI.getY(), 0, Gdx.graphics.getHeight() - ((Label) targetEI.represent)
                                    .getHeight()));
                        }
                        else
                            backgroundGA.pan(x, y, deltaX, deltaY);
                    }
                    else
                        backgroundGA.pan(x, y, deltaX, deltaY);
                }
            };
            // Same half-second long press as the background detector.
            editAGL.getGestureDetector().setLongPressSeconds(.5f);
            editInterfaces.addListener(editAGL);
        }
        editInterfaces.setName("Interfaces");
        
        // Add Room
        final TextButton addRoom = new TextButton("Add\nRoom", Gui.skin());
        {
            // Bottom-right corner; the obstacle and event buttons then line up to its left.
            addRoom.setSize(Gui.buttonSize(), Gui.buttonSize());
            addRoom.setPosition
                    (
                            Gdx.graphics.getWidth()
                                    - (addRoom.getWidth() + Gui.sparsity()),
                            Gui.sparsity()
                    );
            addRoom.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    final SelectBox<Background.Room> roomSB = new SelectBox<>(Gui.skin());
                    Array<Background.Room> rooms = new Array<>(Background.Room.values());
                    // Cages is offered only when the current room is cages; the box then starts on
                    // corridor, otherwise on the current room.
                    Background.Room previous = background.getCurrentRoom();
                    if (previous != Background.Room.cages)
                        rooms.removeValue(Background.Room.cages, true);
                    roomSB.setItems(rooms);
                    roomSB.setSelected(previous == Background.Room.cages ? Background.Room.corridor : previous);
                    GdxUtils.setAlignmentAll(roomSB, Align.center);
                    openWindow
                            (
                                    "Select Room", roomSB,
                                    confirmButton
                                            (
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run ()
                                                        {
                                                            // One pass: the room goes to the background and the
                                                            // level's room list in step, so no rebuild is
                                                            // needed.
                                                            for (byte i = 0; i < 1; i++)
                                                            {
                                                                background.addRoom(roomSB.getSelected());
                                                                track.getCurrentLevel().getRooms().add(roomSB.getSelected());
                                                                notifyLevelChanged();
                                                            }
                                                        }
                                                    }
                                            )
                            );
                }
            });
            levelTools.addActor(addRoom);
        }
        // Add Obstacle
        {
            Button addObstacle = new TextButton("Add\nObstacle", Gui.skin());
            addObstacle.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    final SelectBox<EntityManager.Obstacle.ObstacleType> obstacleSB = new SelectBox<>(Gui.skin());
                    // skip lightning bolts and types that cannot be created
                    Array<EntityManager.Obstacle.ObstacleType> options = new Array<>();
                    for (EntityManager.Obstacle.ObstacleType t : EntityManager.Obstacle.ObstacleType.values())
                    {
                        try
                        {
                            // getConstructor throws NoSuchMethodException rather than returning
                            // null when no public no-argument constructor exists, and a missing
                            // class in eDesc throws too; the catch drops such types from the list.
                            if (t != EntityManager.Obstacle.ObstacleType.lightningBolt
                                    && t.eDesc != null
                                    && t.eDesc.eClass.getConstructor() != null)
                                options.add(t);
                        }
                        catch (Exception ignore)
                        {
                        }
                    }
                    obstacleSB.setItems(options);
                    GdxUtils.setAlignmentAll(obstacleSB, Align.center);
                    openWindow
                            (
                                    "Select Obstacle", obstacleSB,
                                    confirmButton
                                            (
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run ()
                                                        {
                                                            EntityManager.Obstacle.ObstacleType selected = obstacleSB.getSelected();
                                                            try
                                                            {
                                                                // The obstacle starts in its base state with no
                                                                // variant set.
                                                                EntityManager.Obstacle obstacle = selected.eDesc.eClass.newInstance();
                                                                obstacle.stateID = 0;
                                                                obstacle.variant = null;
                                                                ObstacleEdit ei = new ObstacleEdit(obstacle);
                                                                ei.addToLevel(track.getCurrentLevel());
                                                                notifyLevelChanged();
                                                                editInterfaces.addActor(ei);
                                                                // It is selected before being centred:
                                                                // ObstacleEdit.positionChanged copies the interface
                                                                // position into the obstacle only while selected, so
                                                                // the centring and the scroll correction reach the
                                                                // obstacle.
                                                                selection.clear();
                                                                selection.add(ei);
                                                                GdxUtils.centerXY(ei);
                                                                // Centring places it in screen terms; subtracting
                                                                // the group offset turns that into the group's
                                                                // frame, so it appears in the middle of the current
                                                                // view.
                                                                ei.moveBy(-editInterfaces.getX(), 0);
                                                                ei.edit();
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                openExceptionWindow("Add " + selected + " Obstacle", e);
                                                            }
                                                        }
                                                    }
                                            )
                            );
                }
            });
            // At least a button wide, wider if the text needs it, and placed left of the last
            // levelTools child, the Add Room button.
            addObstacle.setSize(Math.max(Gui.buttonSize(), addObstacle.getPrefWidth()), Gui.buttonSize());
            addObstacle.setPosition
                    (
                            levelTools.getChildren().peek().getX() - (Gui.sparsity() + addObstacle.getWidth()),
                            levelTools.getChildren().peek().getY()
                    );
            levelTools.addActor(addObstacle);
        }
        // Add Trigger
        {
            Button addTrigger = new TextButton("Add\nEvent", Gui.skin());
            addTrigger.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    final SelectBox<TestTrack.Level.TriggerType> triggerSB = new SelectBox<>(Gui.skin());
                    Array<TestTrack.Level.TriggerType> triggers = new Array<>();
                    for (TestTrack.Level.TriggerType t : TestTrack.Level.TriggerType.values())
                    {
                        // Only types with both a trigger class and a label class can be created
                        // here.
                        if (t.tClass != null && t.lClass != null)
                            triggers.add(t);
                    }
                    triggerSB.setItems(triggers);
                    GdxUtils.setAlignmentAll(triggerSB, Align.center);
                    openWindow
                            (
                                    "Select Event", triggerSB,
                                    confirmButton
                                            (
                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run ()
                                                        {
                                                            TestTrack.Level.TriggerType selected = triggerSB.getSelected();
                                                            try
                                                            {
                                                                TestTrack.Level.Trigger t = selected.tClass.newInstance();
                                                                // Reflection with the enclosing screen first, as in
                                                                // buildLevel.
                                                                TriggerLabel el = (TriggerLabel) selected.lClass.getConstructor(TrackEditorScreen.class, selected.tClass).newInstance
                                                                        (TrackEditorScreen.this, t);
                                                                el.addToLevel(track.getCurrentLevel());
                                                                notifyLevelChanged();
                                                                editInterfaces.addActor(el);
                                                                GdxUtils.centerX(el);
                                                                el.moveBy(-editInterfaces.getX(), 0);
                                                                // Selected so that TriggerLabel.act turns the
                                                                // centred x into the trigger's distance.
                                                                selection.clear();
                                                                selection.add(el);
                                                                // applyEdit writes the label's widget values into
                                                                // the new trigger first, then edit() loads the
                                                                // widgets from the trigger and opens the form.
                                                                el.applyEdit();
                                                                el.edit();
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                openExceptionWindow("Add " + selected + " Event", e);
                                                            }
                                                        }
                                                    }
                                            )
                            );
                }
            });
            // Square, left of the obstacle button, at the height of the first levelTools child.
            addTrigger.setSize(Gui.buttonSize(), Gui.buttonSize());
            addTrigger.setPosition
                    (
                            levelTools.getChildren().peek().getX() - (Gui.sparsity() + addTrigger.getWidth()),
                            levelTools.getChildren().first().getY()
                    );
            levelTools.addActor(addTrigger);
        }
        // bots toggle
        final CheckBox hasBotsCheckBox = new CheckBox("", Gui.skin())
        {
            @Override
            public void act (float delta)
            {
                // The box mirrors the level every frame; because programmatic change events are
                // off, only user clicks reach the listener that writes hasBots.
                super.act(delta);
                setChecked(track.getCurrentLevel().hasBots);
                setText("Bots\n" + (isChecked() ? "On" : "Off"));
            }
        };
        {
            {
                // A copy of the skin's checkbox style with the label font, so the shared style is
                // not altered.
                CheckBox.CheckBoxStyle style = new CheckBox.CheckBoxStyle(Gui.skin().get(CheckBox.CheckBoxStyle.class));
                style.font = Gui.skin().get(Label.LabelStyle.class).font;
                hasBotsCheckBox.setStyle(style);
            }
            GdxUtils.setCheckboxImageSize(hasBotsCheckBox, Gui.buttonSizeSmall());
            hasBotsCheckBox.setProgrammaticChangeEvents(false);
            hasBotsCheckBox.addListener(new ChangeListener()
            {
                @Override
                public void changed (ChangeEvent event, Actor actor)
                {
                    track.getCurrentLevel().hasBots = hasBotsCheckBox.isChecked();
                    notifyLevelChanged();
                }
            });
            hasBotsCheckBox.align(Align.center);
            hasBotsCheckBox.setSize(Gui.buttonSize(), Gui.buttonSize());
            // Bottom-left corner; the speed controls sit above it.
            hasBotsCheckBox.setPosition(Gui.sparsity(), Gui.sparsity());
            hasBotsCheckBox.setName("Bots control");
            levelTools.addActor(hasBotsCheckBox);
        }
        // Speed controls
        {
            Group speedControls = new Group();
            final SquareButton addSpeed;
            speedControls.addActor(addSpeed = new SquareButton(Gui.instance().buttonStyles.plus));
            final SquareButton subtractSpeed;
            speedControls.addActor(subtractSpeed = new SquareButton(Gui.instance().buttonStyles.minus));
            final Label speedLabel = new Label("", Gui.skin());
            // Shows the level's spawn speed above the bots box with plus and minus to its right;
            // plus while speed + 1 stays within MAX_V, minus while speed - 1 stays above 0, so
            // minus hides at speed 1.
            final Runnable updateSpeedLabel = new Runnable()
            {
                @Override // updates size and position of increase/decrease buttons
                public void run ()
                {
                    speedLabel.setText("Speed: " + track.getCurrentLevel().spawnSpeed);
                    speedLabel.pack();
                    speedLabel.setPosition
                            (
                                    hasBotsCheckBox.getX(), hasBotsCheckBox.getY()
                                            + hasBotsCheckBox.getHeight() + Gui.sparsity()
                            );
                    addSpeed.setX(speedLabel.getX() + speedLabel.getWidth());
                    GdxUtils.centerY(addSpeed, speedLabel.getY(), speedLabel.getY() + speedLabel.getHeight());
                    subtractSpeed.setPosition(addSpeed.getX() + addSpeed.getWidth(), addSpeed.getY());
                    float speed = track.getCurrentLevel().spawnSpeed;
                    addSpeed.setVisible(speed + 1 <= TestTrack.Level.MAX_V);
                    subtractSpeed.setVisible(speed - 1 > 0);
                }
            };
            addSpeed.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    track.getCurrentLevel().spawnSpeed += 1;
                    notifyLevelChanged();
                    updateSpeedLabel.run();
                }
            });
            subtractSpeed.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    track.getCurrentLevel().spawnSpeed -= 1;
                    notifyLevelChanged();
                    updateSpeedLabel.run();
                }
            });
            addSpeed.setSize(addLevel.getSize());
            subtractSpeed.setSize(addSpeed.getSize());
            speedControls.addActor(addSpeed);
            speedControls.addActor(speedLabel);
            speedControls.addActor(subtractSpeed);
            updateSpeedLabel.run();
            speedControls.setName("Speed controls");
            levelTools.addActor(speedControls);
        }
        
//////////////////////////  Help window
        final Tree helpTree = new Tree(Gui.skin());
        {
            // Padding and spacing inside the help tree scale with the UI spacing.
            helpTree.setPadding(Gui.sparsity());
            helpTree.setYSpacing(Gui.sparsity() * 1.5f);
            {
                Label.LabelStyle ls = Gui.skin().get(Label.LabelStyle.class);
                LabelNode[] nodes =
                        {
                                GdxUtils.addAll
                                        (new LabelNode("Structure", ls), new LabelNode[]
                                                {
                                                        GdxUtils.addAll
                                                                (new LabelNode("Every Test Track " +
                                                                        "contains at least one Level.", ls), new LabelNode[]
                                                                        {
                                                                                new LabelNode(Utils.plural("Level") + " are made up of at least " +
                                                                                        Utils.amount("Tile", TestTrack.Level.MIN_TILES, true) + ".", ls)
                                                                        })
                                                }),
                                GdxUtils.addAll
                                        (new LabelNode("Tools", ls), new LabelNode[]
                                                {
                                                        GdxUtils.addAll
                                                                (new LabelNode("Up at the top are the " +
                                                                        "Test Track tools.", ls), new LabelNode[]
                                                                        {
                                                                                new LabelNode("To name your Test Track- use the Text Box in the top-left.", ls),
                                                                                new LabelNode(Utils.capitaliseFirst("press") + " the plus and minus " +
                                                                                        "buttons to increase or decrease the amount of " +
                                                                                        "lives " +
                                                                                        "the " +
                                                                                        "Player has.", ls),
                                                                                new LabelNode("To add a new Level- press the plus button.\n" +
                                                                                        "To delete the current one- press the minus button.\n" +
                                                                                        Utils.capitaliseFirst("use") + " the Select Box to " +
                                                                                        "navigate between different " +
                                                                                        Utils.plural("Level") + ".", ls),
                                                                                new LabelNode("To Save your changes- press the save button.", ls),
                                                                                new LabelNode("To Play your Test Track- press the play button.", ls)
                                                                        }),
                                                        GdxUtils.addAll
                                                                (new LabelNode("Down at the bottom are the Level tools.", ls), new LabelNode[]
                                                                        {
                                                                                new LabelNode("To add a new Event Trigger or Obstacle- press the button and " +
                                                                                        "select what type you'd like from the list.\n" +
                                                                                        "To edit a Event Trigger or Obstacle- press it.\n" +
                                                                                        "To move it around the Level- press and hold it to select it, then drag " +
                                                                                        "it.\n" +
                                                                                        "When selecting, press elements to select/deselect them.", ls),
                                                                                new LabelNode(Utils.capitaliseFirst("use") + " the plus and minus " +
                                                                                        "buttons to change the starting speed.", ls),
                                                                                new LabelNode("Toggle Bots in the level on or off with the \"" +
                                                                                        Utils.toSingleLine(hasBotsCheckBox.getText().toString()) + "\" button.",
                                                                                        ls),
                                                                                new LabelNode("To add a new Tile- press the \"" + Utils.toSingleLine
                                                                                        (addRoom.getText().toString()) + "\" button.\n" +
                                                                                        "To edit an existing Tile- press and hold the Tile you want to edit.", ls)
                                                                        })
                                                })
                        };
                GdxUtils.addAll(helpTree, nodes);
            }
            // The tree starts collapsed.
            helpTree.collapseAll();
            helpTree.addListener(new ClickListener()
            {
                @Override // re-lays out the help window after nodes are expanded or collapsed
                public void clicked (InputEvent event, float x, float y)
                {
                    // Expanding or collapsing changes the tree's size, so it is packed and the
                    // window rebuilt without fade or sound to fit.
                    helpTree.pack();
                    openWindow_(false, "Help", helpTree);
                }
            });
        }
        ClickListener helpCL = new ClickListener() // opens the help window
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                // Packed before opening so the window sizes to the current tree.
                helpTree.pack();
                openWindow
                        (
                                "Help", helpTree
                        );
            }
        };
        help.addListener(helpCL);
        // Welcome window, shown when firstTimeEditor is raised or every time with Config.moreInfo;
        // it is modal, its help button shares the help listener, and the other button has no
        // listener of its own and just closes it through the row.
        if (firstTimeEditor || Config.moreInfo)
        {
            firstTimeEditor = false;
            SquareButton alwaysHelp = new SquareButton(help.getStyle());
            alwaysHelp.addListener(helpCL);
            openTextWindow
                    (
                            "Behold- The Editor",
                            "Welcome to the Editor!\n" +
                                    "Here you can create your own " + Utils.plural("Level") + ".\n" +
                                    "Click the light-bulb button for help.",
                            alwaysHelp,
                            new TextButton("I don't need help!\n" +
                                    "I got big smart brain.", Gui.skin())
                    ).setModal(true);
        }
    }
    
    /**
     * Runs the track's fix() check; on failure it shows the first error plus a count of the rest
     * and returns false. With three errors: the first, then and 2 more.
     */
    private boolean tryFix (String workingOn)
    {
        if (track.fix())
            return true;
        else
        {
            Array<String> errs = track.errs();
            openFailureWindow
                    (
                            workingOn, errs.first() + (errs.size > 1 ?
                            "\n\n" + "and " + (errs.size - 1) + " more"
                    :
                            "")
                    );
            return false;
        }
    }
    
    /**
     * Saves the track under title. replacement is the title the track had before; it is put back
     * while the save waits on the user, and its file is deleted after a successful rename.
     */
    private void trySave (final String title, final String replacement)
    {
        try
        {
            // A clash is only checked when the title changes, so saving again under the same name
            // overwrites the track's own file.
            if (!title.equals(replacement)
                    && Const.Folder.levels.getChildHandle(title, Files.FileType.Local).exists())
            {
                TextButton overwrite = new TextButton("Overwrite\nexisting", Gui.skin());
                // Rename retries with an underscore appended, so a repeated clash offers another:
                // run, run_, run__.
                TextButton rename = new TextButton("Rename to\n\"" + title + "_" + "\"", Gui.skin());
                overwrite.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        // The existing file is deleted, so the clash check passes, and the track's
                        // file under its previous title is replaced as in any save.
                        TestTrack.delete(title);
                        trySave(title, replacement);
                    }
                });
                rename.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        trySave(title + "_", replacement);
                    }
                });
                String message = "file already exists with the name \"" + title + "\"";
                // Built-in tracks cannot be overwritten. On the desktop Internal resolves to the
                // same file as Local, which is the player's own track.
                FileHandle builtIn = Const.Folder.levels.getChildHandle(title, Files.FileType.Internal);
                if (builtIn.exists() && !builtIn.file().getAbsoluteFile().equals(
                        Const.Folder.levels.getChildHandle(title, Files.FileType.Local).file().getAbsoluteFile()))
                    openFailureWindow
                            (
                                    "save", message,
                                    rename
                            );
                else
                    openFailureWindow
                            (
                                    "save", message,
                                    overwrite, sneakySpacer(), rename
                            );
                // While the user chooses, the track keeps its previous title.
                track.setTitle(replacement);
            }
            else
            {
                // The version is raised before the title is set and the file written.
                track.increaseVersion();
                track.setTitle(title);
                FileHandle saved = track.save();
                // The file under the old title is deleted once the save has succeeded, so a
                // renamed track leaves no second copy and a failed save loses nothing.
                if (replacement != null && !replacement.equals(title))
                    TestTrack.delete(replacement);
                openSuccessWindow
                        (
                                "saved \"" + saved.nameWithoutExtension() + "\""
                        );
                // The field shows the title as stored, which may differ from what was typed, as
                // after a rename with an underscore.
                titleField.setText(track.getTitle());
                // hasSaved is set by an action queued on the stage, so it lands on the next stage
                // act, after this handler; a change event from the title field update above, if
                // one fires, cannot leave the track marked unsaved.
                ui.addAction
                        (
                                Actions.run(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        hasSaved = true;
                                    }
                                })
                        );
                track.unlockAll();
                track.saveProgress();
            }
        }
        catch (Exception e)
        {
            openExceptionWindow("save", e);
        }
    }
    
    @Override
    public void show ()
    {
        super.show();
        // Starts the editor's music track when shown.
        AudioManager.playTrack(AudioManager.Track.interference, false);
    }
    
    @Override
    protected void update (float delta)
    {
        // The running total drives obstacle animation timing and variant cycling.
        time += delta;
        super.update(delta);
    }
    
    @Override
    public boolean back ()
    {
        // Back with a window open just closes it. A window still fading has actions, so this
        // branch is skipped then and back goes on to the checks below.
        if (window.isVisible() && !window.hasActions())
        {
            closeWindow();
            return false;
        }
        // Unsaved changes ask first. On accept, hasSaved is set and back() is queued for the next
        // stage act instead of called here: called directly, the confirm window would still be
        // visible without actions and back() would only close it. Queued, the row listener has
        // already started the fade-out, so back() passes the window check and leaves.
        if (!hasSaved())
        {
            openConfirmWindow
                    (
                            "leave without saving",
                            new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    hasSaved = true;
                                    ui.addAction
                                            (
                                                    Actions.run(new Runnable()
                                                    {
                                                        @Override
                                                        public void run ()
                                                        {
                                                            back();
                                                        }
                                                    })
                                            );
                                }
                            }
                    );
            return false;
        }
        // Leaves for the previous screen with the spiral transition; true tells the caller back
        // was used to leave.
        ScreenManager.transitionInto
                (
                        prev,
                        ScreenManager.Transition.spiral_corners
                );
        return true;
    }
    
    @Override
    protected InputProcessor getInputProcessor ()
    {
        return ip;
    }
    
    @Override
    public Background getBackground ()
    {
        // Satisfies Background.Container with the editor's own background.
        return background;
    }
    
    /**
     * Actor that represents a target in the level,
     * which can be edited, removed or cloned.
     */
    private abstract class EditInterface<Target extends XMLSerializable, Represent extends Actor> extends Group implements Cloneable
    {
        final Target target;
        final Represent represent;
        final Table editorWidgets = new Table();
        // buttons
        final SquareButton deleteButton;
        final SquareButton cloneButton;
        /**
         * When true, touchUp moves the interface onto the meter round trip of its x after a drag.
         */
        boolean snapToMeters = false;
        /**
         * is true if an EditInterface is part of the selection List
         */
        private boolean selected = false;
        
        EditInterface (Target target, Represent representation)
        {
            this.target = target;
            represent = representation;
            // super.addActor is used because this class's own addActor throws.
            super.addActor(representation);
            GdxUtils.centerY(this);
            
            // The target's class name is appended to the default name.
            setName(getName() + " [" + target.getClass().getSimpleName() + "]");
            // Starts in the unselected, half-transparent colour.
            onSelectChange(false);
            
            deleteButton = new SquareButton(Gui.instance().buttonStyles.deleteStory);
            // Deleting asks for confirmation first; delete() runs on accept.
            deleteButton.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    openConfirmWindow
                            (
                                    "delete this " + getName(),
                                    new Runnable()
                                    {
                                        @Override
                                        public void run ()
                                        {
                                            delete();
                                        }
                                    }
                            );
                }
            });
            deleteButton.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    closeWindow();
                }
            });
            // A clone button only exists for Cloneable targets; otherwise it is null, which
            // openWindow_ skips.
            if (target instanceof Cloneable)
            {
                cloneButton = new SquareButton(Gui.instance().buttonStyles.clone);
                cloneButton.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        try
                        {
                            // The copy becomes the only selected interface.
                            EditInterface ei = EditInterface.this.clone();
                            selection.clear();
                            selection.add(ei);
                        }
                        catch (Exception e)
                        {
                            openExceptionWindow("clone " + getName(), e);
                        }
                    }
                });
            }
            else cloneButton = null;
        }
        
        /**
         * Default for subclasses whose target cannot be copied; clone() wraps this exception like
         * any other failure.
         */
        protected Target cloneTarget () throws CloneNotSupportedException
        {
            throw new CloneNotSupportedException(getName() + " Cloning not supported: Target must implement clone()");
        }
        
        @Override
        protected final EditInterface<Target, Represent> clone () throws CloneNotSupportedException
        {
            try
            {
                // Pending form values are written into the target first, so the copy includes
                // them.
                applyEdit();
                // The copy is built like the original: inner-class constructor with the enclosing
                // screen first, then getTargetClass(). For ObstacleEdit that is Obstacle.class,
                // the erased type of its O parameter; for trigger labels it is the trigger's
                // runtime class.
                EditInterface ei = getClass().getConstructor(TrackEditorScreen.class, getTargetClass()).newInstance
                        (TrackEditorScreen.this, cloneTarget());
                ei.addToLevel(track.getCurrentLevel());
                notifyLevelChanged();
                // The copy starts at the original's position, is added to the level and the group,
                // and the edit window closes.
                ei.setPosition(getX(), getY());
                editInterfaces.addActor(ei);
                TrackEditorScreen.this.closeWindow();
                return ei;
            }
            catch (Exception e)
            {
                // Any failure, reflective or not, is rethrown as CloneNotSupportedException with
                // the original as its cause.
                CloneNotSupportedException cnse = new CloneNotSupportedException();
                cnse.initCause(e);
                throw cnse;
            }
        }
        
        protected abstract Class<?> getTargetClass ();
        
        /**
         * Full colour() while selected; otherwise the same colour with alpha lowered by 0.5, so
         * white becomes alpha 0.5. The copy leaves the shared colour constants untouched.
         */
        void onSelectChange (boolean selected)
        {
            this.selected = selected;
            setColor(selected ? color() : color().cpy().sub(0, 0, 0, .5f));
        }
        
        boolean isSelected ()
        {
            return selected;
        }
        
        protected Color color ()
        {
            return Color.WHITE;
        }
        
        public abstract boolean addToLevel (TestTrack.Level level);
        
        protected abstract boolean removeFromLevel (TestTrack.Level level);
        
        protected void onEdit ()
        {
        }
        
        /**
         * Removes the interface from the group first, which also drops it from the selection, then
         * the data from the level; each failure shows its own error, and only a full success marks
         * the level changed.
         */
        final void delete () // do not override
        {
            String workingOn = "delete " + getName();
            if (!editInterfaces.removeActor(this))
                openErrorWindow(workingOn, "Could not remove interface from UI.");
            else if (!removeFromLevel(track.getCurrentLevel())) // cleanup
                openErrorWindow(workingOn, "Could not remove data from track");
            else
                notifyLevelChanged();
        }
        
        final void edit () // do not override
        {
            // onEdit loads the form; act(0) lets the self-updating labels set their text before
            // pack measures the table.
            onEdit();
            editorWidgets.act(0);
            editorWidgets.pack();
            openWindow
                    (
                            getName(), editorWidgets,
                            confirmButton
                                    (
                                            new Runnable()
                                            {
                                                @Override
                                                public void run ()
                                                {
                                                    // Confirming writes the form into the target and
                                                    // marks the level changed.
                                                    applyEdit();
                                                    notifyLevelChanged();
                                                }
                                            }
                                    ), closeButton(), deleteButton, cloneButton
                    
                    ).setModal(true);
        }
        
        protected abstract void applyEdit ();
        
        /**
         * Group.clear would also remove children, which this class refuses, so only actions and
         * listeners are cleared.
         */
        @Override
        public void clear ()
        {
            clearActions();
            clearListeners();
        }
        
        @Override
        public final boolean hasChildren ()
        {
            // represent is reported as every child.
            return true;
        }
        
        @Override
        public final Actor getChild (int index)
        {
            return represent;
        }
        
        /**
         * This and the other child methods below throw, so represent stays the only child.
         */
        @Override
        @Deprecated
        public void addActor (Actor actor)
        {
            throw new UnsupportedOperationException("Cannot add actor, EditInterfaces have only one child.");
        }
        
        @Override
        @Deprecated
        public void addActorAt (int index, Actor actor)
        {
            throw new UnsupportedOperationException("Cannot add actor, EditInterfaces have only one child.");
        }
        
        @Override
        @Deprecated
        public void addActorBefore (Actor actorBefore, Actor actor)
        {
            throw new UnsupportedOperationException("Cannot add actor, EditInterfaces have only one child.");
        }
        
        @Override
        @Deprecated
        public void addActorAfter (Actor actorAfter, Actor actor)
        {
            throw new UnsupportedOperationException("Cannot add actor, EditInterfaces have only one child.");
        }
        
        @Override
        @Deprecated
        public boolean removeActor (Actor actor)
        {
            throw new UnsupportedOperationException("EditInterface child cannot be removed.");
        }
        
        @Override
        @Deprecated
        public boolean removeActor (Actor actor, boolean unfocus)
        {
            throw new UnsupportedOperationException("EditInterface child cannot be removed.");
        }
        
        @Override
        @Deprecated
        public void clearChildren ()
        {
            throw new UnsupportedOperationException("EditInterface child cannot be removed.");
        }
        
        @Override
        @Deprecated
        public boolean swapActor (int first, int second)
        {
            throw new UnsupportedOperationException("EditInterface child cannot be changed.");
        }
        
        @Override
        @Deprecated
        public boolean swapActor (Actor first, Actor second)
        {
            throw new UnsupportedOperationException("EditInterface child cannot be changed.");
        }
    }
    
//////////////////////////  Triggers
    
    /**
     * @see TestTrack.Level.TriggerType
     */
    public abstract class TriggerLabel<T extends TestTrack.Level.Trigger> extends EditInterface<T, Label>
    {
        @SuppressWarnings("ConstantConditions")
        TriggerLabel (final T trigger)
        {
            super
                    (
                            trigger,
                            new Label("", Gui.skin())
                            {
                                @Override
                                public void draw (Batch batch, float parentAlpha)
                                {
                                    setColor(getParent() == null ? getColor() : getParent().getColor());
                                    super.draw(batch, parentAlpha);
                                }
                            }
                    );
            // The starting x is the trigger's distance in meters converted to screen units.
            setX(Gamemode.MeterToAbsolute(trigger.getM()));
            represent.setAlignment(Align.left);
            represent.setText(getLabelText());
            snapToMeters = true;
        }
        
        public String getLabelText ()
        {
            // Type name, distance and distance unit; subclasses add lines below.
            return target.type.name() + " " + target.getM() + Stats.Measure.distance.toString();
        }
        
        @SuppressWarnings("unchecked")
        protected final Class<T> getTargetClass ()
        {
            // The runtime class, which is the parameter type of each label subclass constructor,
            // as clone() needs.
            return (Class<T>) target.getClass();
        }
        
        @SuppressWarnings("unchecked")
        protected final T cloneTarget () throws CloneNotSupportedException
        {
            return (T) target.clone();
        }
        
        /**
         * Always reports success.
         */
        public final boolean addToLevel (TestTrack.Level level)
        {
            level.addTrigger(target);
            return true;
        }
        
        protected final boolean removeFromLevel (TestTrack.Level level)
        {
            return level.removeTrigger(target);
        }
        
        @Override
        public void act (float delta) // updates text and position
        {
            // Text is rebuilt and repacked each frame so form edits show on the label straight
            // away.
            represent.setText(getLabelText());
            represent.pack();
            // position is master if selected, otherwise the trigger's distance
            if (isSelected())
                target.setM(Gamemode.AbsoluteToMeter(getX()));
            else
                setX(Gamemode.MeterToAbsolute(target.getM()));
            super.act(delta);
        }
        
        protected final Color color ()
        {
            // Cyan for the first trigger type, shading to blue for the last. With 5 types, ordinal
            // 2 mixes them half and half.
            return Color.CYAN.cpy().lerp(Color.BLUE, (float) target.type.ordinal() / (TestTrack.Level.TriggerType.values().length - 1));
        }
        
        public final String getName ()
        {
            // Name from the trigger type; also the window title in edit().
            return target.type.toString();
        }
    }
    
    /**
     * Rejects the dot, both path separators and the characters : * ? " < > |, so a title typed
     * here can be used as a file name; the description area uses it too.
     */
    private static class ValidFileNameFilter implements TextField.TextFieldFilter
    {
        @Override
        public boolean acceptChar (TextField textField, char key)
        {
            // includes path separators '\\'||'/'
            return key != '.'
                    && key != '\\'
                    && key != '/'
                    && key != ':'
                    && key != '*'
                    && key != '?'
                    && key != '"'
                    && key != '<'
                    && key != '>'
                    && key != '|';
        }
    }
    
    /**
     * Enter hides the on-screen keyboard.
     */
    private static class CloseKeyboardListener implements TextField.TextFieldListener
    {
        @Override
        public void keyTyped (TextField textField, char c)
        {
            if (c == '\n')
                textField.getOnscreenKeyboard().show(false);
        }
    }
    
    /**
     * Keeps a field numeric after each digit, minus or dot. The character has already been
     * inserted when keyTyped runs; filtered is the text with that character, just left of the
     * cursor, taken out again.
     */
    private static final class NumberOnlyListener extends CloseKeyboardListener
    {
        private final boolean hasNegative, isFloat;
        
        NumberOnlyListener (boolean hasNegative, boolean isFloat)
        {
            super();
            this.hasNegative = hasNegative;
            this.isFloat = isFloat;
        }
        
        @Override
        public void keyTyped (TextField textField, char c)
        {
            super.keyTyped(textField, c);
            if (Character.isDigit(c) || c == '-' || c == '.')
            {
                // Typing - at the end of 12 gives 12-, filtered 12, and later -12 with the cursor
                // after the minus. Typing a second dot into 1.5 gives 1.5., and since filtered
                // still holds a dot the field goes back to 1.5.
                String filtered = textField.getText().substring(0, textField.getCursorPosition() - 1)
                        + textField.getText().substring(textField.getCursorPosition());
                // Anything typed in front of a leading minus is undone: typing 3 at the start of
                // -12 gives 3-12 and is put back to -12.
                if (textField.getCursorPosition() == 1 && textField.getText().length() > 1 && textField.getText()
                        .charAt(1) == '-')
                    textField.setText(filtered);
                // A minus is refused when negatives are not allowed or the text already had one; a
                // dot when decimals are not allowed or the text already had one.
                if ((c == '-' && textField.getText().lastIndexOf('-') != -1 && (!hasNegative || filtered
                        .lastIndexOf('-') != -1)) ||
                        (c == '.' && textField.getText().lastIndexOf('.') != -1 && (!isFloat || filtered
                                .lastIndexOf('.') != -1)))
                { // no double . or -
                    textField.setText(filtered);
                    return;
                }
                // A minus typed anywhere is moved to the front, or dropped when negatives are off,
                // and the cursor set after it.
                if (c == '-')
                {
                    textField.setText((hasNegative ? "-" : "") + filtered);
                    textField.setCursorPosition(1);
                }
            }
        }
    }
    
    /**
     * A {@link TestTrack.Level.ChangeSpeedTrigger}'s label.<br>
     * Shows the speed, update time and mode.<br>
     */
    public final class ChangeSpeedTriggerLabel extends TriggerLabel<TestTrack.Level.ChangeSpeedTrigger>
    {
        /**
         * Form fields: mode select, speed value, duration in seconds.
         */
        private final TextField VField = new TextField("", Gui.skin());
        private final TextField durationField = new TextField("", Gui.skin());
        private final SelectBox<String> modeSB = new SelectBox<>(Gui.skin());
        
        public ChangeSpeedTriggerLabel (TestTrack.Level.ChangeSpeedTrigger trigger)
        {
            super(trigger);
            final Label overLabel = new Label("over", Gui.skin()), secondsLabel = new Label("seconds", Gui.skin());
            // Speed may be negative and fractional, up to 3 characters; duration is unsigned.
            VField.setTextFieldListener(new NumberOnlyListener(true, true));
            VField.setAlignment(Align.center);
            VField.setMaxLength(3);
            durationField.setTextFieldListener(new NumberOnlyListener(false, true));
            durationField.setAlignment(Align.center);
            durationField.setMaxLength(5); // max [xy.ZW]
            modeSB.setItems("increase speed by", "set speed to");
            GdxUtils.setAlignmentAll(modeSB, Align.left);
            Table header = new Table(), durationTable = new Table();
            header.add(modeSB).padRight(Gui.sparsity()); // mode comes first
            header.add(VField).fillX();
            durationTable.add(overLabel).padRight(Gui.sparsity());
            durationTable.add(durationField).growX().padRight(Gui.sparsity());
            durationTable.add(secondsLabel);
            editorWidgets.add(header).spaceBottom(Gui.sparsity()).row();
            editorWidgets.add(durationTable);
        }
        
        @Override
        public void onEdit ()
        {
            VField.setText("" + target.getVF());
            durationField.setText
                    (
                            "" + target.getDuration()
                    );
            modeSB.setSelectedIndex(target.isAdd() ? 0 : 1);
        }
        
        @Override
        public void applyEdit ()
        {
            // Index 0 means add and 1 means set; any other index keeps the current mode.
            target.setAdd(modeSB.getSelectedIndex() == 0
                                  || (modeSB.getSelectedIndex() != 1 && target.isAdd())
            );
            try
            {
                // Each field is parsed on its own; a bad value shows an exception window and
                // leaves that value unchanged, while the other field is still applied.
                target.setVF(Float.parseFloat(VField.getText()));
            }
            catch (NumberFormatException e)
            {
                openExceptionWindow("Edit", e);
            }
            try
            {
                float newUpdateTime = Float.parseFloat(durationField.getText());
                // Float.parseFloat accepts NaN and Infinity, and 9e99 overflows to Infinity, so
                // these are refused here.
                if (Float.isNaN(newUpdateTime) || Float.isInfinite(newUpdateTime))
                    openErrorWindow("Undefined value in duration field");
                else
                    target.setDuration(newUpdateTime);
            }
            catch (NumberFormatException e)
            {
                openExceptionWindow("Edit", e);
            }
        }
        
        public String getLabelText ()
        {
            // Adds speed, duration and mode to the base text.
            return super.getLabelText() + "\nV: " + target.getVF() + Stats.Measure.speed
                    + " duration: " + target.getDuration() + Stats.Measure.time + "\n" +
                    "mode: " + (target.isAdd() ? "add" : "set");
        }
    }
    
    /**
     * A {@link TestTrack.Level.ChangeTrackTrigger}'s label.<br>
     * Shows track that will play.<br>
     */
    public final class ChangeTrackTriggerLabel extends TriggerLabel<TestTrack.Level.ChangeTrackTrigger>
    {
        private final SelectBox<AudioManager.Track> trackSB = new SelectBox<>(Gui.skin());
        
        public ChangeTrackTriggerLabel (TestTrack.Level.ChangeTrackTrigger trigger)
        {
            super(trigger);
            Label label = new Label("Track", Gui.skin());
            // Offers only AudioManager.validTracks.
            trackSB.setItems(AudioManager.validTracks());
            GdxUtils.setAlignmentAll(trackSB, Align.center);
            editorWidgets.add(label).height(label.getPrefHeight()).center().align(Align.left).padRight(Gui.sparsity());
            editorWidgets.add(trackSB).
                    size(trackSB.getPrefWidth(), trackSB.getPrefHeight())
                    .center()
                    .row();
        }
        
        @Override
        public void onEdit ()
        {
            // The box shows the trigger's track; applyEdit writes the choice back.
            trackSB.setSelected(target.getTrack());
        }
        
        @Override
        public void applyEdit ()
        {
            target.setTrack(trackSB.getSelected());
        }
        
        public String getLabelText ()
        {
            return super.getLabelText()
                    + "\nTrack: \"" + target.getTrack().name() + "\"";
        }
    }
    
    /**
     * A {@link TestTrack.Level.DialogTrigger}'s label.<br>
     * Edits the {@link DialogManager.Transmission}s of a dialog.
     */
    public final class DialogTriggerLabel extends TriggerLabel<TestTrack.Level.DialogTrigger>
    {
        final SquareButton removeTn = new SquareButton(Gui.instance().buttonStyles.minus),
                addTn = new SquareButton(Gui.instance().buttonStyles.plus);
        private final SelectBox<String> tnSB = new SelectBox<>(Gui.skin());
        private final Label total = new Label("", Gui.skin());
        private final SelectBox<DialogManager.Transmission.Transmitter> trSB = new SelectBox<>(Gui.skin());
        private final SelectBox<DialogManager.Transmission.Expression> exSB = new SelectBox<>(Gui.skin());
        private final Image icon = new Image();
        private final Array<DialogManager.Transmission> broadcast = new Array<>();
        /**
         * Icon of the selected box, from its transmitter and expression.
         */
        private final Runnable updateIcon = new Runnable()
        {
            @Override
            public void run ()
            {
                icon.setDrawable(broadcast.get(tnSB.getSelectedIndex()).icon());
            }
        };
        private TextArea textArea;
        
        public DialogTriggerLabel (TestTrack.Level.DialogTrigger trigger)
        {
            super(trigger);
            // One empty box so the selectors have something to point at before onEdit.
            broadcast.add(new DialogManager.Transmission());
            textArea = new TextArea("", Gui.skin());
            // Own style copy, so changes to it leave the skin's shared style alone.
            textArea.setStyle(new TextField.TextFieldStyle(textArea.getStyle()));
            textArea.setTextFieldFilter
                    (
                            new TextField.TextFieldFilter()
                            {
                                @Override
                                public boolean acceptChar (TextField textField, char key)
                                {
                                    return key != '/' && key != '"' && key != '<' && key != '>';
                                }
                            }
                    );
            textArea.setTextFieldListener
                    (
                            new TextField.TextFieldListener()
                            {
                                @Override
                                public void keyTyped (TextField textField, char c)
                                {
                                    if (c == '\n')
                                        textField.getOnscreenKeyboard().show(false);
                                }
                            }
                    );
            textArea.addListener
                    (
                            new ChangeListener()
                            {
                                @Override
                                public void changed (ChangeEvent event, Actor actor)
                                {
                                    // Typed text is stored through toClean; loading a box uses
                                    // toDirty for display.
                                    broadcast.get(tnSB.getSelectedIndex()).text = DialogManager.Transmission.toClean
                                            (textArea.getText());
                                }
                            }
                    );
            textArea.setMaxLength(254);
            textArea.setAlignment(Align.topLeft);
            // Setting the text when a box is loaded fires this listener too, writing the loaded
            // text back into the same box.
            textArea.setProgrammaticChangeEvents(true); // text change through code should work
            trSB.setItems(DialogManager.Transmission.Transmitter.values());
            GdxUtils.setAlignmentAll(trSB, Align.center);
            trSB.addListener
                    (
                            new ChangeListener() // for icon display
                            {
                                @Override
                                public void changed (ChangeEvent event, Actor actor)
                                {
                                    // Changing the transmitter writes it into the selected box and
                                    // refreshes the icon.
                                    broadcast.get(tnSB.getSelectedIndex()).transmitter =
                                            trSB.getSelected();
                                    updateIcon.run();
                                }
                            });
            exSB.setItems(DialogManager.Transmission.Expression.values());
            GdxUtils.setAlignmentAll(exSB, Align.center);
            exSB.addListener
                    (
                            new ChangeListener()
                            {
                                @Override
                                public void changed (ChangeEvent event, Actor actor)
                                {
                                    broadcast.get(tnSB.getSelectedIndex()).expression =
                                            exSB.getSelected();
                                    updateIcon.run();
                                }
                            }
                    );
            final Table icon_sb_nav = new Table(Gui.skin()), line_nav = new Table(Gui.skin());
            // Relabels the box select Box 1 to Box n with of n after it, resizes their cells and
            // hides minus when one box is left.
            final Runnable updateTnNav = new Runnable()
            {
                @Override
                public void run ()
                {
                    int boxAmount = broadcast.size;
                    String[] items = new String[boxAmount];
                    for (byte i = 0; i < boxAmount; i++)
                    {
                        items[i] = "Box " + (i + 1);
                    }
                    tnSB.setItems(items);
                    total.setText(" of " + broadcast.size);
                    icon_sb_nav.getCell(tnSB).width(tnSB.getPrefWidth()).fillX();
                    icon_sb_nav.getCell(total).width(total.getPrefWidth()).fillX();
                    removeTn.setVisible(broadcast.size > 1);
                }
            };
            tnSB.addListener
                    (
                            new ChangeListener()
                            {
                                @Override
                                public void changed (ChangeEvent event, Actor actor)
                                {
                                    updateTnNav.run();
                                    // A new selection loads its box into the widgets; the
                                    // transmitter change is fired by hand so the icon updates even
                                    // when the transmitter is the same as before.
                                    trSB.setSelected(broadcast.get(tnSB.getSelectedIndex()).transmitter);
                                    trSB.fire(new ChangeEvent());
                                    exSB.setSelected(broadcast.get(tnSB.getSelectedIndex()).expression);
                                    textArea.setText(DialogManager.Transmission.toDirty(broadcast.get(tnSB
                                            .getSelectedIndex()).text));
                                }
                            }
                    );
            GdxUtils.setAlignmentAll(tnSB, Align.center);
            removeTn.addListener
                    (
                            new ClickListener()
                            {
                                @Override
                                public void clicked (InputEvent event, float x, float y)
                                {
                                    // Removes the selected box, then selects the same index or the
                                    // new last one. With three boxes and the third selected, two
                                    // remain and Box 2 is selected.
                                    broadcast.removeIndex(tnSB.getSelectedIndex());
                                    int updatedIndex = tnSB.getSelectedIndex();
                                    updateTnNav.run();
                                    tnSB.setSelectedIndex(Math.min(broadcast.size - 1, updatedIndex));
                                }
                            }
                    );
            addTn.addListener
                    (
                            new ClickListener()
                            {
                                @Override
                                public void clicked (InputEvent event, float x, float y)
                                {
                                    // A new box copies the transmitter and expression of the
                                    // selected one with empty text and becomes selected.
                                    DialogManager.Transmission previous = broadcast.get(tnSB.getSelectedIndex());
                                    broadcast.add(new DialogManager.Transmission(previous.transmitter,
                                            previous.expression, ""));
                                    updateTnNav.run();
                                    tnSB.setSelectedIndex(broadcast.size - 1);
                                }
                            }
                    );
            icon_sb_nav.add(removeTn).size(tnSB.getPrefHeight() * 1.5f).padRight(Gui.sparsity());
            icon_sb_nav.add(tnSB);
            icon_sb_nav.add(total);
            icon_sb_nav.add(addTn).size(tnSB.getPrefHeight() * 1.5f).padLeft(Gui.sparsity()).row();
            updateTnNav.run();
            // Loads the first box into the widgets.
            tnSB.fire(new ChangeListener.ChangeEvent());
            // Icon cell sized from the dialogue screen's end scale divided by 1.5.
            line_nav.add(icon)
                    .size
                            (icon.getPrefWidth() * DialogManager.DialogueScreen.endScale() / 1.5f,
                                    icon.getPrefHeight() * DialogManager.DialogueScreen.endScale() / 1.5f)
                    .center().padBottom(Gui.sparsity()).row();
            line_nav.add(trSB).center().fillX().padBottom(Gui.sparsity()).row();
            line_nav.add(exSB).center().fillX().row();
            // bottom bar
            {
                Table bottom = new Table(Gui.skin());
                bottom.add(new Label("Special characters: ", Gui.skin()));
                // One button per special token; pressing it pastes the token's value, in display
                // form, at the text area's cursor. Colours run from yellow for the first token to
                // red for the last.
                for (final DialogManager.SpecialTokens token : DialogManager.SpecialTokens.values())
                {
                    TextButton paste = new TextButton(token.name(), Gui.skin());
                    paste.addListener(new ClickListener()
                    {
                        @Override
                        public void clicked (InputEvent event, float x, float y)
                        {
                            GdxUtils.paste(textArea, DialogManager.Transmission.toDirty("" + token.value));
                        }
                    });
                    paste.getLabel().setColor(new Color(Color.YELLOW)
                            .lerp(Color.RED,
                                    (float) token.ordinal() / (DialogManager.SpecialTokens.values().length - 1)));
                    bottom.add(paste).width(paste.getPrefWidth()).padLeft(Gui.sparsity());
                }
                editorWidgets.add(bottom).center().expandX().colspan(2).padBottom(Gui.sparsity()).row();
            }
            editorWidgets.add(line_nav).center().padRight(Gui.sparsity()).padBottom(Gui.sparsity());
            editorWidgets.add(textArea).expandX().fill().padBottom(Gui.sparsity()).row();
            editorWidgets.add(icon_sb_nav).center().colspan(2).row();
        }
        
        @Override
        public void onEdit ()
        {
            // The working list is refilled with copies of the trigger's boxes each time the
            // editor opens, dropping edits made without confirming. An empty dialog gets one
            // empty box, as in the constructor.
            broadcast.clear();
            for (DialogManager.Transmission t : target.broadcast)
                broadcast.add(new DialogManager.Transmission(t.transmitter, t.expression, t.text));
            if (broadcast.size == 0) broadcast.add(new DialogManager.Transmission());
            tnSB.setSelectedIndex(0); // triggers the listener
        }
        
        @Override
        public void applyEdit ()
        {
            // The trigger's list is replaced by the working boxes themselves.
            target.broadcast.clear();
            target.broadcast.addAll(broadcast);
        }
        
        public String getLabelText ()
        {
            // [empty], 1 box, or n boxes.
            return super.getLabelText()
                    + "\n" + (target.broadcast.size == 0 ? "[empty]" :
                    ("" + target.broadcast.size) + " box"
                            + (target.broadcast.size > 1 ? "es" : ""));
        }
    }
    
    /**
     * A {@link TestTrack.Level.EntityPatternTrigger}'s label.<br>
     * Shows Pattern that will be generated.<br>
     */
    public final class EntityPatternTriggerLabel extends TriggerLabel<TestTrack.Level.EntityPatternTrigger>
    {
        /**
         * Form for a pattern trigger: pattern, size and room variant, plus a button that turns the
         * pattern into separate obstacles.
         */
        private final SelectBox<GenerationManager.Pattern>
                patternSB = new SelectBox<>(Gui.skin());
        private final SelectBox<String>
                variantSB = new SelectBox<>(Gui.skin());
        private final TextField sizeField = new TextField("", Gui.skin());
        
        public EntityPatternTriggerLabel (TestTrack.Level.EntityPatternTrigger trigger)
        {
            super(trigger);
            final Label
                    pattern_label = new Label("Pattern", Gui.skin()),
                    size_label = new Label("", Gui.skin()),
                    variant_label = new Label("Variant", Gui.skin());
            {
                patternSB.setItems(GenerationManager.Pattern.values());
                GdxUtils.setAlignmentAll(patternSB, Align.center);
                patternSB.addListener
                        (
                                new ChangeListener()
                                {
                                    @Override
                                    public void changed (ChangeEvent event, Actor actor)
                                    {
                                        // The size label shows the selected pattern's max size;
                                        // the event is fired once so it is filled from the start.
                                        size_label.setText
                                                ("Size [Max " + patternSB.getSelected().max_size
                                                        + "]");
                                    }
                                }
                        );
                patternSB.fire(new ChangeListener.ChangeEvent());
            }
            {
                sizeField.setAlignment(Align.center);
                sizeField.setMaxLength(5);
                // Size takes digits only, no sign or dot.
                sizeField.setTextFieldListener(new NumberOnlyListener(false, false));
            }
            {
                // Auto, then every room except cages. applyEdit maps index 0 to null and index i
                // to Room.values()[i]; onEdit selects by the variant's ordinal.
                Array<String> options = Array.with("Auto");
                for (Background.Room r : Background.Room.values())
                {
                    if (r != Background.Room.cages)
                        options.add(Utils.capitaliseFirst(r.name()));
                }
                variantSB.setItems(options);
                GdxUtils.setAlignmentAll(variantSB, Align.center);
            }
            editorWidgets.add(pattern_label).height(pattern_label.getPrefHeight()).align(Align.left).padRight
                    (Gui.sparsity()).padBottom(Gui.sparsity());
            editorWidgets.add(patternSB).fill().padBottom(Gui.sparsity()).row();
            editorWidgets.add(size_label).height(size_label.getPrefHeight()).align(Align.left).padRight(Gui.sparsity());
            editorWidgets.add(sizeField).fill().row();
            editorWidgets.add(variant_label).height(variant_label.getPrefHeight()).align(Align.left).padRight
                    (Gui.sparsity()).padBottom(Gui.sparsity());
            editorWidgets.add(variantSB).fill().padBottom(Gui.sparsity()).row();
            TextButton convert = new TextButton("Convert to Obstacles", Gui.skin());
            convert.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    openConfirmWindow("Convert this pattern into separated Obstacles", new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            // Pending form values are applied, then the pattern is generated into
                            // obstacles, each wrapped in an interface and set to its base state.
                            applyEdit();
                            Array<EntityManager.Obstacle> obstacles = GenerationManager.generate
                                    (target.getPattern(), target.getSize(), target.getVariant());
                            Array<ObstacleEdit> edits = new Array<>();
                            // lowestX starts at the screen width, so it drops only for obstacles
                            // left of the right screen edge.
                            float lowestX = Gdx.graphics.getWidth();
                            for (EntityManager.Obstacle obstacle : obstacles)
                            {
                                try
                                {
                                    edits.add(new ObstacleEdit(obstacle));
                                    obstacle.setState(0); // base state
                                    lowestX = Math.min(lowestX, obstacle.getX());
                                }
                                catch (CloneNotSupportedException e)
                                {
                                    // If any interface cannot be made, nothing is converted and
                                    // the pattern stays.
                                    openExceptionWindow
                                            (
                                                    "Create interface for " +
                                                            obstacle.getClass().getSimpleName(),
                                                    e
                                            );
                                    edits.clear();
                                    return;
                                }
                            }
                            // The pattern label is deleted, which marks the level changed, and the
                            // obstacles are added to the level, the group and the selection.
                            delete();
                            selection.clear();
                            if (!edits.isEmpty())
                            {
                                for (ObstacleEdit edit : edits)
                                {
                                    edit.addToLevel(track.getCurrentLevel());
                                    editInterfaces.addActor(edit);
                                    // Selected before moving, so positionChanged passes each move
                                    // to the obstacle. The moves put the leftmost obstacle at the
                                    // label's x: label at 400, obstacles at 1000 and 1150, lowestX
                                    // 1000, so they land at 400 and 550.
                                    selection.add(edit);
                                    edit.moveBy(getX(), 0);
                                    edit.moveBy(-lowestX, 0);
                                }
                            }
                        }
                    });
                }
            });
            // Drawn at a quarter alpha.
            convert.getColor().a = .25f;
            editorWidgets.add(convert).center().colspan(2).padTop(Gui.sparsity() * 3);
        }
        
        @Override
        public void onEdit ()
        {
            patternSB.setSelected(target.getPattern());
            // No variant selects Auto.
            variantSB.setSelectedIndex(target.getVariant() == null ? 0 : target.getVariant().ordinal());
            sizeField.setText("" + target.getSize());
        }
        
        @Override
        public void applyEdit ()
        {
            target.setPattern(patternSB.getSelected());
            target.setVariant(variantSB.getSelectedIndex() == 0 ? null
                                      : Background.Room.values()[variantSB.getSelectedIndex()]);
            try
            {
                // Byte.parseByte rejects values above 127 and empty text, and then the size is
                // kept: 300 changes nothing.
                target.setSize(Byte.parseByte(sizeField.getText()));
            }
            catch (NumberFormatException ignore)
            {
            } // do not change
        }
        
        public String getLabelText ()
        {
            // Adds pattern, size and, when set, variant.
            return super.getLabelText() + "\n" +
                    "Pattern: " + target.getPattern() + " (" + target.getSize() + ")"
                    + (target.getVariant() != null ? ("\nVariant: " + target.getVariant()) : "");
        }
    }
    
//////////////////////////  Obstacles
    
    /**
     * Edit interface of an {@link EntityManager.Obstacle}, represented by its animation.<br>
     */
    public final class ObstacleEdit<O extends EntityManager.Obstacle> extends EditInterface<O, AnimationActor>
    {
        final SelectBox<String> variantSB = new SelectBox<>(Gui.skin());
        /**
         * Field initialisers run after the super constructor has stored target, so cloneTarget can
         * copy it here; this is why the constructor declares CloneNotSupportedException.
         */
        final O tmp = cloneTarget();
        
        public ObstacleEdit (final O obstacle)
                throws CloneNotSupportedException
        {
            super
                    (
                            obstacle,
                            new AnimationActor()
                    );
            if (target.stateID == -1)
                target.setState(0); // an actor can't edit non-initialised animations (or animate non-existing ones)
            
            // The interface sits where the obstacle is, and the animation takes the size from the
            // obstacle's description.
            setPosition(target.getX(), target.getY());
            represent.setSize(target.eDesc.w, target.eDesc.h);
            // Each table re-sizes its own cell in the form every frame, so the window layout
            // follows labels whose text changes length.
            final Table stateControls = new Table()
            {
                @Override
                public void act (float delta)
                {
                    super.act(delta);
                    editorWidgets.getCell(this).size(getPrefWidth(), getPrefHeight());
                }
            };
            final Table xyControls = new Table()
            {
                @Override
                public void act (float delta)
                {
                    super.act(delta);
                    editorWidgets.getCell(this).size(getPrefWidth(), getPrefHeight());
                }
            };
            // State buttons appear only when states 0 and 1 both have animations.
            if (tmp.getStateAnimation(0) != null && tmp.getStateAnimation(1) != null)
            {
                final SquareButton increaseState = new SquareButton(Gui.instance().buttonStyles.plus),
                        decreaseState = new SquareButton(Gui.instance().buttonStyles.minus);
                increaseState.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        tmp.stateID += 1;
                    }
                });
                decreaseState.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        tmp.stateID -= 1;
                    }
                });
                stateControls.add
                        (new Label("State:", Gui.skin())).left().padRight(Gui.sparsity());
                stateControls.add
                        (
                                new Label("", Gui.skin())
                                {
                                    @Override
                                    public void act (float delta)
                                    {
                                        super.act(delta);
                                        // Shows base [0], dead [1], or just [n] for higher states.
                                        int state = tmp.stateID;
                                        setText
                                                (
                                                        (state == 0 ? "base "
                                                                : (state == 1 ? "dead " : ""))
                                                                + '[' + state + ']'
                                                );
                                        pack();
                                        stateControls.getCell(this).size(getWidth(), getHeight());
                                        int next = state + 1;
                                        // Plus is shown only when the next state has an animation,
                                        // looked up with the variant, or corridor when none is
                                        // set, for variant types; minus while the state is above
                                        // 0.
                                        increaseState.setVisible(
                                                (target.oType.useVariants
                                                         ? target.getStateAnimation
                                                         (next, target.variant == null
                                                                     ? Background.Room.corridor
                                                                     : target.variant
                                                         )
                                                         : target.getStateAnimation(next)) != null);
                                        decreaseState.setVisible(state - 1 >= 0);
                                    }
                                }
                        ).expandX().center().padRight(Gui.sparsity());
                stateControls.add
                        (increaseState).size(Gui.buttonSizeSmall());
                stateControls.add
                        (decreaseState).size(Gui.buttonSizeSmall());
                stateControls.row();
            }
            if (target.oType.useVariants)
            {
                Array<String> options = Array.with("Auto");
                for (final Background.Room r : Background.Room.values())
                {
                    if (r != Background.Room.cages)
                        options.add(Utils.capitaliseFirst(r.name()));
                }
                variantSB.setItems(options);
                GdxUtils.setAlignmentAll(variantSB, Align.center);
                // Choosing writes the variant into tmp: index 0 is none, index i is
                // Room.values()[i].
                variantSB.addListener(new ChangeListener()
                {
                    @Override
                    public void changed (ChangeEvent event, Actor actor)
                    {
                        //noinspection ConstantConditions,NumericCastThatLosesPrecision,EnhancedSwitchMigration
                        tmp.variant = variantSB.getSelectedIndex() == 0 ? null
                                              : Background.Room.values()[(byte) variantSB.getSelectedIndex()];
                    }
                });
                stateControls.add(new Label("Variant:", Gui.skin())).left().padRight(Gui.sparsity());
                stateControls.add(variantSB).fillX().colspan(3).padRight(Gui.sparsity());
                stateControls.row();
            }
            final SquareButton increaseGravity = new SquareButton(Gui.instance().buttonStyles.plus),
                    decreaseGravity = new SquareButton(Gui.instance().buttonStyles.minus);
            increaseGravity.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    // Gravity steps by 1 on the side away from zero and 0.25 toward it, rounded to
                    // two decimals: up from 0.5 gives 1.5, up from -1 gives -0.75; down from 0.5
                    // gives 0.25, down from 0 gives -1.
                    tmp.gravity = Utils.round(tmp.gravity
                                                      + (tmp.gravity >= 0 ? 1 : .25f), 2);
                }
            });
            decreaseGravity.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    tmp.gravity = Utils.round(tmp.gravity
                                                      - (tmp.gravity <= 0 ? 1 : .25f), 2);
                }
            });
            stateControls.add(new Label("Gravity:", Gui.skin())).left().padRight(Gui.sparsity());
            stateControls.add
                    (
                            new Label("", Gui.skin())
                            {
                                @Override
                                public void act (float delta)
                                {
                                    super.act(delta);
                                    setText("" + tmp.gravity);
                                    pack();
                                    stateControls.getCell(this).size(getWidth(), getHeight());
                                }
                            }
                    ).expandX().center().padRight(Gui.sparsity());
            stateControls.add(increaseGravity).size(Gui.buttonSizeSmall());
            stateControls.add(decreaseGravity).size(Gui.buttonSizeSmall());
            stateControls.row();
            
            final SquareButton increaseBounce = new SquareButton(Gui.instance().buttonStyles.plus),
                    decreaseBounce = new SquareButton(Gui.instance().buttonStyles.minus);
            increaseBounce.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    float f = tmp.bounceFactor;
                    // Bounce steps by 0.5 away from zero and 0.1 toward it, rounded to one
                    // decimal: down from 1.0 gives 0.9, down from 0 gives -0.5, up from -0.5 gives
                    // -0.4.
                    tmp.bounceFactor = Utils.round(f
                                                           + (f >= 0 ? .5f : .1f), 1);
                }
            });
            decreaseBounce.addListener(new ClickListener()
            {
                @Override
                public void clicked (InputEvent event, float x, float y)
                {
                    float f = tmp.bounceFactor;
                    tmp.bounceFactor = Utils.round(f
                                                           - (f <= 0 ? .5f : .1f), 1);
                }
            });
            stateControls.add(new Label("Bounce:", Gui.skin())).left().padRight(Gui.sparsity());
            stateControls.add
                    (
                            new Label("", Gui.skin())
                            {
                                @Override
                                public void act (float delta)
                                {
                                    super.act(delta);
                                    setText("x" + tmp.bounceFactor);
                                    pack();
                                    stateControls.getCell(this).size(getWidth(), getHeight());
                                }
                            }
                    ).expandX().center().padRight(Gui.sparsity());
            stateControls.add(increaseBounce).size(Gui.buttonSizeSmall());
            stateControls.add(decreaseBounce).size(Gui.buttonSizeSmall());
            stateControls.row();
            if (target instanceof EntityManager.RotatingObstacle)
            {
                final EntityManager.RotatingObstacle ro = (EntityManager.RotatingObstacle) tmp;
                final SquareButton
                        expandRadius = new SquareButton(Gui.instance().buttonStyles.plus),
                        radDown = new SquareButton(Gui.instance().buttonStyles.minus);
                expandRadius.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        // Radius grows by 5 when not negative and by 1 below zero, rounded to a
                        // whole number; down takes 1 when positive, 5 at zero or below. From 12:
                        // up gives 17, down gives 11. Minus hides at 0.
                        ro.setRadius
                                (
                                        Utils.round(ro.getRadius()
                                                        + (ro.getRadius() >= 0 ? 5 : 1), 0)
                                );
                    }
                });
                radDown.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        ro.setRadius
                                (
                                        (int) ro.getRadius()
                                                - (ro.getRadius() <= 0 ? 5 : 1)
                                );
                    }
                });
                stateControls.add(new Label("Radius:", Gui.skin())).left().padRight(Gui.sparsity());
                stateControls.add
                        (
                                new Label("", Gui.skin())
                                {
                                    @Override
                                    public void act (float delta)
                                    {
                                        super.act(delta);
                                        setText("" + (int) ro.getRadius());
                                        pack();
                                        stateControls.getCell(this).size(getWidth(), getHeight());
                                        radDown.setVisible(ro.getRadius() > 0);
                                    }
                                }
                        ).expandX().center().padRight(Gui.sparsity());
                stateControls.add(expandRadius).size(Gui.buttonSizeSmall());
                stateControls.add(radDown).size(Gui.buttonSizeSmall());
                stateControls.row();
                final SquareButton expandD = new SquareButton(Gui.instance().buttonStyles.plus),
                        slowD = new SquareButton(Gui.instance().buttonStyles.minus);
                expandD.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        // finer steps below one second
                        boolean fineSteps = ro.getCycleTime() < 1;
                        // Up from 0.9 gives 1.0, then 2, with one decimal below a second and whole
                        // seconds above.
                        ro.setCycleTime
                                (Utils.round(ro.getCycleTime() + (fineSteps ? .1f : 1), fineSteps ? 1 :
                                        0));
                    }
                });
                slowD.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        // Down from 1.0 takes a whole second and is held at 0.1 by the max; down
                        // from 0.5 gives 0.4. Minus hides at 0.1.
                        ro.setCycleTime
                                (Math.max(Utils.round(ro.getCycleTime()
                                                - (ro.getCycleTime() < 1 ? .1f : 1), 1), .1f));
                    }
                });
                stateControls.add
                        (
                                new Label("", Gui.skin())
                                {
                                    @Override
                                    public void act (float delta)
                                    {
                                        super.act(delta);
                                        setText(ro.getCycleTime() + " seconds/cycle");
                                        pack();
                                        stateControls.getCell(this).size(getWidth(), getHeight());
                                        slowD.setVisible(ro.getCycleTime() > .1f);
                                    }
                                }
                        ).expandX().left().colspan(2).padRight(Gui.sparsity());
                stateControls.add(expandD).size(Gui.buttonSizeSmall());
                stateControls.add(slowD).size(Gui.buttonSizeSmall());
                stateControls.row();
                {
                    Table degree = new Table();
                    // Angle slider from 0 to 315 in 45° steps; each frame it shows θ reduced below
                    // 360, so 450 shows as 90, and libGDX snaps set values to the step.
                    final Slider degSlider = new Slider(0, 315, 45, false, Gui.skin())
                    {
                        @Override
                        public void act (float delta)
                        {
                            super.act(delta);
                            float deg = ro.getθ();
                            while (deg >= 360)
                                deg -= 360;
                            setValue(deg);
                        }
                    };
                    degSlider.addListener(
                            new ChangeListener()
                            {
                                @Override
                                public void changed (ChangeEvent event, Actor actor)
                                {
                                    // Dragging writes the slider's value into tmp's angle.
                                    ro.setθ(degSlider.getValue());
                                }
                            }
                    );
                    Label degreesLabel = new Label("", Gui.skin())
                    {
                        @Override
                        public void act (float delta)
                        {
                            // Whole degrees with a degree sign.
                            setText((int) ro.getθ() + "\u00B0");
                        }
                    };
                    final Button clockWise = new Button(Gui.instance().buttonStyles.rotation)
                    {
                        @Override
                        public void act (float delta)
                        {
                            super.act(delta);
                            // Checked means counter-clockwise; programmatic change events are off,
                            // so this sync does not fire the listener.
                            setChecked(!ro.isClockwise());
                        }
                    };
                    clockWise.setProgrammaticChangeEvents(false);
                    clockWise.addListener(new ChangeListener()
                    {
                        @Override
                        public void changed (ChangeEvent event, Actor actor)
                        {
                            ro.setClockwise(!clockWise.isChecked());
                        }
                    });
                    degree.add(degreesLabel).center().padRight(Gui.sparsity() * 2);
                    degree.add(degSlider).growX().fillY().height(Gui.buttonSizeSmall())
                            .center();
                    degree.add(clockWise).size(Gui.buttonSizeSmall()).padLeft
                            (Gui.sparsity() * 2).center();
                    stateControls.add(degree).growX().colspan(4);
                    stateControls.row();
                }
            }
            else if (target.oType.scalable)
            {
                // Scalable obstacles step by a quarter of the GUI scale. The displayed size is
                // scale / GUI scale × 4 - 2, so the GUI scale shows 2, and the buttons keep it
                // from 1 to 4, a scale of 0.75 to 1.5 times the GUI scale.
                final EntityManager.Obstacle so = tmp;
                final SquareButton
                        expandScale = new SquareButton(Gui.instance().buttonStyles.plus),
                        scaleDown = new SquareButton(Gui.instance().buttonStyles.minus);
                expandScale.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        so.setScale(so.getScaleX() + (Gui.getScale() * .25f));
                    }
                });
                scaleDown.addListener(new ClickListener()
                {
                    @Override
                    public void clicked (InputEvent event, float x, float y)
                    {
                        so.setScale(so.getScaleX() - (Gui.getScale() * .25f));
                    }
                });
                stateControls.add(new Label("Size:", Gui.skin())).left().padRight(Gui.sparsity());
                stateControls.add
                        (
                                new Label("", Gui.skin())
                                {
                                    @Override
                                    public void act (float delta)
                                    {
                                        super.act(delta);
                                        float size = (so.getScaleX() / Gui.getScale()) * 4 - 2;
                                        setText("" + (int) size);
                                        pack();
                                        stateControls.getCell(this).size(getWidth(), getHeight());
                                        scaleDown.setVisible(size > 1);
                                        expandScale.setVisible(size < 4);
                                    }
                                }
                        ).expandX().center().padRight(Gui.sparsity());
                stateControls.add(expandScale).size(Gui.buttonSizeSmall());
                stateControls.add(scaleDown).size(Gui.buttonSizeSmall());
                stateControls.row();
            }
            {
                Label xLabel = new Label("x", Gui.skin());
                Label yLabel = new Label("y", xLabel.getStyle());
                float pad = Gui.sparsity();
                xLabel.setAlignment(Align.center);
                yLabel.setAlignment(xLabel.getLabelAlign());
                // Grid with an empty corner, x and y headers, then rows for velocity, minimum and
                // maximum.
                xyControls.add()
                        .growX()
                        .padBottom(pad)
                        .padRight(pad);
                xyControls.add
                        (xLabel)
                        .height(xLabel.getPrefHeight())
                        .expandX()
                        .padBottom(pad)
                        .padRight(Gui.sparsity());
                xyControls.add(yLabel).height
                        (yLabel.getPrefHeight()).expandX().padBottom(pad).row();
                {
                    final SquareButton
                            expandVx = new SquareButton(Gui.instance().buttonStyles.plus),
                            slowVx = new SquareButton(Gui.instance().buttonStyles.minus),
                            expandVy = new SquareButton(Gui.instance().buttonStyles.plus),
                            slowVy = new SquareButton(Gui.instance().buttonStyles.minus);
                    expandVx.addListener(new ClickListener()
                    {
                        @Override
                        public void clicked (InputEvent event, float x, float y)
                        {
                            // Velocity steps: x up by 10 from zero or above and 5 below; x down by
                            // 10 from zero or below and 1 above; y uses 10 and 5 both ways. x from
                            // 20 down gives 19, from 0 down gives -10.
                            tmp.vx += (tmp.vx >= 0 ? 10 : 5);
                        }
                    });
                    slowVx.addListener(new ClickListener()
                    {
                        @Override
                        public void clicked (InputEvent event, float x, float y)
                        {
                            tmp.vx -= (tmp.vx <= 0 ? 10 : 1);
                        }
                    });
                    expandVy.addListener(new ClickListener()
                    {
                        @Override
                        public void clicked (InputEvent event, float x, float y)
                        {
                            tmp.vy += (tmp.vy >= 0 ? 10 : 5);
                        }
                    });
                    slowVy.addListener(new ClickListener()
                    {
                        @Override
                        public void clicked (InputEvent event, float x, float y)
                        {
                            tmp.vy -= (tmp.vy <= 0 ? 10 : 5);
                        }
                    });
                    xyControls.add(new Label("V:", xLabel.getStyle())).left().padRight(pad);
                    final Table vx_ = new Table();
                    vx_.add
                            (
                                    new Label("", Gui.skin())
                                    {
                                        @Override
                                        public void act (float delta)
                                        {
                                            super.act(delta);
                                            setText("" + (int) tmp.vx);
                                            pack();
                                            vx_.getCell(this).size(getWidth(), getHeight());
                                        }
                                    }
                            ).center().expandX().colspan(2);
                    if (!(target instanceof EntityManager.FixedObstacle)) // fixed obstacles cannot move
                    {
                        vx_.row();
                        vx_.add(expandVx)
                                .size(Gui.buttonSizeSmall());
                        vx_.add(slowVx)
                                .size(Gui.buttonSizeSmall());
                    }
                    xyControls.add(vx_).padRight(pad);
                    Table vy_ = new Table();
                    vy_.add
                            (
                                    new Label("", Gui.skin())
                                    {
                                        @Override
                                        public void act (float delta)
                                        {
                                            super.act(delta);
                                            setText("" + (int) tmp.vy);
                                            pack();
                                            vy_.getCell(this).size(getWidth(), getHeight());
                                        }
                                    }
                            ).center().expandX().colspan(2).row();
                    vy_.add(expandVy).size(Gui.buttonSizeSmall());
                    vy_.add(slowVy).size(Gui.buttonSizeSmall());
                    xyControls.add(vy_).row();
                    xyControls.add(new Label("Min:", xLabel.getStyle())).left().padRight(pad);
                    xyControls.add(new Label("", Gui.skin())
                    {
                        @Override
                        public void act (float delta)
                        {
                            super.act(delta);
                            // Limits shown to three decimals, none when unset; YMin always has a
                            // value.
                            setText(tmp.XMin == null ? "none"
                                            : "" + Utils.round(tmp.XMin, 3));
                            pack();
                            xyControls.getCell(this).size(getWidth(), getHeight());
                        }
                    }).center().expandX().padRight(Gui.sparsity());
                    xyControls.add(new Label("", Gui.skin())
                    {
                        @Override
                        public void act (float delta)
                        {
                            super.act(delta);
                            setText("" + Utils.round(tmp.YMin, 3));
                            pack();
                            xyControls.getCell(this).size(getWidth(), getHeight());
                        }
                    }).center().expandX().row();
                    xyControls.add(new Label("Max:", xLabel.getStyle())).left().padRight(pad);
                    xyControls.add(new Label("", Gui.skin())
                    {
                        @Override
                        public void act (float delta)
                        {
                            super.act(delta);
                            setText(tmp.XMax == null ? "none"
                                            : "" + Utils.round(tmp.XMax, 3)
                            );
                            pack();
                            xyControls.getCell(this).size(getWidth(), getHeight());
                        }
                    }).center().expandX().padRight(Gui.sparsity());
                    xyControls.add(new Label("", Gui.skin())
                    {
                        @Override
                        public void act (float delta)
                        {
                            super.act(delta);
                            setText(tmp.YMax == null ? "none"
                                            : "" + Utils.round(tmp.YMax, 3)
                            );
                            pack();
                            xyControls.getCell(this).size(getWidth(), getHeight());
                        }
                    }).center().expandX().row();
                }
            }
            { // silent toggle
                final CheckBox silentToggle = new CheckBox("Silent", Gui.skin())
                {
                    @Override
                    public void act (float delta)
                    {
                        super.act(delta);
                        // Mirrors target.silent each frame; with programmatic events off, only a
                        // user click writes it.
                        setChecked(target.silent);
                    }
                };
                {
                    CheckBox.CheckBoxStyle style = new CheckBox.CheckBoxStyle(Gui.skin().get(CheckBox.CheckBoxStyle.class));
                    style.font = Gui.skin().get(Label.LabelStyle.class).font;
                    silentToggle.setStyle(style);
                }
                GdxUtils.setCheckboxImageSize(silentToggle, Gui.buttonSizeSmall());
                silentToggle.setProgrammaticChangeEvents(false);
                silentToggle.addListener(new ChangeListener()
                {
                    @Override
                    public void changed (ChangeEvent event, Actor actor)
                    {
                        // Writes the obstacle directly, not tmp, so it takes effect without
                        // confirming.
                        target.silent = silentToggle.isChecked();
                    }
                });
                stateControls.add(silentToggle).center().colspan(4).row();
            }
            // Four spacings between the two tables.
            float sparsity_h = Gui.sparsity() * 4;
            editorWidgets.add(stateControls).padRight(sparsity_h).center();
            editorWidgets.add(xyControls).center();
            editorWidgets.row();
            Label hint = new Label("state behaviour " +
                    "may " +
                    "overwrite some data", Gui.skin());
            // Faint hint under both tables.
            hint.getColor().a = .25f;
            editorWidgets.add(hint).padTop(Gui.sparsity()).center().colspan(2).row();
        }
        
        protected Class<EntityManager.Obstacle> getTargetClass ()
        {
            // Obstacle.class, the erased type of the constructor's O parameter, by which clone()
            // looks the constructor up.
            return EntityManager.Obstacle.class;
        }
        
        protected O cloneTarget () throws CloneNotSupportedException
        {
            return (O) target.clone();
        }
        
        @Override
        public final boolean addToLevel (TestTrack.Level level)
        {
            // Always reports success.
            level.addObstacle(target);
            return true;
        }
        
        @Override
        protected final boolean removeFromLevel (TestTrack.Level level)
        {
            return level.removeObstacle(target);
        }
        
        @Override
        protected void onEdit ()
        {
            // Loads every editable value from the obstacle into tmp; the variant box is set only
            // for variant types.
            tmp.stateID = target.stateID;
            if(target.oType.useVariants)
            {
                tmp.variant = target.variant;
                variantSB.setSelectedIndex(tmp.variant == null ? 0 : tmp.variant.ordinal());
            }
            tmp.gravity = target.gravity;
            tmp.bounceFactor = target.bounceFactor;
            tmp.setScale(target.getScaleX(), target.getScaleY());
            tmp.vx = target.vx;
            tmp.vy = target.vy;
            tmp.XMin = target.XMin;
            tmp.XMax = target.XMax;
            tmp.YMin = target.YMin;
            tmp.YMax = target.YMax;
            if (target instanceof EntityManager.RotatingObstacle)
            {
                ((EntityManager.RotatingObstacle) tmp).setθ(((EntityManager.RotatingObstacle) target).getθ());
                ((EntityManager.RotatingObstacle) tmp).setRadius(((EntityManager.RotatingObstacle) target)
                        .getRadius());
                ((EntityManager.RotatingObstacle) tmp).setClockwise
                        (((EntityManager.RotatingObstacle) target).isClockwise());
                ((EntityManager.RotatingObstacle) tmp).setCycleTime
                        (((EntityManager.RotatingObstacle) target).getCycleTime());
            }
        }
        
        @Override
        protected void applyEdit ()
        {
            target.stateID = tmp.stateID;
            target.variant = tmp.variant;
            target.gravity = tmp.gravity;
            target.bounceFactor = tmp.bounceFactor;
            target.setScale(tmp.getScaleX(), tmp.getScaleY());
            target.vx = tmp.vx;
            target.vy = tmp.vy;
            target.XMin = tmp.XMin;
            target.XMax = tmp.XMax;
            target.YMin = tmp.YMin;
            target.YMax = tmp.YMax;
            if (target instanceof EntityManager.RotatingObstacle)
            {
                ((EntityManager.RotatingObstacle) target).setθ(((EntityManager.RotatingObstacle) tmp).getθ());
                ((EntityManager.RotatingObstacle) target).setRadius(((EntityManager.RotatingObstacle) tmp)
                        .getRadius());
                ((EntityManager.RotatingObstacle) target).setClockwise
                        (((EntityManager.RotatingObstacle) tmp).isClockwise());
                ((EntityManager.RotatingObstacle) target).setCycleTime
                        (((EntityManager.RotatingObstacle) tmp).getCycleTime());
            }
        }
        
        @Override
        public void act (float delta)
        {
            super.act(delta);
            // Scale follows the obstacle. Below, with no variant, the room index is 1 + (time % 3)
            // / 3 × (rooms - 1), cut to a whole number: with four rooms, time 0.5 picks room 1 and
            // 2.1 picks room 3, each shown for one second.
            represent.setScale(target.getScaleX());
            // without a set variant, cycles through the rooms (skipping the first) every 3 seconds
            Animation animation = target.oType.useVariants
                                          ? target.getStateAnimation(target.stateID, target.variant != null ?
                    target.variant : Background.Room.values()[(byte) (1 + ((time % 3)
                            / 3 * (Background.Room.values().length - 1)))])
                                          : target.getStateAnimation(target.stateID);
            // The animation is replaced only when it differs, so the same one is not restarted
            // every frame.
            if (represent.getAnimation() != animation)
                represent.setAnimation(animation, false);
            // Playback time is the obstacle's own time plus the screen clock, wrapped at the
            // animation length: duration 2, obstacle time 0.5, clock 3.7 gives 0.2.
            represent.setAnimationTime
                    (
                            (target.getTime() + (float) time)
                                    % represent.getAnimationDuration()
                    );
            // Non-looping play modes are restarted once finished.
            if ((represent.getAnimation().getPlayMode() == Animation.PlayMode.NORMAL
                    || represent.getAnimation().getPlayMode() == Animation.PlayMode.REVERSED)
                    && represent.isAnimationFinished()
            )
                represent.restartAnimation();
        }
        
        @Override
        public void draw (Batch batch, float parentAlpha)
        {
            // While selected, the obstacle's debug outline is drawn over it with the ShapeRenderer
            // using the batch's transform, whose previous matrix is restored afterwards; the batch
            // is paused around it.
            super.draw(batch, parentAlpha);
            if (isSelected())
            {
                Matrix4 parentMatrix = Gui.SR.getTransformMatrix().cpy();
                batch.end();
                Gui.SR.begin(ShapeRenderer.ShapeType.Line);
                Gui.SR.setTransformMatrix(batch.getTransformMatrix().cpy());
                target.drawDebug(Gui.SR);
                Gui.SR.end();
                Gui.SR.setTransformMatrix(parentMatrix);
                batch.begin();
            }
        }
        
        @Override
        protected void positionChanged ()
        {
            // moves the target along when selected and keeps the interface within the target's bounds
            if (isSelected())
                target.setPosition(getX(), getY());
            // Each bound applies only when set, except YMin which always has one. Setting a
            // clamped position re-enters this method once; the second call finds it in bounds, and
            // Actor.setPosition makes no further call when nothing changes. Example: XMin 100,
            // dragged to 80, ends at 100.
            float x = getX(),
                  y = getY(),
                  yMin = target.YMin;
            Float xMin = target.XMin, xMax = target.XMax, yMax = target.YMax;
            if (xMin != null && x < xMin) x = xMin;
            if (xMax != null && x > xMax) x = xMax;
            if (y < yMin) y = yMin;
            if (yMax != null && y > yMax) y = yMax;
            setPosition(x, y);
        }
        
        @Override
        protected final Color color ()
        {
            // Red for the first obstacle type, shading to salmon for the last.
            return Color.RED.cpy()
                    .lerp
                            (
                                    Color.SALMON,
                                    (float) target.oType.ordinal()
                                            / (EntityManager.Obstacle.ObstacleType.values().length - 1)
                            );
        }
        
        @Override
        public final String getName ()
        {
            // Name from the type's full name; also the edit window title.
            return target.oType.fullName();
        }
    }
    
    /**
     * A {@link TestTrack.Level.NotificationTrigger}'s label.<br>
     * Shows text that will be notified.<br>
     */
    public final class NotificationTriggerLabel extends TriggerLabel<TestTrack.Level.NotificationTrigger>
    {
        /**
         * Form fields: text up to 30 characters, how long it shows, and priority.
         */
        final TextField textField = new TextField("", Gui.skin());
        final SelectBox<NotificationManager.ShowTime> showTimeSB = new SelectBox<>(Gui.skin());
        final SelectBox<NotificationManager.Priority> prioritySB = new SelectBox<>(Gui.skin());
        
        public NotificationTriggerLabel (TestTrack.Level.NotificationTrigger trigger)
        {
            super(trigger);
            textField.setMessageText("text");
            textField.setMaxLength(30);
            textField.setTextFieldListener(new CloseKeyboardListener());
            textField.setFocusTraversal(false);
            editorWidgets.add
                    (new Label("Text:", Gui.skin()))
                    .left()
                    .padBottom(Gui.sparsity())
                    .padRight(Gui.sparsity());
            // Minimum width fits 30 characters as wide as the font's first glyph: a 12 px glyph
            // gives 360 px.
            editorWidgets.add(textField)
                    .growX()
                    .minWidth
                            (
                                    textField.getStyle().font.getData().getFirstGlyph().width * textField.getMaxLength()
                            )
                    .padBottom(Gui.sparsity())
                    .row();
            showTimeSB.setItems(NotificationManager.ShowTime.values());
            GdxUtils.setAlignmentAll(showTimeSB, Align.center);
            editorWidgets.add
                    (new Label("Duration:", Gui.skin()))
                    .left()
                    .padBottom(Gui.sparsity())
                    .padRight(Gui.sparsity());
            editorWidgets.add(showTimeSB)
                    .growX()
                    .padBottom(Gui.sparsity())
                    .row();
            prioritySB.setItems(NotificationManager.Priority.values());
            GdxUtils.setAlignmentAll(prioritySB, Align.center);
            editorWidgets.add
                    (new Label("Priority:", Gui.skin()))
                    .left()
                    .padRight(Gui.sparsity());
            editorWidgets.add(prioritySB)
                    .growX();
        }
        
        @Override
        protected void onEdit ()
        {
            textField.setText(target.getText());
            showTimeSB.setSelected(target.getShowTime());
            prioritySB.setSelected(target.getPriority());
        }
        
        @Override
        protected void applyEdit ()
        {
            target.setText(textField.getText());
            // A box with no selection leaves that value as it was.
            if (showTimeSB.getSelected() != null)
                target.setShowTime(showTimeSB.getSelected());
            if (prioritySB.getSelected() != null)
                target.setPriority(prioritySB.getSelected());
        }
        
        @Override
        public String getLabelText ()
        {
            // Adds priority and show time to the base text.
            return super.getLabelText() + "\n" +
                    target.getPriority() + ", " + target.getShowTime();
        }
    }
}
