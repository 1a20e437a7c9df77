/*
 * Runs the game's libGDX lifecycle and drives asset loading through a static load state. create
 * and resume call reloadAssets only while the state is UNLOADED; it loads the skin synchronously,
 * hands it to Gui, then shows a loader screen that starts the opening music and queues textures,
 * music and sounds, reading their paths from a cache file when a cache version is given. Once
 * loading ends, the asset-backed managers are rebuilt, saved progress is loaded and the app fades
 * to the main menu. dispose frees the GUI, the current screen and all assets and returns the state
 * to UNLOADED.
 */
package com.telvonex.lab;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.listeners.AssetLoadListener;
import com.telvonex.lab.app.IAPManager;
import com.telvonex.lab.app.IARManager;
import com.telvonex.lab.app.PermissionsManager;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Skill;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.gamemodes.Campaign;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ParticleManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.MainMenuScreen;
import com.telvonex.lab.game.screens.utilscreens.AssetLoaderScreen;
import com.telvonex.utils.LoadState;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.kotcrab.vis.ui.VisUI;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Scanner;

public final class LabRun extends Game {

    //Apk tools
    public static IAPManager iapManager = IAPManager.NOT_AVAILABLE;
    /**
     * Platform services are static and replaced by each constructor call; iapManager reads
     * NOT_AVAILABLE until then.
     */
    public static IARManager iarManager;
    public static PermissionsManager permManager;

    /**
     * Set by the constructor; Gui's home and exit buttons reach home and quit through it.
     */
    public static LabRun instance;

    private static final String[] jokeLoadTexts = new String[]{"Generating Sample data", "Securing containment cells", "Assembling corridors", "Preparing dramatic entrance",
            "Loading Sample IDs", "Calibrating danger", "Initializing", "Preparing Bots",
            "Powering lights", "Building test tracks", "Gathering test results"};

    /**
     * Static, so it outlives any one instance: UNLOADED, then LOADING in reloadAssets, LOADED in
     * onAssetsLoaded and UNLOADED again in dispose.
     */
    private static LoadState loadState = LoadState.UNLOADED;
    public static LoadState getLoadState() {
        return loadState;
    }
    public final AssetManager assetManager = new AssetManager();
    /**
     * Null turns path caching off; otherwise it is written as the cache file's first line and must
     * match on read for the cache to be used.
     */
    private final String androidAssetPathsCacheVer;

    public LabRun(IAPManager iapManager, IARManager iarManager, PermissionsManager permManager, String androidAssetPathsCacheVer) {
        instance = this;
        LabRun.iapManager = iapManager;
        LabRun.iarManager = iarManager;
        LabRun.permManager = permManager;
        this.androidAssetPathsCacheVer = androidAssetPathsCacheVer;
    }

