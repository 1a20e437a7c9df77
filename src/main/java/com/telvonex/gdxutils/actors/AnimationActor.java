/*
 * Plays a possibly shared animation of drawables on a widget. act adds the delta to this actor's
 * own time unless paused, works out the frame index and calls frameChanged when the index moves.
 * draw looks the index up again and draws that frame over the widget's bounds, tinted by the
 * actor's colour. The shared animation is written to only briefly, when this actor's own play mode
 * differs, and is restored straight after.
 */
package com.telvonex.gdxutils.actors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Widget that plays an {@link Animation} of drawables. The animation is only referenced (it may be
 * shared by many actors); this actor keeps its own time, pause flag and, optionally, its own play
 * mode. Without an animation it draws nothing, and its time and pause flag are kept for the next
 * one. The preferred size is the size of the first frame; setting an animation doesn't resize.
 */
public class AnimationActor extends Widget {

    private Animation<TextureRegionDrawable> animation;
    /**
     * Never wrapped; every look-up uses it, so looping is left to the play mode.
     */
    private float time = 0;
    private boolean paused = false;
    /**
     * Play mode used instead of the animation's own, or null.
     */
    private Animation.PlayMode playMode = null;
    /**
     * Frame index seen by the last act, -1 when none was seen yet.
     */
    private int lastFrameIndex = -1;

    public AnimationActor() {
        this(null);
    }

    public AnimationActor(Animation<TextureRegionDrawable> animation) {
        this.animation = animation;
    }

    public Animation<TextureRegionDrawable> getAnimation() {
        return animation;
    }

    /**
     * Same as {@code setAnimation(animation, false)}: the time goes on.
     */
    public void setAnimation(Animation<TextureRegionDrawable> animation) {
        setAnimation(animation, false);
    }

    /**
     * Changing to another animation drops the play mode set by {@link #setAnimationPlayMode}.
     *
     * @param restart whether the time goes back to 0
     */
    public void setAnimation(Animation<TextureRegionDrawable> animation, boolean restart) {
        // Setting the same animation again keeps the play mode and does not relayout; restart
        // applies either way.
        if (animation != this.animation) {
            this.animation = animation;
            playMode = null;
            // Reset so the first act after the change always calls frameChanged, even when the new
            // index equals the old one.
            lastFrameIndex = -1;
            invalidateHierarchy();
        }
        if (restart)
            restartAnimation();
    }

    public float getTime() {
        return time;
    }

    public void setAnimationTime(float time) {
        this.time = time;
    }

    public void restartAnimation() {
        time = 0;
    }

    public void pauseAnimation(boolean pause) {
        paused = pause;
    }

    /**
     * Plays the current animation in this mode on this actor only (the animation itself is left
     * as it is) until another animation is set.
     */
    public void setAnimationPlayMode(Animation.PlayMode playMode) {
        this.playMode = playMode;
    }

    /**
     * @return the index of the frame shown, or -1 without an animation
     */
    public int getAnimationFrameIndex() {
        if (animation == null)
            return -1;
        if (playMode == null || playMode == animation.getPlayMode())
            return animation.getKeyFrameIndex(time);
        // The shared animation takes this actor's mode only for the look-up.
        Animation.PlayMode own = animation.getPlayMode();
        animation.setPlayMode(playMode);
        int index = animation.getKeyFrameIndex(time);
        // Restoring the mode at once keeps other users of the shared animation on its own mode.
        animation.setPlayMode(own);
        return index;
    }

    /**
     * Moves the time to the start of the given frame (clamped to the frames there are).
     */
    public void setAnimationFrameIndex(int index) {
        if (animation == null)
            return;
        int frames = animation.getKeyFrames().length;
        // Example: 4 frames of 0.1 s and index 2 give time 0.2001. In a reversed mode the index is
        // first mirrored to 1, giving 0.1001, which that mode shows as frame 2.
        index = Math.max(0, Math.min(index, frames - 1));
        Animation.PlayMode mode = playMode != null ? playMode : animation.getPlayMode();
        if (mode == Animation.PlayMode.REVERSED || mode == Animation.PlayMode.LOOP_REVERSED)
            index = frames - 1 - index;
        // A little past the frame's start, so rounding can't land on the frame before.
        time = (index + 0.001f) * animation.getFrameDuration();
    }

    /**
     * @return whether one play-through is over (also for looping modes); true without an animation
     */
    public boolean isAnimationFinished() {
        return animation == null || animation.isAnimationFinished(time);
    }

    /**
     * @return the length of one play-through, 0 without an animation
     */
    public float getAnimationDuration() {
        return animation == null ? 0 : animation.getAnimationDuration();
    }

    /**
     * Called from {@link #act(float)} when the frame index differs from the last act's (and for
     * the first act after another animation was set).
     */
    protected void frameChanged() {
    }

    @Override
    public void act(float delta) {
        if (animation != null) {
            // The frame is checked even while paused, so setAnimationFrameIndex or
            // setAnimationTime on a paused actor still triggers frameChanged.
            if (!paused)
                time += delta;
            int index = getAnimationFrameIndex();
            if (index != lastFrameIndex) {
                lastFrameIndex = index;
                frameChanged();
            }
        }
        super.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Validating first makes width and height come from a finished layout before they serve as
        // drawing bounds.
        validate();
        if (animation == null)
            return;
        TextureRegionDrawable frame = frame(getAnimationFrameIndex());
        Color c = getColor();
        batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
        frame.draw(batch, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
                getScaleX(), getScaleY(), getRotation());
    }

    @Override
    public float getPrefWidth() {
        // Frame 0's minimum size sets the preferred size whichever frame is shown.
        return animation == null ? 0 : frame(0).getMinWidth();
    }

    @Override
    public float getPrefHeight() {
        return animation == null ? 0 : frame(0).getMinHeight();
    }

    private TextureRegionDrawable frame(int index) {
        // Read through Object[], so an animation built from an untyped array works too.
        Object[] frames = animation.getKeyFrames();
        return (TextureRegionDrawable) frames[index];
    }
}
