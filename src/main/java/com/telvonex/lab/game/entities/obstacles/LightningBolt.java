/*
 * Builds a strike placed at the runner's position when constructed. On every act it plays "zap"
 * and kills the runner with its own obstacle type, unless the runner's stateID is 1.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.EntityManager;

public final class LightningBolt extends EntityManager.Obstacle {

    public LightningBolt() {
        super(EntityManager.Obstacle.ObstacleType.lightningBolt);
        setPosition(Runner.i().getX(), Runner.i().getY());
    }

    @Override
    public void act (float delta) {
        super.act(delta);
        if (Runner.i().stateID != 1) {
            setSound("zap");
            Runner.i().kill(oType);
        }
    }

}
