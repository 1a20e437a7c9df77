package com.telvonex.gdxutils.listeners;

import com.badlogic.gdx.files.FileHandle;

/**
 * Told about every file {@link com.telvonex.gdxutils.GdxUtils#loadAssetFilesRecursively} queues.
 */
public interface AssetLoadListener {

    /**
     * @param fh   the file that was queued; its path is the asset's key
     * @param type the asset type it was queued as
     */
    void onAssetLoad(FileHandle fh, Class<?> type);
}