    private void reloadAssets() {
        // A reload over loaded assets frees everything first.
        if (loadState == LoadState.LOADED) dispose();
        loadState = LoadState.LOADING;
        Gui.recreateBatches();
        assetManager.load(Gui.SKIN_PATH, Skin.class);
        // Blocks until the skin is loaded so Gui.reload receives a ready skin before the loader
        // screen is created.
        assetManager.finishLoading();
        Gui.reload(assetManager.get(Gui.SKIN_PATH, Skin.class));


        ScreenManager.setScreen(new AssetLoaderScreen(ScreenManager.current(), assetManager) {
            @Override
            protected void asyncQueueAssets(AssetManager manager) {
                // Stats load first because firstGame picks the opening track.
                if (Config.loadData)  Stats.load();

                AudioManager.Track track = Stats.firstGame() ? AudioManager.Track.cages : AudioManager.Track.title;
                manager.load(Gdx.files.internal(track.getPath()).path(), Music.class);
                //Start showing initial track while the remaining assets are loading
                manager.finishLoading();
                AudioManager.setAssetManager(manager);
                AudioManager.playTrack(track, true);

                //Load all
                final ArrayList<String> assetPathsCache = new ArrayList<>();
                FileHandle assetPathsCacheHandle = Const.Folder.bin.getChildHandle("assetPathsCache", Files.FileType.Local);
                final boolean cacheAssetPaths = androidAssetPathsCacheVer != null;

                //Precached paths
                if (!Config.DEV_MODE && cacheAssetPaths && assetPathsCacheHandle.exists()) {
                   // The cache counts only when its first line equals the version string; a
                   // missing or different line, or an IO error, leaves the list empty so the full
                   // scan below runs. Development mode always rescans.
                   try (Scanner in = new Scanner(assetPathsCacheHandle.file())) {
                        String firstLine = in.hasNextLine() ? in.nextLine() : null;
                        if (androidAssetPathsCacheVer.equals(firstLine)) {
                            while (in.hasNextLine()) {
                                assetPathsCache.add(in.nextLine());
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
                //Start loading precached paths
                if (cacheAssetPaths && !assetPathsCache.isEmpty()) {
                    for (String cachedPath : assetPathsCache) {
                        // Each path is queued with the type of the first folder whose path it
                        // contains and whose type is set; a path matching no such folder is
                        // skipped.
                        if (!manager.isLoaded(cachedPath)) {
                            for (Const.Folder f : Const.Folder.values()) {
                                if (f.type != null && cachedPath.contains(f.getPath())) {
                                    manager.load(cachedPath, f.type);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    //Record new paths
                    AssetLoadListener alistener = new AssetLoadListener() {
                        @Override
                        public void onAssetLoad(FileHandle fh, Class type) {
                            // Collects every path the scan reports so it can be written to the
                            // cache below.
                            assetPathsCache.add(fh.path());
                        }
                    };
                    //Queue up all the paths, slower than cached but will cache the paths
                    GdxUtils.loadAssetFilesRecursively(manager, Gdx.files.internal(Const.Folder.textures.getPath()), Const.Folder.textures.extension, Texture.class, alistener);
                    GdxUtils.loadAssetFilesRecursively(manager, Gdx.files.internal(Const.Folder.music.getPath()), Const.Folder.music.extension, Music.class, alistener);
                    GdxUtils.loadAssetFilesRecursively(manager, Gdx.files.internal(Const.Folder.sound.getPath()), Const.Folder.sound.extension, Sound.class, alistener);
                }

                //Record asset paths cache
                if (cacheAssetPaths) {
                   // Overwrites the whole cache on every load, including loads that read from it.
                   // A cache that could not be written whole is deleted, so the next load rescans.
                   try (Writer w = assetPathsCacheHandle.writer(false)) {
                        // File layout: the version line, then one asset path per line.
                        w.write(androidAssetPathsCacheVer + "\n");
                        for (String a : assetPathsCache)
                            w.write(a + "\n");
                    } catch (IOException e) {
                        assetPathsCacheHandle.delete();
                    }
                }

                // MathUtils.random(10) returns 0 to 10 inclusive, so a joke text shows on about 1
                // load in 11, never on a first game; random(length - 1) covers every index.
                if (!Stats.firstGame() && MathUtils.random(10) == 0)
                    setDesc(jokeLoadTexts[MathUtils.random(jokeLoadTexts.length - 1)]);
            }

            @Override
            protected void onAssetsLoaded() {
                // These rebuilds read from LabRun's own manager, the same one the loader screen
                // filled.
                DialogManager.Transmission.Transmitter.rebuildAssets(LabRun.this.assetManager);
                Background.rebuildAssets(LabRun.this.assetManager);
                EntityManager.rebuildAssets(LabRun.this.assetManager);
                ParticleManager.rebuildAssets(LabRun.this.assetManager);

                // Achievements, skills and campaign progress load only after assets, and only when
                // data loading is enabled, as with Stats above.
                if (Config.loadData) {
                    Achievement.load();
                    Skill.load();
                    Campaign.get().loadProgress(true);
                }
                // Marked loaded before the one-second fade, so a resume during the fade does not
                // start another load.
                LabRun.loadState = LoadState.LOADED;
                ui.addAction(Actions.sequence(Actions.fadeOut(1), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        LabRun.this.home();
                    }
                })));
            }
        });
    }

    @Override
    public void create() {
        // A create while loaded frees everything, which leaves the state UNLOADED so the resume
        // call below reloads.
        if (loadState == LoadState.LOADED) dispose();

        Gdx.gl.glClearColor(0, 0, 0, 0);
        // Catches the Android back key so the app handles it instead of the system.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        resume();
    }

    @Override
    public void dispose() {
        // Gui frees its fonts and skin before the batches; super.dispose hides the Game's screen
        // before the current screen is disposed, and clear unloads every asset while keeping the
        // manager usable for the next load.
        Gui.instance().dispose();
        Gui.disposeBatches();
        VisUI.dispose();
        super.dispose();
        if (ScreenManager.current() != null) ScreenManager.current().dispose();
        assetManager.clear();
        loadState = LoadState.UNLOADED;
    }

    @Override
    public void resume() {
        // Only an UNLOADED state reloads, so a resume during LOADING or after LOADED just passes
        // through.
        if (loadState == LoadState.UNLOADED) {
            reloadAssets();
        }
        super.resume();
    }

    void home() {
        ScreenManager.transitionInto(new MainMenuScreen(), ScreenManager.Transition.darken);
    }

    void quit() {
        // The exit achievement and stats are saved before resources are freed and the process
        // ends.
        Achievement.exit.unlock();
        Stats.save();
        dispose();
        System.exit(0);
    }

}
