/*
 * A lightning-bolt obstacle placed at the runner's position when it is built; on every act it
 * kills the runner with its obstacle type unless the runner's stateID is 1.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.EntityManager;

public final class TheHeavens extends EntityManager.Obstacle
{
	public TheHeavens()
	{
		super(EntityManager.Obstacle.ObstacleType.lightningBolt);
		this.setPosition(Runner.i().getX(), Runner.i().getY());
	}
	
	@Override
	public void act (float delta)
	{
		super.act(delta);
		if (Runner.i().stateID != 1) Runner.i().kill(oType);
	}
}
