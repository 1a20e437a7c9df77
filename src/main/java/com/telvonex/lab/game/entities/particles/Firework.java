/*
 * A particle of the firework type, tinted with the given color and placed at a random x across the
 * screen width and a random y within the middle half of the screen height.
 */
package com.telvonex.lab.game.entities.particles;

import com.telvonex.lab.Const;
import com.telvonex.lab.game.managers.ParticleManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;

public class Firework extends ParticleManager.Particle
{
	private Firework(Color color)
	{
		super(ParticleManager.ParticleType.firework);
		setPosition((Gdx.graphics.getWidth() - getWidth() / 2 * getScaleX()) * Const.RAND.nextFloat(), Gdx.graphics.getHeight() * 0.25f + Const.RAND.nextFloat() * Gdx.graphics.getHeight() * 0.5f - getHeight() / 2 * getScaleY());
		setColor(color);
	}
	
	
	/**
	 * Randomly-colored firework
	 */
	public Firework()
	{
		// Each channel is 0.5 plus a random fraction (0.6 for blue); libGDX's Color clamps values
		// above 1, so channels land between that base and 1, with alpha fully opaque.
		this(new Color(Const.RAND.nextFloat() + 0.5f, Const.RAND.nextFloat() + 0.5f, Const.RAND.nextFloat() + 0.6f, 1));
	}
}
