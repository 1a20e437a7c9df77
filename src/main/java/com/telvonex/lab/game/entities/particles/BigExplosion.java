package com.telvonex.lab.game.entities.particles;

import com.telvonex.lab.game.managers.EntityManager;

public final class BigExplosion extends EntityManager.Particle
{
	/**
	 * Passes no particle type. Final with a protected constructor, so only this package can build
	 * it.
	 */
	protected BigExplosion()
	{
		super(null);
	}
}
