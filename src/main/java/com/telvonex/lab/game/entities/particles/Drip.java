/*
 * A particle subclass with a null particle type and no behaviour of its own.
 */
package com.telvonex.lab.game.entities.particles;

import com.telvonex.lab.game.managers.ParticleManager;

public final class Drip extends ParticleManager.Particle
{
    protected Drip()
    {
        super(null);
    }
}
