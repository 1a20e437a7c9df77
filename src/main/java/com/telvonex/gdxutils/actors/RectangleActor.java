/*
 * Draws a rectangle with one colour per corner by ending the caller's batch and drawing through a
 * ShapeRenderer made on first use, with the batch's matrices, then resuming the batch. The actor's
 * colour adds only its alpha when drawing, and setting it overwrites all four corners.
 */
package com.telvonex.gdxutils.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

/**
 * Actor drawn as a filled rectangle with one colour per corner, through its own
 * {@link ShapeRenderer} (created on first draw, freed by {@link #dispose()}).
 */
public class RectangleActor extends com.badlogic.gdx.scenes.scene2d.Actor implements Disposable {

    /**
     * Corner colours in the order of {@link ShapeRenderer#rect(float, float, float, float, Color, Color, Color, Color)}:
     * bottom left, bottom right, top right, top left.
     */
    public static final class Colors {
        public final Color c0 = new Color(Color.WHITE), c1 = new Color(Color.WHITE),
                c2 = new Color(Color.WHITE), c3 = new Color(Color.WHITE);

        public void set(Color c0, Color c1, Color c2, Color c3) {
            this.c0.set(c0);
            this.c1.set(c1);
            this.c2.set(c2);
            this.c3.set(c3);
        }
    }

    public final Colors colors = new Colors();

    private ShapeRenderer shapeRenderer;
    /**
     * Scratch colours let each draw apply alpha without allocating or changing the stored corners.
     */
    private final Color t0 = new Color(), t1 = new Color(), t2 = new Color(), t3 = new Color();

    public RectangleActor() {
    }

    public RectangleActor(Color color) {
        setColor(color);
    }

    public RectangleActor(Color c0, Color c1, Color c2, Color c3) {
        colors.set(c0, c1, c2, c3);
    }

    /**
     * Sets the actor's colour and all four corners.
     */
    @Override
    public void setColor(Color color) {
        super.setColor(color);
        // Setting colors directly leaves the actor colour, and so its alpha, as it was.
        colors.set(color, color, color, color);
    }

    @Override
    public void setColor(float r, float g, float b, float a) {
        super.setColor(r, g, b, a);
        Color c = getColor();
        colors.set(c, c, c, c);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (shapeRenderer == null)
            shapeRenderer = new ShapeRenderer();
        // The batch and the ShapeRenderer can't draw at once; the batch is begun again afterwards
        // so the rest of the stage keeps drawing.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Blending lets corners with alpha below 1 mix with what is underneath.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        // The batch's matrices put the rectangle under the same camera and group transform as the
        // actors around it.
        shapeRenderer.setTransformMatrix(batch.getTransformMatrix());
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        draw(shapeRenderer, parentAlpha * getColor().a);
        shapeRenderer.end();
        batch.begin();
    }

    /**
     * Draws the rectangle; the renderer has begun in Filled mode.
     *
     * @param alpha multiplies the corners' alpha
     */
    public void draw(ShapeRenderer shapeRenderer, float alpha) {
        // Example: corner alpha 0.5 with actor alpha 0.8 and parent alpha 1 draws at 0.4.
        shapeRenderer.rect(getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
                getScaleX(), getScaleY(), getRotation(),
                t0.set(colors.c0).mul(1, 1, 1, alpha), t1.set(colors.c1).mul(1, 1, 1, alpha),
                t2.set(colors.c2).mul(1, 1, 1, alpha), t3.set(colors.c3).mul(1, 1, 1, alpha));
    }

    @Override
    public void dispose() {
        if (shapeRenderer != null) {
            // Nulled so a later draw makes a new renderer and a second dispose does nothing.
            shapeRenderer.dispose();
            shapeRenderer = null;
        }
    }
}
