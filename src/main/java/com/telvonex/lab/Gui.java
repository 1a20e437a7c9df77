/*
 * Keeps one shared Gui that owns the loaded skin and the fonts built from TrueType files and
 * written into its styles, plus static helpers that size the interface from the screen height. The
 * sprite batch and shape renderer are static and are replaced or freed through recreateBatches and
 * disposeBatches. reload disposes the previous Gui, installs the new skin, restyles the shared
 * buttons in Buttons and then sizes them, so a new skin takes effect on widgets that already
 * exist. Clicks on those buttons go to the current game mode, the screen manager or the running
 * LabRun.
 */
package com.telvonex.lab;

import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.gamemodes.Custom;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class Gui implements Disposable {

    /**
     * Scale value that gives a factor of 1: getScale returns 15 on a screen 720 pixels high (720 /
     * 48), so a 1080-pixel screen gives a factor of 1.5.
     */
    public static final float BASE_SCALE = 15;
    public static final float DURATION = .5f;
    /**
     * Works out to 0.3 seconds; DURATION_LONG below works out to 1.8 seconds.
     */
    public static final float DURATION_SHORT = DURATION * .6f;
    public static final float DURATION_LONG = DURATION * 3.6f;

    public static final float LONGPRESS_SHORT = DURATION;

    /**
     * Both stay null until recreateBatches runs and are set back to null by disposeBatches.
     */
    public static ShapeRenderer SR;
    public static SpriteBatch BATCH;

    static final String SKIN_PATH = "ui/uiskin.json";

    private Skin skin;

    public ButtonStyles buttonStyles;
    public LabelStyles labelStyles;

    private static Gui instance;

    /**
     * Creates the instance lazily on first call; an instance made this way has no skin until
     * setSkin runs.
     */
    public static Gui instance() {
        if (instance == null)
            instance = new Gui();
        return instance;
    }

    /**
     * setSkin must run before Buttons.update. The first touch of Buttons runs its static
     * initializer, and update reads sizes from the current screen height. The previous instance is
     * disposed.
     */
    static void reload(Skin skin) {
        if (instance != null) instance.dispose();
        instance = new Gui();
        instance.setSkin(skin);
        Buttons.update();
    }

    /**
     * One spacing unit, 0.8 of the scale: 12 pixels on a 720-pixel-high screen.
     */
    public static float sparsity() {
        return getScale() * 0.8f;
    }

    /**
     * At 720 pixels high this is 15 * 8.85 = 132.75 pixels; buttonSizeSmall is exactly half of it.
     */
    public static float buttonSize() {
        return getScale() * 8.85f;
    }

    public static float buttonSizeSmall() {
        return getScale() * 4.425f;
    }

    public static float barThickness() {
        return getScale() * 2;
    }

    /**
     * Negative for any positive height: -7.5 on a 720-pixel-high screen.
     */
    public static float shadowSize() {
        return -getScale() / 2;
    }

    /**
     * Divides the screen height into 48 units, so every size helper here grows with height alone;
     * 1080 pixels gives 22.5.
     */
    public static float getScale() {
        return Gdx.graphics.getHeight() / 48f;
    }

    public static float getScaleFactor() {
        return getScale() / BASE_SCALE;
    }

    /**
     * Caps the pixel size at 120 and truncates any fraction, so 101.9 becomes 101.
     */
    private static int fontSize(float size) {
        return (int) Math.min(size, 120);
    }

    /**
     * Returns null, after printing the stack trace, when the font file cannot be opened, so style
     * fonts set from it may be null; dispose skips null fonts. The caller owns the returned font,
     * while the generator is freed right after use.
     */
    public static BitmapFont buildFont(String name, int size) {
        FreeTypeFontGenerator gen;
        try {
            gen = new FreeTypeFontGenerator(Gdx.files.internal("ui/fonts/" + name + ".ttf"));
        } catch (GdxRuntimeException e) {
            e.printStackTrace();
            return null;
        }
        FreeTypeFontGenerator.FreeTypeFontParameter params = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // The halving and doubling happen in float and cancel, so the size is size times the scale
        // factor: 28 on a 1080-pixel screen gives 28 * 1.5 = 42, while 68 on a 1440-pixel screen
        // gives 136 and is capped to 120.
        params.size = fontSize(size * getScaleFactor() / 2 * 2);
        BitmapFont f = gen.generateFont(params);
        gen.dispose();
        return f;
    }

    /**
     * Goes through instance(), so before any reload it creates an empty Gui and returns null.
     */
    public static Skin skin() {
        return instance().skin;
    }

    /**
     * Nulls each field after disposing it, so a second call, or a call before anything was
     * created, does nothing.
     */
    static void disposeBatches() {
        if (BATCH != null) {
            BATCH.dispose();
            BATCH = null;
        }
        if (SR != null) {
            SR.dispose();
            SR = null;
        }
    }

    static void recreateBatches() {
        // Frees any existing batch and renderer first so their GL resources are not left behind
        // when the fields are replaced.
        disposeBatches();
        BATCH = new SpriteBatch();
        SR = new ShapeRenderer();
    }

    /**
     * Disposes the previous skin and its fonts before taking ownership of the new one. skin.get
     * returns the style object registered in the skin, so assigning fonts below changes every
     * widget that uses that style. A style name missing from the skin throws.
     */
    public void setSkin(Skin skin) {
        // This frees the skin passed to the previous call together with its fonts, so that skin
        // must not be used afterwards.
        if (this.skin != null) dispose();

        this.skin = skin;

        // Style objects are resolved before the Buttons calls below; referencing Buttons here also
        // runs its static initializer on first use.
        buttonStyles = new ButtonStyles(this.skin);
        labelStyles = new LabelStyles(this.skin);

        // quitGame and home share one style object, so they always look alike.
        Buttons.home.setStyle(buttonStyles.home);
        Buttons.quitGame.setStyle(buttonStyles.home);
        Buttons.replayGame.setStyle(buttonStyles.replay);
        Buttons.replayAdventure.setStyle(buttonStyles.replayAll);
        Buttons.nextLevel.setStyle(buttonStyles.nextLevel);
        Buttons.exit.setStyle(buttonStyles.x);
        Buttons.back.setStyle(buttonStyles.prev);

        // Style lookups without a name read the entry registered as default.
        Label.LabelStyle labelStyle = this.skin.get(Label.LabelStyle.class);
        TextButton.TextButtonStyle textButtonStyle = this.skin.get(TextButton.TextButtonStyle.class);
        List.ListStyle dimmedListStyle = this.skin.get("dimmed", List.ListStyle.class);
        SelectBox.SelectBoxStyle selectBoxStyle = this.skin.get(SelectBox.SelectBoxStyle.class);

        // One font is shared by four styles; dispose reaches it only through the label style, so
        // it is freed once.
        BitmapFont font = buildFont("8BitBold", 28);
        selectBoxStyle.font = font;
        dimmedListStyle.font = font;
        textButtonStyle.font = font;
        labelStyle.font = font;

        TextField.TextFieldStyle textFieldStyle = this.skin.get(TextField.TextFieldStyle.class);
        textFieldStyle.font = buildFont("notes", 32);

        //Modal box
        this.skin.get(Window.WindowStyle.class).titleFont = this.skin.get("modal", Window.WindowStyle.class).titleFont = buildFont("8BitBold", 32);
        // The line above gives the default and modal window styles one shared title font, freed
        // once through the default window style; the default list style gets the largest font, 72
        // pixels on a 1080-pixel screen.
        this.skin.get(List.ListStyle.class).font = buildFont("8BitBold", 48);
    }

    @Override
    public void dispose() {
        // Nulling the skin keeps a later setSkin or dispose from disposing it twice. The fonts
        // built in setSkin and LabelStyles are not in the skin, so they are disposed here.
        if (skin != null) {
            // The array names each font this class built exactly once; the achievement header and
            // name styles come from DialogManager and are not freed here.
            for (BitmapFont f : new BitmapFont[]{skin.get(Label.LabelStyle.class).font, skin.get(TextField.TextFieldStyle.class).font,
                    skin.get(Window.WindowStyle.class).titleFont, skin.get(List.ListStyle.class).font,
                    labelStyles.notesTitleStyle.font, labelStyles.notesBodyStyle.font, labelStyles.tipStyle.font})
                if (f != null) f.dispose();
            skin.dispose();
            skin = null;
        }
    }

    /**
     * Widgets are created and given listeners once, when the class is first touched; each reload
     * only restyles and resizes these same objects, so listeners are never added twice.
     */
    public final static class Buttons {

        public static final SquareButton quitGame;
        public static final Button replayGame;
        public static final Button replayAdventure;
        public static final SquareButton nextLevel;
        public static final SquareButton home;
        public static final SquareButton exit;
        public static final SquareButton back;

        static {
            quitGame = new SquareButton();
            quitGame.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    Gamemode.current().quit();
                }
            });
            replayGame = new Button();
            replayGame.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // Does nothing when no game mode is active.
                    if (Gamemode.current() != null) {
                        AudioManager.newSFXGame("replay").play();
                        ScreenManager.transitionInto(Gamemode.current(), ScreenManager.Transition.spiral_corners, new Runnable() {//Delays restart until after the transition
                            @Override
                            public void run() {
                                Gamemode.current().restart();
                            }
                        });
                    }
                }
            });
            replayAdventure = new Button();
            replayAdventure.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // Only Custom modes have a track to restart. The track restarts right away,
                    // while the level restart waits for the darken transition to end.
                    if (Gamemode.current() instanceof Custom) {
                        AudioManager.newSFXGame("replay").play();
                        ((Custom) Gamemode.current()).track.restart();
                        ScreenManager.transitionInto(Gamemode.current(), ScreenManager.Transition.darken, new Runnable() {
                            @Override
                            public void run() {
                                Gamemode.current().restart();
                            }
                        });
                    }
                }
            });
            nextLevel = new SquareButton();
            nextLevel.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    if (Gamemode.current() instanceof Custom) {
                        AudioManager.newSFXGame("replay").play();
                        // Advancing the level also waits for the transition; the cast in the
                        // callback expects the mode to still be the Custom one checked on click.
                        ScreenManager.transitionInto(Gamemode.current(), ScreenManager.Transition.spiral_corners, new Runnable() {//Delays restart until after the transition
                            @Override
                            public void run() {
                                ((Custom) Gamemode.current()).nextLevel();
                                Gamemode.current().restart();
                            }
                        });
                    }
                }
            });
            home = new SquareButton();
            home.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // Transitions to a new main menu screen through LabRun.
                    LabRun.instance.home();
                }
            });
            exit = new SquareButton();
            exit.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Saves stats and ends the process through LabRun.quit.
                    LabRun.instance.quit();
                }
            });
            back = new SquareButton();
            back.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Going back is left to whichever screen is current.
                    ScreenManager.current().back();
                }
            });
        }

        /**
         * Private and called only from reload, so sizes reflect the screen height at the last
         * reload.
         */
        private static void update() {
            quitGame.setSize(buttonSize());
            // Two buttons wide plus one gap: at 720 pixels high, 2 * 132.75 + 12 = 277.5 by
            // 132.75.
            replayGame.setSize(buttonSize() * 2 + sparsity(), buttonSize());
            replayAdventure.setSize(replayGame.getWidth(), replayGame.getHeight());
            nextLevel.setSize(buttonSize());
            home.setSize(buttonSize());
            exit.setSize(buttonSize());
            back.setSize(buttonSize());
            // Top-left corner with one spacing unit of margin: y = 720 - 12 - 132.75 = 575.25 on a
            // 720-pixel screen.
            back.setPosition(sparsity(), Gdx.graphics.getHeight() - sparsity() - back.getSize());
        }
    }

    /**
     * The notes styles are skin entries whose fonts are replaced; achDescStyle is the very same
     * object as notesBodyStyle, so changing one changes both. tipStyle is built here and lives
     * outside the skin.
     */
    public static class LabelStyles {
        public final Label.LabelStyle
                notesTitleStyle, notesBodyStyle, achHeaderStyle, achNameStyle, achDescStyle, tipStyle;

        LabelStyles(Skin skin) {
            this.notesTitleStyle = skin.get("notesTitle", Label.LabelStyle.class);
            this.notesTitleStyle.font = buildFont("notes", 68);
            this.notesBodyStyle = skin.get("notesBody", Label.LabelStyle.class);
            this.notesBodyStyle.font = buildFont("notes", 38);
            this.achHeaderStyle = DialogManager.Transmission.Transmitter.bot.getStyle();
            this.achNameStyle = DialogManager.Transmission.Transmitter.info.getStyle();
            this.achDescStyle = notesBodyStyle;
            this.tipStyle = new Label.LabelStyle(buildFont("8BitBold", 38), Color.WHITE);
        }
    }

    /**
     * Each field points at the style object stored in the skin, so next and playStory are one
     * shared object under the name play.
     */
    public static class ButtonStyles {
        public final Button.ButtonStyle v, x, plus, minus, clone, home, list, prev, next, music, rotation,
                pause, resume, nextLevel, replay, replayAll,
                editorHelp, playStory, playStoryUntested, editStory, editStoryGame, saveStory, exportStory, deleteStory, openStats, openStatsGame, openAchievements,
                coins, star;

        ButtonStyles(Skin skin) {
            this.v = skin.get("ok", Button.ButtonStyle.class);
            this.x = skin.get("exit", Button.ButtonStyle.class);
            this.plus = skin.get("plus", Button.ButtonStyle.class);
            this.minus = skin.get("minus", Button.ButtonStyle.class);
            this.clone = skin.get("duplicate", Button.ButtonStyle.class);
            this.home = skin.get("main", Button.ButtonStyle.class);
            this.list = skin.get("list", Button.ButtonStyle.class);
            this.prev = skin.get("back", Button.ButtonStyle.class);
            this.next = skin.get("play", Button.ButtonStyle.class);
            this.music = skin.get("musicToggle", Button.ButtonStyle.class);
            this.rotation = skin.get("rotation", Button.ButtonStyle.class);
            this.pause = skin.get("pause", Button.ButtonStyle.class);
            this.resume = skin.get("continue", Button.ButtonStyle.class);
            this.nextLevel = skin.get("next", Button.ButtonStyle.class);
            this.replay = skin.get("replay", Button.ButtonStyle.class);
            this.replayAll = skin.get("replayAll", Button.ButtonStyle.class);
            this.editorHelp = skin.get("help", Button.ButtonStyle.class);
            this.playStory = skin.get("play", Button.ButtonStyle.class);
            this.playStoryUntested = skin.get("playUntested", Button.ButtonStyle.class);
            this.editStory = skin.get("edit", Button.ButtonStyle.class);
            this.editStoryGame = skin.get("editG", Button.ButtonStyle.class);
            this.saveStory = skin.get("save", Button.ButtonStyle.class);
            this.exportStory = skin.get("export", Button.ButtonStyle.class);
            this.deleteStory = skin.get("delete", Button.ButtonStyle.class);
            this.openStats = skin.get("stats", Button.ButtonStyle.class);
            this.openStatsGame = skin.get("statsG", Button.ButtonStyle.class);
            this.openAchievements = skin.get("achieve", Button.ButtonStyle.class);
            this.coins = skin.get("shop", Button.ButtonStyle.class);
            this.star = skin.get("star", Button.ButtonStyle.class);
        }
    }
}
