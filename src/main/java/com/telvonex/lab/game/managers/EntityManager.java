/*
 * Keeps every game entity as a child of one shared scene2d Group and gives them common physics,
 * drawing, state animation and XML saving. Entities join through add, which caps the count and
 * re-sorts the children with Entity.compareTo so draw order follows type and ground line; each
 * frame the group acts its children, then removes any whose isActive is false. Entity.act applies
 * gravity and velocity, clamps to optional bounds and the ground, and picks the base state once
 * visible. Obstacle looks up per-type animations in a static map that buildAnimations, through
 * rebuildAssets, fills, and adds room variants and a one-shot sound; FixedObstacle scrolls with
 * the background and RotatingObstacle draws and collides at a point orbiting its position. The
 * collision helpers report, per Collision value, overlap of hitboxes and of scaled actor bounds.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.XMLSerializable;
import com.telvonex.gdxutils.actors.AnimationActor;
import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.entities.obstacles.Boulder;
import com.telvonex.lab.game.entities.obstacles.FloorTrap;
import com.telvonex.lab.game.entities.obstacles.Laser;
import com.telvonex.lab.game.entities.obstacles.LightningBolt;
import com.telvonex.lab.game.entities.obstacles.Plant;
import com.telvonex.lab.game.entities.obstacles.Solid;
import com.telvonex.lab.game.entities.obstacles.Spike;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;
import java.util.HashMap;

public final class EntityManager {
    /**
     * Fall acceleration assigned by FixedObstacle; Entity.act multiplies gravity by 15 before
     * subtracting it from vy, so this removes 255 units of vy per second.
     */
    public static final float GRAVITY = 17.0f;
    public enum EntityType {
        /**
         * Per-type frame size in pixels, scale relative to the GUI scale, and seconds per
         * animation frame.
         */
        runner(Runner.class, 10, 9, 1, 1f / 8),
        laser(Laser.class, 12, 8, 1, 1f / 12),
        solid(Solid.class, 15, 15, 0.4f, 1f / 16),
        floorTrap(FloorTrap.class, 17, 6, 0.75f, 1f / 12),
        spike(Spike.class, 9, 9, 0.5f, 1f / 8),
        /**
         * Scale is derived from the runner constant, so it is twice the runner's 1, giving 2.
         */
        theHeavens(LightningBolt.class, 5, 10, runner.scale * 2, 1f / 12),
        sentry(null, 0, 0, 0.75f, 1f / 16);

        public final Class<? extends Entity> eClass;
        public final int w, h;
        public final float scale;
        public final float interval;
        EntityType(Class<? extends Entity> eClass, int w, int h, float scale, float interval) {
            this.eClass = eClass;
            this.w = w;
            this.h = h;
            this.scale = scale;
            this.interval = interval;
        }
    }
    /**
     * State IDs shared by all entities; INVALID_STATE marks an entity that has not been given an
     * animation yet.
     */
    public static class EntityState {
        public static final int INVALID_STATE = -1, BASE_STATE = 0, DEAD_STATE = 1;
    }
    /**
     * Frame size, frame count, base scale and frame interval for one entity class, read by the
     * Entity constructor and by Obstacle.buildAnimations.
     */
    public static class EntityDescriptor<E extends Entity> {
        public final Class<E> eClass;
        public final int w, h, frameCount;
        public final float scale, interval;

        public EntityDescriptor(Class<E> eClass, int w, int h, int frameCount, float scale, float interval) {
            this.eClass = eClass;
            this.w = w;
            this.h = h;
            this.frameCount = frameCount;
            this.scale = scale;
            this.interval = interval;
        }
    }
    /**
     * Must run after the textures are loaded in the manager and before any entity sets a state,
     * since the state lookups read the animations built here.
     */
    public static void rebuildAssets(AssetManager manager) {
        Runner.buildAnimations(manager);
        Obstacle.buildAnimations(manager);
    }
    /**
     * The single parent for every entity; add and clear act on it, and get and entities search its
     * children.
     */
    private static final Group GROUP = new Group() {
        {
            setName("Entities");
        }
        @Override
        public void act(float delta) {
            // Children act first, so an entity that turns inactive during this frame is removed in
            // the same frame.
            super.act(delta);
            // Walks backwards so removing a child does not shift the indices still to be visited.
            for (int i = getChildren().size - 1; i >= 0; i--) {
                Actor e = getChildren().get(i);
                if (e instanceof Entity && !((Entity) e).isActive())
                    removeActor(e);
            }
            if (Config.moreInfo)
                System.out.println(getChildren());
        }

        @Override
        protected void drawDebugChildren(ShapeRenderer shape) {
            super.drawDebugChildren(shape);
            if (getDebug()) {
                // The filled rectangles need a Filled batch, so the current shape batch is ended
                // and a new one begun.
                shape.end();
                shape.begin(ShapeRenderer.ShapeType.Filled);
                Color collisC = Color.YELLOW.cpy(), areaC = Color.CYAN.cpy(), deathC = Color.RED.cpy(), lastC = Color.BLACK.cpy(), none = Color.WHITE.cpy();
                // curr keeps the colour of the last overlap found in the loop and is the fill for
                // the runner's own box; with no overlap it stays white.
                Color curr = none.cpy();
                Runner r = Runner.i();
                Rectangle rbox = r.box, rpast = r.past;
                for (Entity e : entities()) {
                    if (e == r || e.box == null)
                        continue;
                    Color c = none;
                    if (rbox != null && e.box.overlaps(rbox)) {
                        // Death obstacles show red, solid obstacles cyan, and every other
                        // overlapping entity, obstacle or not, yellow.
                        curr = e instanceof Obstacle ? ((Obstacle)e).oType.damageType == Obstacle.DamageType.death ? deathC : ((Obstacle)e).oType.damageType == Obstacle.DamageType.solid ? areaC : collisC : collisC;
                        c = curr;
                    }
                    // A solid obstacle touching the runner's previous box is shown cyan even if it
                    // no longer touches the current box.
                    if (rpast != null && e.box.overlaps(rpast) && e instanceof Obstacle && ((Obstacle)e).oType.damageType == Obstacle.DamageType.solid) {
                        curr = areaC;
                        c = curr;
                    }
                    // c is either one of the local copies or none, so setting alpha here changes
                    // no shared Color constant.
                    c.a = 0.4f;
                    shape.rect(e.box.getX(), e.box.getY(), e.box.getWidth(), e.box.getHeight(), c, c, c, c);
                }
                if (rpast != null) {
                    lastC.a = 0.4f;
                    shape.rect(rpast.getX(), rpast.getY(), rpast.getWidth(), rpast.getHeight(), lastC, lastC, lastC, lastC);
                }
                if (rbox != null) {
                    curr.a = 0.4f;
                    shape.rect(rbox.getX(), rbox.getY(), rbox.getWidth(), rbox.getHeight(), curr, curr, curr, curr);
                }
            }
        }
    };
    public static Group getGroup() {
        return GROUP;
    }
    /**
     * With the check in add, the group holds at most 125 entities: at 125, 125 + 1 >= 126 refuses
     * the next one.
     */
    static final byte MAX_ENTITIES = 126;
    @SuppressWarnings("unchecked")
    public static <E> Array<E> get(Class<E> eClass) {
        Array<E> res = new Array<>();
        for (Actor actor : GROUP.getChildren())
            if (eClass.isAssignableFrom(actor.getClass()))
                res.add((E) actor);
        return res;
    }
    public static Array<Entity> entities() {
        return get(Entity.class);
    }
    /**
     * Keeps the entities of the wanted class (or subclasses) for which collisionsWithSingle sets
     * the flag of the given Collision kind.
     */
    public static <E1 extends Entity, E2 extends Entity> Array<E2> getColliding(E1 entity, Class<E2> wanted, Collision collision) {
        Array<E2> res = new Array<>();
        for (Entity e : entities())
            if (wanted.isAssignableFrom(e.getClass()) && collisionsWithSingle(entity, e)[collision.ordinal()])
                res.add((E2) e);
        return res;
    }
    /**
     * @return false if max entity count at any point has reached {@link #MAX_ENTITIES}
     */
    public static <E extends Entity> boolean add(E entity) {
        // Re-adding an entity that is already a child skips the limit, because the count does not
        // grow.
        if (entities().size + 1 >= MAX_ENTITIES && entity.getParent() != GROUP) { //if entity already in group then no change
            System.err.println("failed to add entity [" + entity + "]: entity count has reached max [" + MAX_ENTITIES + "].");
            return false;
        }
        GROUP.addActor(entity);
        // Keeps the children in compareTo order so later-sorted entities draw on top of earlier
        // ones.
        GROUP.getChildren().sort();
        return true;
    }
    public static <E extends Entity> boolean add(Array<E> toAdd) {
        // Checks the whole batch against the limit first, so none of it is added when it would not
        // all fit; each element is then checked again by add.
        if (entities().size + toAdd.size >= MAX_ENTITIES) {
            System.err.println("array size is to big [entities:" + entities().size + " + array:" + toAdd.size + ">= max:" + MAX_ENTITIES + "]");
            return false;
        }
        for (E e : toAdd)
            add(e);
        return true;
    }
    public static float groundLevel() {
        // Four GUI-scale units above the bottom; at a GUI scale of 3 this is 12.
        return Gui.getScale() * 4;
    }
    /**
     * Returns one flag per Collision ordinal: box needs both hitboxes non-null and overlapping;
     * area compares the actors' bounds scaled by their scale, for example width 10 at scale 2
     * spans 20 units.
     */
    public static <E1 extends Entity, E2 extends Entity> boolean[] collisionsWithSingle(E1 entity, E2 target) {
        boolean[] collisions = new boolean[Collision.values().length];
        if (entity.box != null && target.box != null && entity.box.overlaps(target.box))
            collisions[Collision.box.ordinal()] = true;
        Rectangle entityArea = new Rectangle(entity.getX(), entity.getY(), entity.getWidth() * entity.getScaleX(), entity.getHeight() * entity.getScaleY());
        Rectangle targetArea = new Rectangle(target.getX(), target.getY(), target.getWidth() * target.getScaleX(), target.getHeight() * target.getScaleY());
        if (entityArea.overlaps(targetArea))
            collisions[Collision.area.ordinal()] = true;
        return collisions;
    }
    /**
     * ORs the flags over every entity of the wanted class; with none of that class, all flags stay
     * false.
     */
    public static <E1 extends Entity, E2 extends Entity> boolean[] collisionsWithSingleOf(E1 entity, Class<E2> wanted) {
        boolean[] collisions = new boolean[Collision.values().length];
        for (E2 wantedEntity : get(wanted)) {
            boolean[] res = collisionsWithSingle(entity, wantedEntity);
            for (Collision collision : Collision.values())
                collisions[collision.ordinal()] |= res[collision.ordinal()];
        }
        return collisions;
    }
    public static <E extends Entity> boolean[] collisionsWithSame(E entity) {
        return collisionsWithSingleOf(entity, entity.getClass());
    }
    /**
     * Unlike collisionsWithSingleOf, this always skips the entity itself.
     */
    public static <E extends Entity> boolean[] collisionsWithAny(E entity, Array<Entity> wanted) {
        boolean[] collisions = new boolean[Collision.values().length];
        for (Entity e : entities()) {
            // only entities in a non-empty list are checked; an empty list checks every entity
            if (e == entity || wanted.size != 0 && !wanted.contains(e, true))
                continue;
            boolean[] res = collisionsWithSingle(entity, e);
            for (Collision collision : Collision.values())
                collisions[collision.ordinal()] |= res[collision.ordinal()];
        }
        return collisions;
    }
    /**
     * Called with no entities, wanted is empty, so the overload above checks the entity against
     * every other entity.
     */
    public static <E extends Entity> boolean[] collisionsWithAny(E entity, Entity... entities) {
        Array<Entity> wanted = new Array<>();
        wanted.addAll(entities);
        return collisionsWithAny(entity, wanted);
    }
    @SafeVarargs
    public static <E extends Entity> boolean[] collisionsWithAnyOf(E entity, Class<? extends Entity>... ofTypes) {
        Array<Entity> entities = new Array<>();
        // Collects every entity of each listed type; an entity matching two types is added twice,
        // which only repeats the same OR.
        for (Class<? extends Entity> eClass : ofTypes)
            entities.addAll(get(eClass));
        // With no entity of these types there is nothing to collide with.
        return entities.size == 0 ? new boolean[Collision.values().length] : collisionsWithAny(entity, entities);
    }
    public static void clear() {
        // Removes every child, so the entity limit in add starts again from zero.
        GROUP.clear();
    }
    public enum Collision {
        box, area
    }
    /**
     * Base for every entity: the Group sorts, acts and removes it, and act moves it each frame by
     * vx and vy within the optional bounds.
     */
    public static abstract class Entity extends AnimationActor implements Comparable<Entity>, Cloneable {
        public final EntityDescriptor eDesc;
        /**
         * Velocities are in GUI units per second; act multiplies them by the GUI scale.
         * bounceFactor sets how much downward speed is reflected on hitting YMin.
         */
        public float vx = 0, vy = 0, gravity = 0, bounceFactor = 0;
        /**
         * A null bound means that side is unbounded; YMin is always set and serves as the ground
         * line.
         */
        public Float XMax = null, XMin = null, YMax = null;
        /**
         * Taken from groundLevel when the entity is constructed, so a later GUI scale change does
         * not move it.
         */
        public float YMin = groundLevel();
        protected Float VXMin = null, VXMax = null, VYMax = null, VYMin = null;
        /**
         * Starts invalid so the first act on a visible entity selects BASE_STATE and its
         * animation.
         */
        public int stateID = EntityState.INVALID_STATE;
        /**
         * Optional hitbox in world coordinates, moved with the entity by setPosition; null
         * disables box collisions.
         */
        public Rectangle box = null;
        protected Entity(EntityDescriptor eDesc) {
            this.eDesc = eDesc;
            setSize(eDesc.w, eDesc.h);
            // Combines the type's own scale with the GUI scale, so a 10-pixel frame at scale 1 and
            // GUI scale 3 spans 30 units.
            setScale(eDesc.scale * Gui.getScale());
            setVisible(true);
        }
        protected abstract Animation<TextureRegionDrawable> getStateAnimation(int stateID);
        protected void stateChanged(int previousStateID) {}
        /**
         * Skips a repeat of the current state unless forced, and never applies INVALID_STATE; the
         * new animation is set before stateChanged receives the previous ID.
         */
        public final void setState(int stateID, boolean force) {
            if ((this.stateID == stateID) && !force || stateID == EntityState.INVALID_STATE)
                return;
            int prevSate = this.stateID;
            this.stateID = stateID;
            // The flag passed to setAnimation is false only when leaving INVALID_STATE, that is
            // for the entity's first state.
            setAnimation(getStateAnimation(stateID), prevSate != EntityState.INVALID_STATE);
            stateChanged(prevSate);
        }
        public final void setState(int stateID) {
            setState(stateID, false);
        }
        @Override
        public void setPosition(float x, float y) {
            // Shifts the hitbox by the same offset as the actor so it keeps its position relative
            // to the sprite.
            if (box != null)
                box.setPosition(box.getX() + (x - getX()), box.getY() + (y - getY()));
            super.setPosition(x, y);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (isVisible()) {
                float x = getX(), y = getY();
                // Draws at whole-pixel coordinates, truncated toward zero, then restores the float
                // position so fractional movement keeps accumulating.
                super.setPosition((int) x, (int) y);
                super.draw(batch, parentAlpha);
                super.setPosition(x, y);
            }
        }

        public abstract boolean isActive();

        protected void onShow() {}

        @Override
        public void act(float delta) {
            // Works on local copies of the position and applies them once through setPosition at
            // the end, so the hitbox is moved once by the total offset.
            float x = getX(), y = getY(), prevY = y;
            boolean prevOnScreen = isOnScreen();
            // Gravity reduces vy before the velocity limits are applied, so a VYMin caps the fall
            // speed.
            vy -= gravity * 15 * delta;
            if (VXMin != null && vx < VXMin)
                vx = VXMin;
            if (VXMax != null && vx > VXMax)
                vx = VXMax;
            if (VYMin != null && vy < VYMin)
                vy = VYMin;
            if (VYMax != null && vy > VYMax)
                vy = VYMax;
            x += vx * delta * Gui.getScale();
            y += vy * delta * Gui.getScale();
            // onLand fires only on the frame that crosses from above YMin to at or below it, not
            // while resting there.
            if (y <= YMin && prevY > YMin)
                onLand();
            if (XMin != null && x < XMin) {
                x = XMin;
                // Hitting a horizontal bound clears only velocity pointing into that bound, so the
                // entity can still move away.
                vx = vx < 0 ? 0 : vx;
            }
            if (XMax != null && x > XMax) {
                x = XMax;
                vx = vx > 0 ? 0 : vx;
            }
            if (y < YMin) {
                // Bounces by reflecting the downward speed scaled by bounceFactor; a result under
                // 15 stops it. For vy -40 and bounce 0.5 it rises at 20; for vy -20 it gets 10 and
                // stops.
                float bvy = -vy * bounceFactor;
                vy = vy < 0 ? bvy < 15 ? 0 : bvy : vy;
                y = YMin;
            }
            if (YMax != null && y > YMax) {
                y = YMax;
                vy = vy > 0 ? 0 : vy;
            }
            setPosition(x, y);
            // Waits until the entity is visible, so an obstacle created off-screen gets its
            // animation only once it can be seen.
            if (stateID == EntityState.INVALID_STATE && isVisible())
                setState(EntityState.BASE_STATE);
            // onShow runs once per entry onto the screen, only while the entity is still active.
            if (!prevOnScreen && isOnScreen() && isActive())
                onShow();
            super.act(delta);
        }
        @Override
        public boolean isVisible() {
            // False once the scaled right edge is left of x 0 or the scaled top edge is below y 0,
            // which also makes non-active obstacles inactive.
            boolean ok = true;
            if (getX() + getWidth() * getScaleX() < 0)
                ok = false;
            if (getY() + getHeight() * getScaleY() < 0)
                ok = false;
            return ok && super.isVisible();
        }
        public boolean isOnScreen() {
            return GdxUtils.isOnScreen(this);
        }
        protected void onLand() {}

        @Override
        public void setX(float x) {
            setPosition(x, getY());
        }

        @Override
        public void setY(float y) {
            setPosition(getX(), y);
        }

        /**
         * Places the entity so that its hitbox corner lands on (x, y), keeping the existing offset
         * between hitbox and actor; box must not be null.
         */
        protected void setPositionViaBox(float x, float y) {
            float prevX = getX();
            float prevY = getY();
            setPosition(x - (box.getX() - prevX), y - (box.getY() - prevY));
        }
        public boolean isOnGround() {
            // True at or below YMin, matching the point where act clamps y.
            return getY() <= YMin;
        }

        protected void groundShake() {
            // With bounceFactor 0 the interpolation alpha is 1 and power equals vy / 60; for vy
            // -60, power is -1, so the camera shakes sideways by 0.05 to 0.15 GUI scale units and
            // vertically by +0.5 GUI scale.
            float power = Interpolation.exp10In.apply(0, vy / 60 - bounceFactor * 3, MathUtils.clamp(1 - bounceFactor, 0, 1));
            Stage g = Gamemode.current().game;
            Camera c = Gamemode.current().game.getCamera();
            float x = Gui.getScale() * MathUtils.random(0.05f, 0.15f) * power * (MathUtils.randomBoolean() ? -1 : 1), y = -Gui.getScale() * power * 0.5f;
            g.addAction(CustomActions.CameraActions.shake(c, x, y, 0, 0.125f, 1));
        }
        /**
         * Sorting puts active obstacles after the others, so they draw on top, and floor traps
         * first. Otherwise, and between two active obstacles or two floor traps, a higher YMin
         * draws earlier.
         */
        @Override
        public int compareTo(Entity e) {
            if (e instanceof Obstacle && ((Obstacle) e).oType.active && !(this instanceof Obstacle && ((Obstacle) this).oType.active))
                return -1;
            if (this instanceof Obstacle && ((Obstacle) this).oType.active && !(e instanceof Obstacle && ((Obstacle) e).oType.active))
                return 1;
            if (e instanceof FloorTrap && !(this instanceof FloorTrap))
                return 1;
            if (this instanceof FloorTrap && !(e instanceof FloorTrap))
                return -1;
            return Float.compare(e.YMin, YMin);
        }
        @Override
        public Entity clone() throws CloneNotSupportedException {
            // The superclass clone copies fields shallowly, so the hitbox gets its own Rectangle
            // here to keep the two entities from moving one box.
            Entity e = (Entity) super.clone();
            if (this.box != null)
                e.box = new Rectangle(this.box);
            return e;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
    /**
     * Entity with a type from ObstacleType: animations come from the shared animationMap, types
     * with useVariants pick an animation set per background room, and state is saved to and loaded
     * from XML.
     */
    public static abstract class Obstacle extends Entity implements XMLSerializable {
        public final ObstacleType oType;
        /**
         * Values are an Array of animations indexed by state for plain types, and a HashMap from
         * room to such an Array for types with useVariants.
         */
        public static HashMap<ObstacleType, Object> animationMap = new HashMap<>();
        public Background.Room variant = null;
        public boolean silent = false;
        private AudioManager.SoundAdapter sound = null;

        protected Obstacle(ObstacleType oType) {
            super(oType.eDesc);
            this.oType = oType;
            // For a type with variants this sets variant to null and clears the animation, since
            // no state is set yet.
            setVariant(null);
            // Starts at the right edge of the screen.
            setX(Gdx.graphics.getWidth());
        }
        @SuppressWarnings("unchecked")
        public static void buildAnimations(AssetManager manager) {
            for (ObstacleType e : ObstacleType.values()) {
                if (!e.useVariants) {
                    animationMap.put(e, new Array<Animation<TextureRegionDrawable>>());
                    // States are numbered from 0 and read until the first texture that is not
                    // loaded, so a type whose state-0 texture is missing gets an empty list.
                    for (int i = 0; ; i++) {
                        String rpath = e.name() + "/" + i;
                        if (!manager.isLoaded(Const.Folder.obstacles.getChildPath(rpath), Texture.class))
                            break;
                        float interval = e.eDesc.interval;
                        // Active types and state 1 of every type play once; the rest loop. For
                        // spike, state 0 loops and state 1 plays once.
                        Animation.PlayMode pm = e.active || i == 1 ? Animation.PlayMode.NORMAL : Animation.PlayMode.LOOP;
                        Animation<TextureRegionDrawable> animation = GdxUtils.buildAnimation(manager, Const.Folder.obstacles.getPath() + rpath, e.eDesc.w, e.eDesc.h, e.eDesc.frameCount, interval, pm);
                        if (animation == null)
                            throw new RuntimeException("Failed to load Obstacle animation: [" + e.name() + "] for state(s): [" + i + "]\n" + Const.Folder.obstacles.getPath() + rpath);
                        ((Array<Animation<TextureRegionDrawable>>) animationMap.get(e)).add(animation);
                    }
                } else {
                    animationMap.put(e, new HashMap<Background.Room, Array<Animation<TextureRegionDrawable>>>());
                    for (Background.Room room : Background.Room.values()) {
                        HashMap<Background.Room, Array<Animation<TextureRegionDrawable>>> variants = (HashMap<Background.Room, Array<Animation<TextureRegionDrawable>>>) animationMap.get(e);
                        variants.put(room, new Array<Animation<TextureRegionDrawable>>());
                        for (int i = 0; ; i++) {
                            // Variant paths append the room ordinal to the state number, so state
                            // 1 in the room with ordinal 2 reads from "name/1.2".
                            String rpath = e.name() + "/" + i + "." + room.ordinal();
                            if (!manager.isLoaded(Const.Folder.obstacles.getChildPath(rpath), Texture.class))
                                break;
                            float interval = e.eDesc.interval;
                            Animation.PlayMode pm = e.active || i == 1 ? Animation.PlayMode.NORMAL : Animation.PlayMode.LOOP;
                            Animation<TextureRegionDrawable> animation = GdxUtils.buildAnimation(manager, Const.Folder.obstacles.getPath() + rpath, e.eDesc.w, e.eDesc.h, e.eDesc.frameCount, interval, pm);
                            if (animation == null)
                                throw new RuntimeException("Failed to load Obstacle animation: [" + e.name() + "] of variant: [" + room.name() + "] for state(s): [" + i + "]\n" + Const.Folder.obstacles.getPath() + rpath);
                            variants.get(room).add(animation);
                        }
                    }
                }
            }
        }
        @Override
        public final Animation<TextureRegionDrawable> getStateAnimation(int stateID) {
            Animation animation = null;
            // Negative IDs, including INVALID_STATE, have no animation.
            if (stateID < 0)
                return null;
            if (oType.useVariants) {
                if (variant == null)
                    return null;
                animation = getStateAnimation(stateID, variant);
            } else {
                Array<Animation<TextureRegionDrawable>> obstacleAnimations = (Array<Animation<TextureRegionDrawable>>) animationMap.get(oType);
                // A state past the end of the loaded list yields null instead of an index error.
                if (stateID < obstacleAnimations.size)
                    animation = obstacleAnimations.get(stateID);
            }
            return animation;
        }

        public Animation<TextureRegionDrawable> getStateAnimation(int stateID, Background.Room variant) {
            // Reads the room map, so this overload is only for types with useVariants.
            Array<Animation<TextureRegionDrawable>> a = (Array<Animation<TextureRegionDrawable>>) ((HashMap) animationMap.get(oType)).get(variant);
            return stateID < a.size ? a.get(stateID) : null;
        }
        public void setVariant(Background.Room variant) {
            // The cages room is never kept as a variant; the call is ignored and the current
            // variant stays.
            if (!oType.useVariants || variant == Background.Room.cages)
                return;
            this.variant = variant;
            // Reloads the current state's animation from the new room's set.
            setAnimation(getStateAnimation(stateID), false);
        }
        /**
         * Takes the room at the obstacle's horizontal centre from the top rendering container of
         * the screen, or from the current game mode when none is found.
         */
        public void findVariant(ScreenManager.UIScreen screen) {
            Background.Container rendrerContainer = Background.findTopRenderingContainer(screen);
            Background.Container c = rendrerContainer == null ? Gamemode.current() : rendrerContainer;
            Background.Room room = c.getBackground().getRoom(getX() + getWidth() * getScaleX() / 2);
            // Uses corridor in place of cages, since setVariant would ignore cages.
            setVariant(room == Background.Room.cages ? Background.Room.corridor : room);
        }
        public void setSound(String soundName) {
            // Stops any pending sound before replacing it, so only one sound is held at a time.
            if (sound != null)
                sound.stop();
            this.sound = AudioManager.newSFXObstacle(oType, variant, soundName);
        }
        @Override
        public boolean isActive() {
            // Active types stay alive until their animation finishes; the others until they leave
            // the screen to the left or bottom, after which the Group removes them.
            return oType.active ? !isAnimationFinished() : isVisible();
        }
        protected boolean collisionOK() {
            return true;
        }
        @Override
        public void act(float delta) {
            // A variant obstacle without a room picks one on its first visible frame, before
            // Entity.act may set its first state.
            if (oType.useVariants && variant == null && isVisible())
                findVariant(ScreenManager.current());
            // The held sound plays once, the first time the obstacle is on screen and the sound is
            // not already playing; it is then dropped, or dropped unplayed when silent is true.
            if (sound != null && (!sound.isPlaying() && isOnScreen())) {
                if (!silent)
                    sound.play();
                sound = null;
            }
            super.act(delta);
        }

        @Override
        public void write(XmlWriter xml) throws IOException {
            if (stateID != EntityState.INVALID_STATE)
                xml.attribute("state", stateID);
            xml.attribute("t", Utils.round(getTime(), 2));
            if (variant != null)
                xml.attribute("variant", variant.ordinal());
            if (silent)
                xml.attribute("silent", true);
            // Coordinates are divided by the GUI scale so the saved values hold at any scale; at
            // scale 3, x 300 is written as 100.
            xml.attribute("x", getX() / Gui.getScale()).attribute("y", getY() / Gui.getScale());
            // Bounds in GUI units, as read() takes them; a null bound is left out.
            if (XMin != null)
                xml.attribute("xMin", XMin / Gui.getScale());
            if (XMax != null)
                xml.attribute("xMax", XMax / Gui.getScale());
            xml.attribute("yMin", YMin / Gui.getScale());
            if (YMax != null)
                xml.attribute("yMax", YMax / Gui.getScale());
            xml.attribute("vx", vx).attribute("vy", vy).attribute("g", gravity).attribute("bounce", bounceFactor);
        }

        @Override
        public void read(XmlReader.Element xml, long version) {
            // Assigns stateID directly, so neither the animation nor stateChanged is updated here.
            stateID = xml.getIntAttribute("state", stateID);
            // A missing or non-finite time keeps the current animation time.
            setAnimationTime(GdxUtils.getFiniteFloatAttribute(xml, "t", getTime()));
            int v = xml.getIntAttribute("variant", -1);
            if (v > 0 && v < Background.Room.values().length)
                variant = Background.Room.values()[v];
            silent = xml.getBooleanAttribute("silent", silent);
            // NaN as the default marks a missing attribute, so only finite values replace the
            // position and bounds.
            float x = xml.getFloatAttribute("x", Float.NaN);
            // Positions go through setX and setY, so the hitbox moves with them.
            if (Utils.isFinite(x))
                setX(x * Gui.getScale());
            float y = xml.getFloatAttribute("y", Float.NaN);
            if (Utils.isFinite(y))
                setY(y * Gui.getScale());
            float xmin = xml.getFloatAttribute("xMin", Float.NaN);
            if (Utils.isFinite(xmin))
                XMin = xmin * Gui.getScale();
            float xmax = xml.getFloatAttribute("xMax", Float.NaN);
            if (Utils.isFinite(xmax))
                XMax = xmax * Gui.getScale();
            float ymin = xml.getFloatAttribute("yMin", Float.NaN);
            if (Utils.isFinite(ymin))
                YMin = ymin * Gui.getScale();
            float ymax = xml.getFloatAttribute("yMax", Float.NaN);
            if (Utils.isFinite(ymax))
                YMax = ymax * Gui.getScale();
            vx = GdxUtils.getFiniteFloatAttribute(xml, "vx", vx);
            vy = GdxUtils.getFiniteFloatAttribute(xml, "vy", vy);
            gravity = GdxUtils.getFiniteFloatAttribute(xml, "g", gravity);
            bounceFactor = GdxUtils.getFiniteFloatAttribute(xml, "bounce", bounceFactor);
        }

        public enum DamageType {
            none, death, solid, split, splat
        }
        /**
         * Each type holds its descriptor, what touching it does, the text shown on death, and
         * flags for room variants, scaling and play-once animations that also sort on top.
         */
        public enum ObstacleType {
            spike(new EntityDescriptor<Spike>(Spike.class, 7, 7, -1, 0.5f, 1f / 8), DamageType.death, "Stung", false, false, false),
            floorTrap(new EntityDescriptor<FloorTrap>(FloorTrap.class, 17, 6, -1, 0.75f, 1f / 12), DamageType.death, "Trapped", true, false, false),
            laser(new EntityDescriptor<Laser>(Laser.class, 4, 8, 56, 1, 1f / 12), DamageType.death, "Disintegrated", false, false, true),
            boulder(new EntityDescriptor<Boulder>(Boulder.class, 6, 6, -1, 2, 1f), DamageType.solid, false, false, false),
            bot(new EntityDescriptor<BotManager.Bot>(BotManager.Bot.class, 16, 28, -1, 0.65f, 1f / 8), DamageType.death, "Captured", false, false, false),
            solid(new EntityDescriptor<Solid>(Solid.class, 15, 15, -1, 0.4f, 1f / 16), DamageType.solid, true, false, false),
            lightningBolt(new EntityDescriptor<LightningBolt>(LightningBolt.class, 5, 10, -1, Runner.eDesc.scale * 2, 1f / 12), DamageType.death, false, false, true),
            plant(new EntityDescriptor<Plant>(Plant.class, 15, 20, -1, 0.75f, 1f / 12), DamageType.death, "Chomped", false, true, false),
            /**
             * Has no descriptor, so no animations are built for it and deathDesc gives only the
             * reason.
             */
            outOfBounds("Lost")
            ;
            public final EntityDescriptor<? extends Obstacle> eDesc;
            public final DamageType damageType;
            private final String deathReason;
            public final boolean useVariants, scalable, active;

            ObstacleType(EntityDescriptor eDesc, DamageType damageType, String deathReason, boolean useVariants, boolean scalable, boolean active) {
                this.eDesc = eDesc;
                this.damageType = damageType;
                this.scalable = scalable;
                this.deathReason = deathReason;
                this.useVariants = useVariants;
                this.active = active;
            }

            ObstacleType(EntityDescriptor eDesc, DamageType damageType, boolean useVariants, boolean scalable, boolean active) {
                // Without an explicit reason, solid types use "Crushed" and the rest "Killed".
                this(eDesc, damageType, damageType == DamageType.solid ? "Crushed" : "Killed", useVariants, scalable, active);
            }
            ObstacleType(String deathReason) {
                this(null, DamageType.death, deathReason, false, false, false);
            }

            /**
             * Puts a space before each capital letter except a final one, then passes the result
             * to capitaliseFirst; "floorTrap" becomes "floor Trap" before that call.
             */
            public String fullName() {
                String s = name();
                StringBuilder fn = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    fn.append(c >= 'A' && c <= 'Z' && i < s.length() - 1 ? " " + c : c);
                }
                return Utils.capitaliseFirst(fn.toString());
            }

            public String deathDesc(int count) {
                // A type with a descriptor appends " by " and the counted name from Utils.amount,
                // except lightningBolt, which appends a fixed phrase; outOfBounds yields "Lost".
                return deathReason + (eDesc == null ? "" : " by " + (this == lightningBolt ? "Game Design" : Utils.amount(fullName(), count, false)));
            }
        }
    }
    /**
     * Scrolls with the background every frame and falls with GRAVITY.
     */
    public static abstract class FixedObstacle extends Obstacle {
        protected FixedObstacle(ObstacleType oType) {
            super(oType);
            // Starts resting on the ground line.
            YMin = groundLevel();
            setY(YMin);
            gravity = GRAVITY;
        }

        @Override
        public void act(float delta) {
            if (Gamemode.current() != null)
                vx = Gamemode.current().background.getSpeed();
            super.act(delta);
        }
    }
    /**
     * The actor position is the orbit centre; ox and oy are the point on the orbit where the
     * obstacle is drawn, tested for visibility, and where its hitbox sits.
     */
    public static abstract class RotatingObstacle extends FixedObstacle {
        protected float ox, oy;
        /**
         * θ is in degrees and r in GUI units; cycleTime is the number of seconds for one full
         * turn.
         */
        private float θ = 0, r, cycleTime;
        private boolean clockwise = true;
        protected RotatingObstacle(ObstacleType oType, float r, float cycleTime) {
            super(oType);
            this.r = r;
            this.cycleTime = cycleTime;
            // Clears the gravity set by FixedObstacle, so the orbit centre only scrolls with the
            // background.
            gravity = 0;
            // Starts past the right edge of the screen by the radius plus the scaled width.
            setX(Gdx.graphics.getWidth() + getRadius() + getWidth() * getScaleX());
        }
        private void updateOrbit() {
            float prevOX = ox, prevOY = oy;
            float radius = r * Gui.getScale();
            // θ 0 is straight above the centre and 90 straight to its right; with r 10, GUI scale
            // 2 and θ 90, ox is x + 20 and oy is y.
            ox = getX() + MathUtils.sinDeg(θ) * radius;
            oy = getY() + radius * MathUtils.cosDeg(θ);
            // Moves the hitbox by the change in the orbit point, so the box follows where the
            // obstacle is drawn.
            if (box != null)
                box.setPosition(box.getX() + (ox - prevOX), box.getY() + (oy - prevOY));
        }

        public float getRadius() {
            return r;
        }

        public void setRadius(float r) {
            // Negative radii are clamped to zero, and the orbit point is recomputed at once.
            this.r = Math.max(0, r);
            updateOrbit();
        }

        public float getCycleTime() {
            return cycleTime;
        }

        public void setCycleTime(float cycleTime) {
            this.cycleTime = cycleTime;
        }

        public float getθ() {
            return θ;
        }

        public void setθ(float θ) {
            this.θ = θ;
            updateOrbit();
        }

        public boolean isClockwise() {
            return clockwise;
        }

        public void setClockwise(boolean clockwise) {
            this.clockwise = clockwise;
        }

        @Override
        public boolean isVisible() {
            // Uses the orbit point, so the obstacle stays alive while it is drawn on screen even
            // if its centre has left.
            return ox + getWidth() * getScaleX() > 0;
        }

        @Override
        public boolean isOnScreen() {
            return ox + getWidth() * getScaleX() >= 0 && ox <= Gdx.graphics.getWidth() && oy + getHeight() * getScaleY() >= 0 && oy <= Gdx.graphics.getHeight();
        }

        @Override
        public void setPosition(float x, float y) {
            if (box != null) {
                float prevX = box.getX(), prevY = box.getY();
                super.setPosition(x, y);
                box.setPosition(prevX, prevY);
            } else super.setPosition(x, y);
            updateOrbit();
        }
        @Override
        public void act(float delta) {
            super.act(delta);
            // Turns 360 / cycleTime degrees per second, increasing θ when clockwise; a 2-second
            // cycle turns 180 degrees per second.
            θ += delta / this.cycleTime * 360 * (isClockwise() ? 1 : -1);
            updateOrbit();
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            float x = getX(), y = getY();
            // Draws at the orbit point, then moves back to the centre; the hitbox goes there and
            // back with the two calls.
            super.setPosition(ox, oy);
            super.draw(batch, parentAlpha);
            super.setPosition(x, y);
        }

        @Override
        protected void drawDebugBounds(ShapeRenderer shape) {
            // The circle has the orbit radius around the centre of the sprite at its centre
            // position, with a line to the centre of the sprite at the orbit point.
            float x = getX(), y = getY(), r = getRadius() * Gui.getScale();
            float dx = getWidth() * getScaleX() / 2, dy = getHeight() * getScaleY() / 2;
            float cx = x + dx, cy = y + dy, cX = ox + dx, cY = oy + dy, arc = Gui.buttonSizeSmall() / 6;
            Color prevC = shape.getColor();
            ShapeRenderer.ShapeType prevT = shape.getCurrentType();
            shape.setAutoShapeType(true);
            // Cyan marks clockwise and orange counter-clockwise; the triangle points are mirrored
            // by m to match the direction.
            shape.setColor(isClockwise() ? Color.CYAN : Color.ORANGE);
            shape.circle(cx, cy, r);
            shape.line(cx, cy, cX, cY);
            float m = isClockwise() ? -1 : 1;
            shape.set(ShapeRenderer.ShapeType.Filled);
            // direction arrows at the top and bottom of the orbit
            shape.triangle(cx + arc * m, cy + r - arc, cx - arc * m, cy + r, cx + arc * m, cy + r + arc);
            shape.triangle(cx + -arc * m, cy - r + arc, cx - -arc * m, cy - r, cx + -arc * m, cy - r - arc);
            // Restores the renderer's colour and shape type so the debug drawing after this is not
            // affected.
            shape.setColor(prevC);
            shape.set(prevT);
            super.setPosition(x, y);
            super.drawDebugBounds(shape);
        }

        @Override
        public void write(XmlWriter xml) throws IOException {
            super.write(xml);
            // The radius is saved unscaled, in GUI units.
            xml.attribute("r", getRadius());
            xml.attribute("cycle_time", getCycleTime());
            xml.attribute("clockwise", isClockwise());
            xml.attribute("theta", getθ());
        }

        @Override
        public void read(XmlReader.Element xml, long version) {
            super.read(xml, version);
            // versions up to 1 stored the radius scaled by the GUI scale
            setRadius(version > 1 ? GdxUtils.getFiniteFloatAttribute(xml, "r", getRadius()) : GdxUtils.getFiniteFloatAttribute(xml, "r", getRadius() * Gui.getScale()) / Gui.getScale());
            // Each setter reapplies updateOrbit, so after θ, the last value read, the orbit point
            // matches the loaded radius and angle.
            setCycleTime(GdxUtils.getFiniteFloatAttribute(xml, "cycle_time", getCycleTime()));
            setClockwise(xml.getBooleanAttribute("clockwise", isClockwise()));
            setθ(GdxUtils.getFiniteFloatAttribute(xml, "theta", getθ()));
        }
    }
}
