/*
 * Builds a wall emitter that fires a horizontal beam across the screen. From animation frame 20 a
 * beam animation is attached and drawn as tiles from the laser leftward to the screen's left edge.
 * Frames 30–34 give it a full-width hit box. Outside that window, a low laser with the runner
 * crawling unlocks an achievement. While the laser is inside the entity group, it pins itself to
 * the right screen edge and holds its animation at time 0 until it is on screen and the runner is
 * active.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.actors.AnimationActor;
import com.telvonex.lab.Const;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.EntityManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class Laser extends EntityManager.FixedObstacle {

    private static final int DAMAGE_START_FRAME = 30;
    private static final int DAMAGE_DURATION = 5;
    /**
     * Built on first need in frameChanged and then shared by every Laser. The path and frame size
     * come from the instance that triggers the build.
     */
    private static Animation<TextureRegionDrawable> BEAM_ANIMATION;
    private static final int BEAM_W = 12;
    private static final int BEAM_START_FRAME = 20;

    private AnimationActor beam = new AnimationActor();
    private boolean snapToSide = false;

    public Laser() {
        super(EntityManager.Obstacle.ObstacleType.laser);
        gravity = 0;
        YMin = 0;
        beam.setAnimation(null);
    }

    @Override
    public boolean collisionOK() {
        return !EntityManager.collisionsWithSame(this)[EntityManager.Collision.area.ordinal()];
    }

    @Override
    protected void frameChanged() {
        // The beam is attached when the frame index reaches 20. Its frame index is offset by that
        // amount to stay in step; laser frame 23 starts the beam at frame 3.
        if (beam.getAnimation() == null && getAnimationFrameIndex() >= BEAM_START_FRAME) {
            if (BEAM_ANIMATION == null)
                BEAM_ANIMATION = GdxUtils.buildAnimation(LabRun.instance.assetManager,
                        Const.Folder.obstacles + oType.name() + '/' + "beam"
                                + (variant != null ? 46 + variant.ordinal() : ""),
                        BEAM_W, eDesc.h, eDesc.frameCount,
                        getAnimation().getFrameDuration(), Animation.PlayMode.NORMAL);
            beam.setAnimation(BEAM_ANIMATION);
            beam.setAnimationFrameIndex(getAnimationFrameIndex() - BEAM_START_FRAME);
            beam.setSize(BEAM_W, getHeight());
            beam.setScale(getScaleX(), getScaleY());
            setSound("fire");
        }
        // Runs after the attach step, so a beam whose animation finished is dropped in the same
        // call.
        if (getAnimationFrameIndex() < BEAM_START_FRAME || beam.isAnimationFinished())
            beam.setAnimation(null);
        // Damage covers frames 30 to 34. The box starts at x 0 and spans the screen width, shrunk
        // by 2.5 scaled units top and bottom; at scaleY 2 that is 5 off each edge.
        if (DAMAGE_START_FRAME <= getAnimationFrameIndex() &&
                getAnimationFrameIndex() < DAMAGE_START_FRAME + DAMAGE_DURATION) {
            float verticalPadding = 2.5F * getScaleY();
            box = new Rectangle(0, getY() + verticalPadding,
                    Gdx.graphics.getWidth(), getHeight() * getScaleY() - verticalPadding * 2);
        } else {
            box = null;
            // Low means within one and a half scaled runner heights above ground level.
            if (getY() <= EntityManager.groundLevel() + Runner.i().getHeight() *
                    1.5F * Runner.i().getScaleY() && Runner.i().stateID == Runner.CRAWL_STATE)
                Achievement.laserMiss.unlock();
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // draw beam (if any) before laser (otherwise beam will be on top)
        if (beam.getAnimation() != null) {
            // Tiles step left by one scaled beam width until a tile's right edge would be at or
            // left of 0. At x 100, width 12 and scale 2, tiles go at 100, 76, 52, 28, 4 and −20.
            for (float i = getX(); beam.getWidth() * beam.getScaleX() + i > 0;
                i -= beam.getWidth() * beam.getScaleX()) {
                beam.setX((int) i);
                beam.setDebug(getDebug());
                beam.draw(batch, parentAlpha);
            }
        }
        super.draw(batch, parentAlpha);
    }

    @Override
    protected void positionChanged() {
        // When snapping and not past the right edge, the laser's right edge is pinned to the
        // screen width.
        if (snapToSide) {
            if (getX() <= Gdx.graphics.getWidth())
                setX(Gdx.graphics.getWidth() - getWidth() * getScaleX());
        }
    }

    @Override
    public void act(float delta) {
        boolean wasSnapping = snapToSide;
        snapToSide = getParent() == EntityManager.getGroup();
        // Calling positionChanged on a toggle applies the snap at once, even if the position did
        // not move.
        if (snapToSide != wasSnapping)
            positionChanged();
        if (snapToSide) {
            // Holding the time at 0 keeps the firing sequence from advancing while the laser is
            // off the right edge or the runner is inactive.
            if (getX() > Gdx.graphics.getWidth() || !Runner.i().isActive())
                setAnimationTime(0);
        }
        // The beam follows the laser's y before acting, so the tiles drawn in draw share its row.
        beam.setY(getY());
        beam.act(delta);
        super.act(delta);
    }

}
