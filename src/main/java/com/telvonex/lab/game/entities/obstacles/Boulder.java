/*
 * Drops a rock onto the floor below it. The second constructor spawns it above the top of the
 * screen over another entity and sends it downward. While it falls, it rebuilds its collision box
 * each frame and puts any overlapping entity of another class on the same floor into state 1. On
 * landing it plays a sound picked from the room under its centre and shakes the ground. It stays
 * active while visible, or while airborne with positive gravity.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

public final class Boulder extends EntityManager.FixedObstacle {

    public Boulder() {
        super(EntityManager.Obstacle.ObstacleType.boulder);
        gravity = 40;
        bounceFactor = -5;
        // Starts resting on its lower bound. The spawning constructor then overrides both the
        // height and the bound.
        setY(YMin);
        setColor(Color.WHITE.cpy().lerp(Color.BROWN, MathUtils.random(0F, 0.25F)));
    }

    public Boulder(EntityManager.Entity bornFrom) {
        this();
        GdxUtils.centerX(this, bornFrom.getX(),
                bornFrom.getX() + bornFrom.getWidth() * bornFrom.getScaleX());
        // Starts above the top edge by ten sparsity units, so it enters the screen from outside.
        setY(Gdx.graphics.getHeight() + Gui.sparsity() * 10);
        vy = -10;
        // Copies the spawner's floor level, so the check in act only matches entities on that same
        // floor.
        YMin = bornFrom.YMin;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // recomputed every frame
        box = new Rectangle(getX(), getY(),
                getWidth() * getScaleX(), (getHeight() - 1) * getScaleY());

        // The check runs only while descending (negative vy), so a resting boulder no longer
        // changes entity states.
        if (vy < 0) {
            //check for collision with entities below
            for (EntityManager.Entity entity : EntityManager.entities())
                if (getClass() != entity.getClass() &&
                        EntityManager.collisionsWithSingle(entity, this)[EntityManager.Collision.box.ordinal()]) {
                    // Entities already in state 1 are skipped, so setState is not repeated every
                    // frame of the overlap.
                    if (entity.stateID != 1) {
                        if (YMin == entity.YMin)
                            entity.setState(1);
                    }
                }
        }
    }

    @Override
    protected void onLand() {
        AudioManager.newSFXObstacle(oType,
                Gamemode.current().background.getRoom(getX() + getWidth() * getScaleX() / 2F),
                "land").play();
        groundShake();
    }

    @Override
    public boolean isActive() {
        return isVisible() || (!isOnGround() && gravity > 0); // gravity infers we're falling
    }
}
