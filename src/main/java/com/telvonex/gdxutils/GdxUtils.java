/*
 * Static helpers for libGDX with no state of their own: they place actors against the window or
 * given bounds, fake a click, reset a camera, adjust a few widgets, cut a loaded sprite sheet into
 * a drawable animation, queue whole asset folders, hash files and count classes. The only order
 * they depend on is the asset manager's. loadAssetFilesRecursively only queues files, and
 * buildAnimation returns null until its sheet has finished loading.
 */
package com.telvonex.gdxutils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Tree;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.telvonex.gdxutils.listeners.AssetLoadListener;
import com.telvonex.utils.Extension;
import com.telvonex.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers around libGDX: placing actors, building animations from sprite sheets, loading
 * asset folders and small scene2d chores.
 */
public final class GdxUtils {

    private GdxUtils() {
    }

    //---------------------------------------- centring

    /**
     * Centres the actor's scaled width on the screen.
     */
    public static void centerX(Actor actor) {
        // Uses the window width from Gdx.graphics with no camera or viewport applied.
        centerX(actor, 0, Gdx.graphics.getWidth());
    }

    /**
     * Centres the actor's scaled height on the screen.
     */
    public static void centerY(Actor actor) {
        centerY(actor, 0, Gdx.graphics.getHeight());
    }

    public static void centerXY(Actor actor) {
        centerX(actor);
        centerY(actor);
    }

    /**
     * Centres the actor's scaled width between left and right (on a point when they are equal).
     */
    public static void centerX(Actor actor, float left, float right) {
        // The drawn width is width times x scale. Example: bounds 0 to 800, width 100, scale 2
        // give x = (800 - 200) / 2 = 300.
        actor.setX((left + right - actor.getWidth() * actor.getScaleX()) / 2f);
    }

    /**
     * Centres the actor's scaled height between bottom and top (on a point when they are equal).
     */
    public static void centerY(Actor actor, float bottom, float top) {
        actor.setY((bottom + top - actor.getHeight() * actor.getScaleY()) / 2f);
    }

    public static void centerXY(Actor actor, float left, float right, float bottom, float top) {
        centerX(actor, left, right);
        centerY(actor, bottom, top);
    }

    //---------------------------------------- actors

    /**
     * Whether any part of the actor's scaled bounds is on the screen (edges touching count).
     */
    public static boolean isOnScreen(Actor actor) {
        // Compares the actor's own x and y with the window size, with no camera or parent
        // transform applied. The >= and <= tests let an edge lying exactly on the border count as
        // on screen.
        return actor.getX() + actor.getWidth() * actor.getScaleX() >= 0 && actor.getX() <= Gdx.graphics.getWidth()
                && actor.getY() + actor.getHeight() * actor.getScaleY() >= 0 && actor.getY() <= Gdx.graphics.getHeight();
    }

    /**
     * Mirrors the actor in place: toggles the sign of its x (or y) scale and moves its origin so
     * the drawn bounds stay where they were. Its position doesn't change, so calling this twice
     * gives back the actor as it was.
     *
     * @param vertical false mirrors left-right, true upside down
     */
    public static void flip(Actor actor, boolean vertical) {
        float s = vertical ? actor.getScaleY() : actor.getScaleX();
        float size = vertical ? actor.getHeight() : actor.getWidth();
        // Example with s = 1, size 100, origin 0: the origin becomes (0 + 100) / 2 = 50 and the
        // scale -1, so the box still covers x to x + 100. A second flip sees s = -1, keeps origin
        // 50 and sets scale 1, drawing the same box.
        float origin = vertical ? actor.getOriginY() : actor.getOriginX();
        // The drawn near edge is at origin * (1 - s) + min(0, size * s); keeping it for scale -s
        // gives this origin. At s == -1 any origin keeps it.
        if (s != -1)
            origin = (origin * (1 - s) + size * s) / (1 + s);
        if (vertical) {
            actor.setOriginY(origin);
            actor.setScaleY(-s);
        } else {
            actor.setOriginX(origin);
            actor.setScaleX(-s);
        }
    }

