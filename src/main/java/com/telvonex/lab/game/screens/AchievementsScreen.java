/*
 * Shows one achievement per page, with its quoted name coloured by locked state and its unlock
 * task underneath, over a looping backdrop of the rooms the player may see. Paging skips hidden
 * achievements in the direction of travel. Two stacked backgrounds carry the backdrop. In each
 * cycle the next room is loaded into whichever one bFlag selects, both speed up, the upper one
 * fades in or out to reveal it, both slow down again, and bFlag flips. getBackground reports the
 * same bFlag choice to callers.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.lab.Config;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.utilscreens.PagesScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;

final class AchievementsScreen extends PagesScreen implements Background.Container {

    private static final float TRANSITION_DURATION = 0.25f;
    private static final float TRANSITION_SCROLL_SPEED = -400f;
    private static final float TRANSITION_A_DURATION = 0.5f;
    /**
     * One full cycle lasts 8.5 + 0.5 + 0.25 + 0.5 = 9.75 seconds: the idle wait, the speed-up, the
     * fade delay and the slow-down.
     */
    private static final float ROOM_DURATION = 8.5f;
    private static final float IDLE_SCROLL_SPEED = -5f;
    /**
     * Static, so the room sequence continues from where it stopped when the screen is built again,
     * instead of restarting at the first room.
     */
    private static int ROOM_INDEX = 0;

    private final ArrayList<Background.Room> rooms;
    private Background backgroundA, backgroundB;
    private final Label name;
    private final Label desc;
    /**
     * True while backgroundB is the one chosen to receive the next room; it is flipped only at the
     * very end of each cycle.
     */
    private boolean bFlag;

    AchievementsScreen(MainMenuScreen menuScreen) {
        super(menuScreen, Achievement.values().length, Gui.instance().labelStyles.notesTitleStyle, Gui.instance().labelStyles.notesBodyStyle);
        this.name = new Label("", titleStyle);
        this.desc = new Label("", Gui.skin());
        this.backgroundA = new Background();
        this.backgroundB = new Background();
        this.rooms = new ArrayList<>();
        // Rooms are kept in enum order; with Config.ignoreLocks every room is listed whether or
        // not Stats marks it unlocked.
        for (Background.Room room: Background.Room.values()) {
            if (Config.ignoreLocks || Stats.isRoomUnlocked(room)) {
                this.rooms.add(room);
            }
        }
        // Runs after the labels exist, since setPage writes into them.
        setPage(0);
    }

    @Override
    public void buildUI() {
        this.backgroundA.setRules(true, false, true);
        this.backgroundB.setRules(true, false, true);
        this.backgroundA.setSpeed(IDLE_SCROLL_SPEED);
        this.backgroundB.setSpeed(IDLE_SCROLL_SPEED);
        // Only A gets a room up front; B stays fully transparent (alpha 0 below) until the first
        // cycle loads a room into it and fades it in.
        this.backgroundA.rebuild(this.rooms.get(ROOM_INDEX));
        this.backgroundA.allowTransparency(true);
        this.backgroundB.allowTransparency(true);
        this.backgroundB.getColor().a = 0f;
        this.bFlag = true;
        // B is added after A, so it draws on top; changing only B's alpha is enough to cross
        // between the two rooms in either direction.
        ui.addActor(backgroundA);
        ui.addActor(backgroundB);
        ui.addAction(Actions.forever(Actions.sequence(
                Actions.delay(ROOM_DURATION),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        setNextRoom();
                    }
                }), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        backgroundA.setSpeed(TRANSITION_SCROLL_SPEED, TRANSITION_A_DURATION);
                        backgroundB.setSpeed(TRANSITION_SCROLL_SPEED, TRANSITION_A_DURATION);
                    }
                }), Actions.delay(TRANSITION_A_DURATION), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // With bFlag true the new room went into B, so B fades in over A;
                        // otherwise it went into A underneath, and B fades out to show it. The
                        // fade takes 0.25 × 5/4 = 0.3125 s, slightly longer than the following
                        // delay, so the slow-down starts just before the fade ends.
                        backgroundB.addAction(bFlag? Actions.fadeIn(TRANSITION_DURATION * (5f/4f), Interpolation.exp5In): Actions.fadeOut(TRANSITION_DURATION * (5f/4f), Interpolation.exp5In));
                    }
                }), Actions.delay(TRANSITION_DURATION), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        backgroundA.setSpeed(IDLE_SCROLL_SPEED, TRANSITION_A_DURATION);
                        backgroundB.setSpeed(IDLE_SCROLL_SPEED, TRANSITION_A_DURATION);
                }}), Actions.delay(TRANSITION_A_DURATION), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // Flipping last means the next setNextRoom targets the background that is
                        // now covered or transparent.
                        bFlag = !bFlag;
                    }
                })
        )));
        this.name.setAlignment(Align.center);
        this.desc.setAlignment(Align.center);
        ui.addActor(this.name);
        ui.addActor(this.desc);
        // Backgrounds and labels go in before the page controls, and the back button is added last
        // so it sits on top.
        super.buildUI();
        ui.addActor(Gui.Buttons.back);
    }

    @Override
    protected void setPage(int index) {
        Achievement[] achievements = Achievement.values();
        // Re-selecting the current page only refreshes the labels, and does nothing at all if that
        // achievement is hidden.
        if (getPageIndex() == index) {
            if (achievements[index].isHidden()) {
                return;
            }
        } else {
            // dir is the sign of the jump. For example, moving from page 2 to 3 gives +1, so with
            // pages 3 and 4 hidden the loop lands on 5. Arriving back at the current page leaves
            // everything unchanged.
            int dir = MathUtils.clamp(index - getPageIndex(),-1, 1);
            index = getFixedIndex(index);
            while (achievements[index].isHidden()) {
                index = getFixedIndex(index + dir);
                if (getPageIndex() == index) {
                    return;
                }
            }
        }
        super.setPage(index);
        Achievement achievement = achievements[getPageIndex()];
        this.name.setText("\"" + achievement.name + "\"");
        this.name.pack();
        // Centred across the width and placed at two thirds of the free height, measured from the
        // bottom.
        this.name.setPosition(
                (Gdx.graphics.getWidth() - this.name.getWidth()) / 2f,
                (Gdx.graphics.getHeight() - this.name.getHeight()) * 2f/3f
        );
        this.name.setColor(achievement.isLocked()? Skins.colors().color_fail: Skins.colors().color_complete);
        this.desc.setText((achievement.unlockTaskDesc));
        this.desc.setWrap(true);
        // The width leaves one button size plus two gaps clear on each side, and the height keeps
        // the text within one button row above the bottom gap.
        this.desc.setSize(
                Gdx.graphics.getWidth() - (Gui.sparsity() + Gui.buttonSize() + Gui.sparsity()) * 2f,
                Gui.buttonSize() - Gui.sparsity()
        );
        this.desc.setPosition(
                (Gdx.graphics.getWidth() - this.desc.getWidth()) / 2f,
                Gui.sparsity()

        );
    }

    private void setNextRoom() {
        // Wraps to the first room after the last; with three rooms the index runs 0, 1, 2, 0.
        ROOM_INDEX = (ROOM_INDEX == rooms.size() - 1)? 0: (ROOM_INDEX + 1);
        Background background = (bFlag)? backgroundB: backgroundA;
        background.setRoom(this.rooms.get(ROOM_INDEX));
        background.rebuild();
    }

    @Override
    public Background getBackground() {
        return (this.bFlag)? backgroundB: backgroundA;
    }

    @Override
    public String title(int index) {
        // The same heading is used for every page, so index is not read.
        return "Achievements:";
    }

    @Override
    public boolean back() {
        ScreenManager.transitionInto(prev, ScreenManager.Transition.darken);
        return true;
    }
}
