/*
 * Screen base that tints the whole window with a translucent filled rectangle in the skin's
 * transition color before its own UI is drawn.
 */
package com.telvonex.lab.game.screens.utilscreens;

import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public abstract class OverlayScreen extends ScreenManager.UIScreen {

    private Color overlayColor;

    protected OverlayScreen(final ScreenManager.UIScreen parent) {
        super(parent, true);
        this.overlayColor = getOverlayColor();
        if (overlayColor != null) {
            // Works on a copy so that setting alpha to 0.25 leaves the shared skin color
            // unchanged.
            this.overlayColor = overlayColor.cpy();
            overlayColor.a = 0.25f;
        }
    }

    private Color getOverlayColor() {
        return Skins.colors().color_transition;
    }

    @Override
    protected void draw() {
        if (overlayColor != null && Gui.SR != null) {
            // Blending must be on for the overlay's alpha to show the screen beneath.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            Gui.SR.begin(ShapeRenderer.ShapeType.Filled);
            // Multiplying by the root color lets fades on the stage root fade the tint as well.
            final Color temp = overlayColor.cpy().mul(ui.getRoot().getColor());
            Gui.SR.rect(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), temp, temp, temp, temp);
            Gui.SR.end();
        }
        super.draw();
    }

}