    /**
     * Clicks the button as a touch at its centre would: its listeners get a touch down and a touch
     * up with pointer 0 and the left button (nothing happens if it isn't visible or touchable).
     */
    public static void performClick(Button button) {
        // localToStageCoordinates applies every parent's transform and returns the vector, which
        // both events then share. Touch down goes first because a ClickListener only reports a
        // click on a touch up that follows its own touch down.
        Vector2 centre = button.localToStageCoordinates(new Vector2(button.getWidth() / 2f, button.getHeight() / 2f));
        fireTouch(button, InputEvent.Type.touchDown, centre);
        fireTouch(button, InputEvent.Type.touchUp, centre);
    }

    /**
     * Fires straight at the actor, so its listeners and its ancestors' listeners run as Actor.fire
     * does, with no stage hit test.
     */
    private static void fireTouch(Actor actor, InputEvent.Type type, Vector2 stageCoordinates) {
        // Not from the pool: reset() keeps touchFocus, so a pooled event would hand the stage's
        // later touches a touchFocus of false, and their touch ups would never reach a button.
        InputEvent event = new InputEvent();
        event.setType(type);
        event.setStage(actor.getStage());
        event.setStageX(stageCoordinates.x);
        event.setStageY(stageCoordinates.y);
        event.setPointer(0);
        event.setButton(Input.Buttons.LEFT);
        // Not a real touch: the stage must not route later touches to these listeners.
        event.setTouchFocus(false);
        actor.fire(event);
    }

