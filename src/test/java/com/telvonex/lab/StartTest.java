/*
 * Starts the game as a returning player and checks the whole boot path: the main menu fades in
 * with its three text buttons, title image and square buttons, and the asset path cache is written
 * anew. It then checks two failure and cleanup paths. A tile sheet missing from the asset manager
 * must make `Background.rebuildAssets` fail, and reloading the skin must dispose the fonts of the
 * old one. Reads and changes of scene2d actors run through `GameHarness.onGL`, while
 * `GameHarness.waitFor` polls a condition until it holds or its limit runs out.
 */
package com.telvonex.lab;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.telvonex.gdxutils.actors.SquareButton;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

public class StartTest {

    @Test
    public void startLoadsAndShowsTheMainMenu() throws Exception {
        GameHarness.returningPlayer();
        // With the asset path cache on, a cache left empty by a cut-short write is out of date:
        // every folder is scanned again and the cache written anew.
        FileHandle cache = Const.Folder.bin.getChildHandle("assetPathsCache", Files.FileType.Local);
        // Writing an empty string truncates the cache file, so the start below must rebuild it;
        // the check after the menu reads the rewritten file.
        cache.writeString("", false);
        // The argument "1" is the value later expected as the rebuilt cache's first line.
        GameHarness.start("1");
        // Alpha 1 on the Buttons group means the menu's fade-in has ended, so the actor checks
        // below see the finished layout.
        GameHarness.waitFor("menu faded in", 10, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((MainMenuScreen) ScreenManager.current()).ui.getRoot().findActor("Buttons").getColor().a == 1;
            }
        });
        GameHarness.onGL(new Runnable() {
            @Override
            public void run() {
                MainMenuScreen menu = ScreenManager.current();
                assertNotNull(GameHarness.textButton(menu.ui.getRoot(), "Campaign"));
                assertNotNull(GameHarness.textButton(menu.ui.getRoot(), "Endless Mode"));
                assertNotNull(GameHarness.textButton(menu.ui.getRoot(), "Custom Tests"));
                int images = 0, squareButtons = 0;
                // Walks every actor under the stage root, collected by `GameHarness.all` into a
                // fresh `Array`; hidden square buttons are not counted.
                for (Actor a : GameHarness.all(menu.ui.getRoot(), new Array<Actor>())) {
                    if (a instanceof Image) images++;
                    if (a instanceof SquareButton && a.isVisible()) squareButtons++;
                }
                assertTrue("title", images >= 1);
                // stats, achievements, exit and feedback
                assertTrue(squareButtons >= 4);
            }
        });
        // The cache is split on newlines: the first entry must be the value passed to start, and
        // the remaining entries must include the title track's path and the title texture's path.
        List<String> cached = Arrays.asList(cache.readString().split("\n"));
        assertEquals("1", cached.get(0));
        assertTrue(cached.contains(AudioManager.Track.title.getPath()) && cached.contains(Const.Folder.textures.getChildPath("title")));


        // A room's tile sheet missing from the loaded assets fails the load, as a missing blend does.
        String message = GameHarness.onGL(() -> {
            // Delegates every `get` to the running game's asset manager, except the factory tile
            // sheet, for which it throws as an unloaded asset would.
            AssetManager noFactory = new AssetManager() {
                @Override
                public synchronized <T> T get(String fileName, Class<T> type) {
                    if (fileName.endsWith("tiles/factory.png")) throw new GdxRuntimeException("not loaded");
                    return LabRun.instance.assetManager.get(fileName, type);
                }
            };
            try {
                // Reaching the return below means the missing sheet did not stop the rebuild, and
                // the message check then fails on "loaded".
                Background.rebuildAssets(noFactory);
                return "loaded";
            } catch (RuntimeException e) {
                return e.getMessage();
            } finally {
                // Disposed whether the rebuild throws or not, so the extra manager holds nothing
                // once the check is done.
                noFactory.dispose();
            }
        });
        assertEquals("Error loading tile sheet [factory]", message);

        // A new skin frees the one before it, with the fonts built for it.
        GameHarness.onGL(() -> {
            // Both fonts are captured before the reload, because afterwards these lookups reach
            // the new skin's fonts.
            BitmapFont label = Gui.skin().get(Label.LabelStyle.class).font, tip = Gui.instance().labelStyles.tipStyle.font;
            Gui.reload(new Skin(Gdx.files.internal(Gui.SKIN_PATH)));
            // A texture handle of 0 means the GL texture was deleted, so both the skin's label
            // font and the separately built tip font were disposed by the reload.
            assertEquals(0, label.getRegion().getTexture().getTextureObjectHandle());
            assertEquals(0, tip.getRegion().getTexture().getTextureObjectHandle());
        });
    }
}
