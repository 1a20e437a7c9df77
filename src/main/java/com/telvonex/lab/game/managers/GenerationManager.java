/*
 * Builds one group of obstacles for a chosen pattern, starting at the screen's right edge and
 * measuring heights from EntityManager's ground level, scaled by the GUI scale. Each obstacle goes
 * through place, which checks collisionOK and applies the room variant before adding it. A
 * rejected trap ends its row, while the other patterns just skip a rejected obstacle. Pattern
 * holds each pattern's size cap and pick weight, and randomizeTime is a separate helper that
 * starts an obstacle at a random point of its base animation.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.entities.obstacles.FloorTrap;
import com.telvonex.lab.game.entities.obstacles.Laser;
import com.telvonex.lab.game.entities.obstacles.Plant;
import com.telvonex.lab.game.entities.obstacles.Solid;
import com.telvonex.lab.game.entities.obstacles.Spike;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

/**
 * Builds obstacle patterns. A pattern starts at the right edge of the screen (its leftmost
 * obstacle, or orbit, begins at the screen width) and reaches further right, so callers add it as
 * it is (Endless, pattern triggers) or shift it as a whole (the track editor). Heights are in GUI
 * units above the ground level.
 */
public final class GenerationManager {
    /**
     * Solids of trap_with_solid float with their bottom this high: the runner (7 units tall) runs
     * under them and can land on them from a jump.
     */
    private static final float SOLID_MIN_Y = 9f, SOLID_MAX_Y = 15f;
    /**
     * Random lasers lie from 1 unit under the ground level (jump over it) up to this height.
     */
    private static final float LASER_MAX_Y = 20f;
    /**
     * The lowest synced laser lies this high, so crawling (3 units tall) always passes under it.
     */
    private static final float SYNCED_MIN_Y = .5f, SYNCED_MAX_Y = 8f;

    private GenerationManager() {}

    /**
     * Ordered from the easiest: Endless offers a pattern only once the distance run has reached
     * its ordinal times the learn distance. The first pattern has the largest max_size, because
     * TestTrack caps a saved size by it before the saved pattern is set.
     */
    public enum Pattern {
        /** Floor traps edge to edge, deploying together: jump when they deploy. */
        floor_trap(5, 4),
        /** A floor trap row with a solid floating over every trap but one: bounce across. */
        trap_with_solid(4, 3),
        /** Spikes orbiting at mid height, turning opposite ways: crawl under. */
        spike(3, 3),
        /** Lasers at random heights, firing one after another. */
        laser_random(3, 2),
        /** Plants apart on the ground: they bite what jumps over them low. */
        plant(3, 2),
        /** Lasers stacked into a wall that fires at once, leaving the ground free to crawl. */
        laser_synced(3, 1);

        public final byte max_size;
        private final byte prob;

        /**
         * Weights for {@link com.telvonex.utils.Utils#randomizeWithProbability(byte[])}, one per
         * pattern in ordinal order.
         */
        public static final byte[] probArray = new byte[values().length];

        static {
            // Runs once all the constants exist, so index i of probArray holds the weight of
            // values()[i]. With the weights 4, 3, 3, 2, 2, 1, which sum to 15, floor_trap is
            // picked 4 times in 15.
            for (Pattern p : values())
                probArray[p.ordinal()] = p.prob;
        }

        Pattern(int max_size, int prob) {
            this.max_size = (byte) max_size;
            this.prob = (byte) prob;
        }
    }

