/*
 * Builds a trap partly sunk into the floor whose hit box exists only during a short stretch of its
 * animation. Placement is rejected when collisionsWithSame reports an area overlap. Showing it
 * gives the jump tip.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.GenerationManager;
import com.badlogic.gdx.math.Rectangle;

public class FloorTrap extends EntityManager.FixedObstacle {

    public FloorTrap() {
        super(EntityManager.Obstacle.ObstacleType.floorTrap);
        // The trap is sunk by a quarter of its scaled height; height 16 at scale 2 gives ground
        // level minus 8. YMax equals YMin, so both bounds sit at that value.
        YMin = EntityManager.groundLevel() - getHeight() * 0.25F * getScaleY();
        setY(YMin);
        YMax = YMin;
        GenerationManager.randomizeTime(this);
    }

    @Override
    public boolean collisionOK() { return !EntityManager.collisionsWithSame(this)[EntityManager.Collision.area.ordinal()]; }

    @Override
    protected void frameChanged() {
        if (getAnimationFrameIndex() == 8) {
            setSound("deploy");
        }
        // The animation holds on frame 21 while the runner's stateID is 1.
        if (getAnimationFrameIndex() == 21 && Runner.i().stateID == 1) {
            pauseAnimation(true);
        }
        // Frames 0–9 and 13 onward clear the box, so only frames 10, 11 and 12 (and any negative
        // index) have one. The box is built only when absent, so it keeps the position from the
        // frame it was created, inset 2 scaled units on each side.
        if (getAnimationFrameIndex() >= 0 && getAnimationFrameIndex() < 10
                || 13 <= getAnimationFrameIndex()) {
            if (box != null)
                box = null;
        } else if (box == null)
            box = new Rectangle(getX() + getScaleX() * 2, getY(),
                    (getWidth() - 4) * getScaleX(), (getHeight() - 1) * getScaleY());
    }

    @Override
    protected void onShow() {
        Skill.jump.giveTip();
    }

}
