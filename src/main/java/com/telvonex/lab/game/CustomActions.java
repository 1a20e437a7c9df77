/*
 * Builds libGDX scene2d actions for cutscenes: typing text into a label one letter at a time,
 * endless debris and explosion loops, camera moves, rotations and shakes, and actor hover, walk
 * and wobble motions. The camera actions subclass MoveByAction and RotateByAction so that each
 * frame moves or turns a Camera rather than the actor. The two static runnables are shared by the
 * particle loops and the earthquake. Nothing here runs an action; each one only takes effect once
 * it is attached to an actor that is acted.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.ParticleManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveByAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.RotateByAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public final class CustomActions {

	/**
	 * Spawns one small explosion at a random x across the screen width and a y between 5 and 35
	 * scale units above the bottom; with scale 2 that is y in [10, 70].
	 */
	private static final Runnable RAND_EXPLOSION = new Runnable() {
		@Override
		public void run() {
			ParticleManager.show(ParticleManager.ParticleType.smallexplosion,
					Gdx.graphics.getWidth() * MathUtils.random(), Gui.getScale() * 5f + Gui.getScale() * 30f * MathUtils.random());
		}
	};

	/**
	 * Spawns debris above the top edge, at height plus 5 to 35 scale units, with x anywhere from 0
	 * to 1.5 screen widths.
	 */
	private static final Runnable DEBRIS = new Runnable() {
		@Override
		public void run() {
			ParticleManager.show(ParticleManager.ParticleType.debris,
					Gdx.graphics.getWidth() * 1.5f * MathUtils.random(), Gui.getScale() * 5f + Gui.getScale() * 30f * MathUtils.random() + Gdx.graphics.getHeight());
		}
	};

	/**
	 * Adds one step per character: a normal character is appended after 0 s, followed by a 0.04 s
	 * wait, so "ab" takes 0.08 s. Text is appended to whatever the label already shows. The ID
	 * token is expanded at build time by recursing on the current gamemode's sample ID, and the
	 * pause token adds 0.5 s.
	 */
	public static SequenceAction slowTypeAction(final Label label, CharSequence text) {
		SequenceAction seq = Actions.sequence();
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == DialogManager.SpecialTokens.ID.value) {
				seq.addAction(slowTypeAction(label, Gamemode.current().getSampleID()));
			} else if (c == DialogManager.SpecialTokens.pause.value) {
				seq.addAction(Actions.delay(0.5f));
			} else {
				seq.addAction(Actions.run(new Runnable() {
					@Override
					public void run() {
						label.setText(label.getText().toString() + c);
					}
				}));
				seq.addAction(Actions.delay(.04f));
			}
		}
		return seq;
	}

	/**
	 * Each pass spawns one debris particle and then re-rolls the shared delay to max(0, r - 0.5).
	 * About half the passes therefore wait 0 s and the rest wait up to 0.5 s. The new duration
	 * takes effect because the delay runs after the runnable in the sequence.
	 */
	public static RepeatAction debrisAction() {
		final DelayAction delay = Actions.delay(0f);
		return Actions.forever(Actions.sequence(
				Actions.run(new Runnable() {
					@Override
					public void run() {
						DEBRIS.run();
						delay.setDuration(Math.max(0f, MathUtils.random() - .5f));
					}
				}),
				delay));
	}

	/**
	 * Each pass spawns 1 to 4 explosions, since random(1, 4) includes both ends, and plays one
	 * sound. It then waits 0.25 to 1.25 s, plus 3 s when random(4), which gives 0 to 4, is 0 or 4,
	 * so in 2 of 5 passes.
	 */
	public static RepeatAction explosionsAction() {
		final DelayAction delay = Actions.delay(0f);
		return Actions.forever(Actions.sequence(
				Actions.run(new Runnable() {
					@Override
					public void run() {
						for (byte i = 0, l = (byte) MathUtils.random(1, 4); i < l; i++)
							RAND_EXPLOSION.run();
						AudioManager.newSFXCutscene("explosion 1").play();
						delay.setDuration(
								MathUtils.random(0.25f, 1.25f)
								+ (MathUtils.random(4) % 4 == 0 ? 3 : 0)
						);
					}
				}),
				delay));
	}

	/**
	 * Returning true from act marks an action finished, so this action stays pending, and holds a
	 * sequence, until continueCondition returns true.
	 */
	public static abstract class ConditionAction extends Action {
		@Override public boolean act(float delta) { return continueCondition(); }
		protected abstract boolean continueCondition();
	}

	public static final class CameraActions {

		/**
		 * Translates the camera by the share of the total offset covered since the last frame. The
		 * shares sum to 1, so the camera ends exactly dx, dy away, and the acting actor itself
		 * does not move.
		 */
		static MoveByAction moveBy(final Camera camera, float dx, float dy, float duration, Interpolation interpolation) {
			MoveByAction moveBy = new MoveByAction() {
				@Override
				protected void updateRelative(float percentDelta) {
					camera.translate(getAmountX() * percentDelta, getAmountY() * percentDelta, 0);
				}
			};
			moveBy.setAmount(dx, dy);
			moveBy.setDuration(duration);
			moveBy.setInterpolation(interpolation);
			return moveBy;
		}

		static MoveByAction moveBy(Camera camera, float dx, float dy, float duration) {
			return moveBy(camera, dx, dy, duration, Interpolation.linear);
		}

		/**
		 * With zero duration, the whole offset is applied on the first act.
		 */
		static MoveByAction moveBy(Camera camera, float dx, float dy) {
			return moveBy(camera, dx, dy, 0);
		}

		/**
		 * Rotates the camera about the axis by each frame's share of the amount, in degrees as
		 * Camera.rotate takes them.
		 */
		static RotateByAction rotateBy(final Camera camera, float amount, final Vector3 axis, float duration, Interpolation interpolation) {
			RotateByAction rotateBy = new RotateByAction() {
				@Override
				protected void updateRelative(float percentDelta) {
					float amount = this.getAmount() * percentDelta;
					camera.rotate(axis, amount);
				}
			};
			rotateBy.setAmount(amount);
			rotateBy.setDuration(duration);
			rotateBy.setInterpolation(interpolation);
			return rotateBy;
		}

		static RotateByAction rotateBy(Camera camera, float amount, Vector3 axis, float duration) {
			return rotateBy(camera, amount, axis, duration, Interpolation.linear);
		}

		static RotateByAction rotateBy(Camera camera, float amount, Vector3 axis) {
			return rotateBy(camera, amount, axis, 0);
		}

		/**
		 * Each axis goes +a, -2a, +a, so it ends where it started, over a quarter, a half and a
		 * quarter of duration; 0.1 s gives 0.025, 0.05 and 0.025. A null times repeats the shake
		 * forever.
		 */
		public static RepeatAction shake(Camera camera, float xAmount, float yAmount, float rotation, float duration, Integer times) {
			float singleDuration = duration / 4f;
			MoveByAction right = moveBy(camera, xAmount, 0, singleDuration);

			duration /= 2f;
			ParallelAction shakeSequence = parallel(
					sequence(
							right,
							moveBy(camera, -xAmount * 2f, 0, duration),
							moveBy(camera, xAmount, 0, singleDuration)
					),
					sequence(
							moveBy(camera, 0, yAmount, singleDuration),
							moveBy(camera, 0, -yAmount * 2f, duration),
							moveBy(camera, 0, yAmount, singleDuration)
					),
					sequence(
							rotateBy(camera, rotation, Vector3.Z, singleDuration),
							rotateBy(camera, -rotation * 2f, Vector3.Z, duration),
							rotateBy(camera, rotation, Vector3.Z, singleDuration)
					)
			);
			return times == null ? forever(shakeSequence) : repeat(times, shakeSequence);
		}

		/**
		 * Strength is first scaled by scale times 2.55. A 0.07125 s shake with a 4.125 degree roll
		 * is followed by a smaller, opposite 0.02375 s shake with a 0.625 degree roll.
		 */
		public static Action shock(Camera camera, float strength) {
			strength *= Gui.getScale() * 2.55f;
			return sequence(
					shake(camera, 0.85f * strength, 0, 0.275f * 15f, 0.95f * 0.075f, 1),
					shake(camera, -0.15f * strength, 0, 0.625f, 0.95f * 0.025f, 1));
		}

		/**
		 * Particles and sound fire once at the start: 40 debris, 4 explosions and "earthquake 1"
		 * when big, otherwise 10 debris, none, and "earthquake 0". Three horizontal shakes then
		 * decay from 15 to 10 to 2 scale units.
		 */
		public static Action earthquake(final Camera camera, boolean big) {
			final int debrisNum = big ? 40 : 10;
			final int explosionNum = big ? 4 : 0;
			return sequence(
					run(new Runnable() {
						@Override
						public void run() {
							for (byte i = 0; i < debrisNum; i++)
								DEBRIS.run();

							for (byte i = 0; i < explosionNum; i++)
								RAND_EXPLOSION.run();

							AudioManager.newSFXCutscene("earthquake " + (big ? "1" : "0")).play();
						}
					}),
					shake(camera, Gui.getScale() * 15f, 0, 0, 0.15f, 1),
					shake(camera, Gui.getScale() * 10f, 0, 0, 0.125f, 1),
					shake(camera, Gui.getScale() * 2f, 0, 0, 0.1f, 1));
		}
	}

	public static final class ActorActions {
		/**
		 * The actor bobs up and back over 16 s. The horizontal drift's random waits of 0 to 2 s
		 * and 0 to 8 s are rolled once at build time, so every repeat lasts the longer branch,
		 * from 16 up to 26 s.
		 */
		public static Action droneHover(Actor actor) {
			final Interpolation smooth = Interpolation.smooth;
			final float vDist = 3.5f * Gui.getScale();
			final float hDist = 0.5f * Gui.getScale();
			return forever(parallel(
					sequence(
							moveBy(0, vDist, 8f, smooth),
							moveBy(0, -vDist, 8f, smooth)
					),
					sequence(
							delay(MathUtils.random(2f)),
							moveBy(hDist, 0f, 8f, smooth),
							delay(MathUtils.random(8f)),
							moveBy(-hDist, 0f, 8f, smooth)
					)
			));
		}

		/**
		 * Durations are in unscaled units: a drop of 0.85 vDist over 2 × vDist / scale seconds,
		 * then a rise twice as long. For vDist = 4 × scale this gives 8 s down and 16 s up, with a
		 * net movement of zero.
		 */
		public static Action walk(float vDist) {
			return forever(sequence(
					moveBy(0, -vDist * 0.85f, vDist/Gui.getScale() * 2f, Interpolation.pow4),
					moveBy(0, vDist * 0.85f, vDist/Gui.getScale() * 4f, Interpolation.pow2)
					));
		}

		/**
		 * Each offset is multiplied by a random factor from 1 to 2 and given a random sign. Three
		 * cycles then shrink the amplitude from 1 to 0.5 to 0.25, and each cycle sums to zero, so
		 * the actor ends where it began. Each cycle takes one third of the original duration.
		 */
		public static Action wobble(float duration, float dx, float dy) {
			duration /= 3f;
			dx *= MathUtils.random() + 1f; dx *= MathUtils.randomBoolean() ? 1 : -1;
			dy *= MathUtils.random() + 1f; dy *= MathUtils.randomBoolean() ? 1 : -1;
			return sequence(
					moveBy(dx,      dy,      0.25f * duration, Interpolation.exp5),
					moveBy(dx*-2f,   dy*-2f, 0.5f * duration,  Interpolation.pow2),
					moveBy(dx,      dy,      0.25f * duration, Interpolation.pow2),
					moveBy(dx*.5f,  dy*.5f,  0.25f * duration, Interpolation.pow2),
					moveBy(dx*-1f, dy*-1f, 0.5f * duration,  Interpolation.pow2),
					moveBy(dx*.5f, dy*.5f, 0.25f * duration, Interpolation.pow2),
					moveBy(dx*.25f, dy*.25f, 0.25f * duration, Interpolation.pow2),
					moveBy(dx*-.5f, -dy*.5f, 0.5f * duration, Interpolation.pow2),
					moveBy(dx*.25f, dy*.25f, 0.25f * duration, Interpolation.exp5)
			);
		}
	}

}
