/*
 * Builds a feedback screen centred on a music toggle, with a faint privacy-policy link in the
 * corner. Depending on which services are present, a review button and an expanding donation
 * button are added. With neither reviews nor purchases available, a plain text prompt replaces
 * them. The central group changes size while the donation button expands, so update repacks and
 * recentres it every frame. draw lays a translucent full-screen tint under the UI, and the tint's
 * alpha follows the root colour during transitions.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.actors.ExpandingButton;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.app.IAPManager;
import com.telvonex.lab.app.IARManager;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

final class FeedbackScreen extends ScreenManager.UIScreen {

    private static final Color color = new Color(0.22745098f, 0.22745098f, 0.22745098f, 0.5f);
    /**
     * Static, so a successful review keeps the star button disabled on later visits for as long as
     * the process runs.
     */
    private static boolean reviewed = false;
    private final IAPManager iapManager;
    private final IARManager iarManager;
    private final VerticalGroup verticalGroup;

    FeedbackScreen(ScreenManager.UIScreen prev, IAPManager iapManager, IARManager iarManager) {
        super(prev, true);
        this.verticalGroup = new VerticalGroup();
        this.iapManager = iapManager;
        this.iarManager = iarManager;
    }

    @Override
    public void buildUI() {
        // The back button is a shared instance, so it is resized and moved to the top-left corner
        // every time this screen builds.
        Button back = Gui.Buttons.back;
        back.setSize(
                Gui.buttonSize(),
                Gui.buttonSize()
        );
        back.setPosition(
                Gui.sparsity(),
                Gdx.graphics.getHeight() - back.getHeight() - Gui.sparsity()
        );
        Table optionsTable = new Table();
        SquareButton musicToggleButton = new SquareButton(Gui.instance().buttonStyles.music) {
            // act is replaced, without calling super, so each frame the checked state is reset
            // from AudioManager: checked means music is off.
            @Override
            public void act(float delta) {
                setChecked(!AudioManager.isMusicEnabled());
            }
        };
        musicToggleButton.setSize(Gui.buttonSize());
        musicToggleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Music is enabled exactly when the button ends up unchecked, which matches the
                // state act enforces on the next frame.
                AudioManager.setMusicEnabled(!musicToggleButton.isChecked());
            } });
        optionsTable.add(musicToggleButton).size(musicToggleButton.getSize()).center();
        TextButton privacyButton = new TextButton("Privacy\nPolicy", Gui.skin());
        privacyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.net.openURI("https://privacy.example/policy");
            }
        });
        // Positioned from the button's current size so it sits inside the bottom-right gaps.
        privacyButton.setPosition(
                Gdx.graphics.getWidth() - privacyButton.getWidth() - Gui.sparsity(),
                Gui.sparsity()
        );
        privacyButton.align(Align.right);
        // Quarter opacity keeps the link visible but unobtrusive.
        privacyButton.getColor().a = 0.25f;
        Label label = new Label("Enjoying the game?", Gui.instance().labelStyles.notesTitleStyle);
        label.setAlignment(Align.center);
        this.verticalGroup.addActor(label);
        this.verticalGroup.addActor(optionsTable);
        // The text prompt appears only when the purchase service reports no availability and no
        // review manager was passed. Otherwise, each available service adds its own button to the
        // options row.
        if (!iapManager.iapAvailable() && this.iarManager == null) {
            this.verticalGroup.addActor(new Label("Tell your friends about it! :)", Gui.instance().labelStyles.notesBodyStyle));
        } else {
            if (this.iarManager != null) {
                final SquareButton review = new SquareButton(Gui.instance().buttonStyles.star);
                review.setSize(Gui.buttonSize());
                // Starts disabled if a review already succeeded during this run.
                review.setDisabled(reviewed);
                review.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // A ClickListener still reports clicks on a disabled button, so this check
                        // keeps a finished review from being requested again.
                        if (!review.isDisabled())
                            FeedbackScreen.this.iarManager.requestReview(new IARManager.ReviewCompleteListener() {
                            @Override
                            public void onReviewCompleted(boolean success) {
                                // Only success disables the button and plays the sound; a failed
                                // review leaves the button enabled so the player can try again.
                                if (success) {
                                    reviewed = true;
                                    review.setDisabled(true);
                                    AudioManager.newSFXActions("success").play();
                                }
                            }
                        }, Config.moreInfo);
                    } });
                optionsTable.add(review).size(review.getSize()).center();
            }
            if (this.iapManager.iapAvailable()) {
                final ExpandingButton donateButton = new ExpandingButton(new SquareButton(Gui.instance().buttonStyles.coins)) {
                    @Override
                    public void act(float delta) {
                        super.act(delta);
                        // Each frame the cell is resized to the button's current preferred size
                        // and the table is repacked, so the row grows and shrinks with the expand
                        // and collapse animation.
                        optionsTable.getCell(this).size(getPrefWidth(), getPrefHeight()).center();
                        optionsTable.invalidateHierarchy();
                        optionsTable.pack();
                    }
                };
                // Copies the skin's default style, so changing the font colour does not affect
                // other text buttons that share it.
                TextButton.TextButtonStyle donationStyle = new TextButton.TextButtonStyle(Gui.skin().get(TextButton.TextButtonStyle.class));
                donationStyle.fontColor = new Color(0xffea00ff);
                TextButton fiveButton = new TextButton("5 ILS\nDonation", donationStyle);
                TextButton fifteenButton = new TextButton("15 ILS\nDonation", donationStyle);
                TextButton fiftyButton = new TextButton("50 ILS\nDonation", donationStyle);
                // One listener serves all three amounts: a completed purchase collapses the menu
                // and plays a sound, while a failure changes nothing on screen.
                final IAPManager.PurchaseListener purchaseListener = new IAPManager.PurchaseListener() {
                    @Override
                    public void onPurchaseCompleted() {
                        donateButton.collapse();
                        AudioManager.newSFXGame("achievement").play();
                    }

                    @Override
                    public void onPurchaseFailed() {}
                };
                fiveButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        FeedbackScreen.this.iapManager.purchase(FeedbackScreen.this.iapManager.get5ID(), purchaseListener, true);
                    } });
                fifteenButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        FeedbackScreen.this.iapManager.purchase(FeedbackScreen.this.iapManager.get15ID(), purchaseListener, true);
                    } });
                fiftyButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        FeedbackScreen.this.iapManager.purchase(FeedbackScreen.this.iapManager.get50ID(), purchaseListener, true);
                    } });
                donateButton.setSize(Gui.buttonSize(), Gui.buttonSize());
                donateButton.setAxis(true);
                donateButton.setPositive(true);
                donateButton.setHideRootOnExpand(true);
                donateButton.setSpacing(Gui.sparsity() * 4f);
                donateButton.setDuration(0.5f);
                donateButton.setCollapseAfter(7.2f);
                // The three amount buttons are the expanding button's children; the coin button
                // passed to the constructor is its root.
                donateButton.addActor(fiveButton);
                donateButton.addActor(fifteenButton);
                donateButton.addActor(fiftyButton);
                optionsTable.add(donateButton);
            }
        }
        this.verticalGroup.center();
        this.verticalGroup.space(Gui.sparsity());
        ui.addActor(this.verticalGroup);
        // The privacy link and back button are added straight to the stage, outside the centred
        // group, so they keep their corner positions.
        ui.addActor(privacyButton);
        ui.addActor(back);
    }

    @Override
    protected void update(float dt) {
        super.update(dt);
        // Repacking every frame picks up size changes from the donation row before the group is
        // recentred on screen.
        this.verticalGroup.pack();
        GdxUtils.centerXY(this.verticalGroup);
    }

    @Override
    protected void draw() {
        // The tint is skipped entirely when no shared ShapeRenderer exists.
        if (Gui.SR != null) {
            // Blending must be on for the tint's 0.5 alpha to let the screen below show through.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            Gui.SR.begin(ShapeRenderer.ShapeType.Filled);
            // Multiplying by the root colour fades the tint together with the UI; for example,
            // root alpha 0.5 gives a tint alpha of 0.25. Working on a copy keeps the static colour
            // unchanged.
            Color color = FeedbackScreen.color.cpy().mul(ui.getRoot().getColor());
            Gui.SR.rect(
                    0, 0,
                    Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                    color, color, color, color
            );
            Gui.SR.end();
        }
        // The widgets are drawn after the tint so they appear above it.
        super.draw();
    }

    @Override
    public boolean back() {
        ScreenManager.fadeOutIn(prev);
        return true;
    }
}
