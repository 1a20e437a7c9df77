/*
 * Slides a row of actors out from behind a button and back. Root clicks toggle expand and
 * collapse, which only set a target. act moves a linear progress towards that target at 1/duration
 * per second and runs an optional collapse countdown once fully open. layout turns the eased
 * progress into item positions and the root's fade, and the preferred size grows with it. The root
 * lives in a holder whose parent is this group without being one of its children, so drawing,
 * acting, hit tests and the stage reach it through code written for it.
 */
package com.telvonex.gdxutils.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.SnapshotArray;

/**
 * A root button that, when clicked, slides its items (the actors added with {@link #addActor})
 * out in a row beside it, and back in when clicked again. The row runs along x or y
 * ({@link #setAxis}), towards the positive or negative side ({@link #setPositive}), with
 * {@link #setSpacing} after the root and between items; items keep their own size (widgets
 * without one are packed) and line up with the root's bottom/left edge. With
 * {@link #setHideRootOnExpand} the root fades out and the first item takes its place; the root
 * then can't be clicked, so such a button is usually given a {@link #setCollapseAfter} delay.
 * <p>
 * The root is not one of {@link #getChildren()} (those are only the items); it sits at the
 * group's origin, over the items, with the size given to {@link #setSize(float, float)} (its
 * preferred size until then). The preferred size follows the expansion.
 */
public class ExpandingButton extends WidgetGroup {

    private final Button root;
    /**
     * Holds the root as a real descendant of this group (so its input and coordinates work)
     * without putting it among the children.
     */
    private final RootHolder holder = new RootHolder();

    private boolean horizontal = true, positive = true, hideRootOnExpand = false;
    private float spacing = 0, duration = 0.5f, collapseAfter = -1;
    private final Interpolation interpolation = Interpolation.smooth;

    private boolean expanded = false;
    /**
     * Linear progress, 0 collapsed and 1 expanded, and where it is heading.
     */
    private float progress = 0, target = 0;
    /**
     * Seconds left before collapsing by itself, negative when not counting.
     */
    private float collapseTimer = -1;

