/*
 * Lists stories and their levels and starts the chosen one. The constructor copies each bundled
 * story file into the local folder when it is missing there or has a higher version, then loads
 * every local file into the story list. buildUI then fires a change on that list so the level list
 * is filled for the initial selection. Colours, the description text and the layout of both scroll
 * panes are recomputed as actors draw or act, so they follow the current selection and screen
 * size.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.Utils;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Story;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/**
 * ui screen that handles {@link Story} selection
 * this screen is responsible for registry and initialization of any story files found inside the game path, in the adventures folder
 */
public final class StorySelectionScreen extends UIScreen
{
    /**
     * Most recently constructed instance; it stays null until one exists, and then
     * getSelectedStory returns null.
     */
    private static StorySelectionScreen current;
    private static final String PATH = Const.FolderPath.adventures.getPath();
    private final List<Story> adventureList = new List<Story>(Gui.skin())
    {
        @Override
        protected GlyphLayout drawItem(Batch batch, BitmapFont font, int index, Story item, float x, float y, float width)
        {
            // Saves the font colour, tints the row by completion, and restores the colour so later
            // text is not tinted.
            Color color = font.getColor();
            font.setColor(item.isComplete() ? Skins.getSelected().color_complete : Skins.getSelected().color_incomplete);
            GlyphLayout res = super.drawItem(batch, font, index, item, x, y, width);
            font.setColor(color);
            return res;
        }
    };

    /**
     * Items are level indices starting at 0, and each row is coloured locked, complete or
     * incomplete from the selected story.
     */
    private final List<Byte> levelList = new List<Byte>(Gui.skin())
    {
        @Override
        protected GlyphLayout drawItem(Batch batch, BitmapFont font, int index, Byte item, float x, float y, float width)
        {
            Color color = font.getColor();
            font.setColor(adventureList.getSelected().isLevelUnlocked(index) ?
                    (adventureList.getSelected().getLevel((byte) index).completed ? Skins.getSelected().color_complete :
                            Skins.getSelected().color_incomplete) :
                    Skins.getSelected().color_locked);
            // Draws index plus one, so level 0 is shown as 1.
            GlyphLayout res = super.drawItem(batch, font, index, (byte) (index + 1), x, y, width);
            font.setColor(color);
            return res;
        }
    };

    private final Label descLabel = new Label("", Gui.instance().labelStyles.notesBodyStyle)
    {
        @Override
        public void act(float delta)
        {
            super.act(delta);
            // Rebuilt on every act from the selected story, so a selection must exist; an empty
            // description is replaced by a placeholder drawn at 75% alpha.
            String desc = adventureList.getSelected().getDesc();
            if (desc.equals(""))
            {
                desc = Story.class.getSimpleName() + " contains no description";
                setColor(getColor().r, getColor().g, getColor().b, 0.75f);
            }
            else setColor(getColor().r, getColor().g, getColor().b, 1);
            setText("version: " + adventureList.getSelected().getVersionNumber() + "\n" + desc);
        }
    };
    private ScrollPane adventuresScrollPane = new ScrollPane(adventureList){
        @Override
        public void act(float delta)
        {
            // Layout is redone before each act. The pane starts one gap above the description
            // label and reaches three quarters of the screen width. Its top stops a gap, a
            // prev-button height and another gap below the top of the screen.
            setPosition(Gui.sparsity(), descLabel.getY() + descLabel.getHeight() + Gui.sparsity());
            setSize(Gdx.graphics.getWidth() * 3f / 4f - getX(), Gdx.graphics.getHeight() - getY() - (Gui.sparsity() + Gui.Buttons.prev.getHeight() + Gui.sparsity()));
            super.act(delta);
        }
    };
    private ScrollPane levelScrollPane = new ScrollPane(levelList){
        @Override
        public void act(float delta)
        {
            // Starts one gap to the right of the story list's own width rather than the pane's
            // width, and runs to one gap short of the right edge at the same y and height.
            setPosition(adventuresScrollPane.getX() + adventureList.getWidth() + Gui.sparsity(), adventuresScrollPane.getY());
            setSize(Gdx.graphics.getWidth() - Gui.sparsity() - getX(), adventuresScrollPane.getHeight());
            super.act(delta);
        }
    };
    private final MainMenuScreen mainMenu;

