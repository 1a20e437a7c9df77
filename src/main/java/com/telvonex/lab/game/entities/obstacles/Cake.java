/*
 * A ground-level obstacle that ends the run in a celebration. When the runner's right edge plus
 * one and a half GUI scale units reaches it, the scene speed drops to zero and it enters its party
 * state. In that state it spawns fireworks on a countdown. setState arms the first countdown at
 * three seconds only on the transition into that state, so the call repeated every frame does not
 * reset it.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Scene;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.entities.particles.Firework;
import com.telvonex.lab.game.managers.EntityManager;
import com.badlogic.gdx.Gdx;

public class Cake extends EntityManager.FixedObstacle
{
	private float fireworkDelay = 0;
	private static final int PARTY_STATE = 1;
	
	public Cake()
	{
		super(EntityManager.Obstacle.ObstacleType.cake);
		setY(EntityManager.groundLevel() - Gui.getScale() / 2);
		gravity = 0;
	}
	
	@Override
	public void act(float delta)
	{
		super.act(delta);
		
		if (Gdx.graphics.getWidth() / 2 > getX())
		{
		}
		
		if (Runner.instance().getX() + Runner.instance().getWidth() * Runner.instance().getScale() + Gui.getScale() * 1.5f > getX())
		{
			Scene.setSpeed(0);
			setState(PARTY_STATE);
		}
		
		if (stateID == PARTY_STATE)
		{
			fireworkDelay -= delta;
			if (fireworkDelay <= 0)
			{
				EntityManager.add(new Firework(), true);
				// nextInt(6) % 6 is zero for one draw in six, which gives a 0.85 s pause;
				// otherwise the next firework follows 0.1 s later.
				fireworkDelay = Const.RAND.nextInt(6) % 6 == 0 ? 0.85f : 0.1f;
			}
		}
	}
	
	@Override
	protected void setState(int stateID, boolean resetAnimation)
	{
		if (this.stateID != stateID)
		{
			if (stateID == PARTY_STATE)
			{
				fireworkDelay = 3;
			}
			super.setState(stateID, resetAnimation);
		}
	}
	
}
