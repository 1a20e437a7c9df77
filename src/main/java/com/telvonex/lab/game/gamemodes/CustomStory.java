/*
 * Runs a story as a gamemode, level by level: the current level supplies the starting room and
 * scene speed. Distance travelled is measured against the level's tile count plus one tile per
 * new-room trigger to give a completion fraction, which an overlay label shows once the run
 * starts. While the level is unfinished, each frame fires any trigger whose metre mark has been
 * passed. Once it is complete and no obstacles remain, the level is marked completed and saved,
 * and the level-complete screen fades in, guarded by a flag that restart clears. Deaths spend
 * lives and reset the story when it is lost.
 */
package com.telvonex.lab.game.gamemodes;

import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.Utils;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Overlay;
import com.telvonex.lab.game.Scene;
import com.telvonex.lab.game.Story;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.DialogueScreen;
import com.telvonex.lab.game.screens.LevelCompleteScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class CustomStory extends Gamemode
{
	public final Story story;
	private Story.Level currentLevel;
	private boolean levelCompleteFlag = false;
	private final Label progress = new Label("0%", DialogueScreen.Transmission.Transmitter.bot.getStyle())
	{
		@Override
		public void act(float delta)
		{
			// Recomputed every frame and truncated toward zero, so 0.999 shows as 99%.
			setText((int) (percentCompletion() * 100) + "%");
			setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - progress.getWidth(), Gdx.graphics.getHeight() - Gui.buttonSize() - Gui.sparsity() * 2 - getHeight());
			super.act(delta);
		}
	};
	
	public CustomStory(Story story)
	{
		this.story = story;
		Overlay.instance().addActor(progress);
		progress.setVisible(false);
		updateCurrentLevel();
	}
	
	
	private float percentCompletion()
	{
		// Length in tiles: 40 tiles with 2 new-room triggers give 42, and at a tile width of 64
		// pixels a distance of 2688 pixels reads as 100%; anything beyond that is clamped to 1.
		final float length = currentLevel.tileCount + currentLevel.getTriggers(Story.Level.TriggerTypes.newRoom).size;
		float percent = getD() / (length * Scene.getTileWidthPixel());
		return percent > 1 ? 1 : percent;
	}
	
	private boolean levelComplete()
	{
		return percentCompletion() >= 1;
	}
	
	public void nextLevel()
	{
		try
		{
			// On the last level the last level stays selected. With no levels the exception
			// skips this assignment, so currentLevel stays unchanged.
			currentLevel = story.nextLevel();
			System.out.println("next level");
		}
		catch (IndexOutOfBoundsException e)
		{
			System.out.println("currentLevel [" + story.getCurrentLevelID() + "] >= adventure size " + story.size());
		}
	}
	
	private void updateCurrentLevel()
	{
		currentLevel = story.getCurrentLevel();
	}
	
	@Override
	protected void startRun()
	{
		super.startRun();
		progress.setVisible(true);
		Scene.setSpeed(currentLevel.spawnSpeed);
	}
	
	@Override
	protected Scene.RoomType sceneBuilder()
	{
		return currentLevel.spawnRoom;
	}
	
	@Override
	public void restart()
	{
		// Clears the completion flag so the next finish runs onLevelComplete again, and saves the
		// story (also exporting it in dev mode) before the base restart.
		currentLevel.restart();
		levelCompleteFlag = false;
		if (Config.DEV_MODE)
		{
			story.export();
		}
		story.save();
		super.restart();
		
	}
	
	@Override
	protected void onDeath()
	{
		// Lives are decremented before the status check, so the death that makes the story LOST
		// resets it, saves the reset state and refreshes currentLevel before the base class
		// handles the death.
		story.currentLives--;
		
		if (story.status() == Story.LOST)
		{
			story.reset();
			story.save();
			updateCurrentLevel();
		}
		
		super.onDeath();
	}
	
	private void onLevelComplete()
	{
		// The runner's limit and stamina are cleared and it gets 1.5 times the scene speed; the
		// speed is read before setSpeed(0), otherwise the runner would get zero.
		Runner.instance().XMax = null;
		Runner.instance().stamina = 0;
		Runner.instance().updateStamina = false;
		Runner.instance().vx = Scene.getSpeed() * 1.5f;
		Scene.setSpeed(0);
		story.getCurrentLevel().completed = true;
		story.save();
		ScreenManager.fadeInto(new LevelCompleteScreen(), Gui.FADE_TIME);
	}
	
	@Override
	protected void updateGame(float delta)
	{
		super.updateGame(delta);
		
		// Reaching the distance is not enough on its own: the level also waits until no obstacle
		// entities remain, and the flag makes onLevelComplete run once per run.
		if (levelComplete() && EntityManager.get(EntityManager.Obstacle.class).size <= 0)
		{
			if (!levelCompleteFlag)
			{
				levelCompleteFlag = true;
				onLevelComplete();
			}
		}
		else
		{
			for (Story.Level.Trigger t : currentLevel.getTriggers())
			{
				// Triggers already hit are skipped; several can fire in one frame if the distance
				// in metres has passed several marks.
				if (!t.wasHit() && Utils.AbsoluteToMeter(getD()) >= t.getM())
				{
					t.trigger();
				}
			}
		}
	}
	
}
