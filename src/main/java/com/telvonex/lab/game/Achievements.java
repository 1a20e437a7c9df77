/*
 * Defines each achievement as an enum constant, either tied to a sampled stat threshold or
 * unlocked directly by other code, and shows a shared right-aligned popup when one unlocks. act()
 * re-evaluates every constant, lays out the three popup labels and advances the stage, whose fade
 * sequence render() then draws. Unlock states persist as one boolean per constant in declaration
 * order, so load() and save() both depend on the order and count of the constants.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public enum Achievements {
	//misc
	death("Test failed", "Die for the first time"),
	restart("And again", "Restart for the first time"),
	checkStats("Statistically speaking", "Open the Stats menu"),
	allRooms("Going places","Visit every room, in a single run"),
	laserMiss("Near miss","Avoid a " + EntityManager.Obstacle.ObstacleType.laser.fullName() +" beam by crawling"),
	//stats
	bigAir("One with the wind", Stats.SampleStat.inAirTime, 60, false),
	crateWaste("Total waste", Stats.SampleStat.cratesSmashed, 100, true),
	droneWaste("Catastrophic failure", Stats.SampleStat.dronesCrashed, 100, true),
	sneak("Sneaky", Stats.SampleStat.crawl, 500, false),
	unlockStory("The better sample", Stats.SampleStat.distance, 2000, false),
	ninja("Ninja sample", Stats.SampleStat.crawl, 50000, true),
	marathon("Off into the sunset", Stats.SampleStat.distance, 1000000, true),
	//finish
	finishStory("To be Continued", "Finish the story"),
	//rage quit
	exit("I'm not addicted!", "Exit the game"),
	;

	/**
	 * The three popup labels are shared by all constants, so a new unlock replaces whatever popup
	 * is showing.
	 */
	private static final Label HEADER = new Label("Achievement unlocked!", DialogManager.Transmission.Transmitter.bot.getStyle()),
	NAME = new Label(" ", DialogManager.Transmission.Transmitter.info.getStyle()),
	DESC = new Label(" ", Gui.instance().labelStyles.notesBodyStyle);

	public static final Stage stage = new Stage();

	static {
		HEADER.setAlignment(Align.right);
		NAME.setAlignment(Align.right);
		DESC.setAlignment(Align.right);
		// HEADER is yellow and the other two labels take its color, with DESC dimmed to 0.8 alpha.
		HEADER.setColor(Color.YELLOW);
		NAME.setColor(HEADER.getColor());
		DESC.setColor(NAME.getColor());
		DESC.getColor().a = 0.8f;
		stage.addActor(HEADER);
		stage.addActor(NAME);
		stage.addActor(DESC);
		// The root starts fully transparent so the popup stays hidden until unlock() fades it in.
		Color c = stage.getRoot().getColor();
		stage.getRoot().setColor(c.r, c.g, c.b, 0);
		clearPopup();
	}

	public final String name;
	private boolean locked = true;
	private final int requiredValue;
	public final String unlockTaskDesc;
	private final Stats.SampleStat stat;
	private final boolean asTotal;


	/**
	 * For distance stats the meter threshold is converted with Gamemode.MeterToAbsolute while the
	 * description keeps the meter figure: unlockStory stores MeterToAbsolute(2000) cast to int but
	 * reads "Reach 2000", the measure, the lowercased stat description and ", in a single run".
	 */
	Achievements(String name, Stats.SampleStat stat, float requiredValue, boolean asTotal) {
		this.name = name;
		this.requiredValue = (int)(stat.measure == Stats.Measure.distance ? Gamemode.MeterToAbsolute(requiredValue) : requiredValue);
		this.unlockTaskDesc = "Reach " + (int)requiredValue + stat.measure + " " + stat.desc.toLowerCase() + ", " + (asTotal ? "in total" : "in a single run");
		this.stat = stat;
		this.asTotal = asTotal;
	}

	Achievements(String name, String unlockTaskDesc) {
		this.name = name;
		this.unlockTaskDesc = unlockTaskDesc;
		this.stat = null;
		this.requiredValue = 0;
		this.asTotal = false;
	}


	/**
	 * Total over all runs when asTotal is set, otherwise the best single-run value; achievements
	 * without a stat report 0.
	 */
	public float getValue() {
		return (stat != null ? (asTotal ? Stats.SampleStat.getTotal(stat) : Stats.SampleStat.getBest(stat)) : 0);
	}
	public boolean isLocked() {
		return this.locked;
	}
	public boolean isUnlocked() {
		return !isLocked();
	}
	/**
	 * Only the locked-to-unlocked transition shows the popup and saves, so repeated calls on an
	 * unlocked achievement do nothing.
	 */
	public void unlock() {
		if (!isUnlocked()) {
			this.locked = false;
			clearPopup();
			NAME.setText("\"" + this.name + "\"");
			DESC.setText(this.unlockTaskDesc);
			// Clearing pending actions restarts the sequence, so the older sequence's final
			// clearPopup cannot blank the new text.
			stage.getRoot().clearActions();
			// Fades in over half of Gui.DURATION, holds five seconds, fades out, waits one more
			// Gui.DURATION, then blanks the texts so the hidden labels pack to empty size.
			stage.addAction(Actions.sequence(

					Actions.fadeIn(Gui.DURATION / 2f),
					Actions.delay(5),
					Actions.fadeOut(Gui.DURATION),
					Actions.delay(Gui.DURATION),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							clearPopup();
						}
					})

					));
			save();
		}
	}
	private void lock() {
		this.locked = true;
	}
	private static void clearPopup() {
		NAME.setText("");
		DESC.setText("");
	}


	public static boolean save() {

		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(Gdx.files.local(Const.FileList.achievements.getPath()).write(false));

			// One boolean per constant in declaration order, overwriting the file; a write failure
			// prints the trace and returns false.
			for (Achievements a : values()) out.writeBoolean(a.locked);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception ignored) {
				}
		}

		return true;
	}

	public static boolean load() {

		ObjectInputStream in = null;
		boolean valid = true;
		try {

			// A missing file is created from the in-memory states, and that save's result becomes
			// load's result.
			if (!Gdx.files.local(Const.FileList.achievements.getPath()).exists()) {
				valid = save();
			} else {
				in = new ObjectInputStream(Gdx.files.local(Const.FileList.achievements.getPath()).read());
				// Each pass reads one boolean per constant; a file shorter than the constant list
				// ends in an EOFException, which returns false with the earlier constants already
				// applied.
				while (in.available() > 0) {

					for (Achievements a : values())
						a.locked = in.readBoolean() && a.isLocked(); //stays locked only if locked both in the file and in memory
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
			valid = false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ignored) {
				}
		}

		return valid;
	}

	public static void render() {
		stage.setDebugAll(Config.drawDebug);
		stage.draw();
	}


	public static void act(float delta) {

		for (Achievements a : values()) {
			// Stat achievements follow their threshold on every call, so one whose value drops
			// below it is locked again and shows the popup anew when it next crosses; achievements
			// without a stat keep their state, since unlock() and lock() change nothing for them
			// here.
			if ((a.stat != null && a.getValue() >= a.requiredValue)
					|| (a.stat == null && !a.locked)) {
				a.unlock();
			} else {
				a.lock();
			}
		}

		// Packing first sizes each label to its current text, which the right-edge alignment
		// needs; NAME sits near mid-screen, DESC directly below it and HEADER directly above.
		NAME.pack();
		DESC.pack();
		HEADER.pack();

		NAME.setPosition(Gdx.graphics.getWidth() - NAME.getWidth(), (Gdx.graphics.getHeight() - DESC.getHeight()) / 2f);
		DESC.setPosition(Gdx.graphics.getWidth() - DESC.getWidth(), NAME.getY() - DESC.getHeight());
		HEADER.setPosition(Gdx.graphics.getWidth() - HEADER.getWidth(), NAME.getY() + NAME.getHeight());
		stage.act(delta);

	}


}
