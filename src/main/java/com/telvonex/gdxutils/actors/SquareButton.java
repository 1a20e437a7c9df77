/*
 * Scene2d Button that sets equal width and height from a single side and reads that side back as
 * its width.
 */
package com.telvonex.gdxutils.actors;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/**
 * A {@link Button} sized by one side.
 */
public class SquareButton extends Button {

    public SquareButton() {
        super();
    }

    public SquareButton(ButtonStyle style) {
        super(style);
    }

    public SquareButton(Skin skin) {
        super(skin);
    }

    /**
     * Sets width and height to size.
     */
    public void setSize(float size) {
        setSize(size, size);
    }

    /**
     * @return the width (the side of the square)
     */
    public float getSize() {
        // Only the width is read, so after the inherited two-argument setSize with unequal sides
        // this is not the height.
        return getWidth();
    }
}
