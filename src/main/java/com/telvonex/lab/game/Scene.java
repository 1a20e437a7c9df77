/*
 * Scrolls a horizontal strip of floor tiles and manages room changes and scroll speed through a
 * lazily created singleton. update() moves only the first tile by the current speed, re-chains the
 * rest behind it, and shifts a new tile in once the first leaves the screen; a room queued by
 * changeRoom is committed only at such a shift, with blend tiles bridging the two rooms while the
 * swap waits. rebuild() has to run before update() or draw(), since both read every slot of the
 * static TILES array, which starts empty.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.Utils;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class Scene {


	public static final byte TILE_W = 48, TILE_H = 48;
	/**
	 * Enough tiles to span the screen plus two, fixed from the screen width and scale when the
	 * class loads; the count passes through a byte cast, so it has to stay below 128.
	 */
	public static final Tile[] TILES = new Tile[(byte)(Gdx.graphics.getWidth() / Scene.getTileWidthPixel() + 2)];
	private final Texture[] TILE_TEXTURES;
	private final TextureRegion[][] BLEND_REGIONS;
	private RoomType currentRoom = null;
	private RoomType nextRoom = null;
	/**
	 * V moves from V0 toward VF during a transition; VBias is added on top by getSpeed and is
	 * never interpolated.
	 */
	private float V0 = 0, V = V0, VF = V, VBias = 0;
	private float percent = 0, duration;
	private Interpolation interpolator = null;

	private int tileCount = 0;

	static private Scene instance;
	public static Scene instance() {
		if (instance == null) {
			instance = new Scene();
		}
		return instance;
	}

	private Scene() {
		// The blends sheet is cut into 48-pixel cells, row by source room and column by target
		// room minus one, since the first room is never a blend target; a missing cell stops
		// loading with an exception naming the pair.
		TextureRegion[][] blends = TextureRegion.split(LabRun.instance.assetManager.get(Const.FolderPath.scene.getFilePath("blends"), Texture.class), TILE_W, TILE_W);
		BLEND_REGIONS = new TextureRegion[RoomType.values().length][];
		for (RoomType from : RoomType.values()) {
			BLEND_REGIONS[from.ordinal()] = new TextureRegion[RoomType.values().length];
			for (RoomType to : RoomType.values()) {
				if (from != to && to.ordinal() > 0)
					try {
						BLEND_REGIONS[from.ordinal()][to.ordinal()-1] = blends[from.ordinal()][to.ordinal()-1];
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
						throw new RuntimeException("Error loading blend [" + from.name() + " -> " + to.name() + "]");
					}

			}

		}

		TILE_TEXTURES = new Texture[Scene.RoomType.values().length];
		for (RoomType room : RoomType.values()) {
			try {
				TILE_TEXTURES[room.ordinal()] = LabRun.instance.assetManager.get(Const.FolderPath.scene + "tiles/" + room.name() + Utils.FileExtension.png, Texture.class);
			} catch (GdxRuntimeException e) {
				e.printStackTrace();
				throw new RuntimeException("Error loading tile sheet [" + room.name() + "]");
			}
		}

	}

	public static RoomType getRoom(float xPos) {
		return getCurrentRoom();
	}
	public static RoomType getCurrentRoom() {
		// Before any instance exists this yields the first room without creating the scene.
		return (instance == null ? RoomType.values()[0] : instance.currentRoom);
	}

	public static int tileCount() {
		return instance().tileCount;
	}
	public static void resetTileCount() {
		instance().tileCount = 0;
	}

	public static float getTileWidthPixel() {
		return (Scene.TILE_W * Gui.getScale());
	}
	public static float getTileHeightPixel() {
		return (Scene.TILE_H * Gui.getScale());
	}


	public static void setSpeed(float VF, float duration, Interpolation interpolation) {
		instance().duration = duration;
		instance().interpolator = interpolation;
		instance().percent = 0;
		instance().V0 = instance().V;
		instance().VF = VF;
	}
	public static void setSpeed(float VF, float duration) {
		if (duration <= 0) setSpeed(VF);
		else setSpeed(VF, duration, Interpolation.smooth);
	}
	/**
	 * Sets the speed at once; an unfinished transition keeps its interpolator but now runs between
	 * equal values until its time is up.
	 */
	public static void setSpeed(float V) {
		instance().VF = instance().V = instance().V0 = V;
	}
	public static float getSpeed() {
		return instance().V + instance().VBias;
	}
	public static float getSpeedBias() {return instance().VBias;}
	public static void setSpeedBias(float biasTIles) {
		instance().VBias = biasTIles;
	}
	public static void clearSpeedBias() {
		setSpeedBias(0);
	}

	public static RepeatAction waitForTileAlignAction() {
		final RepeatAction action = Actions.forever(null);
		action.setAction(
				Actions.run(
						new Runnable() {
							@Override
							public void run() {
								// The second tile at or left of zero means the first has scrolled
								// fully off, and the action then detaches itself from its actor.
								if (TILES[1].sprite.getX() <= 0) {
									action.finish();
									action.getTarget().removeAction(action);
									action.setTarget(null);
								}
							}
						}
				)
		);
		return action;
	}

	/**
	 * Places each tile right after its predecessor using scaled widths, stopping at the first null
	 * slot, as happens while rebuild() refills the array.
	 */
	private static void linkTiles() {
		for (int i = 1; i < TILES.length; i++) {
			if (TILES[i] != null && TILES[i] != null && TILES[i-1] != null)
				TILES[i].sprite.setX(TILES[i - 1].sprite.getX() + (TILES[i - 1].sprite.getWidth() * TILES[i - 1].sprite.getScaleX()));
			else break;
		}
	}
	private void newTile() {
		System.arraycopy(TILES, 1, TILES, 0, TILES.length - 1);
		TILES[TILES.length - 1] = new Tile();
		linkTiles();

		instance().tileCount++;
	}

	public static boolean swapAvailable() {
		return (instance().nextRoom != null);
	}

	private static boolean swapAllowed() {

		for (EntityManager.FixedObstacle f : EntityManager.get(EntityManager.FixedObstacle.class)) {
			// A fixed obstacle past 85% of the screen width holds the swap back until it has
			// scrolled further left.
			if (f.getX() > Gdx.graphics.getWidth() * 0.85f) {
				return false;
			}
		}

		return swapAvailable();
	}
	/**
	 * Refuses the first room, the current room, or any room while another swap is pending,
	 * printing why and returning false.
	 */
	public static boolean changeRoom(RoomType next) {
		boolean changed = false;
		if (next == RoomType.cages) {
			System.out.println("attempt to swap room failed [" + instance().currentRoom.name() + " -> " + next.name() + "], that room is blocked from swapping to.");
		} else if (next == instance().currentRoom) {
			System.out.println("attempt to swap room failed [" + instance().currentRoom.name() + " -> " + next.name() + "], no need to swap to the room we're already in.");
		} else if (instance().nextRoom != null) {
			System.out.println("attempt to swap room failed [" + instance().currentRoom.name() + " -> " + next.name() + "], already mid swap [" + instance().currentRoom.name() + " -> " + instance().nextRoom.name() + "].");
		} else {
			instance().nextRoom = next;
			changed = true;
		}

		return changed;
	}

	public static void rebuild(RoomType beginnerRoom) {
		if (beginnerRoom == null) throw new RuntimeException("Scene rebuild error: room cannot be null");
		// A fresh instance restarts speed at zero, has no pending room and fetches its textures
		// again from the asset manager.
		instance = new Scene();

		clearSpeedBias();

		instance().currentRoom = beginnerRoom;

		// Nulling every slot makes linkTiles stop early while each slot is refilled; with no
		// pending room every new tile belongs to beginnerRoom, and the count is then reset because
		// filling incremented it.
		for (byte i = 0; i < TILES.length; i++) TILES[i] = null;
		for (Scene.Tile tile : TILES) instance().newTile();
		instance().tileCount = 0;
	}
	public static void rebuild() {
		// Needs an earlier rebuild with a room: without an instance, the new scene's room is null
		// and the other overload throws.
		rebuild(instance().currentRoom);
	}

	public static void draw() {
		Gui.BATCH.begin();
		for (Tile tile : TILES) {
			tile.sprite.draw(Gui.BATCH);
		}
		Gui.BATCH.end();

		if (Config.drawBorders) {
			Gui.SR.begin(ShapeRenderer.ShapeType.Line);
			for (Tile t : TILES) {
				Gui.SR.rect(t.sprite.getX(), 1, t.sprite.getWidth() * t.sprite.getScaleX(), (t.sprite.getHeight() * t.sprite.getScaleY()) - 2, Color.YELLOW, Color.YELLOW, Color.YELLOW, Color.YELLOW);
			}
			Gui.SR.end();
		}
	}

	public static void update(float delta) {

		//update Tiles
		if (TILES[0].sprite.getX() + (TILES[0].sprite.getWidth() * TILES[0].sprite.getScaleX()) < 0) {
			instance().newTile();

			// The tile just added was built while the swap was allowed, so it is a blend tile;
			// while a NewRoom notification is displayed the commit waits, and tiles shifted in
			// meanwhile are blend tiles too, because Tile checks only swapAllowed.
			if ((NotificationManager.displayedNotification() == null || NotificationManager.displayedNotification().getClass() != NotificationManager.NewRoom.class) && swapAllowed()) {
				EntityManager.canSpawn = true;
				Stats.SampleStat.incrementStat(Stats.SampleStat.roomsVisited, 1);

				instance().currentRoom = instance().nextRoom;
				instance().nextRoom = null;
			}

		}

		instance().updateSpeed(delta);
		// Speed is in unscaled pixels per second: 96 at scale 2 moves the first tile 96 pixels,
		// one scaled tile, in half a second.
		TILES[0].sprite.translateX(getSpeed() * delta * -Gui.getScale());

		linkTiles();

		// Spawning stays off every frame a room is pending and is switched back on at the commit.
		if (swapAvailable()) EntityManager.canSpawn = false;

	}
	private void updateSpeed(float delta) {

		if (interpolator != null) {
			// A non-positive duration finishes at once; otherwise duration 2 and half-second
			// frames give percent 0.25, 0.5 and so on until it reaches 1 and the speed snaps to
			// VF.
			if (duration <= 0) percent = 1;
			else percent += delta / duration;
			if (percent >= 1) {
				interpolator = null;
				setSpeed(VF);
				duration = percent = 0;
			} else {
				V = interpolator.apply(V0, VF, percent);
			}
		}
	}


	public enum RoomType {
		cages(new byte[]{1, 1, 1, 1}),
		corridor(new byte[]{}),
		greenhouse(new byte[]{1}),
		factory(new byte[]{}),
		;

		/**
		 * Passed to Utils.randomizeWithProbability, whose result times TILE_W picks the tile's
		 * column in the room's sheet.
		 */
		final byte[] prob;
		RoomType(byte[] tilesForRoll) {
			this.prob = tilesForRoll;
		}
	}



	public class Tile {

		public final RoomType room;
		final Sprite sprite;

		Tile() {
			// While the swap is allowed the tile is the blend from the current to the next room
			// and has no room of its own.
			if (!swapAllowed()) {
				room = instance().currentRoom;
				sprite = new Sprite(TILE_TEXTURES[instance().currentRoom.ordinal()], Utils.randomizeWithProbability(this.room.prob) * TILE_W, 0, TILE_W, TILE_H);
			} else {
				room = null;
				sprite = new Sprite(BLEND_REGIONS[instance().currentRoom.ordinal()][instance().nextRoom.ordinal()-1]);
			}
			sprite.setCenter(0, 0);
			// A bottom-left origin makes scaling grow right and up from the tile's position, which
			// the spacing in linkTiles relies on.
			sprite.setOrigin(0, 0);
			sprite.setPosition(0, 0);
			sprite.setScale(Gui.getScale());
		}

	}

	private static final String SWAP_FAILED = "attempt to swap room failed";

}
