/*
 * Pause overlay that suspends both the game and its input, titled "Cutscene Suspended" or "Test
 * Suspended", with a button layout chosen by the two flags.
 */
package com.telvonex.lab.game.screens.gamescreens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.DialogManager;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

public final class PauseScreen extends MidRunScreen
{
    private final boolean showQuit, showReplay;

    public PauseScreen(boolean showQuit, boolean showReplay)
    {
        super(true, true);
        this.showQuit = showQuit;
        this.showReplay = showReplay;
    }

    @Override
    public void buildUI()
    {
        final Label title = new Label((game.isCutsceneMode() ? "Cutscene" : "Test") + " Suspended", DialogManager.Transmission.Transmitter.info.getStyle());
        final Table buttons = new Table();
        if (showQuit)
        {
            // With quit, quit and resume share the first row, and replay, if shown, spans both
            // columns on a second row.
            buttons.add(quit).size(quit.getSize()).spaceRight(Gui.sparsity());
            buttons.add(resume).size(resume.getSize());
            if (showReplay)
            {
                buttons.row();
                buttons.add(replay).size(replay.getWidth(), replay.getHeight()).colspan(2).spaceTop(Gui.sparsity());
            }
        } else {
            // Without quit there is a single row, with replay (if shown) left of resume.
            if (showReplay) buttons.add(replay).size(replay.getWidth(), replay.getHeight()).spaceRight(Gui.sparsity());
            buttons.add(resume).size(resume.getSize());
        }
        // Packing first gives the table its real size, so centering and the title's offset use it.
        buttons.pack();
        GdxUtils.centerXY(buttons);

        title.pack();
        GdxUtils.centerX(title);
        title.setY(buttons.getY() + buttons.getHeight() + Gui.sparsity());

        ui.addActor(buttons);
        ui.addActor(title);
    }
}
