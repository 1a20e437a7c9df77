/*
 * Runs the single player-controlled runner: reset and i hold one shared instance, buildAnimations
 * fills a static per-skin table of state animations, gesture handlers turn flings and pans into
 * jumps, crawls, stomps and drags, and act advances stamina, state transitions and stats each
 * frame before resolving obstacle collisions. State ids are 0 for the ground, 1 for dead, and the
 * named constants for in-air, stomp, crawl and fear. stateChanged rebuilds the hitbox per state
 * and adds or removes the crawl slow-down on the background. buildAnimations must run after the
 * textures are loaded and before any getStateAnimation call.
 */
package com.telvonex.lab.game.entities;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ParticleManager;
import com.telvonex.utils.Directions;
import com.telvonex.utils.Extension;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public final class Runner extends EntityManager.Entity {

    /**
     * Set by kill just before it switches to state 1; getStateAnimation uses its ordinal to pick
     * the death animation, so state 1 must only be entered through kill.
     */
    public EntityManager.Obstacle.ObstacleType killer;

    /**
     * Shared descriptor; buildAnimations reads its w, h, frameCount and interval for every runner
     * animation.
     */
    public static final EntityManager.EntityDescriptor<Runner> eDesc = new EntityManager.EntityDescriptor<>(Runner.class,10, 9, -1, 1f, 1f/8f);

    /**
     * Per skin, a list indexed by state id: entry 1 is an Animation array indexed by obstacle type
     * ordinal, and every other entry is a single Animation, which is why the Array is untyped and
     * reads are cast.
     */
    private static final HashMap<Skins, Array> animationMap = new HashMap<>();
    /**
     * Current runner; reset replaces it and i creates it on first use.
     */
    private static Runner instance = null;

    /**
     * JUMP_COST is the stamina a full-strength jump spends, BOUNCE_REFUND the stamina a bounce
     * returns, and an upward drag moves the runner by its velocity times DRAG_REACTION_FACTOR.
     */
    private static final float JUMP_POWER = 1f, JUMP_COST = .3f, DRAG_REACTION_FACTOR = 1f/8f , DRAG_REACTION_VY = 5f,
                                BOUNCE_REFUND = .15f;
    /**
     * FLING_JUMP_MIN is compared after dividing the fling by the GUI scale; the pan thresholds are
     * compared with the raw pan velocity.
     */
    private static final float
    PAN_CRAWL_MIN = 10f, PAN_DRAG_UP_MIN = 30f, FLING_JUMP_MIN = 20f, CRAWL_V = -2.5f, CRAWL_SCENE_SLOW_FACTOR = .5f;
    public static final float BOUNCE_V = 105f, STOMP_V = -175f, MAX_JUMP_V = 140f;
    private static final float MIN_FRAME_DURATION = 1f/16f;

    private static final float STEP_DISTANCE = 12.5f; //TODO: calculate

    /**
     * States 0 and 1 have no constant and are used as literals throughout.
     */
    public static final int IN_AIR_STATE = 2, STOMP_STATE = 3, CRAWL_STATE = 4, FEAR_STATE = 5;

    /**
     * Key frame held while a stomp is still above the ground.
     */
    private static final int STOMP_FRAME = 1;

    /**
     * Copy of the hitbox from before the latest super.act, used to tell from which side an overlap
     * began.
     */
    public Rectangle past;
    public float stamina = 0f;
    public boolean updateStamina = true;
    public boolean accelerateX = false;

    private boolean isActive = false;
    private int bounceCombo = 0;

    /**
     * A skin with ordinal 2, for example, maps to the runner folder path followed by "2/".
     */
    public static String skinFolder(Skins skin) {
        return Const.Folder.runner.getPath() + skin.ordinal() + "/";
    }

    public static void buildAnimations(AssetManager am) {
        for (Skins skin : Skins.values()) {
            animationMap.put(skin, new Array());
            // Frame indices double as state ids and count up until neither a loaded png nor a
            // directory exists for the next index.
            for (int frame = 0; am.isLoaded(skinFolder(skin) + frame + Extension.png, Texture.class) || Gdx.files.internal
                    (skinFolder(skin) + frame).isDirectory(); frame++) {
                float duration = eDesc.interval;
                // In-air and stomp play once so that act can detect when the stomp animation has
                // finished; all other states loop.
                Animation.PlayMode playMode = (frame == IN_AIR_STATE || frame == STOMP_STATE) ? Animation.PlayMode.NORMAL : Animation.PlayMode.LOOP;

                if (frame == 1) {
                    // Death state holds one animation per obstacle type
                    animationMap.get(skin).add(new Animation[EntityManager.Obstacle.ObstacleType.values().length]);
                    // Each obstacle type first tries its own folder under the death folder, then a
                    // shared faint folder, then the skin's state-0 animation, which is already in
                    // the list because frame 0 is handled first.
                    for (EntityManager.Obstacle.ObstacleType deathMethod : EntityManager.Obstacle.ObstacleType.values
                            ()) {
                        Animation death = GdxUtils.buildAnimation(am, skinFolder(skin) + frame + "/" + deathMethod.name(), eDesc.w, eDesc.h, eDesc.frameCount, duration, Animation.PlayMode.NORMAL);
                        if (death == null) {
                            death = GdxUtils.buildAnimation(am, skinFolder(skin) + frame + "/faint", eDesc.w, eDesc.h,
                                    eDesc.frameCount, duration, Animation.PlayMode.NORMAL);
                            if (death == null)
                                death = (Animation) animationMap.get(skin).get(0);
                        }
                        ((Animation[]) animationMap.get(skin).get(frame))[deathMethod.ordinal()] = death;
                    }

                } else {
                    Animation animation = GdxUtils.buildAnimation(am, skinFolder(skin) + frame, eDesc.w, eDesc.h, eDesc.frameCount, duration, playMode);
                    // A missing state animation falls back to the skin's frame-0 folder before
                    // giving up.
                    if (animation == null) {
                        animation = GdxUtils.buildAnimation(am, skinFolder(skin) + 0, eDesc.w, eDesc.h, eDesc.frameCount, duration, playMode);
                        if (animation == null) {
                            if (skin == Skins.default_())
                                throw new RuntimeException("Default Runner skin [" + Skins.default_() + "] missing. " +
                                        "God save" +
                                        " us " +
                                        "all.");
                            else {
                                System.err.println("Runner skin \"" + skin + "\" [" + skinFolder(skin) + "] corrupt: missing animation for state ID ["
                                        + frame + "] Replacing with \"" + Skins.default_() + "\".");
                                // The broken skin is made to share the default skin's list object,
                                // and break stops scanning further frames for it.
                                animationMap.put(skin, animationMap.get(Skins.default_()));
                                break;
                            }
                        }
                    }
                    // Adding in loop order keeps each animation at the index equal to its state
                    // id.
                    animationMap.get(skin).add(animation);
                }
            }
        }
    }

    /**
     * The new runner takes the old one's slot in the parent's children so draw order is kept;
     * indexOf returns -1 when absent, which Math.max turns into 0.
     */
    public static Runner reset() {
        Runner old = instance;
        Runner neww = new Runner();
        if (old != null && old.getParent() != null) {
            int i = old.getParent().getChildren().indexOf(old, true);
            old.getParent().addActorAt(Math.max(0, i), neww);
            old.getParent().removeActor(old);
        }

        instance = neww;
        return instance;
    }

    public static Runner i() {
        return instance == null ? reset() : instance;
    }

    /**
     * Starts hidden, on the ground, placed one scaled width left of x = 0.
     */
    private Runner() {
        super(eDesc);

        setVisible(false);
        this.YMin = EntityManager.groundLevel();
        setPosition(-getWidth()*getScaleX(), YMin);

        this.gravity = 17f;

        this.VYMin = -350f;
        this.VXMin = 0f;

        updatePast();
    }

    /**
     * Puts the runner on the ground, visible with empty stamina, and lets act accelerate it
     * rightwards until it reaches XMax, 15 GUI-scale units.
     */
    public void start() {
        setState(0);
        setVisible(true);
        stamina = 0;
        XMax = Gui.getScale()*15f;
        accelerateX = true;
        vx = 0;
    }

    /**
     * Starts a run from above: no height limit, not yet active, no forward acceleration, placed at
     * XMax above the background tiles in the stomp state with zero vertical speed.
     */
    public void fall() {
        start();
        YMax = null;
        isActive = false;
        accelerateX = false;
        setPosition(XMax, Background.absoluteTileHeight() + 70f*Gui.getScale());
        setState(STOMP_STATE);
        vy = 0;
    }

    public void breakout() {
        fall();
        AudioManager.newSFXCutscene("glassbreak").play();
        // Shards spread up to 4 scaled units either side of the runner's centre and 5 either side
        // of a point 2 units below its feet; MathUtils.random(10, 12) is re-drawn on each loop
        // test, so the count varies.
        float cX = getX() + getScaleX()*getWidth()/2f, wiggle = Gui.getScale()*4f,
                heightMargin = Gui.getScale()*5f;
        for (int i = 0; i < MathUtils.random(10, 12); i++) {
            ParticleManager.show(ParticleManager.ParticleType.shard, cX + MathUtils.random(wiggle)*(MathUtils
                    .randomBoolean() ? 1 : -1), getY() - Gui.getScale()*2f + MathUtils.random(heightMargin)*(MathUtils.randomBoolean() ? 1 : -1));
        }
    }

    /***
     * Attempt to make player jump
     * @param strength - fling strength (positive), internal jump power limit is implied {@value MAX_JUMP_V} F
     * @param subtractStamina - does this jump cost stamina
     */
    public void jump(float strength, boolean subtractStamina) {
        // Negative strength and a dead runner are ignored.
        if (strength < 0) return;
        if (stateID == 1) return; //Can't jump once killed
        strength = Math.min(strength, MAX_JUMP_V); //Cap jump strength
        float neededStamina = getJumpCost(strength);
        // Low stamina scales the jump down in proportion: strength 140 costs 0.3, so with stamina
        // 0.15 it becomes 70, which then costs exactly 0.15 and leaves stamina at 0.
        if (stamina < neededStamina) strength *= stamina/neededStamina;
        if (subtractStamina) stamina -= getJumpCost(strength);
        // Only a full-strength jump paid for with stamina teaches jump power, which needs stamina
        // of at least 0.3.
        if (strength == MAX_JUMP_V && subtractStamina) Skill.jump_power.learn();
        if (strength >= MAX_JUMP_V/2f) {
            if (stateID == IN_AIR_STATE && Skill.jump.learnt()) Skill.double_jump.learn();
            Skill.jump.learn();
            Skill.double_jump.giveTip();
        }
        Skill.jump_power.giveTip();
        Skill.stamina_bar.giveTip();
        Skill.stamina_use.giveTip();
        Skill.stomp.giveTip();

        // Continuing the example, strength 70 gives an upward speed of about 58.3.
        vy = strength/1.2f;
        // Only jumps that start from the ground or a crawl count toward the jump stat.
        if (stateID != IN_AIR_STATE && stateID != STOMP_STATE) Stats.SampleStat.incrementStat(Stats.SampleStat.jump, 1f);
        setState(IN_AIR_STATE);
    }

    private void bounce() {
        // Passing through state 0 makes the switch to IN_AIR_STATE a change from state 0 rather
        // than from the current air or stomp state; the refunded stamina is clamped to 1 in act.
        vy = BOUNCE_V;
        setState(0);
        setState(IN_AIR_STATE);
        bounceCombo++;
        stamina += BOUNCE_REFUND;
        Stats.SampleStat.incrementStat(Stats.SampleStat.bounce, 1);
    }

    private void stomp() {
        setState(STOMP_STATE);
        vy = STOMP_V;
    }

    public void kill(EntityManager.Obstacle.ObstacleType obstacleType) {
        // A dead or not yet activated runner cannot be killed; with Config.invulnerable only a
        // lightning bolt still kills.
        if (stateID == 1 || !isActive) return;
        if (Config.invulnerable && obstacleType != EntityManager.Obstacle.ObstacleType.lightningBolt) return;
        AudioManager.newSFXRunner(Skins.selected(), "1", obstacleType.name()).play();
        switch (obstacleType) {
            // Spike falls through to plant: its vertical speed is zeroed and then set to -gravity,
            // so both end up falling at least at -17.
            case spike:
                vy = 0;
            case plant:
                if (vy > -gravity) vy = -gravity;
                break;
            case floorTrap:
                // Only the basic skin is thrown upward, at five times gravity (85), by a floor
                // trap.
                if (Skins.selected() == Skins.basic) vy = 5*gravity;
                break;
            default:
                break;
        }
        killer = obstacleType;
        setState(1);
    }

    @SuppressWarnings("All")
    public void handleFling(float x, float vy) {
        // With a GUI scale of 2, a fling of 100 gives 50, which is above FLING_JUMP_MIN and jumps
        // with strength 50; the runner must be no higher than the screen height.
        float flingVelocity = vy/Gui.getScale();
        if(
                flingVelocity > 0 && flingVelocity > FLING_JUMP_MIN
                        && getY() <= Gdx.graphics.getHeight()
                ) {
            jump(flingVelocity*JUMP_POWER, Config.useStamina);
        }
    }

    public void handlePan(float vy) {
        // A downward pan of at least 10 turns ground running into a crawl, and any downward pan
        // while in the air becomes a stomp.
        if (vy < 0) {
            if (stateID == 0 && -vy >= PAN_CRAWL_MIN) setState(CRAWL_STATE);
            if (stateID == IN_AIR_STATE) {
                Skill.stomp.learn();
                stomp();
            }
        } else if (vy >= PAN_DRAG_UP_MIN) {
            // An upward pan of at least 30 lifts the runner by an eighth of the pan speed and
            // gives it a small upward speed.
            setY(getY() + vy*DRAG_REACTION_FACTOR);
            this.vy = DRAG_REACTION_VY;
        }
    }

    @Override
    public void stateChanged(int newState) {
        // The first block removes the crawl slow-down when stateID is the crawl state and caps
        // VXMax at the background speed but not below CRAWL_V; the second adds the slow-down and
        // lifts the cap when newState is the crawl state.
        if (this.stateID == CRAWL_STATE) {
            Skill.crawl.learn();
            Gamemode.current().background.addSpeedMultiplier(-CRAWL_SCENE_SLOW_FACTOR);
            VXMax = Math.max(Gamemode.current().background.getSpeed(), CRAWL_V);
        }
        if (newState == CRAWL_STATE) {
            Gamemode.current().background.addSpeedMultiplier(CRAWL_SCENE_SLOW_FACTOR);
            VXMax = null;
        }
        switch (this.stateID) {
            case 0:
                if (!isActive) activate();
                // The ground hitbox is half the sprite width, shifted 3 scaled units right;
                // reaching this branch also activates the runner the first time.
                box = new Rectangle(getX()+getScaleX()*3, getY(), getWidth()/2f*getScaleX(), (getHeight() - 2)*getScaleY());
                // A bounce combo larger than the stored current value is saved when newState is
                // in-air or stomp, and the counter is then reset.
                if ((newState == IN_AIR_STATE || newState == STOMP_STATE) && Stats.SampleStat.getCurrent(Stats.SampleStat.bounceCombo) < bounceCombo)
                    Stats.SampleStat.setStat(Stats.SampleStat.bounceCombo, bounceCombo);
                if (newState == IN_AIR_STATE) Skill.stamina_regen.giveTip();
                bounceCombo = 0;
                break;
            case 1:
                box = null;
                break;
            case IN_AIR_STATE:
            case STOMP_STATE:
                // In-air and stomp use a nearly full-size box; the crawl box is only 3 scaled
                // units tall so the runner can pass under obstacles.
                box = new Rectangle(getX()+getScaleX()*2, getY(), (getWidth() - 5)*getScaleX(), (getHeight() - 5)*getScaleY());
                break;
            case CRAWL_STATE:
                box = new Rectangle(getX() + getScaleX(), getY(), (getWidth()/2f + 3)*getScaleX(), 3*getScaleY());
                break;
            default:
                break;
        }
    }

    @Override
    public Animation<TextureRegionDrawable> getStateAnimation(int state) {
        return getStateAnimation(state, Skins.selected());
    }



    @SuppressWarnings("unchecked")
    public Animation<TextureRegionDrawable> getStateAnimation(int state, Skins skin) {
        try {
            if (state == 1) {
                // Death animations are picked by the obstacle type in killer.
                return (Animation<TextureRegionDrawable>) ((Animation[]) animationMap.get(skin).get(1))[killer.ordinal()];
            }
            return (Animation)animationMap.get(skin).get(state);
        } catch (IndexOutOfBoundsException e) {
            System.err.println("Runner skin \"" + skin + "\" missing state " + state + " animation");
            // A missing state-0 animation is rethrown, since the fallback for any other state is
            // state 0 itself, which uses the selected skin rather than the requested one.
            if (state == 0) {
                throw e;
            } else {
                System.err.println("Attempting to replace with base animation");
                return getStateAnimation(0);
            }
        }
    }

    @Override
    protected void frameChanged() {
    }

    @Override
    public boolean isActive() {
        // Requires both visibility, which per isVisible includes being above the screen top, and
        // activation.
        return isVisible() && isActive;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        setDebug(Config.drawDebug);

        // The batch colour is restored after super.draw so tinting from this runner does not carry
        // over to later actors.
        Color c = batch.getColor();
        super.draw(batch, parentAlpha);

        batch.setColor(c);
    }

    @Override
    public void act(float delta) {
        float x = getX(), y = getY();
        // Stamina changes per second: +0.75 on the ground and in stomp, +0.15 in the air, none
        // while crawling, -0.5 when dead.
        if (isActive) {
            if (isVisible()) {
                if (updateStamina) {
                    switch (stateID) {
                        case 0:
                            stamina += delta*.75f;
                            break;
                        case 1:
                            stamina -= .5f*delta;
                            break;
                        case IN_AIR_STATE:
                            stamina += delta*.15f;
                            break;
                        case STOMP_STATE:
                            stamina += delta*.75f;
                            break;
                        case CRAWL_STATE:
                            stamina += 0;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Off screen the runner loses 3.5 stamina per second, so from full it is killed as
                // out of bounds after about 0.29 s; stamina is then kept within 0 to 1.
                stamina -= 3.5f*delta;
                if (stamina <= 0) kill(EntityManager.Obstacle.ObstacleType.outOfBounds);
            }
            stamina = MathUtils.clamp(stamina, 0, 1);


            // Forward speed grows by 3 GUI-scale units per second until x reaches XMax, or without
            // limit when XMax is null.
            if (accelerateX && (XMax == null || x < XMax)) vx += 3f*Gui.getScale()*delta;

            if (stateID != 1)
                Stats.SampleStat.setStat(Stats.SampleStat.distance, Gamemode.current().getD());
        }

        if (stateID == 1) {
            // A dead runner moves at the background's speed.
            vx = Gamemode.current().background.getSpeed();
        } else {
            if (isActive() && getX() < 0) {
                if (vx < STEP_DISTANCE && false) { //Auto-move forward
                    vx += 6f*Gui.getScale()*delta;
                }
            }

            if (stateID == 0 || stateID == CRAWL_STATE) {
                // Speed relative to the scene, ignoring vx while the runner is held at XMax; when
                // it is nearly zero and not negative, the animation is rewound to its first frame.
                float vxVisual = -Gamemode.current().background.getSpeed() + (XMax != null && x == XMax ? 0 : vx);
                float absVx = Math.abs(vxVisual);
                final int frameCount = getAnimation().getKeyFrames().length;
                if (absVx < .025f && vxVisual >= 0) setAnimationTime(0);
            }

            if (stateID == IN_AIR_STATE) {
                if (isActive) Stats.SampleStat.incrementStat(Stats.SampleStat.inAirTime, delta);
                // Lands when at or below YMin and no longer rising.
                if (y <= YMin && vy <= 0) setState(0);
            }

            if (stateID == 0 || stateID == CRAWL_STATE) {
                // Leaving the ground while falling, such as running off a ledge, switches to the
                // in-air state.
                if (y > YMin && vy < 0) {
                    setState(IN_AIR_STATE);
                }
            }

            if (stateID == CRAWL_STATE) {
                if (isActive) {
                    Stats.SampleStat.incrementStat(Stats.SampleStat.crawl, Gamemode.current().getV()*delta* Gui.getScale());
                }
                // A crawl lasts only while the screen is being touched.
                if (!Gamemode.current().gestureManager.isTouching()) setState(0);
            }

            if (stateID == STOMP_STATE) {
                // On the ground the stomp uses a flat box 2 scaled units tall; in the air the
                // stomp frame is held, and once the single-play animation ends the runner crawls
                // if still touching, otherwise it returns to the ground.
                if (y <= YMin) box = new Rectangle(getX()+getScaleX(), getY(), (eDesc.w - 2)*getScaleX(), 2*getScaleY());
                else setAnimationFrameIndex(STOMP_FRAME);
                if(isAnimationFinished()) {
                    if (Gamemode.current().gestureManager.isTouching()) setState(CRAWL_STATE);
                    else setState(0);
                }
            }
            if (stateID == FEAR_STATE) {
                vx = Gamemode.current().background.getSpeed();
            }
        }

        // past is captured before super.act so that it holds the box as it stood before this
        // frame's update.
        updatePast();
        super.act(delta);

        for (Object o : EntityManager.getColliding(this, EntityManager.Obstacle.class, EntityManager.Collision.box)) {
            EntityManager.Obstacle obstacle = (EntityManager.Obstacle) o;
            if (obstacle.box == null || box == null || !obstacle.box.overlaps(box)) continue;
            Directions collisionSide = null;
            // Going down needs the runner falling faster than the obstacle and its earlier box
            // bottom at or above the obstacle top; going up needs it rising faster, with its
            // earlier box clear of the obstacle and below it; going right needs it moving right
            // faster and overlapping by less than half the obstacle width.
            if ((obstacle.vy - this.vy > 0) && past.getY() >= obstacle.box.getY() + obstacle.box.getHeight()) {
                collisionSide = Directions.GOING_DOWN;
            } else if (vy - obstacle.vy > 0 && !past.overlaps(obstacle.box) && past.getY() + past.getHeight() <= obstacle.box.getY()
                    && box.getX() + box.getWidth() > obstacle.box.getX()) {
                collisionSide = Directions.GOING_UP;
            } else if (obstacle.vx - this.vx < 0 && (box.getX() + box.getWidth() - obstacle.box.getX() < obstacle.box.getWidth()/2f)) {
                collisionSide = Directions.GOING_RIGHT;
            }
            switch (obstacle.oType.damageType) {
                case death:
                    kill(obstacle.oType);
                    // A deadly obstacle ends collision handling for this frame.
                    return;
                case solid:
                    if (collisionSide == null) break;
                    switch (collisionSide) {
                        case GOING_DOWN:
                            // Landing places the box on the obstacle top; a solid-type obstacle is
                            // broken, counted as a drone or crate by its room only if not already
                            // broken, and pushed along with three quarters of the runner's
                            // vertical speed.
                            setPositionViaBox(box.getX(), obstacle.box.getY() + obstacle.box.getHeight());
                            if (obstacle.oType == EntityManager.Obstacle.ObstacleType.solid) {
                                if (obstacle.stateID != 1) {
                                    if (obstacle.variant == Background.Room.corridor) Stats.SampleStat.incrementStat(Stats.SampleStat.dronesCrashed, 1f);
                                    if (obstacle.variant == Background.Room.factory) Stats.SampleStat.incrementStat(Stats.SampleStat.cratesSmashed, 1f);
                                }
                                obstacle.setState(1, true);
                                obstacle.vy = Runner.i().vy*.75f;
                            } else {
                                if (stateID == IN_AIR_STATE) setState(0);
                                vy = 0;
                            }
                            // Landing on a solid-type obstacle, or landing on any solid obstacle
                            // while stomping, bounces the runner.
                            if (obstacle.oType == EntityManager.Obstacle.ObstacleType.solid || stateID == STOMP_STATE) {
                                Skill.bounce.learn();
                                bounce();
                            }
                            break;
                        case GOING_UP:
                            vy = 0;
                            // Hitting an obstacle from below stops the rise and places the box
                            // just under it.
                            setPositionViaBox(box.getX(), obstacle.box.getY() - box.getHeight());
                            break;
                        case GOING_RIGHT:
                            // A runner closing on an obstacle from the left takes its horizontal
                            // speed and is placed one unit to its left.
                            if (vx - obstacle.vx > 0) {
                                vx = obstacle.vx;
                                setPositionViaBox(obstacle.box.getX() - box.getWidth() - 1, box.getY());
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // Obstacles with other damage types are passed over.
                    continue;
            }
        }
    }

    @Override
    public boolean isVisible() {
        return super.isVisible() || getY() >= Gdx.graphics.getHeight();
    }

    private void updatePast() {
        if (past == null) past = new Rectangle();
        // When box is null, as after death, past keeps the last box it had.
        if(box != null) past.set(box);
    }

    public void activate() {
        this.isActive = true;
    }


    /**
     * Cost is linear in strength: 140 costs 0.3 and 70 costs 0.15.
     */
    private static float getJumpCost(float jumpStrength) {
        return (jumpStrength/MAX_JUMP_V)*JUMP_COST;
    }
}
