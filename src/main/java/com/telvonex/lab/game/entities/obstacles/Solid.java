/*
 * Builds a gravity-free block with a fixed box. Placement is rejected when its area overlaps any
 * entity. Entering state 0 records a hover height and resets a restoring force. In the corridor
 * variant, while in state 1, the block is pulled each frame toward a point below that height with
 * ever-growing force. Touching a FloorTrap's box there destroys it with an explosion. Two or more
 * entries into state 1 in the corridor unlock an achievement.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ParticleManager;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.math.Rectangle;

public class Solid extends EntityManager.FixedObstacle {

    /**
     * Restoring acceleration, reset to 8.5 on entering state 0. It grows by 0.05 times the GUI
     * scale per second in the corridor while in state 1.
     */
    private float restoreForce = 0;
    /**
     * Counts corridor entries into state 1. Nothing shown resets it.
     */
    private byte bounceCount = 0;
    /**
     * The y recorded on entering state 0, used as the base of the hover target.
     */
    private float initPos = 0;

    public Solid () {
        super(EntityManager.Obstacle.ObstacleType.solid);
        gravity = 0;
        // Built from the position and size at construction.
        box = new Rectangle(getX(), getY(), getWidth() * getScaleX(), getHeight() * getScaleY());
    }

    @Override
    public boolean collisionOK() {
        return !EntityManager.collisionsWithAny(this)[EntityManager.Collision.area.ordinal()];
    }

    @Override
    public void act (float delta) {
        if (variant == Background.Room.corridor && stateID == 1) {
            if (EntityManager.collisionsWithSingleOf(this, FloorTrap.class)[EntityManager.Collision.box.ordinal()]) {
                remove();
                Achievement.droneExplode.unlock();
                ParticleManager.show(ParticleManager.ParticleType.smallexplosion,
                        getX() + getWidth() * 0.5F * getScaleX(),
                        getY() + getHeight() * 0.5F * getScaleY());
                AudioManager.newSFXCutscene("explosion 1").play();
            }
            // pull back towards a point above the ground, with a growing force
            vy += delta * Gui.getScale() * restoreForce *
                (getY() < initPos - 0.3F * (initPos - EntityManager.groundLevel()) ? +1 : -1);
            restoreForce += delta * Gui.getScale() * .05F;
        }
        super.act(delta);
    }

    @Override
    protected void stateChanged(int prevStateID) {
        switch (stateID) {
            case 0:
                switch (prevStateID) {
                    case -1:
                        Skill.bounce.giveTip();
                        setSound("fly");
                        // Only greenhouse and corridor variants get a nonzero bounce factor. The
                        // variant is known here, on the first visible frame, not at construction.
                        bounceFactor = variant == Background.Room.greenhouse || variant == Background.Room.corridor ? 0.3F : 0;
                        break;
                    case 1:
                        // Returning from state 1 cancels vertical speed and gravity. The lines
                        // after the switch then re-base initPos at the current y.
                        vy = 0;
                        gravity = 0;
                        break;
                }
                restoreForce = 8.5F;
                initPos = getY();
                break;
            case 1:
                setSound("death");
                if (variant == Background.Room.corridor) {
                    // The pre-increment means the second corridor entry into state 1 unlocks the
                    // achievement, and so does every later one.
                    if (++bounceCount >= 2)
                        Achievement.doubleStomp.unlock();
                    setAnimationPlayMode(Animation.PlayMode.LOOP);
                }
                break;
        }
    }

    @Override
    protected void onLand() {
        // Corridor blocks land without the "land" sound, but the inherited landing logic still
        // runs.
        if (variant != Background.Room.corridor)
            setSound("land");
        super.onLand();
    }

}
