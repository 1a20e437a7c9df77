package com.telvonex.lab.game.entities.particles;

import com.telvonex.lab.game.managers.EntityManager;

public final class Flame extends EntityManager.Particle
{
	/**
	 * Plain flame particle. All behaviour comes from the base Particle.
	 */
	public Flame()
	{
		super(ParticleType.flame);
	}
}