    /**
     * Undoes camera shakes and rotations: back to the centre of its viewport, looking down -z
     * with y up.
     */
    public static void resetCamera(Camera camera) {
        // Half the viewport size as position makes an orthographic camera show 0,0 to
        // viewportWidth,viewportHeight. update() must follow so the changed vectors reach the
        // matrices used for drawing.
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0);
        camera.direction.set(0, 0, -1);
        camera.up.set(0, 1, 0);
        camera.update();
    }

    //---------------------------------------- widgets

    /**
     * Inserts the text at the cursor and puts the cursor after it. Goes through
     * {@link TextField#setText}, so the field's filter and maximum length apply, and a change
     * event fires if the field has programmatic change events on.
     */
    public static void paste(TextField field, String text) {
        String old = field.getText();
        // The cursor is clamped to the text length so substring never goes past the end. Example:
        // "abc", cursor 2, pasting "X" gives "abXc" with the cursor at 3.
        int cursor = Math.min(field.getCursorPosition(), old.length());
        field.setText(old.substring(0, cursor) + text + old.substring(cursor));
        // setText may shorten the result through the filter or maximum length, so the cursor is
        // clamped to what was stored.
        field.setCursorPosition(Math.min(cursor + text.length(), field.getText().length()));
    }

    /**
     * Aligns the shown item and the items of the drop-down list.
     */
    public static void setAlignmentAll(SelectBox<?> selectBox, int alignment) {
        selectBox.setAlignment(alignment);
        selectBox.getList().setAlignment(alignment);
    }

    /**
     * Sizes the check box's image to size x size.
     */
    public static void setCheckboxImageSize(CheckBox checkBox, float size) {
        checkBox.getImageCell().size(size);
        // The new cell size changes the preferred size, so the check box and its parents must lay
        // out again.
        checkBox.invalidateHierarchy();
    }

    /**
     * Adds the children to the node.
     *
     * @return the node
     */
    public static <N extends Tree.Node<N, ?, ?>> N addAll(N node, N[] children) {
        // Adds in array order; an empty array adds nothing and still returns the node for
        // chaining.
        for (N child : children)
            node.add(child);
        return node;
    }

    /**
     * Adds the nodes to the tree's root level.
     */
    public static <N extends Tree.Node<N, ?, ?>> void addAll(Tree<N, ?> tree, N[] nodes) {
        for (N node : nodes)
            tree.add(node);
    }

    //---------------------------------------- assets

    /**
     * Cuts the loaded texture {@code path + ".png"} into w x h cells, read left to right, top to
     * bottom, and makes an animation of the first frames of them.
     *
     * @param frames how many cells to use, -1 for all
     * @return the animation, or null when the texture isn't loaded in the manager
     * @throws IllegalArgumentException when w or h isn't positive, no whole cell fits in the
     *                                  texture, or it has fewer cells than frames
     */
    public static Animation<TextureRegionDrawable> buildAnimation(AssetManager manager, String path, int w, int h,
                                                                  int frames, float frameDuration,
                                                                  Animation.PlayMode playMode) {
        // The loaded check comes first, so an unloaded texture gives null even when w or h are
        // invalid.
        String key = path + Extension.png;
        if (!manager.isLoaded(key, Texture.class))
            return null;
        if (w <= 0 || h <= 0)
            throw new IllegalArgumentException("Cell size " + w + "x" + h + " for " + key);
        TextureRegion[][] cells = TextureRegion.split(manager.get(key, Texture.class), w, h);
        // split keeps only whole cells, by integer division. Example: 256 x 128 cut into 64 x 64
        // gives 2 rows of 4, so 8 are available. A texture smaller than one cell in either
        // direction gives 0 and the exception.
        int available = cells.length == 0 ? 0 : cells.length * cells[0].length;
        if (available == 0 || frames > available)
            throw new IllegalArgumentException(key + " has " + available + " cells of " + w + "x" + h
                    + ", " + (frames < 0 ? "needs at least one" : frames + " asked for"));
        int count = frames < 0 ? available : frames;
        // A real TextureRegionDrawable[] backs the animation, so its key frames can be cast to it.
        TextureRegionDrawable[] keyFrames = new TextureRegionDrawable[count];
        for (int i = 0; i < count; i++)
            keyFrames[i] = new TextureRegionDrawable(cells[i / cells[0].length][i % cells[0].length]);
        Animation<TextureRegionDrawable> animation = new Animation<>(frameDuration, keyFrames);
        animation.setPlayMode(playMode);
        return animation;
    }

    /**
     * Queues every file under dir (in all subfolders) whose name ends with the extension, as
     * {@code manager.load(file.path(), type)}, and tells the listener about each one. The asset
     * keys are thus the files' paths, e.g. "textures/obstacles/spike/0.png".
     */
    public static void loadAssetFilesRecursively(AssetManager manager, FileHandle dir, Extension extension,
                                                 Class<?> type, AssetLoadListener listener) {
        // Depth-first in the order dir.list() returns, so a subfolder's files are queued before
        // the parent's later entries.
        for (FileHandle fh : dir.list()) {
            if (fh.isDirectory()) {
                loadAssetFilesRecursively(manager, fh, extension, type, listener);
            } else if (fh.name().endsWith(extension.toString())) {
                // load only queues; the asset exists after the manager's update() or
                // finishLoading(). The listener therefore hears of files that are not loaded yet.
                manager.load(fh.path(), type);
                listener.onAssetLoad(fh, type);
            }
        }
    }

    /**
     * @return the MD5 of the file's contents in hex; a missing file hashes as empty contents
     */
    public static String hash(FileHandle file) {
        // A missing file hashes like an empty one instead of throwing.
        byte[] bytes = file.exists() ? file.readBytes() : new byte[0];
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits, and a negative byte
            // prints as unsigned (-1 gives "ff"), so the result is always 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new GdxRuntimeException(e);
        }
    }

    //---------------------------------------- data

    /**
     * @return the attribute as a float, or the default when it is missing, NaN or infinite
     */
    public static float getFiniteFloatAttribute(XmlReader.Element element, String name, float defaultValue) {
        // A missing attribute yields the default directly; a parsed NaN or infinity is swapped for
        // it below. A default that is not finite is still returned.
        float value = element.getFloatAttribute(name, defaultValue);
        return Utils.isFinite(value) ? value : defaultValue;
    }

    /**
     * @return the class of each object, in order
     */
    public static Array<Class<?>> toClassArray(Array<?> objects) {
        Array<Class<?>> classes = new Array<>(objects.size);
        for (Object o : objects)
            classes.add(o.getClass());
        return classes;
    }

    /**
     * Counts the entries that are the given class or, with subclasses, extend it.
     */
    public static int countValue(Array<Class<?>> classes, Class<?> value, boolean subclasses) {
        // Example: [Integer, Float, String] with value Number counts 0 without subclasses and 2
        // with them. && binds tighter than ||, so an exact match always counts.
        int count = 0;
        for (Class<?> c : classes)
            if (c == value || subclasses && value.isAssignableFrom(c))
                count++;
        return count;
    }
}
