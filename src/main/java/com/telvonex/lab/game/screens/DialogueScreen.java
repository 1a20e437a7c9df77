/*
 * Plays a queue of dialogue transmissions in a scaled box that shows a speaker icon, slowly typed
 * text and NEXT/DONE and SKIP buttons. Opening takes the first transmission, grows the box over
 * half a second, then lays out the widgets and starts typing. Each NEXT click takes the next
 * transmission, and DONE or SKIP shrinks the box, empties the queue and closes back to the
 * gamemode. The queue and the current transmission are static, so every instance shares them, and
 * the gamemode is suspended while the screen is shown.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.utils.Extension;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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

import java.util.ArrayDeque;

public final class DialogueScreen extends MidRunScreen {
    /**
     * The icons and the box graphic are cut from this sheet, so it must already be loaded in the
     * asset manager.
     */
    private static final String SHEET_PATH = Const.Folder.textures + "dialogue/sheet" + Extension.png;
    /**
     * Holds the transmissions not yet shown, because advanceTransmissionAction removes from its
     * head.
     */
    private static ArrayDeque<Transmission> transmissionArrayDeque = new ArrayDeque<>();

    private final Label body = new Label("", Gui.skin());
    private final TextButton next = new TextButton("", Gui.skin());
    private final TextButton skip = new TextButton("", Gui.skin());
    /**
     * The box is the 65x21 region at (0, 26), just below two 13-pixel icon rows.
     */
    private final Image box = new Image(new TextureRegion(LabRun.instance.assetManager.get(SHEET_PATH, Texture.class),
            0, 26, 65, 21));
    private final Image icon = new Image();
    private static Transmission t;

    /**
     * For example, a GUI scale of 5 gives a box scale of 4.
     */
    private float getScale() {
        return Gui.getScale() / 1.25F;
    }

    // ========== MAIN METHODS

    public DialogueScreen(ArrayDeque<Transmission> broadcast) {
        super(true);
        // An empty broadcast closes at once and leaves the shared queue unchanged.
        if (broadcast.isEmpty()) close();
        else transmissionArrayDeque = broadcast.clone();
    }

    // ========== ACTION METHODS

    private Action showAction() {
        return Actions.run(new Runnable() {
            @Override
            public void run() {
                float bsx = box.getScaleX();
                float bsy = box.getScaleY();
                float bw = box.getWidth() * bsx;
                float bh = box.getHeight() * bsy;
                float bx = (Gdx.graphics.getWidth() - bw) / 2.0f;
                float by = (Gdx.graphics.getHeight() - bh) / 2.0f;
                // ts is a margin in unscaled sheet pixels. The icon is 13x13 at (4, 4), and the
                // body starts at 4+13+4 = 21, is 65-21-4 = 40 wide and 21-8 = 13 tall, all
                // multiplied by the box scale.
                final float ts = 4.0f;
                icon.setBounds(ts * bsx + bx, ts * bsy + by, Transmission.Transmitter.w * bsx, Transmission
                        .Transmitter.h * bsy);
                body.setPosition(bx + (ts * 2.0f + Transmission.Transmitter.w) * bsx, ts * bsy + by);
                body.setWidth(bw - (body.getX() - bx) - ts * bsx);
                body.setHeight(bh - ts * 2 * bsy);
                icon.setVisible(true);
                body.setVisible(true);
                next.setVisible(true);
                skip.setVisible(true);
                // Stops any typing action still running before a new one starts on the emptied
                // label.
                body.clearActions();
                body.setText("");
                body.addAction(CustomActions.slowTypeAction(body, DialogueScreen.t.text));
            }
        });
    }

    private Action hideAction() {
        return Actions.run(new Runnable() {
            @Override
            public void run() {
                body.clearActions();
                body.setVisible(false);
                icon.setVisible(false);
                next.setVisible(false);
                skip.setVisible(false);
            }
        });
    }

    private Action advanceTransmissionAction() {
        return Actions.run(new Runnable() {
            @Override
            public void run() {
                Gdx.input.setInputProcessor(ui);
                // ArrayDeque.removeFirst throws NoSuchElementException on an empty queue. The NEXT
                // handler checks for emptiness before scheduling this.
                t = transmissionArrayDeque.removeFirst();
                // After the last transmission is taken the button reads DONE, and its next click
                // closes the screen.
                if (transmissionArrayDeque.size() == 0) {
                    next.setText("DONE");
                } else {
                    next.setText("NEXT");
                }
                skip.setText("SKIP");
                body.setStyle(t.transmitter.style);
                body.setText("");
                icon.setDrawable(t.icon());
            }
        });
    }

    private Action advanceTransmitterAction() {
        return Actions.sequence(hideAction(), advanceTransmissionAction(), showAction());
    }

    /**
     * The order matters: the first transmission is taken so that t is set, and the box grows to
     * getScale() before showAction measures the scaled box and types t.text.
     */
    private Action openAction() {
        return Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        ui.getRoot().setVisible(true);
                        GdxUtils.centerXY(box);
                        box.setVisible(true);
                    }
                }),
                advanceTransmissionAction(),
                Actions.scaleTo(getScale(), getScale(), 0.5f), showAction());
    }

    /**
     * After shrinking, close() unsuspends the gamemode and switches back to it.
     */
    private Action closeAction() {
        return Actions.sequence(hideAction(), Actions.scaleTo(0.0f, 0.0f, 0.5f), Actions.run(new Runnable() {
            @Override
            public void run() {
                ui.getRoot().setVisible(false);
                transmissionArrayDeque.clear();
                close();
            }
        }));
    }

    // ========== SCENE2D METHODS

    @Override
    public void update(float delta) {
        super.update(delta);
        // While transmissions remain, this stage takes input back from any other processor every
        // frame.
        if (Gdx.input.getInputProcessor() != ui && !transmissionArrayDeque.isEmpty()) {
            Gdx.input.setInputProcessor(ui);
        }
    }

    @Override
    public void show() {
        super.show();
        box.addAction(openAction());
    }

    @Override
    protected void buildUI() {
        // Placing the origin at the centre makes scaleTo in open and close grow and shrink the box
        // about its middle.
        box.setOrigin(box.getWidth() / 2.0f, box.getHeight() / 2.0f);
        body.setAlignment(Align.left);
        body.setWrap(true);

        next.setBounds(Gui.sparsity(), Gui.sparsity(), Gui.buttonSize(), Gui.buttonSize());
        next.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                if (transmissionArrayDeque.isEmpty()) {
                    box.addAction(closeAction());
                } else {
                    SequenceAction sequence = Actions.sequence();
                    // This compares the speaker of the next queued transmission, by identity,
                    // without removing it. A new speaker hides the widgets and runs the full hide,
                    // advance and show step. The same speaker only swaps text, style and icon, and
                    // then showAction restarts typing.
                    if (t.transmitter != transmissionArrayDeque.peekFirst().transmitter) {
                        sequence.addAction(hideAction());
                        sequence.addAction(advanceTransmitterAction());
                    } else sequence.addAction(advanceTransmissionAction());
                    sequence.addAction(showAction());
                    box.addAction(sequence);
                }
            }
        });
        // Kept hidden until showAction, so it can't be clicked before a transmission is set.
        next.setVisible(false);

        skip.setBounds(Gdx.graphics.getWidth() - Gui.sparsity() - Gui.buttonSize(), Gui.sparsity(), Gui.buttonSize(),
                Gui.buttonSize());
        skip.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                box.addAction(closeAction());
            }
        });
        skip.setVisible(false);

        ui.addActor(box);
        ui.addActor(body);
        ui.addActor(icon);
        ui.addActor(next);
        ui.addActor(skip);
        ui.getRoot().setVisible(false);
    }

    public static class Transmission {
        public final Transmitter transmitter;
        public final Expressions expression;
        public final String text;

        public Transmission(Transmitter t, Expressions expression, String text) {
            this.transmitter = t;
            this.expression = expression;
            this.text = text;
        }

        /**
         * The array is filled by reloadAssets, and its entries stay null until that runs.
         */
        TextureRegionDrawable icon() {
            return transmitter.expressions[expression.ordinal()];
        }

        public enum Expressions {
            basic,
            hidden
        }

        public enum Transmitter {
            info(24),
            docES(64),
            bot(36);

            private final static byte h = 13;
            private final static byte w = 13;
            private final int fontSize;
            public final TextureRegionDrawable[] expressions = new TextureRegionDrawable[Expressions.values().length];
            private Label.LabelStyle style = new Label.LabelStyle();

            Transmitter(int fontSize) {
                this.fontSize = fontSize;
            }

            /**
             * Builds each speaker's font and cuts its icons from column t.ordinal()*13 and row
             * e.ordinal()*13. For example, bot (2) with hidden (1) is the cell at (26, 13).
             */
            public static void reloadAssets() {
                for (Transmitter t : Transmitter.values()) {
                    t.style.font = Gui.buildFont("dialogue/" + t.name(), t.fontSize);
                    for (Expressions e : Expressions.values())
                        t.expressions[e.ordinal()] = new TextureRegionDrawable(new TextureRegion(LabRun.instance
                                .assetManager.get(SHEET_PATH, Texture.class), t.ordinal() * w, e.ordinal() * (h), w, h)
                        );
                }
            }

            public Label.LabelStyle getStyle() {
                return style;
            }
        }
    }
}
