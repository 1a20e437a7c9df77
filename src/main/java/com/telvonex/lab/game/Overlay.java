/*
 * Draws the in-run HUD as a singleton stage: a distance label, optional time and tile-count
 * labels, and a stamina bar painted directly with the shared ShapeRenderer. Each label refreshes
 * its own text, position and visibility in its act override, after which the stage's act packs the
 * labels and resizes the bar.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.Utils;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.screens.DialogueScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class Overlay extends Stage {

	private static Overlay instance = null;

	/**
	 * Drops the singleton so the next instance() call builds a fresh overlay.
	 */
	static void reset() {
		instance = null;
	}

	public static Overlay instance() {
		if (instance == null) {
			instance = new Overlay();
		}
		return instance;
	}


	private Label dist, tileCount, time;

	private final Utils.ColoredRectangle staminaBar;

	private Overlay() {
		dist = new Label("", DialogueScreen.Transmission.Transmitter.bot.getStyle()) {
			@Override
			public void act(float delta) {
				setText("" + Utils.AbsoluteToMeter(Gamemode.current().getD()) + Stats.Measure.meter);
				setPosition(Gui.sparsity(), Gdx.graphics.getHeight() - Gui.buttonSize() - Gui.sparsity() * 2 - getHeight());
				setVisible(!Gamemode.current().isCutscene);
				super.act(delta);
			}
		};

		tileCount = new Label("", Gui.instance().labelStyles.notesBodyStyle) {
			@Override
			public void act(float delta) {
				setText("" + Scene.tileCount() + Stats.Measure.tile);
				// Labels act in the order they were added, so this reads time's position from the
				// previous frame and its own width from the last pack.
				setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - getWidth(), time.getY());
				setVisible(Config.moreInfo);
				super.act(delta);
			}
		};

		time = new Label("", Gui.instance().labelStyles.notesBodyStyle) {
			@Override
			public void act(float delta) {
				setText("" + Utils.round(Gamemode.current().getTime(), 1) + Stats.Measure.second);
				setPosition(dist.getX(), dist.getY() - getPrefHeight());
				setVisible(Config.moreInfo);
				super.act(delta);
			}
		};

		// The bar is not an actor; act() sizes it and draw() paints it.
		staminaBar = new Utils.ColoredRectangle(0, Gdx.graphics.getHeight() - Gui.sparsity() - Gui.barThickness(), 0, Gui.barThickness(), Skins.getSelected().color_stamina);

		addActor(dist);
		addActor(tileCount);
		addActor(time);

	}

	@Override
	public void addActor(Actor actor) {
		super.addActor(actor);
	}


	@Override
	public void act(float delta) {
		super.act(delta);

		// Packing after super.act fits each label to the text it just set; positions computed
		// during act used the previous size.
		for (Actor a : getActors()) {
			if (Label.class.isAssignableFrom(a.getClass())) {
				((Label) a).pack();
			}
		}
		staminaBar.setX(Gamemode.current().pauseButton.getX() + Gamemode.current().pauseButton.getWidth() + Gui.sparsity());
		// Width is the space from the bar's left edge to the right margin, scaled by stamina: on a
		// 1000-pixel screen with the bar at x 100, a margin of 10 and stamina 0.5, it is 445.
		staminaBar.setWidth((Gdx.graphics.getWidth() - staminaBar.getX() - Gui.sparsity()) * Runner.instance().stamina);
	}

	@Override
	public void draw() {
		setDebugAll(Config.drawBorders);
		super.draw();

		if (!Gamemode.current().isCutscene && getRoot().isVisible()) {
			Gui.SR.begin(ShapeRenderer.ShapeType.Filled);

			Color stamina = new Color(staminaBar.getColor());
			Color shadow = new Color(Color.BLACK);

			// Both fill colors are fresh copies taking the root alpha, so fading the stage fades
			// the bar without altering staminaBar's own color.
			stamina.a = shadow.a = getRoot().getColor().a;

			// The shadow goes first, offset by shadowSize, so the bar covers all of it except the
			// offset edge.
			Gui.SR.rect(staminaBar.getX() + Gui.shadowSize(), staminaBar.getY() + Gui.shadowSize(), staminaBar.getWidth(), staminaBar.getHeight(), shadow, shadow, shadow, shadow);
			Gui.SR.rect(staminaBar.getX(), staminaBar.getY(), staminaBar.getWidth(), staminaBar.getHeight(), stamina, stamina, stamina, stamina);

			Gui.SR.end();
		}

	}

}
