/*
 * Builds groups of obstacle entities, called patterns, for spawning. generate first checks that
 * spawning is possible: no room swap under way, spawning enabled, and not the cages room.
 * buildPattern then creates the pattern's entities, capping the requested size at the pattern's
 * max_size. Finally generate rejects the group if it would bring the entity count to 32 or more. A
 * rejection returns null and prints a reason to standard error, while a size of zero or less gives
 * an empty array.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.lab.Const;
import com.telvonex.lab.game.Scene;
import com.telvonex.lab.game.entities.obstacles.FloorTrap;
import com.telvonex.lab.game.entities.obstacles.Laser;
import com.telvonex.lab.game.entities.obstacles.Solid;
import com.telvonex.lab.game.entities.obstacles.Spike;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

@SuppressWarnings("Duplicates")
public final class PatternManager
{
	private static final String GENERATE_FAILED = "attempt to generate " + Pattern.class.getSimpleName() + " failed";
	
	public enum Pattern
	{
		trap_with_solid(4, 3),
		laser_random(1, 1),
		spike(3, 3)
		;
		public final byte max_size, prob;
		
		Pattern (int max_size, int prob)
		{
			this.max_size = (byte) max_size;
			this.prob = (byte) prob;
		}
		
		/**
		 * Probabilities indexed by ordinal, which gives {3, 1, 3} for the three patterns in
		 * declaration order.
		 */
		public static byte[] probArray()
		{
			byte[] probArray = new byte[values().length];
			for (Pattern p : values()) probArray[p.ordinal()] = p.prob;
			return probArray;
		}
	}
	
	private static Array<EntityManager.Entity> buildPattern(Pattern pattern, byte size)
	{
		final Array<EntityManager.Entity> entities = new Array<>();
		
		if (size > 0)
		{
			if (size > pattern.max_size) size = pattern.max_size;
			byte i, attempt;
			
			switch (pattern)
			{
				case trap_with_solid:
				{
					// gap runs from 1 to size while i runs from 0 to size - 1, so with size 4 a
					// gap of 4 never matches and every trap gets a solid; otherwise trap number
					// gap + 1 gets none.
					final int gap = Const.RAND.nextInt(size) + 1;
					
					boolean inGap;
					FloorTrap floorTrap = new FloorTrap(), prevFloorTrap;
					Solid solid;
					floorTrap.randomize(Const.RAND);
					// The loop stops early once a new trap fails collisionOK, so fewer than size
					// traps may be added.
					for (i = 0; i < size && floorTrap.collisionOK(); ++i)
					{
						
						// add the FT
						entities.add(floorTrap);
						
						// add solid to trap elegantly
						inGap = i == gap;
						if (!inGap)
						{
							solid = new Solid();
							// The solid sits 45% of the way into the width left over, e.g. a
							// 100-pixel trap and a 20-pixel solid put it 36 pixels in; it is
							// dropped if all five randomize attempts fail.
							solid.setX(floorTrap.getX() + (floorTrap.getWidth() * floorTrap.getScale() - solid.getWidth() * solid.getScale()) * 0.45f);
							for (attempt = 0; attempt < 5; ++attempt)
							{
								if (solid.randomize(Const.RAND))
								{
									entities.add(solid);
									break;
								}
							}
						}
						
						// add new floor trap at the end
						prevFloorTrap = floorTrap;
						floorTrap = new FloorTrap();
						// Each new trap starts at the previous trap's right edge and copies its
						// animation time, so the chain animates in step.
						floorTrap.setX(prevFloorTrap.getX() + prevFloorTrap.getWidth() * prevFloorTrap.getScale());
						floorTrap.setAnimationTime(prevFloorTrap.getTime());
					}
				} break;
				
				case laser_random:
				{
					// generate lasers
					Laser laser;
					for (i = 0; i < size; ++i)
					{
						laser = new Laser();
						
						// try randomizing X times
						for (attempt = 0; attempt < 5; ++attempt)
						{
							if (laser.randomize(Const.RAND))
							{
								entities.add(laser); // entity was randomized successfully
								break;
							}
						}
					}
				} break;
				
				case spike:
				{
					// All spikes share one angle, and each later spike spins opposite to the one
					// before. Each spike is shifted i times 1.25 radii from its own randomized x
					// and sits vertically centred on the screen.
					final float angle = Const.RAND.nextFloat() * 360;
					boolean dir = Const.RAND.nextBoolean();
					
					Spike s;
					for (i = 0; i < size; ++i)
					{
						s = new Spike();
						s.randomize(Const.RAND);
						s.setθ(angle);
						s.setClockwise(dir);
						dir = !s.isClockwise();
						
						s.setPosition(s.getX() + (i) * (s.getRadius() * 1.25f), Gdx.graphics.getHeight() / 2);
						
						entities.add(s);
					}
				} break;
			}
		}
		
		return entities;
	}
	
	private static boolean canGenerate(Pattern pattern)
	{
		// A null room in the last scene tile is treated as a room swap in progress.
		if (Scene.TILES[Scene.TILES.length - 1].room == null)
		{
			System.err.println(GENERATE_FAILED + " [" + pattern + "], cannot generate entities mid room swap.");
		}
		else if (!EntityManager.canSpawn)
		{
			System.err.println(GENERATE_FAILED + " [" + pattern + "], entity spawning is disabled.");
		}
		else if (Scene.getCurrentRoom() == Scene.RoomType.cages)
		{
			System.err.println(GENERATE_FAILED + " [" + pattern + "], cannot spawn entities in the \"" + Scene.RoomType.cages + "\" room.");
		}
		else // pattern can be generated
		{
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("SameParameterValue")
	public static Array<EntityManager.Entity> generate(Pattern pattern, byte size)
	{
		Array<EntityManager.Entity> entities;
		
		if (!canGenerate(pattern))
		{
			entities = null;
		}
		else
		{
			entities = buildPattern(pattern, size);
			
			// The check uses the already built pattern, so 29 live entities plus a 3-entity
			// pattern (32) are rejected, while 28 plus 3 pass.
			if (EntityManager.entities().size + entities.size >= 32)
			{
				System.err.println(GENERATE_FAILED + " [" + pattern + "], total entity count + pattern size is larger than MAX_ENTITIES (" + EntityManager.entities().size + " + " + entities.size + " >= 32)");
				entities = null;
			}
		}
		
		return entities;
	}
}
