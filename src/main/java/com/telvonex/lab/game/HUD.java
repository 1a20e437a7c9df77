/*
 * Lays out a heads-up display as three columns of actors around the pause button, sizes any Bar in
 * them to its column, and paints a full-screen overlay in fgc. Callers fill the columns with
 * addLeft, addTop and addRight, and call show to fade the display in or out. act lays the columns
 * out again every frame from the pause button's bounds and the screen width. draw paints the
 * columns only while setVisible(true) is in effect but always paints the overlay, and reset
 * returns everything to hidden and transparent.
 */
package com.telvonex.lab.game;

import com.telvonex.gdxutils.actors.RectangleActor;
import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.AudioManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;

public final class HUD extends Group {
    
    private static final float IN_DURATION = 1f, OUT_DURATION = .5f;
    private static final Interpolation IN_INT = Interpolation.sineIn, OUT_INT = Interpolation.sineOut;
    
    /**
     * Overlay colour, transparent until a caller raises its alpha; it is a copy, so setting it
     * leaves Color.CLEAR unchanged.
     */
    public final Color fgc = Color.CLEAR.cpy();
    
    private VerticalGroup left, top, right;
    private final Gamemode game;
    private final Button pb;
    
    /**
     * Removing first detaches the actor from any other column. A null index appends, and
     * invalidate makes the column lay out again.
     */
    private static void add(VerticalGroup target, Actor actor, Integer index) {
        actor.remove();
        target.addActorAt(index == null ? target.getChildren().size : index, actor);
        target.invalidate();
    }
    
    HUD(Gamemode parent) {
        left = new VerticalGroup();
        top = new VerticalGroup();
        right = new VerticalGroup();
        
        game = parent;
        pb = parent.pause;
    
        reset();
    
        addActor(left);
        addActor(top);
        addActor(right);
    }
    
    /**
     * Drops pending fades, clears the overlay, and empties each column while giving it the current
     * spacing. It then flags the HUD hidden and shows the pause button.
     */
    public void reset() {
        clearActions();
        setBounds(0, 0, 0, 0);
        fgc.set(Color.CLEAR);
        
        left.setName("left");
        top.setName("top");
        right.setName("right");
        
        for (Actor a : getChildren())
        {
            if (a instanceof VerticalGroup)
            {
                VerticalGroup vg = (VerticalGroup) a;
                vg.clearChildren();
                vg.space(Gui.sparsity());
            }
        }
        
        setVisible(false);
        pb.setVisible(true);
    }
    
    public void addLeft(Actor actor, Integer index) {
        add(left, actor, index);
    }
    
    public void addLeft(Actor actor) {
        addLeft(actor, null);
    }
    
    public void addTop(Actor actor, Integer index) {
        add(top, actor, index);
    }
    
    public void addTop(Actor actor) {
        addTop(actor, null);
    }
    
    public void addRight(Actor actor, Integer index) {
        add(right, actor, index);
    }
    
    public void addRight(Actor actor) {
        addRight(actor, null);
    }
    
    /**
     * setVisible stores the real visibility here. isVisible always answers true, so the parent
     * keeps calling draw and the overlay is painted even while the columns are hidden.
     */
    private boolean mVisible = false;
    
    public boolean isMVisible() {
        return mVisible;
    }
    
