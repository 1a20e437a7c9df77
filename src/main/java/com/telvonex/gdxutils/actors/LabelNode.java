/*
 * Tree node whose actor is a new Label made from the given text and style, with an Object value.
 */
package com.telvonex.gdxutils.actors;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Tree;

/**
 * A {@link Tree} node that shows a {@link Label}.
 */
public class LabelNode extends Tree.Node<LabelNode, Object, Label> {

    public LabelNode(CharSequence text, Label.LabelStyle style) {
        super(new Label(text, style));
    }
}