    public static Story getSelectedStory()
    {
        return current == null ? null : current.adventureList.getSelected();
    }

    StorySelectionScreen(MainMenuScreen mainMenu)
    {
        super(mainMenu, true);
        current = this;
        this.mainMenu = mainMenu;

        Array<Story> stories = new Array<>();

        //copy story files from the internal path into the local path if they are a newer version, or do not already exist
        for(FileHandle source : Gdx.files.internal(PATH).list())
        {
            FileHandle target = Gdx.files.getFileHandle(PATH + source.name(), Files.FileType.Local);
            // Copied when absent locally or when the bundled version is higher; for example,
            // bundled 3 over local 2 is copied, while equal versions keep the local file.
            if(!target.exists() || new Story().load(source, false).getVersionNumber() > new Story().load(target, false).getVersionNumber())
            {
                // Copying into the parent directory keeps the source file name.
                source.copyTo(target.parent());
            }
        }

        //initialize all story files from the local path
        FileHandle[] handles = Gdx.files.local(PATH).list();
        for (FileHandle handle : handles) stories.add(new Story().load(handle, true));
        adventureList.setItems(stories);
    }

    @Override
    protected void buildUI()
    {
        Utils.SquareButton startAdventure = new Utils.SquareButton(Gui.instance().buttonStyles.next);
        startAdventure.setSize(Gui.buttonSize());
        startAdventure.setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - startAdventure.getWidth(), Gdx.graphics.getHeight() - Gui.sparsity() -  startAdventure.getHeight());
        startAdventure.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // With the first level selected, the main menu becomes the screen first; in every
                // case the custom game mode is then played.
                if (levelList.getSelectedIndex() == 0) ScreenManager.setScreen(mainMenu);
                Gamemode.play(Gamemode.GameType.custom);
            }
        });

        adventureList.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor)
            {
                byte index = 0;
                Byte[] items = new Byte[adventureList.getSelected().size()];
                for (byte i = 0; i < items.length; i++)
                {
                    // Counts completed levels only for stories with more than one level. With five
                    // levels and the first three completed, index becomes 3 and the fourth level
                    // is selected; with all five completed it is clamped to 4.
                    if (adventureList.getSelected().size() > 1 && adventureList.getSelected().getLevel(i).completed) index++;
                    items[i] = i;
                }
                levelList.setItems(items);
                levelList.setSelectedIndex(Math.max(0, Math.min(adventureList.getSelected().size() - 1, index)));
            }
        });
        // Fired before the level listener is attached, so filling the level list here does not go
        // through that listener.
        adventureList.fire(new ChangeEvent());

        levelList.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor)
            {
                // An unlocked choice becomes the story's selected level, while a locked one
                // reverts the list to the story's current level.
                if (adventureList.getSelected().isLevelUnlocked(levelList.getSelectedIndex()))
                    adventureList.getSelected().selectLevel(levelList.getSelectedIndex());
                else levelList.setSelectedIndex(adventureList.getSelected().getCurrentLevelID());
            }
        });
        levelList.fire(new ChangeEvent());

        descLabel.setAlignment(Align.top);
        descLabel.setWrap(true);
        // Two thirds of the screen width minus two gaps, one button high, centred along the bottom
        // gap.
        descLabel.setSize(Gdx.graphics.getWidth() * 2f / 3f - Gui.sparsity() * 2, Gui.buttonSize());
        Utils.centerX(descLabel);
        descLabel.setY(Gui.sparsity());

        ui.addActor(adventuresScrollPane);
        ui.addActor(levelScrollPane);
        ui.addActor(descLabel);
        ui.addActor(startAdventure);
        ui.addActor(Gui.Buttons.prev);
    }
}
