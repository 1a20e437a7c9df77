/*
 * Builds one animation per particle type and spawns particles as entities that play it.
 * rebuildAssets fills a static array indexed by type ordinal, and each Particle reads its
 * animation from that array, so it must run before particles are drawn. show creates the type's
 * entity class by reflection, can center it on given coordinates, links it to the top rendering
 * background so it drifts with that background, and hands it to EntityManager. Fragments settle
 * near the ground on one random frame, then fade and hide. A cake in its party state keeps
 * spawning fireworks.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Background;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public final class ParticleManager {

    /**
     * Indexed by ParticleType ordinal. Entries stay null until rebuildAssets runs.
     */
    private static final Animation<TextureRegionDrawable>[] animationArray = new Animation[ParticleType.values().length];

    //Animations need to be refreshed every time the game is run (as long as the referenced assets aren't loaded in the loading screen)
    public static void rebuildAssets(AssetManager assetManager) {
        // Each asset path is the particles folder plus the enum name. Stationary types loop; the
        // others play once, so isActive can end them when the animation finishes.
        for (ParticleType t : ParticleType.values())
            animationArray[t.ordinal()] = GdxUtils.buildAnimation(assetManager,
                    Const.Folder.particles.getPath()+t.name(),
                    t.eDesc.w,
                    t.eDesc.h,
                    t.eDesc.frameCount,
                    t.eDesc.interval,
                    (t.stationary ? Animation.PlayMode.LOOP : Animation.PlayMode.NORMAL));
    }

    public abstract static class Particle extends EntityManager.Entity {
        /**
         * Set by show only when a top rendering background exists. While it is null, act moves the
         * particle at its own speed.
         */
        private Background background;

        private final ParticleType pType;

        protected Particle(ParticleType pType) {
            super(pType.eDesc);
            this.pType = pType;
        }

        /**
         * Every state of a particle uses the single animation of its type, so stateID is ignored.
         */
        @Override
        protected Animation<TextureRegionDrawable> getStateAnimation(int stateID) {
            return animationArray[pType.ordinal()];
        }

        @Override
        protected void groundShake() {
            //particles don't shake the ground
        }

        @Override
        public boolean isActive() {
            // Looping particles stay active while visible. Others stop being active once their
            // single play finishes or they are hidden.
            return isVisible() && (pType.stationary || !isAnimationFinished());
        }

        @Override
        public void act(float delta) {
            if (background != null) {
                // The background speed is added to vx only for this step and then restored, so it
                // never builds up in vx. Example: vx 5 with background speed -3 moves at 2 this
                // frame, and vx is 5 again afterwards.
                float vx = this.vx;
                this.vx += background.getSpeed();
                super.act(delta);
                this.vx = vx;
            }
            else
                super.act(delta);
        }

        @Override
        public String toString() {
            return pType.name();
        }
    }

    private static final class SmallExplosion extends Particle {

        protected SmallExplosion() {
            super(ParticleType.smallexplosion);
        }
    }

    //TODO particle actor pooling MF
    public static boolean show (ParticleType pt, Float x, Float y) {
        try {
            // Any exception while creating, placing or adding the particle is printed, and show
            // returns false.
            Particle p = pt.eDesc.eClass.newInstance();

            //the optional coordinates
            if (x != null)
                GdxUtils.centerX(p,x,x);
            if (y != null)
                GdxUtils.centerY(p,y,y);

            Background.Container topBackground = Background.findTopRenderingContainer(ScreenManager.current());
            if (topBackground != null)
                p.background = topBackground.getBackground();

            return EntityManager.add(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean show (ParticleType pt) {
        return show(pt,null,null);
    }

    //region particles
    private static final class Flame extends Particle {

        public Flame () {
            super(ParticleType.flame);
        }
    }

    //+++++++++++++++++++++++++++++ FRAGMENTS +++++++++++++++++++++++++++++

    private abstract static class Fragment extends Particle {

        /**
         * Keeps the fade sequence from being added again on every frame the fragment rests at
         * YMin.
         */
        boolean vanishing = false;
        Fragment (ParticleType pt, float gravity) {
            super(pt);

            // Paused so the fragment stays on the random frame chosen in stateChanged.
            pauseAnimation(true);
            this.gravity = gravity;
            // MathUtils.random() - 0.5 lies in [-0.5, 0.5). Times 7.5 this gives a floor within
            // ±3.75 scale units of ground level, so fragments settle at staggered heights.
            YMin = EntityManager.groundLevel() + (Gui.getScale() * 7.5f * (MathUtils.random() - 0.5f));
        }

        @Override
        public void act(float delta) {
            super.act(delta);

            // At YMin, horizontal speed is zeroed only when vy is not positive. The first arrival
            // starts a 3 second wait, a 2 second fade and then a hide, which ends isActive.
            if (getY() == YMin) {
                if (vy <= 0.0f)
                    vx = 0;
                if (!vanishing) {
                    vanishing = true;
                    addAction(
                            Actions.sequence(
                                    Actions.delay(3),
                                    Actions.fadeOut(2),
                                    Actions.hide()));
                }
            }
        }

        @Override
        protected void stateChanged(int last) {
            //pick a random frame to stay on
            if (last == EntityManager.EntityState.INVALID_STATE)
                setAnimationFrameIndex(MathUtils.random(0,getAnimation().getKeyFrames().length - 1));
        }
    }

    static final class Drip extends Fragment {
        protected Drip() {
            super(null, 10);
        }
    }

    private static final class Debris extends Fragment {
        static final float SIZE_MIN = 0.15f;
        static final float SIZE_MAX = 1.5f;

        protected Debris() {
            super(ParticleType.debris, 14);
            float scale = MathUtils.random(SIZE_MIN, SIZE_MAX);

            vx = MathUtils.random(25f) * (MathUtils.randomBoolean() ? 1 : -1);
            // Larger debris bounces less. Example: scale 0.825 gives t = 0.675 / 1.35 = 0.5, so
            // the bounce factor is 0.155, halfway from 0.3 down to 0.01.
            bounceFactor = MathUtils.lerp(0.3f, 0.01f, (scale - SIZE_MIN) / (SIZE_MAX - SIZE_MIN));
            setScale(getScaleX() * scale);
        }
    }

    private static final class Shard extends Fragment {

        Shard() {
            super(ParticleType.shard, 14);
            vx = MathUtils.random(10f) * (MathUtils.randomBoolean() ? 1 : -1);
            getColor().a = 0.5f;
        }

        @Override
        protected void stateChanged(int last) {
            super.stateChanged(last);
            // The frame's fraction of the key frames is scaled to 0.25 and offset by 0.3, then
            // jittered by a value between -0.1 and 0.1. Example: frame 2 of 4 gives 0.5 * 0.25 +
            // 0.3 = 0.425 before jitter.
            bounceFactor = (float) getAnimationFrameIndex() / (float) getAnimation().getKeyFrames().length * 0.25f + 0.3f + MathUtils.random(0.1f, -0.1f);
        }
    }
    //=========================== FRAGMENTS ===========================

    private static class Firework extends Particle {
        private Firework (Color c) {
            super(ParticleType.firework);
            // x is random across the screen width less half the scaled width. y falls in the
            // middle half of the screen height, shifted down by half the scaled height.
            setPosition(
                    ((Gdx.graphics.getWidth() - ((getWidth() / 2) * getScaleX())) * MathUtils.random()),
                    (Gdx.graphics.getHeight() * 0.25f) + (MathUtils.random() * (Gdx.graphics.getHeight() * 0.5f)) - ((getHeight() / 2 ) * getScaleY()));
            setColor(c);
        }

        public Firework () {
            // Each channel can exceed 1: red and green range from 0.5 to 1.5, and blue from 0.6 to
            // 1.6. libGDX's Color constructor clamps them, so many fireworks get full-strength
            // channels.
            this(new Color(MathUtils.random() + 0.5f, MathUtils.random() + 0.5f, MathUtils.random() + 0.6f, 1));
        }
    }

    private static final class Cake extends Particle {

        private float fireworkDelay = 0;
        public Cake() {
            super(ParticleType.cake);
            // The cake rests half a scale unit below ground level.
            YMin = EntityManager.groundLevel()-(Gui.getScale()/2);
            gravity = 15;
            bounceFactor = 0.25f;
        }

        private static final int PARTY_STATE = 1;

        @Override
        protected void stateChanged(int last) {
            // Entering the party state schedules the first firework 3 seconds later.
            if (stateID == PARTY_STATE)
                fireworkDelay = 3;
        }

        @Override
        public boolean isActive() {
            // Unlike other particles, the cake stays active for as long as it is visible, whatever
            // its animation does.
            return isVisible();
        }

        @Override
        public void act(float delta) {
            super.act(delta);

            if (stateID == PARTY_STATE) {
                fireworkDelay -= delta;

                if (fireworkDelay <= 0) {
                    ParticleManager.show(ParticleType.firework);

                    // A roll of 0 among six values (one chance in six) gives a 0.85 second pause.
                    // Otherwise fireworks follow every 0.1 seconds.
                    fireworkDelay = MathUtils.random.nextInt(6) % 6 == 0 ? 0.85f : 0.1f;
                }
            }
        }
    }
    //endregion

    //=============================================================== PUBLIC =======================================================================

    @SuppressWarnings("unchecked")
    public enum ParticleType {
        //TODO tidy up particles behaviour and implement them in the entity manager for the extra malleability
        cake (new EntityManager.EntityDescriptor(Cake.class, 11, 17, -1, .65f, 0.200f), true),
        smallexplosion(new EntityManager.EntityDescriptor(SmallExplosion.class,  9, 9, -1, 1.85f, 0.125f)),
        debris (new EntityManager.EntityDescriptor(Debris.class,  6, 6, -1, 0.375f, 1)),
        shard (new EntityManager.EntityDescriptor(Shard.class, 5, 4, -1, 1, 1)),
        firework (new EntityManager.EntityDescriptor(Firework.class,  15, 15, -1, 0.75f, (1/12f))),
        flame (new EntityManager.EntityDescriptor(Flame.class,  7, 15, -1, 0.25f, (1/10f)), true);

        public final EntityManager.EntityDescriptor<? extends Particle> eDesc;
        /**
         * True for looping types (cake, flame), which isActive keeps alive after a play-through
         * ends.
         */
        public final boolean stationary;
        ParticleType (EntityManager.EntityDescriptor entityDescriptor, boolean stationary) {
            this.eDesc = entityDescriptor;
            this.stationary = stationary;
        }

        ParticleType (EntityManager.EntityDescriptor entityDescriptor) {this(entityDescriptor,false);}
    }
}
