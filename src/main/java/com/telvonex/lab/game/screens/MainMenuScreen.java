/*
 * Builds the main menu and a looping background cutscene whose content depends on campaign
 * progress. buildUI lays out the stats, achievements, exit, feedback and mode buttons inside the
 * buttons group. In DEV_MODE it also adds a row of checkboxes. show rebuilds the cutscene only
 * while the static CSBuilt flag is false, and then plays the track that buildCutscene picked. The
 * static cutsceneGroup acts as a state machine driven through setName. A name that matches a
 * CutsceneState decides how the group moves its actors in act and whether draw paints the top and
 * bottom bars. Because the cutscene fields are static, they are shared by every MainMenuScreen
 * instance.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.actors.AnimationActor;
import com.telvonex.gdxutils.actors.ExpandingButton;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.BotManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.DialogManager.Transmission;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.managers.ScreenManager.Transition;
import com.telvonex.lab.game.managers.ScreenManager.UIScreen;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import com.telvonex.lab.game.screens.trackscreens.TrackSelectionScreen;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

import static com.telvonex.gdxutils.GdxUtils.buildAnimation;
import static com.telvonex.gdxutils.GdxUtils.centerX;
import static com.telvonex.gdxutils.GdxUtils.centerY;
import static com.telvonex.lab.Gui.SR;
import static com.telvonex.lab.Gui.buttonSize;
import static com.telvonex.lab.Gui.getScale;
import static com.telvonex.lab.Gui.instance;
import static com.telvonex.lab.Gui.skin;
import static com.telvonex.lab.Gui.sparsity;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.addAction;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.touchable;

public final class MainMenuScreen extends UIScreen implements Background.Container
{
    /**
     * Set true by show once the cutscene exists. The group's setName clears it on reset and on any
     * state ordered after mainMenu, so the next show rebuilds the scene.
     */
    private static boolean CSBuilt = false;
    /**
     * Debug line colours: D1 marks the outer edge of each bar, D2 marks where its fade strip ends.
     */
    private static final Color D1 = Color.GRAY;
    private static final Color D2 = Color.LIGHT_GRAY;
    /**
     * Static initializers run when the class first loads, so LabRun.instance.assetManager must
     * already hold these textures at that moment.
     */
    private static final Animation<TextureRegionDrawable> docES = buildAnimation(LabRun.instance.assetManager, Const.Folder.textures + "cutscene/docES", 11, 31, -1, 1f / 8f, Animation.PlayMode.LOOP);
    private static final Animation<TextureRegionDrawable> bot = buildAnimation(LabRun.instance.assetManager, Const.Folder.textures + "cutscene/bot", 8, 28, -1, 1f / 8f, Animation.PlayMode.LOOP);
    private static final Animation<TextureRegionDrawable> drone = buildAnimation(LabRun.instance.assetManager, Const.Folder.textures + "cutscene/drone", 37, 15, -1, 1f / 6f, Animation.PlayMode.LOOP);
    /**
     * Background speed chosen by buildCutscene. act subtracts it from the current gamemode's
     * background speed, so the actors drift only by the difference between the two.
     */
    private static float bgSpeed = 0f;
    /**
     * Holds the walking doc, drone and bot actors, or the entity group in the later-level branch.
     * The skin button tracks whichever child of this group is last.
     */
    private static Group cutsceneActors = new Group();
    /**
     * Calling setName with a CutsceneState constant name switches the group's behaviour. Any other
     * name is stored unchanged and leaves the state as it was.
     */
    public static final Group cutsceneGroup = new Group()
    {
        // Current inset of the two bars. breakout shrinks it to -borderFadeSize() so the bars
        // slide off screen, and reset restores it to borderSize().
        float borderSize = borderSize();
        Gamemode.CutsceneState cutsceneState = Gamemode.CutsceneState.base;

        @Override
        public void setName(String name)
        {
            try
            {
                // valueOf throws IllegalArgumentException for a name with no matching constant;
                // the catch below lets such names through as plain names. A null name makes
                // valueOf throw NullPointerException, which is not caught.
                Gamemode.CutsceneState state = Gamemode.CutsceneState.valueOf(name);
                // reset is never kept as a state. It clears CSBuilt, restores the border and then
                // continues as base, so the group's name ends up as "base".
                if (state == Gamemode.CutsceneState.reset)
                {
                    CSBuilt = false;
                    borderSize = borderSize();
                    state = Gamemode.CutsceneState.base;
                }
                // Entering intro drops every queued action, such as the bot respawn loop or the
                // debris action that buildCutscene attaches to this group.
                if (state == Gamemode.CutsceneState.intro) clearActions();
                // Compares enum ordinals, so this relies on the declaration order of
                // CutsceneState: each state declared after mainMenu marks the cutscene stale.
                if (state.ordinal() > Gamemode.CutsceneState.mainMenu.ordinal()) CSBuilt = false;
                // Stores the parsed state and rewrites the name from it, which is how reset turns
                // into "base".
                name = (cutsceneState = state).name();
            } catch (IllegalArgumentException ignored) { }
            super.setName(name);
        }

        @Override
        protected void drawDebugBounds(ShapeRenderer shapes)
        {
            // Draws the bar edges only while debug drawing is on for this group.
            if (!getDebug()) return;

            super.drawDebugBounds(shapes);

            // D1 lines sit at borderSize from the bottom and from the top of the screen, the inner
            // edges of the solid bars.
            shapes.line(0, borderSize, Gdx.graphics.getWidth(), borderSize, D1, D1);
            shapes.line(0, Gdx.graphics.getHeight() - borderSize, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() - borderSize, D1, D1);

            // D2 lines sit a further borderFadeSize() inward, where the transparent fade strips
            // end.
            shapes.line(0, borderSize + borderFadeSize(), Gdx.graphics.getWidth(), borderSize + borderFadeSize(), D2, D2);
            shapes.line(0, Gdx.graphics.getHeight() - (borderSize + borderFadeSize()), Gdx.graphics.getWidth(), Gdx.graphics.getHeight() - (borderSize + borderFadeSize()), D2, D2);
        }

        @Override
        public void act(float delta)
        {
            // mainMenu pins the actors at x = 0. breakout shrinks the border by getScale() * 20
            // per second and then falls into the intro drift until the border passes
            // -borderFadeSize(). intro moves the actors by (gamemode background speed - bgSpeed) *
            // getScale() * delta; for example, a speed of -50 against bgSpeed -1 moves them -49 *
            // scale per second. base and game do nothing here. Both intro and breakout call
            // Gamemode.current(), so a current gamemode must exist in those states.
            switch (cutsceneState)
            {
                case mainMenu:
                    cutsceneActors.setX(0);
                    break;
                case breakout:
                    if (borderSize > -borderFadeSize())
                        borderSize -= getScale() * delta * 20;
                    else
                        break;
                    // while the border shrinks, keep moving the actors like in the intro
                case intro:
                    // While the game is suspended the actors stop drifting, but the breakout
                    // border keeps shrinking.
                    if (!Gamemode.current().isGameSuspended())
                        cutsceneActors.setX(cutsceneActors.getX() + (Gamemode.current().background.getSpeed() - bgSpeed) * (getScale() * delta));
                    break;
            }
            super.act(delta);
        }

        @Override
        public void clear()
        {
            // Clearing children also resets the state to base and clears CSBuilt, so the next show
            // builds everything again.
            super.clear();
            setName(Gamemode.CutsceneState.reset.toString());
        }

        @Override
        public void draw(Batch batch, float parentAlpha)
        {
            // Children are drawn only in mainMenu and intro, always at full alpha regardless of
            // parentAlpha. In base and breakout only the bars are drawn, and game draws nothing at
            // all.
            if (cutsceneState == Gamemode.CutsceneState.mainMenu || cutsceneState == Gamemode.CutsceneState.intro)
                super.draw(batch, 1f);
            if (cutsceneState == Gamemode.CutsceneState.game) return;

            // The batch and ShapeRenderer cannot both be active, so the batch is ended here and
            // begun again afterwards for the caller.
            batch.end();

            // Blending must be on for the fade strips, which run into Color.CLEAR.
            Gdx.gl.glEnable(GL30.GL_BLEND);
            Gdx.gl.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
            SR.begin(ShapeRenderer.ShapeType.Filled);

            final Color
                    color1 = Skins.colors().color_main_menu_bar_1,
                    color2 = Skins.colors().color_main_menu_bar_2;
            // The bottom bar is borderSize() tall with its top edge at borderSize. With
            // borderSize() = 70 and borderSize = 70 it covers y 0..70; at borderSize = -6 it
            // covers y -76..-6, fully off screen. The corner colours run bottom-left,
            // bottom-right, top-right, top-left, so color1 sits at the screen edge.
            SR.rect(0, borderSize - borderSize(), Gdx.graphics.getWidth(), borderSize(),
                    color1, color1, color2, color2);
            // The top bar mirrors the bottom one, with color1 at the top of the screen.
            SR.rect(0, Gdx.graphics.getHeight() - borderSize, Gdx.graphics.getWidth(), borderSize(),
                    color2, color2, color1, color1);
            // The two fade strips go from color2 at each bar's inner edge to fully transparent
            // toward the middle of the screen.
            SR.rect(0, borderSize, Gdx.graphics.getWidth(), borderFadeSize(),
                    color2, color2, Color.CLEAR, Color.CLEAR);
            SR.rect(0, Gdx.graphics.getHeight() - borderSize - borderFadeSize(), Gdx.graphics.getWidth(), borderFadeSize(),
                    Color.CLEAR, Color.CLEAR, color2, color2);

            SR.end();

            batch.begin();
        }
    };
    /**
     * Owned by this screen. buildCutscene inserts it at index 0 of cutsceneGroup so it draws
     * behind the actors.
     */
    public final Background background = new Background();
    private final Image gameTitle = new Image(LabRun.instance.assetManager.get(Const.Folder.textures + "title.png", Texture.class));

    private final Group buttons = new Group();
    /**
     * A shared button from Gui; buildUI only repositions it and adds it to the buttons group.
     */
    private final Button exitButton = Gui.Buttons.exit;
    /**
     * Chosen by buildCutscene and played by show; title is the default.
     */
    private AudioManager.Track mainMenuTrack = AudioManager.Track.title;

    public MainMenuScreen()
    {
        super(null);
    }

    static float borderSize()
    {
        // Bar height as a fraction of the button size; for example, a buttonSize() of 80 gives 70.
        return buttonSize() * 0.875f;
    }

    private static float borderFadeSize()
    {
        // The fade strip grows with the UI scale: 6 pixels at scale 1.
        return 6 * getScale();
    }

    @Override
    public void buildUI()
    {
        // Removes everything from a previous build, so calling buildUI again does not duplicate
        // actors.
        ui.getRoot().clearChildren();

        buttons.setName("Buttons");
        ui.addActor(buttons);

        SquareButton statsButton = new SquareButton(instance().buttonStyles.openStats);

        statsButton.setSize(buttonSize());
        // The top-left corner, inset by sparsity on both axes. This button's Y is reused to align
        // the rest of the top row.
        statsButton.setPosition(sparsity(), Gdx.graphics.getHeight() - sparsity() - statsButton.getHeight());
        statsButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // Casts the shared instance to MainMenuScreen, which throws ClassCastException if
                // that instance is some other screen.
                ScreenManager.fadeOutIn(new StatsScreen((MainMenuScreen) instance));
            }
        });

        buttons.addActor(statsButton);

        SquareButton achievementsButton = new SquareButton(instance().buttonStyles.openAchievements);
        achievementsButton.setSize(buttonSize());
        // Placed directly right of the stats button, one sparsity gap apart.
        achievementsButton.setPosition(statsButton.getX() + statsButton.getWidth() + sparsity(), statsButton.getY());
        achievementsButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ScreenManager.transitionInto(new AchievementsScreen((MainMenuScreen) instance), Transition.darken);
            }
        });
        // Starts transparent and appears only on a long press of the achievements button. The
        // empty override keeps it from drawing debug outlines.
        final Label funLabel = new Label("For Rowan", instance().labelStyles.notesBodyStyle)
        {
            @Override
            protected void drawDebugBounds(ShapeRenderer shapes)
            {
            }
        };
        funLabel.pack();
        centerY(funLabel);
        centerX(funLabel, Gdx.graphics.getWidth() * 3 / 4f, Gdx.graphics.getWidth() * 3 / 4f);
        funLabel.setColor(Color.GOLD);
        // Alpha is set after setColor because setColor copies GOLD's opaque alpha.
        funLabel.getColor().a = 0f;
        achievementsButton.addListener(new ActorGestureListener()
        {
            @Override
            public boolean longPress(Actor actor, float x, float y)
            {
                // Runs for 2.5 s: 0.25 s fade in, a 2 s hold, and a 0.25 s fade out. alpha(0)
                // comes first so that a repeated press restarts the sequence from invisible.
                funLabel.addAction(sequence(
                        alpha(0),
                        fadeIn(0.25f),
                        delay(2),
                        fadeOut(0.25f)));
                return true;
            }
        });
        buttons.addActor(achievementsButton);
        buttons.addActor(funLabel);

        // Top-right corner, on the same row as the stats button.
        exitButton.setPosition(Gdx.graphics.getWidth() - sparsity() - exitButton.getWidth(), statsButton.getY());

        buttons.addActor(exitButton);

        SquareButton feedbackButton = new SquareButton(instance().buttonStyles.star);
        feedbackButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ScreenManager.fadeOutIn(new FeedbackScreen(instance, LabRun.iapManager, LabRun.iarManager));
            }
        });
        feedbackButton.setSize(buttonSize());
        // Placed left of the exit button, one sparsity gap apart.
        feedbackButton.setPosition(exitButton.getX() - sparsity() - feedbackButton.getWidth(), exitButton.getY());

        buttons.addActor(feedbackButton);

        gameTitle.pack();
        // Scales the title with the button size; for example, a size of 80 gives a scale of 0.48.
        gameTitle.setScale(feedbackButton.getSize() * 0.006f);
        centerX(gameTitle);
        gameTitle.addListener(new ActorGestureListener()
        {
            @Override
            public boolean longPress(Actor actor, float x, float y)
            {
                // Saves the current track before switching, so it can be restored afterwards.
                final AudioManager.Track track = AudioManager.nowPlaying();
                // Actions added to the stage go to its root. For about 6 s input is disabled and
                // the cages track plays, while the whole UI fades out for 0.5 s, stays hidden for
                // 5 s and fades back in. The saved track then resumes and input is enabled again.
                MainMenuScreen.this.ui.addAction(sequence(
                        touchable(Touchable.disabled),
                        run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AudioManager.playTrack(AudioManager.Track.cages, false);
                            }
                        }),
                        fadeOut(0.5f),
                        delay(5f),
                        fadeIn(0.5f),
                        run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AudioManager.playTrack(track, false);
                            }
                        }),
                        touchable(Touchable.enabled)
                ));
                return true;
            }
        });
        ui.addActor(gameTitle);

        final TextButton campaignButton = new TextButton("", skin())
        {
            @Override
            public void act(float delta)
            {
                super.act(delta);
                // The text is rebuilt every frame, so it always reflects current progress. It
                // reads "Continue Campaign" once the current level ID is above 0, and "Campaign"
                // otherwise.
                String txt = (Campaign.get().getCurrentLevelID() > 0 ? "Continue " : "") + Campaign.class.getSimpleName();

                if (Config.moreInfo) txt += "\n[COMING SOON]";
                else if (!Achievement.unlockCampaign.isUnlocked()) txt += "\n" + Achievement.unlockCampaign.unlockTaskDesc + " to unlock";
                setText(txt);

                // moreInfo changes only the label. The button stays disabled until the achievement
                // unlocks, unless ignoreLocks is on.
                setDisabled(!Config.ignoreLocks && !Achievement.unlockCampaign.isUnlocked());
            }
        };
        campaignButton.getLabel().setWrap(true);
        // Three equal buttons with four gaps: left, two between and right. For example, a width of
        // 1200 with a sparsity of 20 gives each button (1200 - 80) / 3 ≈ 373.3.
        campaignButton.setBounds(sparsity(), sparsity(), (Gdx.graphics.getWidth() - sparsity() * 4) / 3f, buttonSize());
        campaignButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // ClickListener still fires on a disabled button, so this check is what blocks the
                // action.
                if (!campaignButton.isDisabled()) Gamemode.play(Gamemode.GameType.campaign);
            }
        });

        buttons.addActor(campaignButton);

        TextButton endlessButton = new TextButton("Endless Mode", campaignButton.getStyle());
        endlessButton.setBounds(campaignButton.getX() + campaignButton.getWidth() + sparsity(), campaignButton.getY(), campaignButton.getWidth(), campaignButton.getHeight());
        endlessButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                Gamemode.play(Gamemode.GameType.endless);
            }
        });

        buttons.addActor(endlessButton);

        final TextButton customTestsButton = new TextButton("", campaignButton.getStyle())
        {
            @Override
            public void act(float delta)
            {
                super.act(delta);
                // The actor's name, set to "Custom Tests" below, is the base text that the extra
                // lines are appended to.
                if (Config.moreInfo) setText(getName() + "\n[COMING SOON]");
                else if (Achievement.finishCampaign.isLocked())
                    setText(getName() + "\n" + Achievement.finishCampaign.unlockTaskDesc + "\nto unlock");
                else
                    setText(getName());

                // Unlocks after finishing the campaign, unless ignoreLocks is on.
                setDisabled(!Config.ignoreLocks && !Achievement.finishCampaign.isUnlocked());
            }
        };
        customTestsButton.setName("Custom Tests");
        customTestsButton.getLabel().setWrap(true);
        customTestsButton.setBounds(endlessButton.getX() + endlessButton.getWidth() + sparsity(), campaignButton.getY(), campaignButton.getWidth(), campaignButton.getHeight());
        customTestsButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                if (!customTestsButton.isDisabled())
                {
                    TrackSelectionScreen trackSelectionScreen = new TrackSelectionScreen(MainMenuScreen.this);
                    // On first use it opens the editor directly, with the selection screen passed
                    // to it, through a spiral transition. Otherwise it fades to the selection
                    // screen.
                    if (TrackEditorScreen.firstTimeEditor)
                        ScreenManager.transitionInto(new TrackEditorScreen(trackSelectionScreen), Transition.spiral_corners);
                    else
                        ScreenManager.fadeOutIn(trackSelectionScreen);
                }
            }
        });
        buttons.addActor(customTestsButton);

        final SquareButton skinButton = new SquareButton(skin())
        {
            @Override
            public void act(float delta)
            {
                // Follows the last child of cutsceneActors each frame, offset by that actor's
                // scale. In the regular cutscene that is the last bot added; in the later-level
                // branch it is the entity group.
                if (cutsceneActors.hasChildren())
                {
                    Actor docActor = cutsceneActors.getChildren().get(cutsceneActors.getChildren().size - 1);
                    setPosition(
                            docActor.getX() + docActor.getScaleX() * 3f,
                            docActor.getY() + docActor.getScaleY() * 20.5f);
                }
                super.act(delta);
            }
        };
        // Fully transparent, but still clickable.
        skinButton.getColor().a = 0f;
        skinButton.setSize(buttonSize() * 0.325f);
        skinButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // Cycles to the next available skin and wraps to the first after the last. For
                // example, with 3 skins and index 2 selected, it picks index 0. If the selected
                // skin is missing from the list, indexOf returns -1 and index 0 is picked.
                if (Skins.available().size > 1)
                {
                    Skins.select(
                            (Skins.available().indexOf(Skins.selected(), true) == Skins.available().size - 1) ?
                                    Skins.available().get(0) :
                                    Skins.available().get(Skins.available().indexOf(Skins.selected(), true) + 1));
                    // Transitions into this same screen, so the UI is shown again under the newly
                    // selected skin.
                    ScreenManager.transitionInto(MainMenuScreen.this, Transition.darken);
                    System.out.println("Changed skin to: " + Skins.selected());
                }
            }
        });
        buttons.addActor(skinButton);

        if (Config.DEV_MODE)
        {
            ExpandingButton devBtn = new ExpandingButton(new TextButton("DEV\nTOOLS", skin()));
            devBtn.setPositive(true);
            devBtn.setAxis(true);
            devBtn.setSpacing(0);
            devBtn.setHideRootOnExpand(false);
            devBtn.setDuration(0.75f);
            devBtn.setCollapseAfter(devBtn.hidesRootOnExpand() ? 1f : -1f);
            devBtn.expand();

            // Each toggle checkbox resyncs from its Config flag every frame, so a change made
            // elsewhere shows up here; its ChangeListener writes the user's click back to the
            // flag.
            final CheckBox toggleGodMode = new CheckBox("invulnerable", skin())
            {
                @Override
                public void act(float delta)
                {
                    super.act(delta);
                    setChecked(Config.invulnerable);
                }
            };
            toggleGodMode.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    Config.invulnerable = toggleGodMode.isChecked();
                }
            });
            devBtn.addActor(toggleGodMode);
            final CheckBox toggleDebug = new CheckBox("draw\ndebug", skin())
            {
                @Override
                public void act(float delta)
                {
                    super.act(delta);
                    setChecked(Config.drawDebug);
                }
            };
            toggleDebug.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    Config.drawDebug = toggleDebug.isChecked();
                    // Also sets the invulnerable box to the same value; because programmatic
                    // change events are on for that box, its listener updates Config.invulnerable
                    // too.
                    toggleGodMode.setChecked(toggleDebug.isChecked());
                }
            });
            devBtn.addActor(toggleDebug);
            final CheckBox toggleSkipDialog = new CheckBox("skip\ndialog", skin())
            {
                @Override
                public void act(float delta)
                {
                    super.act(delta);
                    setChecked(Config.skipDialog);
                }
            };
            toggleSkipDialog.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    Config.skipDialog = toggleSkipDialog.isChecked();
                }
            });
            devBtn.addActor(toggleSkipDialog);
            final CheckBox toggleIgnoreLock = new CheckBox("ignore\nlocks", skin())
            {
                @Override
                public void act(float delta)
                {
                    super.act(delta);
                    setChecked(Config.ignoreLocks);
                }
            };
            toggleIgnoreLock.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    Config.ignoreLocks = toggleIgnoreLock.isChecked();
                }
            });
            devBtn.addActor(toggleIgnoreLock);
            final CheckBox toggleMore = new CheckBox("extra\ninfo", skin())
            {
                @Override
                public void act(float delta)
                {
                    super.act(delta);
                    setChecked(Config.moreInfo);
                }
            };
            toggleMore.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    Config.moreInfo = toggleMore.isChecked();
                }
            });
            devBtn.addActor(toggleMore);
            // One-shot buttons: they run their action and then uncheck themselves. With
            // programmatic change events off, the setChecked(false) call does not fire the
            // listener a second time.
            final CheckBox rebuildBtn = new CheckBox("rebuild\ncutscene", skin());
            rebuildBtn.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    buildCutscene();
                    rebuildBtn.setChecked(false);
                }
            });
            rebuildBtn.setProgrammaticChangeEvents(false);
            devBtn.addActor(rebuildBtn);
            final CheckBox shockBtn = new CheckBox("shock", skin());
            shockBtn.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    // Shakes the camera with a random value between 0 and 1.
                    ui.addAction(CustomActions.CameraActions.shock(ui.getCamera(), MathUtils.random()));
                    shockBtn.setChecked(false);
                }
            });
            shockBtn.setProgrammaticChangeEvents(false);
            devBtn.addActor(shockBtn);
            final CheckBox forgetBtn = new CheckBox("forget skills\n& rooms", skin());
            forgetBtn.addListener(new ChangeListener()
            {
                @Override
                public void changed(ChangeEvent event, Actor actor)
                {
                    Skill.forgetAll();
                    // Persists the cleared skills straight away.
                    Skill.save();
                    Stats.forgetRooms();
                    forgetBtn.setChecked(false);
                }
            });
            forgetBtn.setProgrammaticChangeEvents(false);
            devBtn.addActor(forgetBtn);

            // Lays the entries out in a row: x = sparsity + (size + sparsity) * i. For example,
            // with size 80 and sparsity 20, the third entry sits at x = 220. Each entry's name
            // becomes its label text on a single line.
            for (int i = 0; i < devBtn.getChildren().size; i++)
            {
                CheckBox btn = (CheckBox) devBtn.getChild(i);
                btn.setSize(buttonSize(), buttonSize());
                btn.setX(sparsity() + (btn.getWidth() + sparsity()) * i);
                btn.setName(Utils.toSingleLine(btn.getText().toString()));
            }
            // Places the row one button row below the top row.
            devBtn.setPosition(sparsity(), Gdx.graphics.getHeight() - (buttonSize() + sparsity()) * 2f);

            buttons.addActor(devBtn);
        }
    }

    /**
     * Rebuilds the shared cutscene from campaign progress. A first game gets an empty scene, the
     * intro dialog and an automatic start of endless mode. Otherwise, while level 6 has not been
     * reached or the track is won, the doctor, drone and bots walk along. At level 6 without a
     * win, a stream of entity bots runs past. From level 7, debris falls and the lost track plays.
     */
    private void buildCutscene()
    {
        final TestTrack track = Campaign.get();

        cutsceneActors.clear();

        cutsceneGroup.addActor(cutsceneActors);
        // Re-adding moves an actor that already has a parent, so repeated builds keep one copy of
        // each, with the background at index 0 behind the actors.
        cutsceneGroup.addActorAt(0, background);

        ui.getRoot().addActorAt(0, cutsceneGroup);
        // reset first restores the border and clears CSBuilt, then mainMenu pins the actors. show
        // sets CSBuilt afterwards.
        cutsceneGroup.setName(Gamemode.CutsceneState.reset.toString());
        cutsceneGroup.setName(Gamemode.CutsceneState.mainMenu.toString());

        cutsceneActors.setName("Actors");

        Background.Room backgroundRoom = Background.Room.cages;
        // Defaults for the regular cutscene; the later-level branch overrides them.
        bgSpeed = -1;
        mainMenuTrack = AudioManager.Track.title;

        if (!Stats.firstGame())
        {
            // The scene counts as lost from level ID 6 upward whenever the track status is not
            // WON.
            boolean gameOver = track.getCurrentLevelID() >= 6 && track.status() != TestTrack.WON;
            if (!gameOver)
            {
                float stableBotCount;
                boolean showDoc = true;

                int levelsCompleted = track.getLevelsCompleted();
                // 0–1 completed levels hide the doctor and give 1 bot column, 2–4 give 2 columns
                // and 5 or more give 3. Each column has two rows, so there are 2, 4 or 6 bots.
                if (levelsCompleted <= 1) showDoc = false;

                if (levelsCompleted >= 5) stableBotCount = 3f;
                else if (levelsCompleted >= 2) stableBotCount = 2f;
                else stableBotCount = 1f;

                AnimationActor docActor = new AnimationActor(docES);
                docActor.pack();
                docActor.setScale(getScale() * 0.65f);
                // Centred horizontally using the scaled width, and standing 3 * scale above ground
                // level.
                docActor.setPosition((Gdx.graphics.getWidth() - docActor.getWidth() * docActor.getScaleX()) / 2f, EntityManager.groundLevel() + 3f * getScale());
                Action docAction = CustomActions.ActorActions.walk(docActor.getScaleY() * 0.85f);
                docActor.addAction(docAction);
                // Advances the walk cycle by a random 0–5 s so the doctor does not step in sync
                // with the bots.
                docAction.act(MathUtils.random(5f)); // in case we get sync than wait randomly
                docActor.setVisible(showDoc);
                cutsceneActors.addActor(docActor);

                AnimationActor droneActor = new AnimationActor(drone);
                droneActor.pack();
                droneActor.setScale(docActor.getScaleX() * 0.57f);
                // Placed 1.25 scaled doctor widths to the right of the doctor, hovering just above
                // the bottom bar.
                droneActor.setPosition(docActor.getX() + docActor.getWidth() * docActor.getScaleX() * 1.25f, borderSize() + 5 * getScale());
                droneActor.addAction(CustomActions.ActorActions.droneHover(droneActor));
                cutsceneActors.addActor(droneActor);

                float scale = docActor.getScaleX();
                Interpolation interpolation = Interpolation.pow2Out;

                for (float col = 0; col < stableBotCount; col++) for (float row = 0; row < 2; row++)
                {
                    AnimationActor botActor = new AnimationActor(bot);
                    botActor.pack();

                    // rowpct is 1 for row 0 and 0 for row 1. bigpct is 0, 0.5 and 1 for columns 0,
                    // 1 and 2.
                    float rowpct = Math.min(1, (1 - row) / 1f);
                    float colpct = Math.min(1, col / (stableBotCount - 1f));
                    float bigpct = Math.min(1, col / 2f);

                    botActor.setOrigin(0.5f, 1);
                    botActor.setScale(scale);
                    // Columns step left from the doctor by 2.25 scaled bot widths each. Row 1 is
                    // then scaled 15 % larger and shifted left by half its width and down by 8.5 %
                    // of its height.
                    botActor.setPosition(docActor.getX() - docActor.getWidth() * scale - botActor.getWidth() * scale * 2.25f * col, docActor.getY());
                    botActor.scaleBy(scale * 0.15f * row);
                    botActor.moveBy(
                            botActor.getWidth() * botActor.getScaleX() * -0.5f * row,
                            botActor.getHeight() * botActor.getScaleY() * -0.085f * row
                    );
                    // Columns further back are darker. Column 0 gives 0.825 for row 0 and 1.0 for
                    // row 1. Column 1 (pow2Out(0.5) = 0.75) gives 0.375 and 0.55. Column 2 gives
                    // 0.225 and 0.4.
                    float val = 1f - (0.175f * rowpct + 0.6f * interpolation.apply(bigpct));
                    botActor.setColor(val, val, val, 1f);

                    Action botAction = CustomActions.ActorActions.walk(scale);
                    botActor.addAction(botAction);
                    // Staggers the walk phases. With 3 columns, column 0 row 0 starts 1.3 s in and
                    // column 2 row 1 starts 0.35 s in.
                    botAction.act((stableBotCount - col) * 0.35f + (2 - row) * 0.125f); // create order
                    cutsceneActors.addActor(botActor);
                }
            } else
            {
                // Uses the spawn room of the current level as the background.
                backgroundRoom = track.getCurrentLevel().spawnRoom();

                EntityManager.clear();
                // The entity group joins the cutscene actors, so entities drift with them.
                cutsceneActors.addActor(EntityManager.getGroup());
                if (track.getCurrentLevelID() == 6)
                {
                    this.mainMenuTrack = AudioManager.Track.danger;
                    // Level 6 uses 12 bots moving right at vx 25, all shifted by the same random
                    // 30–60 % of the screen width.
                    bgSpeed = -50;
                    final int botCount = 12;
                    float xOffset = MathUtils.random(0.3f, 0.6f) * Gdx.graphics.getWidth();
                    final Array<BotManager.Bot> botPool = new Array<BotManager.Bot>(botCount), unusedBots = new Array<BotManager.Bot>(botCount);

                    for (int i = 0; i < botCount; i++)
                    {
                        BotManager.Bot bot = new BotManager.Bot(background, null).setIndex(i);
                        botPool.add(bot);
                        bot.vx = 25f;
                        bot.setX(bot.getX() + xOffset);
                    }

                    EntityManager.add(botPool);

                    final DelayAction timeForBots = delay(0f);
                    final Runnable removeOffscreenBots = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Walks backwards because removeIndex shifts every later element down.
                            for (int i = botPool.size - 1; i >= 0; i--)
                            {
                                BotManager.Bot bot = botPool.get(i);
                                if (bot.getX() > Gdx.graphics.getWidth())
                                {
                                    botPool.removeIndex(i);
                                    bot.remove();
                                    unusedBots.add(bot);
                                }
                            }
                        }
                    };
                    final Runnable respawnBots = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Returns parked bots to the pool with index i + indexBuff.
                            // MathUtils.random(4) yields 0–4, so the offset grows with a chance of
                            // 2 in 5 for each bot after the first. For example, a bump at i = 1
                            // turns indices 0, 1, 2 into 0, 2, 3.
                            int indexBuff = 0;
                            for (int i = 0; i < unusedBots.size; i++)
                            {
                                BotManager.Bot bot = unusedBots.get(i);
                                if (i > 0 && MathUtils.random(4) % 4 == 0) indexBuff++;
                                botPool.add(bot.setIndex(i + indexBuff));
                            }
                            EntityManager.add(unusedBots);
                            unusedBots.clear();
                            // Sets the wait before the next round to a random 0.5–1 s.
                            timeForBots.setDuration(MathUtils.random(0.5f, 1f));
                        }
                    };
                    // Each pass of the loop removes bots past the right edge once and, alongside
                    // that, respawns the parked bots, waits on the condition below and then waits
                    // for timeForBots. The intro state clears this action.
                    cutsceneGroup.addAction(forever(parallel(
                            run(removeOffscreenBots),
                            sequence(
                                    run(respawnBots),
                                    new CustomActions.ConditionAction()
                                    {
                                        @Override
                                        protected boolean continueCondition()
                                        {
                                            // Returns false while any pooled bot is still left of
                                            // x = 0.
                                            for (BotManager.Bot bot : botPool)
                                                if (bot.getX() < 0) return false;
                                            return true;
                                        }
                                    },
                                    timeForBots))));
                }
                if (track.getCurrentLevelID() == 7)
                {
                    bgSpeed = 0;
                    // Level 7 holds the background still and drops debris on the group.
                    cutsceneGroup.addAction(CustomActions.debrisAction());
                }
                // Every level from 7 on plays the lost track.
                if (track.getCurrentLevelID() >= 7) this.mainMenuTrack = AudioManager.Track.lost;
            }
        }
        // On a first game the title is centred on the screen; otherwise it is centred vertically
        // within the top button row.
        if (Stats.firstGame()) centerY(gameTitle);
        else centerY(gameTitle, exitButton.getY(), exitButton.getY() + exitButton.getHeight());
        // The title and buttons start transparent; the action below fades them in.
        gameTitle.getColor().a = 0f;
        buttons.getColor().a = 0f;
        // On a first game, touch is disabled on the group while the dialog opens. After the
        // condition and a 1 s delay the title fades in, and 8 s later endless mode starts; the
        // buttons stay transparent in this case. Otherwise, addAction finishes at once, so the
        // title and buttons fade in together over 1 s.
        cutsceneGroup.addAction(
                Stats.firstGame() ? sequence(
                        touchable(Touchable.disabled),
                        run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DialogManager.open(
                                        new Transmission(Transmission.Transmitter.docES, Transmission.Expression.hidden, "Come on come on come on"),
                                        new Transmission(Transmission.Transmitter.docES, Transmission.Expression.hidden, "Wake up you stupid machine!"),
                                        new Transmission(Transmission.Transmitter.info, Transmission.Expression.basic, "Initializing...\t...\t\t.......\nSetup Complete."),
                                        new Transmission(Transmission.Transmitter.info, Transmission.Expression.basic, "Days active 3.\n\tAll Systems Online."),
                                        new Transmission(Transmission.Transmitter.docES, Transmission.Expression.hidden, "Yeah yeah fine-\t\nComputer,\t open G.E.L records."),
                                        new Transmission(Transmission.Transmitter.info, Transmission.Expression.basic, "Opening G.E.L records\t\t.\t\t.\t\t.\t Error.\nUnable to read records."),
                                        new Transmission(Transmission.Transmitter.info, Transmission.Expression.basic, "G.E.L records corrupted."),
                                        new Transmission(Transmission.Transmitter.docES, Transmission.Expression.hidden, "No no no no what did you do???"),
                                        new Transmission(Transmission.Transmitter.docES, Transmission.Expression.hidden, "What did you leave me with?"),
                                        new Transmission(Transmission.Transmitter.info, Transmission.Expression.basic, "Current Sample model\t Unusable."),
                                        new Transmission(Transmission.Transmitter.docES, Transmission.Expression.hidden, "No!\t\t\t No."),
                                        new Transmission(Transmission.Transmitter.docES, Transmission.Expression.hidden, "I'm not giving up now."));
                            }
                        }),
                        new CustomActions.ConditionAction()
                        {
                            @Override
                            protected boolean continueCondition()
                            {
                                // Compares the screen manager's current screen with the shared
                                // instance.
                                return ScreenManager.current() == instance;
                            }
                        },
                        delay(1f),
                        addAction(fadeIn(1.8f), gameTitle),
                        delay(8f),
                        run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Gamemode.play(Gamemode.GameType.endless);
                            }
                        }),
                        touchable(Touchable.enabled)) :
                        sequence(
                                addAction(fadeIn(1f, Interpolation.sine), gameTitle),
                                addAction(fadeIn(1f, Interpolation.sine), buttons))
                               );

        // Applied last so that the room and bgSpeed chosen above take effect.
        background.rebuild(backgroundRoom);
        background.setRules(true, true, true);
        background.setSpeed(bgSpeed);
    }

    @Override
    public void show()
    {
        super.show();
        // CSBuilt is static, so a cutscene built once survives new MainMenuScreen instances until
        // the group state clears the flag.
        if (!CSBuilt)
        {
            buildCutscene();
            CSBuilt = true;
        }
        // On a first game no menu track is started here.
        if (!Stats.firstGame())
            AudioManager.playTrack(mainMenuTrack, false);
    }

    @Override
    public Background getBackground()
    {
        // Satisfies Background.Container by handing out this screen's own background.
        return background;
    }
}
