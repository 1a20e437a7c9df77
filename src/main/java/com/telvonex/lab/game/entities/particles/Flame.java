/*
 * A particle of the flame type with no behaviour beyond what the particle base class gives.
 */
package com.telvonex.lab.game.entities.particles;

import com.telvonex.lab.game.managers.ParticleManager;

public final class Flame extends ParticleManager.Particle
{
	public Flame()
	{
		super(ParticleManager.ParticleType.flame);
	}
}
