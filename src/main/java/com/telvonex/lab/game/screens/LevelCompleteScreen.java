/*
 * Builds a level-complete screen with home and next-level buttons side by side in the centre,
 * replay below home, and a title above. When the track is WON it drops next-level, puts replay and
 * home in one centred row, and retitles the screen. For the Campaign class exactly, it also
 * unlocks an achievement and adds a closing line.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.gamemodes.Custom;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

public final class LevelCompleteScreen extends EndRunScreen {

    @Override
    protected void buildUI() {
        // Assumes the current gamemode is a Custom. The cast throws otherwise.
        Custom adventureGamemode = (Custom) Gamemode.current();
        Button replay = Gui.Buttons.replayGame;

        Label title = new Label("- Level Complete -", Gui.instance().labelStyles.notesTitleStyle);
        title.setAlignment(Align.center);

        // Added before the layout so that the WON branch can take it off again.
        ui.addActor(Gui.Buttons.nextLevel);

        // Centres the home and next-level pair as one block. For an 800-wide screen, two 100-wide
        // buttons and a gap of 10, home's x is (800-210)/2 = 295 and next-level's x is 295+100+10
        // = 405.
        Gui.Buttons.home.setPosition((Gdx.graphics.getWidth() - (Gui.Buttons.nextLevel.getWidth() + Gui.sparsity() +
                Gui.Buttons.home.getWidth())) / 2.0f, (Gdx.graphics.getHeight() - Gui.sparsity()) / 2.0f);

        Gui.Buttons.nextLevel.setPosition(Gui.Buttons.home.getX() + Gui.Buttons.home.getWidth() + Gui.sparsity(),
                Gui.Buttons.home.getY());

        // Replay goes directly under home, one gap lower.
        replay.setPosition(Gui.Buttons.home.getX(), Gui.Buttons.home.getY() - replay.getHeight() - Gui.sparsity());
        title.pack();
        title.setPosition((Gdx.graphics.getWidth() - title.getPrefWidth()) / 2.0f, Gui.Buttons.nextLevel.getY() + Gui
                .Buttons.nextLevel.getHeight() + Gui.sparsity());

        // A WON story has no next level, so the button added earlier is removed. Replay and home
        // are laid out in one row, centred on their two widths plus one gap.
        if (adventureGamemode.track.status() == TestTrack.WON) {
            Gui.Buttons.nextLevel.remove();
            replay.setX((Gdx.graphics.getWidth() - (replay.getWidth() + Gui.sparsity() + Gui.Buttons.home.getWidth())) /
                    2.0f);
            GdxUtils.centerY(replay);
            Gui.Buttons.home.setPosition(replay.getX() + replay.getWidth() + Gui.sparsity(), replay.getY());

            // This is an exact class check, so subclasses of Campaign take the Story Complete
            // branch.
            if (Gamemode.current().getClass() == Campaign.class) {
                Achievement.finishCampaign.unlock();
                // Replaces the label object, so the first title is never added. The new label uses
                // the skin's default style.
                title = new Label("Sample " + Gamemode.current().getSampleID() + "\n[SUCCESS]", Gui.skin());
                Label tbc = new Label("To be Continued...", Gui.skin());
                tbc.setAlignment(Align.center);
                GdxUtils.centerX(tbc);
                tbc.setY(replay.getY() - (tbc.getHeight() + Gui.sparsity()));
                ui.addActor(tbc);
            } else {
                title.setText("- Story Complete -");
            }
            // Re-packed because the text or the label changed, so that centring uses the new size.
            title.pack();
            GdxUtils.centerX(title);
            title.setY(replay.getY() + replay.getHeight() + Gui.sparsity());
        }

        ui.addActor(replay);
        ui.addActor(Gui.Buttons.home);
        ui.addActor(title);
    }
}
