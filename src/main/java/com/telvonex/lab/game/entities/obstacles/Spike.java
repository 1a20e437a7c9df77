/*
 * Builds a rotating obstacle with a box inset 1.5 scaled units from the sprite's offset origin on
 * every side. It may range from the screen bottom to where its top meets the screen top. Placement
 * is rejected when its box overlaps another obstacle of the same kind. Entering state 0 beeps and
 * gives the crawl tip only during a Gamemode screen.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;

public final class Spike extends EntityManager.RotatingObstacle {

    public Spike() {
        super(EntityManager.Obstacle.ObstacleType.spike, 15, 8.5F);
        // With width 10 and scale 2, the box starts 3 in from ox and is 14 wide.
        box = new Rectangle(ox + getScaleX() * 1.5F, oy + getScaleY() * 1.5F,
                (getWidth() - 3) * getScaleX(), (getHeight() - 3) * getScaleY());
        YMax = Gdx.graphics.getHeight() - getHeight() * getScaleY();
        YMin = 0;
    }

    @Override
    protected boolean collisionOK() {
        return !EntityManager.collisionsWithSame(this)[EntityManager.Collision.box.ordinal()];
    }

    @Override
    protected void stateChanged(int prevStateID) {
        switch (stateID) {
            case 0:
                if (ScreenManager.current() instanceof Gamemode)
                    Skill.crawl.giveTip();
                setSound("beep");
                break;
        }
    }

}