    /**
     * @param size    number of obstacles asked for (solids not counted), capped by max_size
     * @param variant room look for the obstacles that have one, null to take the room they appear in
     * @return the obstacles, never null; empty when size is below 1 or nothing fits. An obstacle
     * that would overlap one already in the game ({@code collisionOK}) is left out, and a trap row
     * ends at the first such trap.
     */
    public static Array<EntityManager.Obstacle> generate(Pattern pattern, byte size, Background.Room variant) {
        final Array<EntityManager.Obstacle> obstacles = new Array<>();
        // A size above max_size is clamped; a zero or negative size passes through, and every loop
        // below then runs zero times.
        size = (byte) Math.min(size, pattern.max_size);
        // u turns GUI units into pixels, and x0, the screen width, is the left edge of the
        // pattern.
        final float u = Gui.getScale(), x0 = Gdx.graphics.getWidth(), ground = EntityManager.groundLevel();

        switch (pattern) {
            case floor_trap:
            case trap_with_solid: {
                // For trap_with_solid the trap at index gap gets no solid; gap == size leaves none out.
                final int gap = size > 0 ? MathUtils.random(1, size) : 0;
                FloorTrap first = null;
                for (int i = 0; i < size; i++) {
                    FloorTrap trap = new FloorTrap();
                    // Traps sit edge to edge: each one starts one scaled trap width to the right
                    // of the previous one.
                    trap.setX(x0 + i * trap.getWidth() * trap.getScaleX());
                    // the row shares the first trap's (random) phase, so it deploys at once
                    if (first != null)
                        trap.setAnimationTime(first.getTime());
                    // A rejected trap ends the row, so the row never has a hole; the traps after
                    // it are never tried.
                    if (!place(obstacles, trap, variant))
                        break;
                    if (first == null)
                        first = trap;

                    if (pattern == Pattern.trap_with_solid && i != gap) {
                        Solid solid = new Solid();
                        // The solid's left edge sits 45% of the width difference into the trap,
                        // just left of centre. A 100 px trap and a 60 px solid put it 18 px in.
                        solid.setPosition(trap.getX() + (trap.getWidth() * trap.getScaleX() - solid.getWidth() * solid.getScaleX()) * .45f,
                                ground + MathUtils.random(SOLID_MIN_Y, SOLID_MAX_Y) * u);
                        place(obstacles, solid, variant);
                    }
                }
            } break;

            case spike: {
                // Same starting angle, alternating directions; anchors at mid screen height, so
                // the lowest orbit point stays above a crawling runner.
                final float θ = MathUtils.random(360f);
                boolean clockwise = MathUtils.randomBoolean();
                for (int i = 0; i < size; i++) {
                    Spike s = new Spike();
                    float r = s.getRadius() * u;
                    s.setθ(θ);
                    s.setClockwise(clockwise);
                    clockwise = !clockwise;
                    // The first anchor is one radius right of the screen edge, and anchors follow
                    // 1.25 radii apart; with r = 40 they are at x0+40, x0+90 and x0+140.
                    s.setPosition(x0 + r + i * r * 1.25f, Gdx.graphics.getHeight() / 2f);
                    place(obstacles, s, variant);
                }
            } break;

            case laser_random: {
                // A laser waits while it is right of the screen, so the spacing staggers the shots
                // (half a tile to a tile apart: about 1 to 2 s at the starting speed).
                float x = x0;
                for (int i = 0; i < size; i++) {
                    Laser l = new Laser();
                    // The x is used before the step is added, so the first laser always sits at
                    // x0, from 1 unit below the ground up to 20 units above it.
                    l.setPosition(x, ground + MathUtils.random(-1f, LASER_MAX_Y) * u);
                    x += MathUtils.random(.5f, 1f) * Background.absoluteTileWidth();
                    place(obstacles, l, variant);
                }
            } break;

            case laser_synced: {
                final float y = ground + MathUtils.random(SYNCED_MIN_Y, SYNCED_MAX_Y) * u;
                for (int i = 0; i < size; i++) {
                    Laser l = new Laser();
                    // All lasers share x0 and stack upward by one scaled laser height each, so
                    // size 3 covers three laser heights from y.
                    l.setPosition(x0, y + i * l.getHeight() * l.getScaleY());
                    place(obstacles, l, variant);
                }
            } break;

            case plant: {
                // one to two plant widths of free ground between plants
                float x = x0;
                for (int i = 0; i < size; i++) {
                    Plant p = new Plant();
                    p.setX(x);
                    // The step is the plant's width times 2 to 3. A 30 px plant with a random 1.5
                    // moves x on by 75 px, which leaves 45 px of ground.
                    x += p.getWidth() * p.getScaleX() * (1 + MathUtils.random(1f, 2f));
                    place(obstacles, p, variant);
                }
            } break;
        }
        return obstacles;
    }

    /**
     * Returns whether the obstacle was added. The variant is set only after the collision test
     * passes and only when one is given, so a null variant leaves the obstacle's own variant as it
     * is.
     */
    private static boolean place(Array<EntityManager.Obstacle> obstacles, EntityManager.Obstacle o, Background.Room variant) {
        if (!o.collisionOK())
            return false;
        if (variant != null)
            o.setVariant(variant);
        obstacles.add(o);
        return true;
    }

    /**
     * Sets a random time within the obstacle's base-state animation, so that equal obstacles don't
     * move in step. Called by constructors, before the animation is set: the time is kept when the
     * base state is first applied.
     */
    public static void randomizeTime(EntityManager.Obstacle obstacle) {
        // Obstacle types with variants look up the base animation for their variant, falling back
        // to Background.Room.corridor while none is set; other types use the lookup without a
        // variant.
        Animation<TextureRegionDrawable> base = obstacle.oType.useVariants
                ? obstacle.getStateAnimation(EntityManager.EntityState.BASE_STATE, obstacle.variant != null ? obstacle.variant : Background.Room.corridor)
                : obstacle.getStateAnimation(EntityManager.EntityState.BASE_STATE);
        // With no base animation the time stays unchanged; otherwise it is drawn uniformly between
        // 0 and the animation's duration.
        if (base != null)
            obstacle.setAnimationTime(MathUtils.random(base.getAnimationDuration()));
    }
}
