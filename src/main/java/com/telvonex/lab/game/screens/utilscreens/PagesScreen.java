/*
 * Base screen for paged content, with a centered title and wrap-around next and previous buttons
 * in the bottom corners. Both buttons call setPage, which wraps the index, asks the subclass for
 * the title and recenters the title in a band at the top of the screen.
 */
package com.telvonex.lab.game.screens.utilscreens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public abstract class PagesScreen extends ScreenManager.UIScreen {

    private final int pageCount;
    /**
     * Stays -1 until setPage is first called, so the first NEXT press lands on page 0.
     */
    private int pageIndex = -1;
    protected final Label.LabelStyle titleStyle;
    protected final Label.LabelStyle bodyStyle;
    protected Label title;

    protected PagesScreen(
            final ScreenManager.UIScreen parent,
            final int pageCount,
            final Label.LabelStyle titleStyle,
            final Label.LabelStyle bodyStyle) {
        super(parent, true);
        this.pageCount = pageCount;
        this.titleStyle = titleStyle;
        this.bodyStyle = bodyStyle;
        title = new Label("", titleStyle);
    }

    @Override
    public void buildUI() {
        title.setAlignment(Align.center);

        final TextButton nextPage = new TextButton("NEXT\nPAGE", Gui.skin());
        // Bottom-right corner, inset by sparsity from both edges.
        nextPage.setBounds(Gdx.graphics.getWidth() - Gui.sparsity() - Gui.buttonSize(), Gui.sparsity(), Gui.buttonSize(), Gui.buttonSize());
        nextPage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPage(pageIndex + 1);
            }
        });
        final TextButton prevPage = new TextButton("PREV\nPAGE", Gui.skin());
        prevPage.setBounds(Gui.sparsity(), Gui.sparsity(), Gui.buttonSize(), Gui.buttonSize());
        prevPage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPage(pageIndex - 1);
            }
        });

        ui.addActor(title);
        ui.addActor(nextPage);
        ui.addActor(prevPage);
    }

    protected void setPage(int index) {
        this.pageIndex = getFixedIndex(index);

        title.setText(title(this.pageIndex));
        // Packing resizes the label to fit the new text before it is centered.
        title.pack();
        GdxUtils.centerX(title);
        // The vertical band is one button height tall and ends sparsity below the top edge.
        GdxUtils.centerY(
                title,
                Gdx.graphics.getHeight() - Gui.sparsity() - Gui.buttonSize(),
                Gdx.graphics.getHeight() - Gui.sparsity()
        );
    }

    /**
     * Wraps by adding or subtracting pageCount recursively: with 3 pages, 3 gives 0, 4 gives 1 and
     * -1 gives 2.
     */
    protected final int getFixedIndex(final int index) {
        if (index >= pageCount) return getFixedIndex(index - pageCount);
        if (index < 0) return getFixedIndex(pageCount + index);
        return index;
    }

    protected int getPageIndex() {
        return pageIndex;
    }

    /**
     * Supplies the title text for an index already wrapped into 0..pageCount-1.
     */
    protected abstract String title(final int index);
}
