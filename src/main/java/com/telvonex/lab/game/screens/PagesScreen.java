/*
 * Base for paged screens that owns a centred title, NEXT and PREV buttons in the bottom corners,
 * and a page index that wraps at both ends. Subclasses supply each page's title through
 * title(int), and each setPage call re-lays out the title in the top border band.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

abstract class PagesScreen extends UIScreen {
    /**
     * The title stays empty until setPage runs, because buildUI only styles and adds it.
     */
    private int pageIndex = 0;
    private final int pageCount;
    final Label.LabelStyle titleStyle;
    final Label.LabelStyle bodyStyle;
    protected Label title;

    // ========== MAIN METHODS

    PagesScreen(UIScreen previous, int pageCount, Label.LabelStyle titleStyle, Label.LabelStyle bodyStyle) {
        super(previous, true);
        this.pageCount = pageCount;
        this.titleStyle = titleStyle;
        this.bodyStyle = bodyStyle;
        // Created here so the label exists before buildUI and setPage use it.
        title = new Label("", this.titleStyle);
    }

    // ========== SCENE2D METHODS

    @Override
    protected void buildUI() {
        title.setAlignment(Align.center);

        TextButton pageNext = new TextButton("NEXT\nPAGE", Gui.skin());
        pageNext.setBounds(Gdx.graphics.getWidth() - Gui.sparsity() - Gui.buttonSize(), Gui.sparsity(), Gui
                .buttonSize(), Gui.buttonSize());
        pageNext.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                setPage(pageIndex + 1);
            }
        });

        TextButton pagePrev = new TextButton("PREV\nPAGE", Gui.skin());
        pagePrev.setBounds(Gui.sparsity(), Gui.sparsity(), Gui.buttonSize(), Gui.buttonSize());
        pagePrev.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                setPage(pageIndex - 1);
            }
        });

        ui.addActor(title);
        ui.addActor(pageNext);
        ui.addActor(pagePrev);
    }

    protected void setPage(int newPageIndex) {
        // Wraps only when stepping past an end from that end. With 3 pages, NEXT from index 2
        // gives 0 and PREV from 0 gives 2. Any other value is stored as given, with no bounds
        // check.
        if (newPageIndex >= pageCount && getPageIndex() == pageCount - 1) pageIndex = 0;
        else if (newPageIndex < 0 && getPageIndex() == 0) pageIndex = pageCount - 1;
        else pageIndex = newPageIndex;
        title.setText(title(pageIndex));
        title.pack();
        GdxUtils.centerX(title);
        // Vertically centres the title in the top band of height borderSize. With a height of 720,
        // a border of 100 and a title of 40, y is 620 + 30 = 650.
        title.setY(Gdx.graphics.getHeight() - MainMenuScreen.borderSize() + (MainMenuScreen.borderSize() - title
                .getHeight()) / 2.0f);
    }

    protected abstract String title(int index);

    int getPageIndex() {
        return pageIndex;
    }
}
