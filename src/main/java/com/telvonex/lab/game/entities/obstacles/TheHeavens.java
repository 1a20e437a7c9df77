package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.EntityManager;

public final class TheHeavens extends EntityManager.ActiveObstacle
{
	public TheHeavens()
	{
		super(EntityManager.Obstacle.ObstacleType.theHeavens);
		// Spawns on the runner's current position.
		this.setPosition(Runner.instance().getX(), Runner.instance().getY());
	}
	
	@Override
	public void act (float delta)
	{
		super.act(delta);
		// Checked every frame: the runner dies whenever its state is anything other than 1.
		if (Runner.instance().stateID != 1) Runner.instance().die(oType);
	}
}
