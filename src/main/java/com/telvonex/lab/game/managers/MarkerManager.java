/*
 * Keeps a single scene2d Group of map markers that callers attach to a stage through getGroup and
 * fill with addMarker. Each Marker is an image with a label drawn on top of it. On every act it is
 * repositioned from its fixed markerPosition, minus Gamemode.current().getD(), plus Runner.i()'s
 * scaled width, at 1.2 times ground level. The label is then fitted inside the image's scaled
 * bounds.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.utils.Extension;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

public final class MarkerManager {

	private static final Group markers = new Group();

	static {
		markers.setName("Markers");
	}

	private static float markerScale() {return Gui.getScale()*0.35f;}

	public static class Marker extends Image {
		/**
		 * The label is not added to any group, so it is drawn and positioned only by this marker's
		 * own draw and act.
		 */
		final Label label = new Label("", Gui.skin());
		private final float markerPosition;

		public Marker(String text, float markerPosition, boolean showDistance) {
			this.markerPosition = markerPosition;
			TextureRegion tex = new TextureRegion(LabRun.instance.assetManager.get(Const.Folder.textures + "marker" + Extension.png, Texture.class));
			setDrawable(new TextureRegionDrawable(tex));
			setSize(tex.getRegionWidth(), tex.getRegionHeight());
			setScale(markerScale());

			label.setStyle(DialogManager.Transmission.Transmitter.bot.getStyle());
			// When showDistance is set, a second line holds markerPosition converted by
			// Gamemode.AbsoluteToMeter and followed by the distance unit.
			label.setText(text + (showDistance ? "\n" + Gamemode.AbsoluteToMeter(this.markerPosition) + Stats.Measure.distance : ""));
			label.setAlignment(Align.center);
			label.setWrap(true);
		}

		@Override
		public void act(float delta) {
			super.act(delta);
			setPosition(markerPosition - Gamemode.current().getD() + Runner.i().getWidth()*Runner.i().getScaleX(), EntityManager.groundLevel()*1.2f);
			// The label is inset 3 units left and right, 11 from the bottom and 8 from the top,
			// scaled. With width 20 and scale 2 it is (20 - 6) * 2 = 28 wide.
			label.setBounds(getX() + getScaleX()*3f, getY() + getScaleY()*11f, (getWidth() - 3f - 3f)*getScaleX(), (getHeight() - 11f - 8f)*getScaleY());
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " \"" + Utils.toSingleLine(label.getText().toString()) + "\"";
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			super.draw(batch, parentAlpha);
			label.draw(batch, parentAlpha);
		}
	}

	public static Group getGroup() {
		return markers;
	}

	public static void addMarker(Marker m) {
		markers.addActor(m);
	}

	public static void clear() {
		// Removes every marker from the group.
		markers.clear();
	}
}