    public ExpandingButton(Button root) {
        this.root = root;
        // Adding the root before attaching the holder gives it a parent chain through this group,
        // so its coordinates, listeners and actions work.
        holder.addActor(root);
        holder.attach(this);
        // The toggle reads expanded, not progress, so a click while items are sliding reverses
        // from where they are.
        root.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (expanded)
                    collapse();
                else
                    expand();
            }
        });
        // Touches on the empty parts of the group go through.
        setTouchable(Touchable.childrenOnly);
        setSize(root.getPrefWidth(), root.getPrefHeight());
    }

    /**
     * @param horizontal true (the default) lays the items along x, false along y
     */
    public void setAxis(boolean horizontal) {
        this.horizontal = horizontal;
        invalidateHierarchy();
    }

    /**
     * @param positive true (the default) expands towards +x/+y (right/up), false towards -x/-y
     */
    public void setPositive(boolean positive) {
        this.positive = positive;
        invalidateHierarchy();
    }

    public void setHideRootOnExpand(boolean hideRootOnExpand) {
        this.hideRootOnExpand = hideRootOnExpand;
        invalidateHierarchy();
    }

    public boolean hidesRootOnExpand() {
        return hideRootOnExpand;
    }

    /**
     * Gap after the root and between items.
     */
    public void setSpacing(float spacing) {
        this.spacing = spacing;
        invalidateHierarchy();
    }

    /**
     * Seconds a full expansion or collapse takes.
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * @param seconds how long after an expansion has finished it collapses by itself; negative
     *                (-1) never
     */
    public void setCollapseAfter(float seconds) {
        this.collapseAfter = seconds;
    }

    /**
     * Slides the items out from where they are now; collapses again after the
     * {@link #setCollapseAfter} delay, if any.
     */
    public void expand() {
        expanded = true;
        target = 1;
        collapseTimer = -1;
        // When already fully open, act won't see progress move, so the countdown starts here
        // instead.
        if (progress == 1)
            startCollapseTimer();
    }

    /**
     * Slides the items back in.
     */
    public void collapse() {
        expanded = false;
        target = 0;
        collapseTimer = -1;
    }

    /**
     * Jumps to a state between collapsed (0) and expanded (1), stopping any movement and timer.
     */
    public void setProgress(float progress) {
        // Example: setProgress(0.3) stops at 0.3 with expanded true, so the next click collapses;
        // 0 counts as collapsed.
        this.progress = target = MathUtils.clamp(progress, 0, 1);
        expanded = this.progress > 0;
        collapseTimer = -1;
        invalidateHierarchy();
    }

    private void startCollapseTimer() {
        if (collapseAfter >= 0)
            collapseTimer = collapseAfter;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The holder is not a child, so super.act never reaches the root; without this line its
        // actions would not run.
        holder.act(delta);
        if (progress != target) {
            // Example: duration 0.5 and delta 0.1 move progress by 0.2, so a full move takes five
            // such frames. min and max land exactly on the target so the != test ends.
            float step = duration > 0 ? delta / duration : 1;
            progress = target > progress ? Math.min(target, progress + step) : Math.max(target, progress - step);
            invalidateHierarchy();
            if (progress == 1 && expanded)
                startCollapseTimer();
        } else if (collapseTimer >= 0) {
            // Example: with collapseAfter 2 the timer drops by each delta and collapse() runs once
            // it passes below 0. A delay of 0 collapses on the next act.
            collapseTimer -= delta;
            if (collapseTimer < 0)
                collapse();
        }
    }

    /**
     * Sets the size of the group and of the root button.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        root.setSize(width, height);
    }

    private float along(Actor a) {
        float s = horizontal ? a.getWidth() : a.getHeight();
        // Falls back to the preferred size for layouts not sized yet.
        if (s == 0 && a instanceof Layout)
            s = horizontal ? ((Layout) a).getPrefWidth() : ((Layout) a).getPrefHeight();
        return s;
    }

    private float across(Actor a) {
        float s = horizontal ? a.getHeight() : a.getWidth();
        if (s == 0 && a instanceof Layout)
            s = horizontal ? ((Layout) a).getPrefHeight() : ((Layout) a).getPrefWidth();
        return s;
    }

    /**
     * Distance from the root's near edge to where the row of items starts.
     */
    private float rowStart() {
        return hideRootOnExpand ? 0 : along(root) + spacing;
    }

    @Override
    public void layout() {
        // Positions and the fade use the eased p; visibility tests the raw progress.
        float p = interpolation.apply(progress), rootAlong = along(root);
        root.setPosition(0, 0);
        if (hideRootOnExpand) {
            root.getColor().a = 1 - p;
            // Hidden at full progress so the faded root can't be drawn or hit.
            root.setVisible(progress < 1);
        } else {
            root.getColor().a = 1;
            root.setVisible(true);
        }
        SnapshotArray<Actor> items = getChildren();
        float offset = 0;
        for (int i = 0; i < items.size; i++) {
            Actor item = items.get(i);
            // Widgets still lacking a width or height are packed to their preferred size before
            // their length is read.
            if ((item.getWidth() == 0 || item.getHeight() == 0) && item instanceof Layout)
                ((Layout) item).pack();
            float size = along(item), collapsed, open;
            // Example with root width 50, spacing 10 and items 30 and 40: on the positive side
            // they open at 60 and 100 from under the root at 0. On the negative side they rest
            // right-aligned with the root at 20 and 10, then open at -40 and -90.
            if (positive) {
                collapsed = 0;
                open = rowStart() + offset;
            } else {
                collapsed = rootAlong - size;
                open = rootAlong - rowStart() - offset - size;
            }
            float pos = collapsed + (open - collapsed) * p;
            if (horizontal)
                item.setPosition(pos, 0);
            else
                item.setPosition(0, pos);
            // Hidden at 0 so collapsed items under the root are neither drawn nor hit.
            item.setVisible(progress > 0);
            offset += size + spacing;
        }
    }

    private float prefAlong() {
        float rowEnd = rowStart();
        SnapshotArray<Actor> items = getChildren();
        for (int i = 0; i < items.size; i++)
            rowEnd += along(items.get(i)) + (i > 0 ? spacing : 0);
        float rootAlong = hideRootOnExpand && progress >= 1 ? 0 : along(root);
        // Same example: rowEnd = 60 + 30 + 10 + 40 = 140, so the length grows from the root's 50
        // to 140 as p reaches 1.
        return items.size == 0 ? rootAlong : Math.max(rootAlong, rowEnd * interpolation.apply(progress));
    }

    private float prefAcross() {
        float max = hideRootOnExpand && progress >= 1 ? 0 : across(root);
        if (progress > 0) {
            SnapshotArray<Actor> items = getChildren();
            for (int i = 0; i < items.size; i++)
                max = Math.max(max, across(items.get(i)));
        }
        return max;
    }

    @Override
    public float getPrefWidth() {
        return horizontal ? prefAlong() : prefAcross();
    }

    @Override
    public float getPrefHeight() {
        return horizontal ? prefAcross() : prefAlong();
    }

    @Override
    protected void drawChildren(Batch batch, float parentAlpha) {
        super.drawChildren(batch, parentAlpha);
        // The root is drawn over the items, the same way Group draws a child.
        if (isTransform()) {
            holder.draw(batch, parentAlpha * getColor().a);
        } else {
            holder.setPosition(getX(), getY());
            holder.draw(batch, parentAlpha * getColor().a);
            holder.setPosition(0, 0);
        }
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        if (touchable && getTouchable() == Touchable.disabled || !isVisible())
            return null;
        // The holder sits at the origin, so local coordinates are its own.
        Actor hit = holder.hit(x, y, touchable);
        return hit != null ? hit : super.hit(x, y, touchable);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Group.setStage only reaches children, so the root's stage is kept in step here.
        holder.attachStage(stage);
    }

    /**
     * Group whose parent is set without it being added to that parent's children.
     */
    private static final class RootHolder extends Group {
        RootHolder() {
            setTransform(false);
            // childrenOnly keeps the holder itself from ever being a hit target.
            setTouchable(Touchable.childrenOnly);
        }

        void attach(Group parent) {
            setParent(parent);
        }

        void attachStage(Stage stage) {
            setStage(stage);
        }
    }
}
