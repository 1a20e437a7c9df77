/*
 * Shows a sequence of dialogue transmissions in an overlay screen and converts them to and from
 * XML. open builds a DialogueScreen over the current screen, and its box animations pull
 * transmissions one at a time from a static queue shared by every DialogueScreen. Each
 * transmission is typed into the body label, and one shared click listener skips the typing,
 * advances or closes. Transmitter values hold per-speaker fonts and icon drawables, which stay
 * empty until rebuildAssets has filled them. Text written to XML has its control characters
 * escaped through SpecialTokens and is unescaped when read back.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.screens.utilscreens.OverlayScreen;
import com.telvonex.utils.Extension;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;

public final class DialogManager {

	private static final String SHEET_PATH = Const.Folder.textures + "dialogue/sheet" + Extension.png;

	//--------------------------------------------------------------------------------------------------------
	//Static
	//--------------------------------------------------------------------------------------------------------
	public static void open(Array<Transmission> transmissionArray) {
		// An empty array is rejected here because the open animation would then have no
		// transmission to load, leaving the screen with nothing to show.
		if (transmissionArray.size == 0) throw new IllegalArgumentException("transmission size must be > 0");
		// The dialogue is stacked on whatever screen is current, which becomes its prev and is
		// returned to on close, with a half-second fade.
		ScreenManager.fadeIn(new DialogueScreen(ScreenManager.current(), transmissionArray), 0.50f, null);
	}

	public static void open(Transmission... t) {
		open(new Array<>(t));
	}

	public static final class Transmission {

		//--------------------------------------------------------------------------------------------------------
		//Enums
		//--------------------------------------------------------------------------------------------------------
		public enum Transmitter {
			info(32),
			docES(52),
			bot(36),
			one(36);

			/**
			 * Each icon is a w by h cell on the sheet.
			 */
			private static final byte w = 13, h = 13;
			/**
			 * Indexed by Expression ordinal, so the array is sized to the number of expressions.
			 */
			public final TextureRegionDrawable[] expressions = new TextureRegionDrawable[Expression.values().length];
			private final int fontSize;
			private Label.LabelStyle style = new Label.LabelStyle();

			Transmitter(int fontSize) {this.fontSize = fontSize;}

			/**
			 * Rebuilds every transmitter's font and all of its icon drawables, and has to run
			 * again whenever the sheet texture or fonts are reloaded.
			 */
			public static void rebuildAssets(final AssetManager assetManager) {
				for (Transmitter t : values()) {
					BitmapFont font = Gui.buildFont("dialogue/" + t.name(), t.fontSize);
					// If no font can be built, the previously assigned font is kept rather than
					// clearing the style.
					if (font == null) font = t.style.font;
					t.style.font = font;
					for (Expression e : Expression.values()) {
						try {
							// The transmitter picks the column and the expression picks the row:
							// docES (ordinal 1) with hidden (ordinal 1) gives the region at x=13,
							// y=13, 13 by 13 pixels.
							t.expressions[e.ordinal()] = new TextureRegionDrawable(new TextureRegion(
									assetManager.get(SHEET_PATH, Texture.class),
									t.ordinal()*w, e.ordinal()*h, w, h));
						} catch (GdxRuntimeException exception) {
							exception.printStackTrace();
							// A failed lookup still fills the slot with an empty drawable, so once
							// this loop has run icon() never returns null.
							t.expressions[e.ordinal()] = new TextureRegionDrawable();
						}
					}
				}
			}

			public Label.LabelStyle getStyle() {
				return style;
			}
		}

		public enum Expression {
			basic, hidden
		}

		//--------------------------------------------------------------------------------------------------------
		//Members and related static members
		//--------------------------------------------------------------------------------------------------------
		public Transmitter transmitter;
		public Expression expression;
		public String text;

		public Transmission(Transmitter transmitter, Expression expression, String text) {
			this.transmitter = transmitter;
			this.expression = expression;
			this.text = text;
		}

		public Transmission() {
			// Defaults to the first transmitter and the first expression with empty text.
			this(Transmitter.values()[0], Expression.values()[0], "");
		}

		public TextureRegionDrawable icon() {
			return transmitter.expressions[expression.ordinal()];
		}

		public static String toDirty(String txt) {
			// Backslashes are doubled before any token is inserted. Otherwise a literal backslash
			// followed by n already in the text would be read back by toClean as a newline.
			txt = txt.replaceAll("\\\\", "\\\\\\\\");
			// Replaces each raw control character with its escaped form, a backslash followed by a
			// letter or digit.
			for (SpecialTokens token : SpecialTokens.values()) txt = txt.replaceAll(token.value + "", token.valueDirty);
			return txt;
		}

		public static String toClean(String txt) {
			// Each backslash pair is turned back into its control character first, where its
			// backslash follows an even number of backslashes (doubled ones), then two backslashes
			// collapse to one.
			for (SpecialTokens token : SpecialTokens.values()) txt = txt.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)" + token.valueDirty, "$1" + token.value);
			txt = txt.replaceAll("\\\\\\\\", "\\\\");
			return txt;
		}

		private static String toLiteral(String txt, String sampleID) {
			// Produces the text the label holds once typing is complete: pause characters are
			// dropped and the ID character becomes sampleID. typingComplete compares against this
			// form.
			return txt.replaceAll(SpecialTokens.pause.value + "", "").replaceAll(SpecialTokens.ID.value + "", sampleID);
		}

		public static void writeToXML(XmlWriter root, Array<Transmission> transmissions) throws IOException {
			for (Transmission t : transmissions) {
				// One element per transmission. Each is popped right after its attributes so the
				// next one becomes a sibling and not a child.
				root.element("Transmission")
						.attribute("transmitter", t.transmitter.name())
						.attribute("expression", t.expression.name())
						.attribute("text", toDirty(t.text))
						.pop();
			}
		}

		/**
		 * Returns an empty array when root is null.
		 */
		public static Array<Transmission> readFromXML(XmlReader.Element root) {
			Array<Transmission> transmissions = new Array<>();
			if (root != null) {
				// All-or-nothing: a missing transmitter or expression attribute, or an unknown
				// enum name, clears every entry read so far and returns an empty array. A missing
				// text attribute falls back to an empty string.
				for (XmlReader.Element c : root.getChildrenByName("Transmission")) {
					try {
						transmissions.add(new Transmission(
								Transmitter.valueOf(c.getAttribute("transmitter")),
								Expression.valueOf(c.getAttribute("expression")),
								toClean(c.getAttribute("text", ""))));
					} catch (GdxRuntimeException | IllegalArgumentException e) {
						e.printStackTrace();
						transmissions.clear();
						return transmissions;
					}
				}
			}
			return transmissions;
		}
	}

	/**
	 * Maps each control character that can appear in dialogue text to the escaped form used in
	 * XML. Here line is a newline, pause a tab and ID a null character.
	 */
	public enum SpecialTokens {
		line('\n', "\\\\n"),
		pause('\t', "\\\\t"),
		ID('\0', "\\\\0");

		private final String valueDirty;
		public final char value;

		SpecialTokens(char value, String valueDirty) {
			this.value = value;
			this.valueDirty = valueDirty;
		}
	}

	public static class DialogueScreen extends OverlayScreen {

		//--------------------------------------------------------------------------------------------------------
		//Constants
		//--------------------------------------------------------------------------------------------------------
		private static final float ANIM_SPEED = 0.275f;
		private static final float START_SCALE = 0.25f;

		//--------------------------------------------------------------------------------------------------------
		//Members and related methods
		//--------------------------------------------------------------------------------------------------------
		private static Transmission t;
		/**
		 * The queue still to be shown. Its head is removed each time the dialogue advances, so it
		 * is empty while the last transmission is on screen.
		 */
		private static Array<Transmission> transmissionArray = new Array<>();

		public static float endScale() {
			return Gui.getScale() * 0.80f;
		}

		private final Label body = new Label("", Gui.skin());
		private final TextButton advance = new TextButton("", Gui.skin()) {
			@Override
			public void draw(Batch batch, float parentAlpha) {
				// The button's font colour is swapped for the actor's own colour only while
				// drawing, so setColor and close's 0.65 alpha tint the text. It is restored
				// afterwards so the change does not leak into other users of the same style
				// object.
				TextButtonStyle s = getStyle();
				Color c = getStyle().fontColor;
				s.fontColor = getColor();
				super.draw(batch, parentAlpha);
				s.fontColor = c;
			}
		};
		private final TextButton close = new TextButton("", Gui.skin()) {
			@Override
			public void draw(Batch batch, float parentAlpha) {
				TextButtonStyle s = getStyle();
				Color c = getStyle().fontColor;
				s.fontColor = getColor();
				super.draw(batch, parentAlpha);
				s.fontColor = c;
			}
		};
		private final Image box = new Image(new TextureRegion(LabRun.instance.assetManager.get(SHEET_PATH, Texture.class), 0, 26, 65, 21));
		private final Image icon = new Image();

		/**
		 * These record whether this screen did the suspending, so closing resumes only what was
		 * not already suspended before the dialogue opened.
		 */
		private boolean suspendedGame, suspendedInput;
		private final String sampleID;

		private DialogueScreen(ScreenManager.UIScreen prev, Array<Transmission> transmissionArray) {
			super(prev);
			if (prev instanceof Gamemode) {
				Gamemode g = (Gamemode) prev;
				// The previous state has to be recorded before suspending; otherwise closing could
				// resume a game that was paused for another reason.
				suspendedGame = !g.isGameSuspended();
				if (suspendedGame) g.suspendGame(true);
				suspendedInput = !g.isInputSuspended();
				if (suspendedInput) g.suspendInput(true);
				// Whatever was recorded, the game and its input end up suspended while the
				// dialogue is open.
				g.suspendGame(true);
				g.suspendInput(true);
				sampleID = g.getSampleID();
			} else sampleID = Stats.SampleStat.getLatestSampleID();
			// The caller's array is copied into the shared queue, so later changes to it do not
			// affect the dialogue.
			DialogueScreen.transmissionArray.clear();
			DialogueScreen.transmissionArray.addAll(transmissionArray);
		}

		/**
		 * Lays out the icon and body inside the box at its current scale and starts typing the
		 * current transmission.
		 */
		private Action showTextAction() {
			return Actions.run(new Runnable() {
				@Override
				public void run() {
					final float scaleX = box.getScaleX(), scaleY = box.getScaleY();
					final float boxW = box.getWidth()*scaleX, boxH = box.getHeight()*scaleY;
					final float boxX = (Gdx.graphics.getWidth() - boxW)/2f, boxY = (Gdx.graphics.getHeight() - boxH)/2f;

					// Offsets are in unscaled sheet pixels. With scale 2 the box is 130 by 42, the
					// body starts 42 from the box's left and is 130 - 42 - 8 = 80 wide and 42 - 16
					// = 26 tall.
					icon.setBounds(boxX + 4f*scaleX, boxY + 4f*scaleY, 13f*scaleX, 13f*scaleY);
					body.setPosition(21f*scaleX + boxX, icon.getY());
					body.setWidth(boxW - (body.getX() - boxX) - 4f*scaleX);
					body.setHeight(boxH - 8f*scaleY);
					// Any typing still running is stopped so it cannot write into the freshly
					// cleared label.
					body.clearActions();
					body.setText("");

					if (t != null) {
						body.setVisible(true);
						advance.setVisible(true);
						close.setVisible(true);
						advance.setText("SKIP");
						// While typing, advance takes close's colour (alpha 0.65) and reads SKIP.
						// finishTypingAction turns it white.
						advance.setColor(close.getColor());

						SequenceAction a = CustomActions.slowTypeAction(body, t.text);
						// Typing is followed by the finish step, so the label ends up with the
						// full literal text even after the slow typing has run out.
						a.addAction(finishTypingAction());
						body.addAction(a);
					}
				}
			});
		}

		private Action hideTextAction() {
			return Actions.run(new Runnable() {
				@Override
				public void run() {
					body.clearActions();
					body.setVisible(false);
					advance.setVisible(false);
					close.setVisible(false);
				}
			});
		}

		private Action finishTypingAction() {
			return Actions.run(new Runnable() {
				@Override
				public void run() {
					body.setText(Transmission.toLiteral(t.text, sampleID));
					// The queue being empty means this is the last transmission, so advance
					// becomes DONE and close is hidden because advance now closes the dialogue.
					if (!broadcastComplete()) {
						advance.setText("NEXT");
					} else {
						advance.setText("DONE");
						close.setVisible(false);
					}
					advance.setColor(Color.WHITE);
				}
			});
		}

		/**
		 * Takes the next transmission off the queue and applies its transmitter's font style and
		 * icon. If the queue is empty, t keeps its previous value.
		 */
		private SequenceAction advanceTransmissionAction() {
			return Actions.sequence(
					Actions.run(new Runnable() {
						@Override
						public void run() {
							// Input is pointed back at this dialogue's stage every time a
							// transmission is loaded.
							Gdx.input.setInputProcessor(ui);
							if (transmissionArray.size > 0) {
								t = transmissionArray.removeIndex(0);
								body.setStyle(t.transmitter.style);
								body.setText("");
								icon.setDrawable(t.icon());
							}
						}
					})
			);
		}

		private SequenceAction advanceTransmitterAction(Transmission.Transmitter current, Transmission.Transmitter next) {
			// Runs when the speaker changes. The icon fades out while the box shrinks, the next
			// transmission is loaded at the smallest size, then the icon fades back in and the box
			// swings back to endScale.
			return Actions.sequence(
					Actions.run(new Runnable() {
						@Override
						public void run() {
							AudioManager.newSFXCutscene("dialog change").play();
						}
					}),
					Actions.addAction(Actions.alpha(0f, 0.15f, Interpolation.exp10Out), icon),
					Actions.scaleBy(-0.85f, -17f/60f, 0.15f, Interpolation.swingIn),
					advanceTransmissionAction(),
					Actions.addAction(Actions.alpha(1f, 0.15f, Interpolation.exp10In), icon),
					Actions.scaleTo(endScale(), endScale(), 0.15f, Interpolation.swingOut)
			);
		}

		private SequenceAction openAction() {
			return Actions.sequence(
					Actions.run(new Runnable() {
						@Override
						public void run() {
							AudioManager.newSFXCutscene("dialog open").play();
							// The box starts at START_SCALE on both axes.
							box.setScale(START_SCALE);
							box.setVisible(true);
						}
					}),
					advanceTransmissionAction(),
					Actions.scaleTo(endScale(), START_SCALE, ANIM_SPEED, Interpolation.swingOut),
					Actions.scaleTo(endScale(), endScale(), ANIM_SPEED, Interpolation.swingOut),
					showTextAction(),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							icon.setVisible(true);
						}
					})
			);
		}

		/**
		 * Hides the text, shrinks the box in reverse order (height first, then width) and fades
		 * back to the previous screen at the same time as the final shrink.
		 */
		private SequenceAction closeAction() {
			return Actions.sequence(
					hideTextAction(),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							// The queue is emptied at the start so update stops reclaiming input
							// while the screen fades out.
							transmissionArray.clear();
							icon.setVisible(false);
							AudioManager.newSFXCutscene("dialog open").play();
						}
					}),
					Actions.scaleTo(endScale(), START_SCALE, ANIM_SPEED, Interpolation.swingIn),
					Actions.parallel(
							Actions.sequence(Actions.scaleTo(START_SCALE, START_SCALE, ANIM_SPEED, Interpolation.swingIn),
									Actions.run(new Runnable() {
										@Override
										public void run() {
											ui.getRoot().setVisible(false);
											transmissionArray.clear();
										}
									})
							)
							,
							Actions.run(new Runnable() {
								@Override
								public void run() {
									ScreenManager.fadeOut(prev, 0.1925f, new Runnable() {
										@Override
										public void run() {
											if (prev instanceof Gamemode) {
												Gamemode g = (Gamemode) prev;
												// Only the game and input state this dialogue
												// suspended itself is resumed, and only after the
												// fade-out finishes.
												if (suspendedGame) g.suspendGame(false);
												if (suspendedInput) g.suspendInput(false);
											}
										}
									});
								}
							}))
			);
		}

		private boolean broadcastComplete() {
			return transmissionArray.size == 0;
		}

		private boolean typingComplete() {
			// With no current transmission there is nothing to type, so it counts as complete.
			return t == null || Transmission.toLiteral(t.text, sampleID).equals(body.getText().toString());
		}

		@Override
		public void buildUI() {
			GdxUtils.centerXY(box);
			box.setOrigin(box.getWidth()/2f, box.getHeight()/2f);
			// The open sequence runs on the box actor, and the later advance and close sequences
			// also run there, so clearing the box's actions cancels any of them.
			box.addAction(openAction());

			body.setColor(Color.WHITE);
			body.setAlignment(Align.topLeft);
			body.setWrap(true);

			advance.setSize(Gui.buttonSize(), Gui.buttonSize());
			advance.setPosition(Gdx.graphics.getWidth() - Gui.sparsity() - Gui.buttonSize(), Gui.sparsity());

			//Tapping any dialog element finishes the typing or advances to the next transmission.
			ClickListener clkBehavior = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Clicks are ignored while advance is hidden, which covers the open,
					// speaker-change and close animations.
					if (!advance.isVisible()) return;
					if (!typingComplete()) {
						body.clearActions();
						body.addAction(finishTypingAction());
					} else if (broadcastComplete()) {
						back();
					} else {
						SequenceAction a = Actions.sequence();
						// A different speaker hides the text and runs the shrink-and-swap
						// animation. The same speaker just loads the next text in place.
						if (t.transmitter != transmissionArray.first().transmitter) {
							a.addAction(hideTextAction());
							a.addAction(advanceTransmitterAction(t.transmitter, transmissionArray.first().transmitter));
						} else a.addAction(advanceTransmissionAction());
						a.addAction(showTextAction());
						box.addAction(a);
					}
				}
			};
			advance.addListener(clkBehavior);
			icon.addListener(clkBehavior);
			box.addListener(clkBehavior);
			body.addListener(clkBehavior);

			close.setSize(Gui.buttonSize(), Gui.buttonSize());
			close.setPosition(Gui.sparsity(), Gui.sparsity());
			close.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					back();
				}
			});
			close.setText("CLOSE");
			// close is drawn at reduced alpha, and showTextAction copies this colour onto advance
			// while typing.
			close.getColor().a = 0.65f;

			// Everything starts hidden, and openAction reveals the box and icon while
			// showTextAction reveals the text and buttons.
			box.setVisible(false);
			icon.setVisible(false);
			advance.setVisible(false);
			close.setVisible(false);

			ui.addActor(box);
			ui.addActor(body);
			ui.addActor(icon);
			ui.addActor(advance);
			ui.addActor(close);
		}

		@Override
		public void update(float delta) {
			super.update(delta);
			//Keep the dialog UI as the input processor while transmissions remain.
			if (Gdx.input.getInputProcessor() != ui && transmissionArray.size > 0) Gdx.input.setInputProcessor(ui);
		}

		@Override
		public void show() {
			super.show();
			// When dialogue skipping is configured, a notification is shown and the close sequence
			// starts at once, right after the screen is shown.
			if (Config.skipDialog) {
				NotificationManager.show(new NotificationManager.Notification(">> Dialog skipped >>", NotificationManager.Priority.Force, NotificationManager.ShowTime.Short,
						Gui.instance().labelStyles.notesBodyStyle));
				back();
			}
		}

		@Override
		public boolean back() {
			// Any running open or advance sequence is cancelled so the close animation starts from
			// the box's current scale.
			box.clearActions();
			box.addAction(closeAction());
			return true;
		}
	}
}
