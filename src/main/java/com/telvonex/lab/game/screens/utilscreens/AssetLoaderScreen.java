/*
 * Loads assets in two stages behind the loading overlay. The worker thread runs the subclass's
 * queueing hook. After that, each frame pumps the asset manager on the render thread until it
 * reports done, and then schedules the loaded callback once through the stage.
 */
package com.telvonex.lab.game.screens.utilscreens;

import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public abstract class AssetLoaderScreen extends ThreadedScreen<Void, Void> {
    private final AssetManager assetManager;
    private boolean assetsQueued = false;
    private boolean complete = false;

    protected AssetLoaderScreen(final ScreenManager.UIScreen parent, final AssetManager assetManager) {
        super(parent);
        this.assetManager = assetManager;
        setDesc("Loading Assets");
    }

    @Override
    protected void onComplete(final Void result) {
        assetsQueued = true;
    }

    @Override
    protected Void doTask() {
        asyncQueueAssets(assetManager);
        return null;
    }

    @Override
    protected void update(float delta) {
        super.update(delta);
        // super.update runs first, so the queued flag can flip and loading can begin in the same
        // frame; complete keeps onAssetsLoaded from being scheduled twice.
        if (assetsQueued && !complete && assetManager.update()) {
            ui.addAction(Actions.run(new Runnable() {
                @Override
                public void run() {
                    onAssetsLoaded();
                }
            }));
            complete = true;
        }
    }

    protected abstract void asyncQueueAssets(AssetManager assetManager);

    protected abstract void onAssetsLoaded();

    @Override
    protected String getStatus() {
        final float progress = assetsQueued ? assetManager.getProgress() : 0;
        // For example, 0.427 gives "42%", and zero progress gives an empty status.
        return progress > 0 ? (int)(progress * 100) + "%" : "";
    }
}
