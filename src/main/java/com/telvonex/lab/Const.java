/*
 * Gathers the game's constants: one shared Random, the asset folders with the asset type and
 * extension of their files, and the fixed paths of the save and campaign files. Folder and
 * FileList build libGDX file handles from their stored paths through Gdx.files, so their handle
 * methods need Gdx to be initialised.
 */
package com.telvonex.lab;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.telvonex.utils.Extension;

import java.util.Random;

/**
 * Constants: the shared random generator, the asset folders and the game's own files.
 */
public final class Const {

    private Const() {
    }

    /**
     * A single generator for all users of Const; its seed is not fixed, so sequences differ
     * between runs.
     */
    public static final Random RAND = new Random();

    /**
     * The folders of the game, each with the asset type and extension of the files in it (null
     * where the folder holds no assets of one kind). Texture folders sit under textures/.
     */
    public enum Folder {
        textures("textures/", Texture.class, Extension.png),
        background("textures/background/", Texture.class, Extension.png),
        obstacles("textures/obstacles/", Texture.class, Extension.png),
        particles("textures/particles/", Texture.class, Extension.png),
        runner("textures/runner/", Texture.class, Extension.png),
        music("music/", Music.class, Extension.wav),
        sound("sound/", Sound.class, Extension.wav),
        levels("levels/", null, Extension.xml),
        /**
         * bin has neither type nor extension, so getChildPath leaves names in it bare, and code
         * reading type must allow null.
         */
        bin("bin/", null, null);

        private final String path;
        public final Class<?> type;
        public final Extension extension;

        Folder(String path, Class<?> type, Extension extension) {
            this.path = path;
            this.type = type;
            this.extension = extension;
        }

        /** The folder's path, ending in "/". */
        public String getPath() {
            return path;
        }

        /**
         * The path of a file in this folder: path + name + extension (no extension when the
         * folder has none). For assets this is the key the asset manager loaded them under.
         */
        public String getChildPath(String name) {
            // Example: sound with "jump" gives "sound/jump.wav", and bin with "x" gives "bin/x";
            // Extension.toString supplies the dot.
            return path + name + (extension == null ? "" : extension.toString());
        }

        public FileHandle getChildHandle(String name, Files.FileType type) {
            return Gdx.files.getFileHandle(getChildPath(name), type);
        }

        public FileHandle getHandle(Files.FileType type) {
            return Gdx.files.getFileHandle(path, type);
        }

        /**
         * Gives the path rather than the constant's name, so concatenating a Folder into a string
         * yields its path.
         */
        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * The game's own files: saves and the campaign definition. The campaign file stays out of the
     * levels/ folder, which is listed as the user's tracks.
     */
    public enum FileList {
        achievements("achievements"),
        /**
         * The only entry with a folder and an extension in its path; the others are bare names,
         * resolved against the file type passed to getHandle.
         */
        campaign("data/campaign.xml"),
        progress("progress"),
        skills("skills"),
        stats("stats");

        private final String path;

        FileList(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public FileHandle getHandle(Files.FileType type) {
            return Gdx.files.getFileHandle(path, type);
        }
    }
}
