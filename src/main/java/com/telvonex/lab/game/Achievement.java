/*
 * Defines the game's achievements and the popup that announces them. Task achievements are
 * unlocked directly and count as completed while unlocked. Stat achievements are completed once a
 * Stats value reaches a threshold. update re-evaluates every constant and lays out the popup.
 * unlock plays the popup on the shared static stage and persists the flags. save and load store
 * the locked and hidden flags as two booleans per constant, in declaration order.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public enum Achievement {
	checkStats("Corrupted data", false, "Open the Stats menu"),
	unlockCampaign("Test Complete", false, Stats.SampleStat.distance, 300f, false),
	finishCampaign("To be Continued", true, "Finish " + Campaign.class.getSimpleName()),
	allRooms("Going places", false, "Visit every room in a single run"),
	playOwnLevel("For science", true, "Beat your own Test Track"),
	laserMiss("Near miss", true, "Avoid a " + EntityManager.Obstacle.ObstacleType.laser.fullName() + " beam by crawling"),
	doubleStomp("Double damage", true, "Hit a Drone twice"),
	droneExplode("Pyromaniac", true, "Explode a Drone"),
	droneWaste("Critical error", false, Stats.SampleStat.dronesCrashed, 100f, true),
	crateWaste("Total waste", false, Stats.SampleStat.cratesSmashed, 100f, true),
	bigAir("Big air", false, Stats.SampleStat.inAirTime, 60f, false),
	sneak("Sneaky", false, Stats.SampleStat.crawl, 50f, false),
	sneakTotal("Slow going", false, Stats.SampleStat.crawl, 5000f, true),
	marathon("Marathoner", false, Stats.SampleStat.distance, 10000f, true),
	exit("I'm not addicted!", true, "Exit the game");

	private static final String IN_SINGLE_DESC = "in a single run", IN_TOTAL_DESC = "in total";

	/**
	 * Shared popup stage; update advances its actions and draw renders it.
	 */
	public static final Stage stage = new Stage();
	private static final Label HEADER = new Label("Achievement unlocked!", Gui.skin()),
	                           NAME = new Label(" ", Gui.skin()), DESC = new Label(" ", Gui.skin());

	static {
		HEADER.setAlignment(Align.right);
		NAME.setAlignment(Align.right);
		DESC.setAlignment(Align.right);

		HEADER.setColor(Color.YELLOW);
		NAME.setColor(HEADER.getColor());
		// setColor copies the colour values, so lowering DESC's alpha to 0.8 leaves HEADER and
		// NAME fully opaque.
		DESC.setColor(NAME.getColor());
		DESC.getColor().a = 0.8f;

		stage.addActor(HEADER);
		stage.addActor(NAME);
		stage.addActor(DESC);

		Color rootColor = stage.getRoot().getColor();
		// Root alpha starts at 0, so the popup stays invisible until unlock fades it in.
		stage.getRoot().setColor(rootColor.r, rootColor.g, rootColor.b, 0f);

		clearPopup();
	}

	public final String name;
	public final int requiredValue;
	public final String unlockTaskDesc;

	private boolean locked = true, hidden;

	private final Stats.SampleStat stat;
	private final boolean asTotal;

	private static void clearPopup() {
		NAME.setText("");
		DESC.setText("");
	}

	public static boolean save() {
		// write(false) overwrites the file, and the pairs are written in values() order, which
		// load must read in the same order.
		try (ObjectOutputStream saveStream = new ObjectOutputStream(Const.FileList.achievements.getHandle(Files.FileType.Local).write(false))) {
			for (Achievement ach : Achievement.values()) {
				saveStream.writeBoolean(ach.locked);
				saveStream.writeBoolean(ach.hidden);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean load() {
		// With no file yet, the current in-memory flags are written as the initial save.
		if (!Const.FileList.achievements.getHandle(Files.FileType.Local).exists()) {
			return save();
		}

		try (ObjectInputStream loadStream = new ObjectInputStream(Const.FileList.achievements.getHandle(Files.FileType.Local).read())) {
			// Each pass reads one pair per constant. A file shorter than that hits EOFException,
			// an IOException, so load returns false.
			while (loadStream.available() > 0) {
				for (Achievement ach : Achievement.values()) {
					ach.locked = loadStream.readBoolean() && ach.isLocked();
					ach.hidden = loadStream.readBoolean() && ach.isLocked();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * After locking everything, update(0f) re-unlocks stat achievements whose values still meet
	 * their thresholds. This triggers their popups again.
	 */
	public static void reset() {
		for (Achievement a : Achievement.values()) {
			a.lock();
		}
		update(0f);
	}

	public static void draw() {
		stage.setDebugAll(Config.drawDebug);
		stage.draw();
	}

	/**
	 * unlock returns early when already unlocked, so the popup fires only on a locked-to-unlocked
	 * change. A stat achievement whose value drops below its threshold is locked again.
	 */
	public static void update(float delta) {
		for (Achievement a : Achievement.values()) {
			if (a.completed()) {
				a.unlock();
			} else {
				a.lock();
			}
		}

		NAME.pack();
		DESC.pack();
		HEADER.pack();

		// Labels are right-aligned to the screen edge minus Gui.sparsity(). NAME sits near
		// mid-height, DESC sits below it, and HEADER sits above it, since y grows upward.
		float rightX = Gdx.graphics.getWidth() - Gui.sparsity();
		NAME.setPosition(rightX - NAME.getWidth(), (Gdx.graphics.getHeight() - DESC.getHeight()) / 2f);
		DESC.setPosition(rightX - DESC.getWidth(), NAME.getY() - DESC.getHeight());
		HEADER.setPosition(rightX - HEADER.getWidth(), NAME.getY() + NAME.getHeight());

		stage.act(delta);
	}

	Achievement(String n, boolean h, String desc) {
		name = n;
		unlockTaskDesc = desc;
		hidden = h;

		stat = null;
		requiredValue = 0;
		asTotal = false;
	}

	Achievement(String n, boolean h, Stats.SampleStat s, float req, boolean total) {
		name = n;
		hidden = h;

		// Distance thresholds are converted with Gamemode.MeterToAbsolute, while other stats keep
		// the raw value. The int cast truncates any fraction. The description uses the raw req, so
		// marathon reads "Reach 10000" plus the measure and " in total", with no desc because it
		// is the distance stat.
		requiredValue = (int) (s.measure == Stats.Measure.distance ? Gamemode.MeterToAbsolute(req) : req);
		unlockTaskDesc = "Reach " +
				(int) req + s.measure + (s == Stats.SampleStat.distance ? "" : " " + s.desc) +
				(total ? " " + IN_TOTAL_DESC : "");

		stat = s;
		asTotal = total;
	}

	public float getValue() {
		if (stat != null) {
			if (asTotal) {
				return Stats.SampleStat.getTotal(stat);
			}
			// Totals use getTotal, and distance uses only the best recorded value. Other stats
			// take the larger of best and current, so an in-progress run can complete them.
			return stat == Stats.SampleStat.distance ? Stats.SampleStat.getBestOf(stat) : Math.max(Stats.SampleStat.getBestOf(stat), Stats.SampleStat.getCurrent(stat));
		}
		return 0;
	}

	public String status() {
		// Incomplete total achievements show progress as the float value over the int target, e.g.
		// "37.0/100".
		return "" + (completed() ? "Complete" : stat != null && asTotal ? getValue() + "/" + requiredValue : "Incomplete");
	}

	public boolean completed() {
		// Stat achievements derive completion from live values; task achievements rely solely on
		// the locked flag.
		return stat != null ? getValue() >= requiredValue : !locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isUnlocked() {
		return !isLocked();
	}

	public void unlock() {
		if (isUnlocked()) {
			return;
		}

		locked = false;

		// Completing the campaign also sets the track editor's firstTimeEditor flag.
		if (this == finishCampaign) {
			TrackEditorScreen.firstTimeEditor = true;
		}

		clearPopup();

		NAME.setText("\"" + name + "\"");
		DESC.setText(unlockTaskDesc);

		HEADER.setStyle(Gui.instance().labelStyles.achHeaderStyle);
		NAME.setStyle(Gui.instance().labelStyles.achNameStyle);
		DESC.setStyle(Gui.instance().labelStyles.notesBodyStyle);

		// Clearing the root's actions cancels any popup already running, so a new unlock restarts
		// the sequence. The sequence plays a sound, fades in over 0.5s, holds for 5s, fades out
		// over 1.8s, then empties the text.
		stage.getRoot().clearActions();
		stage.addAction(Actions.sequence(
				Actions.run(new Runnable() {
					@Override
					public void run() {
						AudioManager.newSFXGame("achievement").play();
					}
				}),
				Actions.fadeIn(0.5f),
				Actions.delay(5f),
				Actions.fadeOut(1.8f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						clearPopup();
					}
				})
		));
		// Each unlock is persisted immediately.
		save();
	}

	public void lock() {
		locked = true;
	}

	public boolean isHidden() {
		// The hidden flag only has an effect while the achievement is still locked.
		return hidden && locked;
	}

}