    @Deprecated
    @Override
    public boolean isVisible() {
        return true;
    }
    
    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
    }
    
    /**
     * Actions.addAction finishes at once, so the pause button and the HUD fade in together over
     * IN_DURATION; hiding fades only the HUD. Fades change alpha, not mVisible, so a HUD flagged
     * hidden stays undrawn through a fade-in.
     */
    public void show(boolean show) {
        clearActions();
        addAction(show
                ? Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager.newSFXGame("hud show").play();
                    }
                }),
                Actions.addAction(Actions.fadeIn(IN_DURATION, IN_INT), pb),
                Actions.fadeIn(IN_DURATION, IN_INT)
        ) : Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager.newSFXGame("hud hide").play();
                    }
                }),
                Actions.fadeOut(OUT_DURATION, OUT_INT)
        ));
    }
    
    @Override
    public void act(float delta) {
        super.act(delta);
        
        float spacing = Gui.sparsity();
        
        left.setWidth(left.getPrefWidth());
        // The top column spans from one spacing past the pause button to one spacing before the
        // screen edge. For example, width 1080, a button at x 20 with width 100, and spacing 10
        // give 1080 - 130 - 10 = 940.
        top.setWidth(Gdx.graphics.getWidth() - (pb.getX() + pb.getWidth() + spacing) - spacing);
        right.setWidth(right.getPrefWidth());
        
        for (Actor a : getChildren())
        {
            // Unchecked cast: only the three columns may be direct children of the HUD.
            VerticalGroup vg = (VerticalGroup) a;
            vg.setHeight(vg.getPrefHeight());
            for (Actor c : vg.getChildren())
            {
                // Bars take their column's width as their full length, so a full bar spans the
                // column.
                if (c instanceof Bar)
                {
                    Bar bar = (Bar) c;
                    bar.setMaxSize(vg.getWidth());
                }
            }
        }
        
        left.columnLeft();
        top.columnLeft();
        right.columnRight();
        
        // Positions come last because they use the heights set above. The side columns hang one
        // spacing below the pause button and one spacing in from the screen edges.
        left.setPosition(spacing, pb.getY() - spacing - left.getHeight());
        top.setPosition(pb.getX() + pb.getWidth() + -Gui.shadowSize() * 2, pb.getY() + pb.getHeight() - top.getHeight() - spacing);
        right.setPosition(Gdx.graphics.getWidth() - right.getWidth() - spacing, pb.getY() - spacing - right.getHeight());
    }
    
    /**
     * The batch is open on entry, so it is ended for the ShapeRenderer and reopened afterwards;
     * blending lets fgc's alpha tint the scene. The overlay ignores the HUD's fade alpha.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (mVisible) super.draw(batch, parentAlpha);
        
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        Gui.SR.begin(ShapeRenderer.ShapeType.Filled);
        Gui.SR.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), fgc, fgc, fgc, fgc);
        Gui.SR.end();

        batch.begin();
    }
    
    /**
     * Bar filled to the fraction that percent() returns, drawn with a drop shadow and a ghost
     * segment that lingers at an earlier, longer length before shrinking back. Width and height
     * map onto maxSize and thickness by orientation, so setting a horizontal bar's width sets its
     * full length.
     */
    public static abstract class Bar extends RectangleActor {
        
        /**
         * Alpha is scaled on copies, so the caller's colours stay untouched. The vertical case
         * swaps the sizes and reorders the corner colours, which ShapeRenderer takes
         * counter-clockwise from bottom-left.
         */
        private static void drawBar(ShapeRenderer SR, float x, float y, float length, float thickness, boolean horizontal, Color c0, Color c1, Color c2, Color c3, float alpha) {
            c0 = c0.cpy().mul(1, 1, 1, alpha);
            c1 = c1.cpy().mul(1, 1, 1, alpha);
            c2 = c2.cpy().mul(1, 1, 1, alpha);
            c3 = c3.cpy().mul(1, 1, 1, alpha);
            if (horizontal)
            {
                SR.rect(x, y, length, thickness, c0, c1, c2, c3);
            } else
            {
                SR.rect(x, y, thickness, length, c2, c3, c0, c1);
            }
        }
        
        private static final float GHOST_ALPHA = .5f;
        private static final float GHOST_FADE_SPEED_FACTOR = 8;
        private static final Color SHADOW_COLOR = Color.BLACK;
        
        private boolean horizontal = true;
        private float maxSize = 0, thickness = 0;
        private boolean drawGhost = true;
        private float ghostLength, ghostFadeDelay = 1 / 8f, ghostTime = 0;
        private Color ghostColor = Color.WHITE;
        
        @SuppressWarnings("unused")
        public Bar() {
        
        }
        
        @SuppressWarnings("unused")
        public Bar(final Color mono) {
            super(mono);
        }
        
        @SuppressWarnings("unused")
        public Bar(final Color bottom, final Color top) {
            super(bottom, top, top, bottom);
        }
        
        @SuppressWarnings("unused")
        public boolean isHorizontal() {
            return horizontal;
        }
        
        @SuppressWarnings("unused")
        public void setHorizontal(final boolean horizontal) {
            this.horizontal = horizontal;
        }
        
        @SuppressWarnings("unused")
        public float getMaxSize() {
            return maxSize;
        }
        
        @SuppressWarnings("unused")
        public void setMaxSize(final float maxSize) {
            this.maxSize = maxSize;
        }
        
        /**
         * For example, maxSize 200 and percent() 0.25 give 50.
         */
        @SuppressWarnings("unused")
        public float getLength() {
            return getMaxSize() * percent();
        }
        
        @SuppressWarnings("unused")
        public float getThickness() {
            return thickness;
        }
        
        @SuppressWarnings("unused")
        public void setThickness(final float thickness) {
            this.thickness = thickness;
        }

        @SuppressWarnings("unused")
        public void setGhostFadeDelay(final float ghostFadeDelay) {
            this.ghostFadeDelay = ghostFadeDelay;
        }

        @SuppressWarnings("unused")
        public void setGhostColor(final Color ghostColor) {
            this.ghostColor = ghostColor;
        }
        
        public abstract float percent();
        
        @Override
        public void draw(ShapeRenderer SR, float alpha) {
            Color sc = SHADOW_COLOR.cpy();
            sc.mul(1, 1, 1, alpha);
            float l = getLength(), t = getThickness();
            // The far corners blend toward the end colours by the fill fraction, so a partial bar
            // shows the matching part of the full gradient; at 0.5 they sit halfway.
            Color c0 = colors.c0, c1 = colors.c0.cpy().lerp(colors.c1, percent()), c2 = colors.c3.cpy().lerp(colors.c2, percent()), c3 = colors.c3;
            // sc already carries the alpha, so drawBar does not apply it again.
            drawBar(SR, getX() + Gui.shadowSize(), getY() + Gui.shadowSize(), l, t, isHorizontal(), sc, sc, sc, sc, 1);

            // The drawing order is shadow, then the ghost past the bar's end at half alpha, then
            // the bar.
            if (drawGhost && ghostLength > getLength())
            {
                drawBar(SR, getX() + (isHorizontal() ? l : 0), getY() + (isHorizontal() ? 0 : l), ghostLength - l, t, isHorizontal(), ghostColor, ghostColor, ghostColor, ghostColor, alpha * GHOST_ALPHA);
            }

            drawBar(SR, getX(), getY(), l, t, isHorizontal(), c0, c1, c2, c3, alpha);
        }
        
        /**
         * Once the ghost has been longer than the bar for ghostFadeDelay seconds, it shrinks by
         * buttonSize times 8 per second, for example 400 units per second for a size of 50. When
         * the bar catches up, the timer resets and the ghost snaps to the bar's length, which also
         * undoes a shrink step that overshot.
         */
        @Override
        public void act(float delta) {
            super.act(delta);

            float lastGhost = ghostLength;

            if (drawGhost)
            {
                if (ghostLength > getLength())
                {
                    ghostTime += delta;

                    // A negative delay becomes 0, so shrinking starts at once.
                    if (ghostFadeDelay < 0) ghostFadeDelay = 0;

                    if (ghostTime >= ghostFadeDelay)
                    {
                        ghostLength -= delta * Gui.buttonSize() * GHOST_FADE_SPEED_FACTOR;
                    }
                } else
                {
                    ghostTime = 0;

                    if (ghostLength < getLength())
                    {
                        ghostLength = getLength();
                    }
                }
            }

            if (Config.DEV_MODE && lastGhost != ghostLength)
            {
                System.out.println("ghost " + (lastGhost < ghostLength ? "growing" : "shrinking"));
            }
        }
        
        @Override
        public final float getWidth() {
            return horizontal ? maxSize : thickness;
        }
        
        @Override
        public final void setWidth(final float width) {
            if (horizontal) maxSize = width;
            else thickness = width;
        }
        
        @Override
        public final float getHeight() {
            return horizontal ? thickness : maxSize;
        }
        
        @Override
        public final void setHeight(final float height) {
            if (horizontal) thickness = height;
            else maxSize = height;
        }
    }
}
