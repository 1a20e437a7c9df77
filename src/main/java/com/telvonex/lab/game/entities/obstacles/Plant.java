/*
 * Builds a ground-level plant that watches a sight rectangle inset inside its sprite. While idle
 * (state 0), the plant switches to the attack state once the runner's box overlaps that rectangle.
 * It returns to idle when the animation ends. The hit box is the sight rectangle only on attack
 * frames 2–4. The debug view fills the sight area translucently. Its scale is saved relative to
 * the GUI scale.
 */
package com.telvonex.lab.game.entities.obstacles;

import com.telvonex.lab.Gui;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.GenerationManager;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;

public class Plant extends EntityManager.FixedObstacle {

    private static final int ATTACK_STATE = 1;
    private static final Color COLOR_SIGHT = Color.ORANGE.cpy();

    private final Rectangle sight = new Rectangle();

    public Plant() {
        super(EntityManager.Obstacle.ObstacleType.plant);
        YMin = YMax = EntityManager.groundLevel();
        GenerationManager.randomizeTime(this);
    }

    @Override
    protected void frameChanged() {
        // The box is cleared first, so every frame outside attack frames 2–4 has no hit box. When
        // the box is set, it is the sight object itself, so the act update moves it too.
        box = null;
        if (stateID == ATTACK_STATE)
            if (2 <= getAnimationFrameIndex() && getAnimationFrameIndex() <= 4)
                box = sight;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The sight rectangle is rebuilt each act. With width 20, height 30 and scale 2, it starts
        // 6 right and 22 up and is 24 wide and 32 tall.
        sight.set(getX() + 3 * getScaleX(), getY() + 11 * getScaleY(),
                (getWidth() - 8) * getScaleX(), (getHeight() - 14) * getScaleY());
        if (stateID == 0) {// if already preparing, ignore for now
            // A runner without a box cannot trigger the attack.
            if (Runner.i().box != null && sight.overlaps(Runner.i().box))
                setState(ATTACK_STATE);
        }
        else if (stateID == ATTACK_STATE) {
            if (isAnimationFinished())
                setState(0);
        }
    }

    @Override
    protected void drawDebugBounds(ShapeRenderer shapes) {
        super.drawDebugBounds(shapes);
        // The renderer is ended and restarted in filled mode for the shaded rectangle, and it is
        // left begun in that mode.
        shapes.end();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // The constant is copied so that setting alpha does not change the shared colour.
        final Color color = COLOR_SIGHT.cpy();
        color.a = 0.3F;
        shapes.rect(sight.x, sight.y, sight.width, sight.height, color, color, color, color);
    }

    @Override
    public void write (XmlWriter xml) throws IOException {
        super.write(xml);
        // Dividing by the GUI scale stores a scale that does not depend on the GUI scale. Scale 4
        // at GUI scale 2 is saved as 2.
        xml.attribute("s", getScaleX() / Gui.getScale());
    }

    @Override
    public void read (XmlReader.Element data, long ts) {
        super.read(data, ts);
        // A missing attribute yields NaN, which fails the finite check and leaves the scale
        // untouched. Otherwise the GUI scale is multiplied back in, so 2 at GUI scale 3 becomes 6.
        float scale = data.getFloatAttribute("s", Float.NaN);
        if (Utils.isFinite(scale))
            setScale(scale * Gui.getScale());
    }

}
