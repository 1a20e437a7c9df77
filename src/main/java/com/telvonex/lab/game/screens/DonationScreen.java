/*
 * Builds a donation screen with three buttons that each start a purchase of a different product ID
 * through the app's IAP manager. It also lays out a description and a title above the button row
 * and a return button that fades back to the previous screen. The button row is sized from the
 * first button and a wide gap. The description and title are then stacked above that row, each
 * centred on it.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.app.IAPManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

final class DonationScreen extends ScreenManager.UIScreen {
    /**
     * Purchases report nothing back to this screen.
     */
    private static final IAPManager.PurchaseListener NO_LISTENER = new IAPManager.PurchaseListener() {
        @Override
        public void onPurchaseCompleted() {
        }

        @Override
        public void onPurchaseFailed() {
        }
    };

    DonationScreen(ScreenManager.UIScreen prev) {
        super(prev);
    }

    @Override
    protected void buildUI() {
        Table donateTable = new Table();

        TextButton donate5 = new TextButton("5-NIS\nDonation\n", Gui.skin());
        TextButton donate15 = new TextButton("15-NIS\nDonation\n(sandwich)", Gui.skin());
        TextButton donate50 = new TextButton("50-NIS\nDonation\n", Gui.skin());
        // Packing gives the 5 button its preferred size, and that size sets the table's height and
        // width below.
        donate5.pack();
        donate5.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                LabRun.iapManager.purchase(LabRun.iapManager.get5ID(), NO_LISTENER, true);
            }
        });
        donate5.setSize(donate5.getPrefWidth(), donate5.getPrefHeight());
        donate15.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                LabRun.iapManager.purchase(LabRun.iapManager.get15ID(), NO_LISTENER, true);
            }
        });
        donate50.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                LabRun.iapManager.purchase(LabRun.iapManager.get50ID(), NO_LISTENER, true);
            }
        });

        // The gap between buttons is six normal spacings.
        final float donationButtonSparsity = Gui.sparsity() * 6;

        donateTable.setHeight(donate5.getHeight());
        donateTable.add(donate5).expand().fill().padRight(donationButtonSparsity);
        donateTable.add(donate15).expand().fill().padRight(donationButtonSparsity);
        donateTable.add(donate50).expand().fill();
        // Three children give 3 button widths plus 2 gaps. With a 100-wide button and a spacing of
        // 10 that is 300 + 2*60 = 420.
        donateTable.setWidth(donate5.getWidth() * donateTable.getChildren().size + (byte) (donateTable.getChildren
                ().size - 1) * donationButtonSparsity);
        // The table is centred horizontally. Vertically it sits a fifth of the free height above
        // the bottom: for 720-high screen and a 100-high table, y = 620/5 = 124.
        donateTable.setPosition((Gdx.graphics.getWidth() - donateTable.getWidth()) / 2.0f, (Gdx.graphics.getHeight()
                - donateTable.getHeight()) / 5.0f);
        ui.addActor(donateTable);

        // Return button
        Button returnButton = new Button(Gui.instance().buttonStyles.prev);
        returnButton.setSize(Gui.buttonSize(), Gui.buttonSize());
        returnButton.setPosition(Gui.sparsity(), Gdx.graphics.getHeight() - returnButton.getHeight() - Gui.sparsity());
        // Fades back to the screen passed to the constructor over the standard GUI duration.
        returnButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ScreenManager.fadeOutIn(prev, Gui.DURATION);
            }
        });

        Label title = new Label("Donate", Gui.instance().labelStyles.notesTitleStyle);
        Label desc = new Label("", Gui.instance().labelStyles.notesBodyStyle);
        desc.setWrap(true);
        desc.setAlignment(Align.center);

        desc.setText(
                "Lab Run is brought to you for free!" + '\n' +
                        "However, I'd really appreciate it if you could spare some cash, " +
                        "and help profit my work. It'd really help me out!\n\n" +
                        "Also I really want that sandwich."
        );

        // The description is wider than the button row by 1.75 button sizes, so with wrapping its
        // preferred height depends on this width.
        desc.setWidth(donateTable.getWidth() + Gui.buttonSize() * 1.75f);
        desc.setHeight(desc.getPrefHeight());

        title.setSize(title.getPrefWidth(), title.getPrefHeight());
        // Centred over the table and lifted one wide gap above its top edge. The title then sits
        // one normal spacing above the description and is centred on it.
        desc.setPosition(donateTable.getX() + (donateTable.getWidth() - desc.getWidth()) / 2.0f, donateTable.getY() +
                donateTable.getHeight() + donationButtonSparsity);
        title.setPosition(desc.getX() + (desc.getWidth() - title.getWidth()) / 2.0f, desc.getY() + desc.getHeight() +
                Gui.sparsity());

        ui.addActor(desc);
        ui.addActor(title);
        ui.addActor(returnButton);
    }
}
