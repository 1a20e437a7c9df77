package com.telvonex.lab.game.managers;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.actors.AnimationActor;
import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Skins;
import com.telvonex.utils.LoadState;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Tree;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public final class ScreenManager {

    /**
     * Plays the click sound for touches on visible, enabled buttons (the target or its direct
     * parent) and on select boxes, lists and trees; anything else is left unhandled.
     */
    private static final InputListener CLICK_LISTENER = new InputListener() {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Actor target = event.getTarget();
            Actor parent = target.getParent();

            //don't know if target is part of a group or something directly in ui
            if (!target.isVisible() || (parent != null && !parent.isVisible()))
                return false;
            else if (target instanceof Button) {
                if (((Button) target).isDisabled())
                    return false;
            }
            else if (parent instanceof Button) {
                if (((Button) parent).isDisabled())
                    return false;
            }
            else if (!(target instanceof SelectBox || target instanceof List || target instanceof Tree))
                return false;

            AudioManager.newSFXActions("click").play();
            event.handle();
            return true;
        }
    };

    /**
     * Checks if the supplied screen can be safely disposed.
     * For that, it needs to not be in the supplied instance's back chain.
     *
     * Usually used in {@link UIScreen#dispose()}, but can also be used if you have a backscreen
     * defined but want to change the backscreen to another one.
     *
     * This method is presented separate of its use in the UIScreen's dispose method
     * in order to propagate this disposable check to any class/method that needs it.
     *
     * For disposables classes that need to check whether the UIScreen's that depend on them must be disposed,
     * you can use the same logic as presented in uiscreens:
     * <i>if (supplied screen can be disposed)
     * supplied screen.dispose();</i>
     * @return true if it isn't referenced in this screen's backchain, false otherwise
     */
    private static boolean canDispose(Screen screen) {
        // A null screen counts as not disposable, so callers skip dispose on it.
        if (screen == null)
            return false;

        System.out.println("can dispose "+ Utils.toStringShort(screen)+"?");

        // Walks the prev chain from the current screen; a screen found there may still be rendered
        // or returned to.
        UIScreen cs = current();
        while (true) {
            System.out.print(Utils.toStringShort(cs));
            if (cs == null) {
                System.out.println("\ndid not find "+Utils.toStringShort(screen));
                return true;
            }
            else if (cs == screen) {
                System.out.println("\nfound "+Utils.toStringShort(screen));
                return false;
            }

            System.out.print(" -> ");
            cs = cs.prev;
        }
    }

    //the screen being switched to, set while a screen change is in progress
    private static UIScreen next = null;

    public static Screen getCurrent() {
        return LabRun.instance.getScreen();
    }

    public static <S extends UIScreen> S current() {
        return (S) getCurrent();
    }

    private static Transition activeTransition = null;
    private static Transition transition () {return activeTransition; }
    public static boolean isTransitioning() {
        // Fades set only next; transitions also set activeTransition.
        return (next != null) || (activeTransition != null);
    }
    public static float transitionDuration() {
        if (!isTransitioning())
            return 0;
        // Fades report a fixed 0.3 s.
        return transition() != null ? Transition.animationActor.getAnimationDuration() : 0.3f;
    }

    public static void setScreen(UIScreen screen) {
        // After the switch current() is the new screen, so the old one is disposed only if the new
        // screen's prev chain does not reach it: going forward keeps it, going back disposes the
        // child. next is left to the fade and transition methods, which set it before calling
        // this and clear it in their end callbacks.
        final Screen last = getCurrent();

        //change the screen
        LabRun.instance.setScreen(screen);

        //dispose of ui
        //automatically checks if the screen's backscreen can be disposed (recursive)
        if (canDispose(last))
            last.dispose();
    }

    public static <S extends UIScreen> void transitionInto (final S endScreen, final Transition transition, final Runnable runInTransition, final Runnable runAtEnd) {
        // Cover with the animation, wait for it plus 0.25 s, switch screens while covered, then
        // play it reversed on the new screen and clear the state when done.
        final UIScreen startScreen = current();

        next = endScreen;

        //Lock input, can be freed later when the screen is changed
        Gdx.input.setInputProcessor(null);

        // Must run before the actor is added: it resets the shared actor and marks the transition
        // active.
        transition.out();

        startScreen.ui.addAction(Actions.sequence(

                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        startScreen.ui.addActor(Transition.animationActor);
                    }
                }),

                Transition.WAIT_FOR_TRANSITION,

                Actions.delay(.25f),

                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (runInTransition != null)
                            runInTransition.run();

                        //force last screen alpha to 0 and regain next screen alpha
                        startScreen.ui.getRoot().getColor().a = 0;
                        endScreen.ui.getRoot().getColor().a = 1;

                        ScreenManager.setScreen(endScreen);

                        transition.in();
                        // addActor moves the shared actor off the start screen's stage.
                        endScreen.ui.addActor(Transition.animationActor);

                        Transition.animationActor.addAction(Actions.sequence(
                                Transition.WAIT_FOR_TRANSITION,
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cleared here, not in setScreen, so isTransitioning stays
                                        // true until the reversed animation ends.
                                        Transition.animationActor.remove();
                                        activeTransition = null;
                                        next = null;

                                        if (runAtEnd != null)
                                            runAtEnd.run();
                                    }
                                })));
                    }
                })));
    }

    public static <S extends UIScreen> void transitionInto(S screen, Transition transition, Runnable runInTransition) {
        transitionInto(screen,transition,runInTransition,null);
    }

    public static <S extends UIScreen> void transitionInto(S screen, Transition transition) {
        transitionInto(screen,transition,null);
    }

    public static <S extends UIScreen> void fadeIn (final S endScreen, float fadeDuration, final Runnable runAtEnd) {
        next = endScreen;

        // Alpha is zeroed right after the switch, before the next render, so the screen never
        // flashes at full alpha. Input is not locked here.
        setScreen(endScreen);

        //force alpha to 0 on root
        endScreen.ui.getRoot().getColor().a = 0;

        endScreen.ui.getRoot().addAction(Actions.sequence(
                Actions.fadeIn(fadeDuration),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        next = null;
                        if (runAtEnd != null)
                            runAtEnd.run();
                    }
                })
        ));
    }

    public static <S extends UIScreen> void fadeOut (final S endScreen, float fadeDuration, final Runnable runAtEnd) {

        final UIScreen startScreen = ScreenManager.current();

        next = endScreen;

        //Lock input, can be freed later when the screen is changed
        Gdx.input.setInputProcessor(null);

        // Only the old screen fades; the new one appears with whatever root alpha it already has.
        startScreen.ui.getRoot().addAction(Actions.sequence(
                Actions.fadeOut(fadeDuration),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        setScreen(endScreen);
                        next = null;
                        if (runAtEnd != null)
                            runAtEnd.run();
                    }
                })
        ));
    }

    public static <S extends UIScreen> void fadeOutIn(final S endScreen, final float fadeDuration, final Runnable runAtEnd) {
        final UIScreen startScreen = current();
        next = endScreen;

        //Lock input, can be freed later when the screen is changed
        Gdx.input.setInputProcessor(null);

        startScreen.ui.getRoot().addAction(Actions.sequence(
                Actions.fadeOut(fadeDuration),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        ScreenManager.setScreen(endScreen);

                        //force alpha to 0 on root if the screen we are fading from isn't in its stack expanse
                        if (startScreen.prev != endScreen)
                            endScreen.ui.getRoot().getColor().a = 0;

                        // Going back to the start screen's prev keeps that screen's alpha, and the
                        // fade-in covers only what is missing: with duration 0.5 and alpha 0.6 it
                        // lasts 0.2 s, and at alpha 1 it ends at once. The clamp keeps the
                        // duration between 0 and the full duration.
                        endScreen.ui.getRoot().addAction(Actions.sequence(
                                Actions.fadeIn(fadeDuration * MathUtils.clamp(1f - endScreen.ui.getRoot().getColor().a,0,1)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        next = null;
                                        if (runAtEnd != null)
                                            runAtEnd.run();
                                    }
                                })
                        ));
                    }
                })
        ));
    }

    public static <S extends UIScreen> void fadeOutIn(S screen, float fadeDuration) {
        fadeOutIn(screen, fadeDuration, null);
    }

    public static <S extends UIScreen> void fadeOutIn(S screen) {
        fadeOutIn(screen, 0.5f);
    }

    //=============================================================== PUBLIC =======================================================================

    /**
     * The basis of this library's functionality.<br>
     * Provides a malleable screen that can be used in the new {@link #setScreen(UIScreen)} system
     * and provides developers with default methods for a quick screen construction.
     * Please note that all UIScreens implement {@link ScreenAdapter} so a screen may be
     * constructed optionally without this implementation.
     *
     * The reason UIScreens are generalized is so that the developer can further
     * and easily construct abstract screen classes that extend more than instances of the {@link UIScreen}.
     *
     * UIScreen's functionality is mainly characterized by a {@link Stage} and a {@link #ui} object.
     *
     * @see #setScreen(UIScreen)
     */

    public abstract static class UIScreen extends ScreenAdapter {
        public final Stage ui = new Stage();
        private boolean UIBuilt = false;

        /**
         * Compared with current() because prev screens rendered beneath also run update and draw;
         * only the active screen handles back and draws debug lines.
         */
        protected final UIScreen instance;
        public final UIScreen prev;
        public final boolean renderPrev;

        /**
         * Builds a screen with a defined previous screen (that when disposed will invoke UIScreen#dispose() on the supplied screen).
         * @param prev The previous screen to render beneath this screen and also to dispose of when this screen is disposed ONLY if it isn't referenced elsewhere in the screen chain.
         * @param renderPrev true to invoke {@link #render(float)} on previous screen before rendering this screen.
         */
        public UIScreen(UIScreen prev, boolean renderPrev) {
            instance = this;
            this.prev = prev;
            this.renderPrev = renderPrev;
        }

        /**
         * Builds a screen with a defined previous screen (that when disposed will invoke UIScreen#dispose() on the supplied screen).
         * Will not render previous screen
         * @param prev The previous screen to render beneath this screen and also to dispose of when this screen is disposed ONLY if it isn't referenced elsewhere in the screen chain.
         */
        protected UIScreen(UIScreen prev) {
            this(prev,false);
        }

        /**
         * Use this to update the stage
         */
        //TODO implement conditional Actions (which will be quick when doing transitions)
        protected void update(float delta) {
            //Android back listener; Escape is the desktop's back key (no desktop key maps to BACK)
            //TODO android back listener can be continuously held which breaks the back method?
            if ((Gdx.input.isKeyJustPressed(Input.Keys.BACK) || Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) && ScreenManager.current() == instance)
                if (back()) {
                    AudioManager.newSFXActions("click").play();
                }
            ui.act(delta);
        }

        /**
         * Used to draw the state of the UI to the screen
         */
        protected void draw() {
            ui.setDebugAll(Config.drawDebug && LabRun.instance.getScreen() == instance);
            ui.draw();
        }

        /**
         * Instantiation of {@link ScreenAdapter#render(float)}.
         * Final because of the way all the classes and rendering loops work and should work together.
         * Difficult to explain but in general do not override.
         * From now on, custom rendering/updating needs to be implemented with {@link #draw()} and {@link #update(float)}
         * @param delta the delta time
         */
        @Override
        public final void render(float delta) {
            //clear the dynamic back ground and draw the actors
            Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT);

            //cap the delta time at 0.075 seconds
            if (delta > 0.075f)
                delta = 0.075f;

            //back rendering if exists
            if (prev != null && renderPrev)
                prev.render(delta);

            // prev was drawn first, so this screen draws on top of it.
            draw();

            // Achievements are drawn and updated once per frame, by the bottom screen of a
            // renderPrev chain, beneath any screens layered over it.
            if (LabRun.getLoadState() == LoadState.LOADED && (prev == null || !renderPrev)) {
                Achievement.draw();
                Achievement.update(delta);
            }

            update(delta);
        }

        @Override
        public void show() {
            // UI and click listener are added only once, even if the screen is shown again.
            if (!UIBuilt) {
                buildUI();
                ui.addListener(CLICK_LISTENER);
                UIBuilt = true;
            }

            // A prev rendered beneath needs its UI built. Its show() also sets the input
            // processor, which the next line then overrides with this screen's.
            if (prev != null && renderPrev && !prev.UIBuilt)
                prev.show();

            // Restores input that the fade and transition methods set to null.
            Gdx.input.setInputProcessor(getInputProcessor());
        }

        @Override
        public void dispose() {
            ui.dispose();
            System.out.println("disposed "+Utils.toStringShort(this));

            // Recursive: the prev chain is disposed until a screen still reachable from the
            // current one is met.
            if (canDispose(prev))
                prev.dispose();
        }

        /**
         * Go back to the previous screen (which itself can have a previous screen and so on), basically "popping out" the current screen.<br>
         * Equivalent to a <i>fadeOutIn(prev)</i> usage<br>
         * The most common usages would probably be on screens that are created from a previous one in order to distinctly expand some functionality,
         * like stats should expand and give a deeper look into the progress that's more conveniently accessed from the main menu screen.
         * @return true if possible to go back and behaviour appropriately activated (false means there is no previous screen referenced in this screen).
         */
        public boolean back() {
            if (prev == null)
                return false;
            // The current screen is then disposed by setScreen, since prev's chain does not reach
            // it.
            fadeOutIn(prev);
            return true;
        }

        protected InputProcessor getInputProcessor() {
            return ui;
        }

        protected abstract void buildUI();
    }

    /**
     * The ordinal is part of the texture path, so reordering constants changes which animation
     * plays. All constants share animationActor, so only one transition can run at a time.
     */
    public enum Transition {
        //some sort of manager that allows extraction from the .atlas needs to be set
        spiral_corners (15,15, 1/14f),
        darken (1,1,1/48f);

        //shared actor that plays the transition animation over the screen
        public static final AnimationActor animationActor = new AnimationActor(null) {
            @Override
            public void act(float delta) {
                setColor(Skins.colors().color_transition);
                setZIndex(Integer.MAX_VALUE);
                setBounds(0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
                super.act(delta);
            }

            @Override
            public void draw(Batch batch, float parentAlpha) {
                // Ignores the parent's alpha so the cover stays opaque while a screen root fades.
                super.draw(batch, 1);
            }
        };
        static {
            // Never catches touches, so actors beneath still receive input.
            animationActor.setTouchable(Touchable.disabled);
        }

        /**
         * Holds a sequence until the animation finishes, forward or reversed.
         */
        public static final CustomActions.ConditionAction WAIT_FOR_TRANSITION = new CustomActions.ConditionAction() {
            @Override
            protected boolean continueCondition() {
                return animationActor.isAnimationFinished();
            }
        };

        private Animation<TextureRegionDrawable> animation = null;
        private final int w, h;
        private final float interval;
        Transition(int w, int h, float interval) { this.w = w; this.h = h; this.interval = interval;}

        private void setupAnimation() {
            // Each use starts from the first frame with no leftover actions.
            animationActor.clearActions();
            animationActor.setAnimationTime(0);
            // Built once per constant on first use; on failure the error is printed and the actor
            // keeps its previous animation.
            if (animation == null)
                try {
                    animation = GdxUtils.buildAnimation(LabRun.instance.assetManager, Const.Folder.textures +"screens/transitions/"+ordinal(),w,h,-1, interval,Animation.PlayMode.NORMAL);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }

            if (animation != animationActor.getAnimation())
                animationActor.setAnimation(animation);
        }

        public void in() {
            setupAnimation();
            // Plays the cover backwards to reveal the new screen.
            animationActor.setAnimationPlayMode(Animation.PlayMode.REVERSED);

            animationActor.addAction(Actions.delay(animation.getAnimationDuration()));
        }

        public void out() {
            setupAnimation();
            animationActor.setAnimationPlayMode(Animation.PlayMode.NORMAL);

            activeTransition = this;
        }
    }
}
