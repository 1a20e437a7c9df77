/*
 * Scrolls a horizontal strip of room tiles across the screen as a scene2d actor, drawing each tile
 * as a sprite cut from per-room sheets or from a sheet of blend tiles between rooms. rebuildAssets
 * must fill the static texture tables before any Background or Tile is built, because the
 * constructor already builds tiles. Each frame, act eases the base speed toward a target, then
 * scrollBy moves every tile, adds tiles on the right, pins the strip to the screen edges and drops
 * tiles that left the screen, following the rules from setRules. A room change is requested with
 * changeRoom, appears as a blend tile at the next generated tile, and only then becomes the
 * current room.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.utils.Extension;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Queue;

public final class Background extends Actor {


    // CONST
    public static final byte TILE_W = 48;
    public static final byte TILE_H = 48;
    /**
     * Indexed by Room ordinal and filled by rebuildAssets; plain tiles cut 48-pixel columns from
     * these sheets.
     */
    private static final Texture[] TILE_TEXTURES = new Texture[Room.values().length];
    /**
     * Indexed as [from ordinal][to ordinal - 1], because the first room is never a blend target;
     * each row is allocated one entry per room, though only the first count - 1 entries are
     * filled.
     */
    private static final TextureRegion[][] BLEND_REGIONS = new TextureRegion[Room.values().length][];
    private static final Color DELTA_COLOR = new Color(0, .5f, .5f, .125f);
    public static final float LEFT_EDGE = 0;
    /**
     * Read once from the window width when the class initializes.
     */
    public static final float RIGHT_EDGE = Gdx.graphics.getWidth();
    private static final Color BORDER_COLOR = Color.YELLOW;
    private static final Color EDGE_COLOR = Color.ORANGE;
    
    
    // LOADING
    public static void rebuildAssets(AssetManager manager)
    {
        // might throw
        final Texture blendTexture = manager.get(Const.Folder.background.getChildPath("blends"), Texture.class);
        blendTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Splits the blend sheet into a grid of 48x48 cells, where the row is the source room and
        // the column is the target room's ordinal minus one.
        TextureRegion[][] tmpBlendRegions = TextureRegion.split(blendTexture, TILE_W, TILE_H);
        
        // build transition map
        for (final Room from : Room.values()) {
            BLEND_REGIONS[from.ordinal()] = new TextureRegion[Room.values().length];
            for (final Room to : Room.values()) {
                // Skips self-blends and blends into the first room. For example, corridor (1) to
                // greenhouse (2) takes cell [1][1].
                if (from == to || to.ordinal() <= 0) continue;
                
                // An index error here means the blend sheet has fewer rows or columns than the
                // rooms need; it is reported with the room pair that failed.
                try {
                    BLEND_REGIONS[from.ordinal()][to.ordinal() - 1] = tmpBlendRegions[from.ordinal()][to.ordinal() - 1];
                }
                catch (IndexOutOfBoundsException exc) {
                    exc.printStackTrace();
                    throw new RuntimeException("Error loading blend [" + from.name() + " -> " + to.name() + "]");
                }
            }
        }
        
        // build tile sheets
        for (final Room room : Room.values()) {
            try {
                // The path is the background folder, then "tiles/", then the room name and the png
                // extension; manager.get throws a GdxRuntimeException when that asset was not
                // loaded.
                TILE_TEXTURES[room.ordinal()] = manager.get(Const.Folder.background +
                                                            "tiles/" + room.name() + Extension.png, Texture.class);
                TILE_TEXTURES[room.ordinal()].setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            }
            catch (GdxRuntimeException exc) {
                exc.printStackTrace();
                throw new RuntimeException("Error loading tile sheet [" + room.name() + "]");
                
            }
        }
    }
    
    public static float visibleWidth() { return RIGHT_EDGE - LEFT_EDGE; }
    /**
     * On-screen size of one tile: the GUI scale times the 48-pixel source size.
     */
    public static float absoluteTileWidth() { return Gui.getScale() * TILE_W; }
    public static float absoluteTileHeight() { return Gui.getScale() * TILE_H; }
    
    /**
     * Walks back along the chain of previous screens while each screen renders the one under it,
     * and returns the first screen that is a Container. It returns null when the chain ends or
     * when a screen does not render its predecessor.
     */
    public static Container findTopRenderingContainer(ScreenManager.UIScreen screen) {
        while (screen != null) {
            if (screen instanceof Container) {
                return (Container) screen;
            }
            
            if (screen.renderPrev)
                screen = screen.prev;
            else
                break;
        }
        
        return null;
    }
    
    
    // MEMBERS
    private final Queue<Tile> tileQueue = new Queue<>();
    private boolean removeLeft = false;
    private boolean removeRight = false;
    private boolean generateRight = false;
    private Room currentRoom = Room.cages;
    private Room nextRoom = null;
    /**
     * Counts tiles added since the last rebuild, reset or resetTileCount.
     */
    private int tileCount = 0;
    
    /**
     * V0 is the speed a ramp starts from, V the current base speed, VF the ramp target and VMul a
     * multiplier; the effective speed is V * VMul.
     */
    private float V0 = 0f, V = 0f, VF = 0f, VMul = 1.f;
    private float percent = 0f, duration = 0f;
    private Interpolation interpolator = null;
    private boolean allowTransparency = false;
    
    
    // CTOR
    public Background()
    {
        rebuild(currentRoom);
        setScale(Gui.getScale());
        setBounds(0f, 0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        setZIndex(0);
    }
    
    public int tileCount() { return tileCount; }
    public void resetTileCount() { tileCount = 0; }
    
    public void setRules(boolean removeLeft,
                         boolean removeRight,
                         boolean generateRight)
    {
        this.removeLeft = removeLeft;
        this.removeRight = removeRight;
        this.generateRight = generateRight;
    }
    
    public float getSpeed() { return V * VMul; }
    public void setSpeed(float speed)
    {
        // A running ramp is not cancelled; it keeps interpolating between equal values until it
        // ends.
        V0 = V = VF = speed;
    }
    
    public void setSpeed(float speed, float duration, Interpolation interpolator)
    {
        if (duration < 0)
            throw new IllegalArgumentException("duration must be positive");
    
        // A target equal to the current one skips the ramp and snaps at once. A zero duration is
        // accepted: in act, delta / 0 makes percent infinite, so the ramp ends on the first frame.
        if (speed == VF) {
            setSpeed(speed);
            return;
        }
    
        this.duration = duration;
        this.interpolator = interpolator;
        percent = 0f;
        // The ramp starts from the current base speed. For example, V = 2 and setSpeed(6, 1):
        // after 0.5 s, smooth gives 0.5 and V = 2 + 0.5 * 4 = 4.
        V0 = V;
        VF = speed;
    }
    
    public void setSpeed(float speed, float duration)
    {
        if (duration <= 0f)
            setSpeed(speed);
        else
            setSpeed(speed, duration, Interpolation.smooth);
    }
    
    public float getBaseSpeed() { return V; }
    public float getSpeedMultiplier() { return VMul; }
    /**
     * Multipliers add up: starting from 1, two calls with 0.5 give 2.
     */
    public void addSpeedMultiplier(float multiplier) { VMul += multiplier; }
    public void clearSpeedMultiplier() { VMul = 1.f; }
    
    public void stop()
    {
        setSpeed(0);
        clearSpeedMultiplier();
    }
    
    public boolean isMovingRight()
    {
        // Zero speed counts as not moving right, so a stopped strip uses the left-moving anchoring
        // and removal rules.
        return getSpeed() > 0;
    }
    
    public enum SwapState { NONE, PENDING, CHANGED }
    
    public SwapState getSwapState()
    {
        // CHANGED when the newest tile is a blend tile; PENDING when a change is requested but no
        // blend tile has been added yet.
        if (tileQueue.size > 0 && tileQueue.last().to != null)
            return SwapState.CHANGED;
        else if (nextRoom != null)
            return SwapState.PENDING;
        else
            return SwapState.NONE;
    }
    
    /**
     * The duration is computed on the first act call, when the tiles have moved on from when the
     * action was created, and is then fixed. When moving right it uses the gap from the last
     * tile's x to the right edge; otherwise it uses the first tile's right edge. Needs at least
     * one tile.
     */
    public DelayAction waitForTileAlign()
    {
        return new DelayAction() {
            public boolean setDuration = false;
            protected boolean delegate(float delta)
            {
                if (!setDuration) {
                    float edge, x;
                    if (isMovingRight()) {
                        edge = RIGHT_EDGE;
                        x = tileQueue.last().getX();
                    } else {
                        edge = tileQueue.first().getX() + tileQueue.first().getWidth() * tileQueue.first().getScaleX();
                        x = 0;
                    }
                    
                    setDuration(Utils.findT(edge - x, Math.abs(getSpeed() * Gui.getScale())));
                    setDuration = true;
                }
                return super.delegate(delta);
            }
        };
    }

    
    /**
     * Places the tiles edge to edge, anchored at the last tile when moving right,
     * otherwise at the first tile.
     */
    private void linkTiles(boolean moveRight)
    {
        if (moveRight) {
            // Moving right anchors on the last tile and places each earlier tile to its left,
            // stopping at the first null entry.
            for (int n = tileQueue.size-1; n > 0; n--) {
                if (tileQueue.get(n-1) == null || tileQueue.get(n) == null)
                    break;
                
                // Neighbours overlap by one pixel. For example, a tile at x = 100 with width 48
                // and scale 2 puts the one before it at 100 - 96 + 1 = 5.
                tileQueue.get(n-1).setX(tileQueue.get(n).getX() - tileQueue.get(n-1).getWidth() * tileQueue.get(n - 1).getScaleX() + 1);
            }
        } else {
            for (int n = 1; n < tileQueue.size; n++) {
                if (tileQueue.get(n) == null || tileQueue.get(n-1) == null)
                    break;
                
                // Mirror of the above: each tile starts one pixel before the previous tile's
                // scaled right edge.
                tileQueue.get(n).setX(tileQueue.get(n-1).getX() + tileQueue.get(n-1).getWidth() * tileQueue.get(n - 1).getScaleX() - 1);
            }
        }
    }
    
    private void linkTiles()
    {
        linkTiles(isMovingRight());
    }
    
    public void addTile(Room from, Room to)
    {
        Tile tile = new Tile(from, to);
        tile.setY(0f);
        // This x only holds when moving right, where the new last tile is the anchor; when moving
        // left, linkTiles moves the new tile to follow the chain from the first tile.
        tile.setX(RIGHT_EDGE);
        tileQueue.addLast(tile);
        // The new tile must get the actor's scale before linkTiles, because every placement uses
        // width times scale.
        sizeChanged(); // refreshes tile scale
        linkTiles();
        
        tileCount += 1;
    }
    
    public void addTile(Room from) { addTile(from, null); }
    /**
     * While a change is pending, the generated tile is the blend from the current room to the next
     * one.
     */
    public void addTile() { addTile(currentRoom, getSwapState() == SwapState.PENDING ? nextRoom : null); }
    /**
     * Adds a blend tile when the room differs, then a plain tile of the new room, then makes that
     * room current, which also drops any pending change.
     */
    public void addRoom(Room room)
    {
        if (getCurrentRoom() != room)
            addTile(getCurrentRoom(), room);
        addTile(room);
        setRoom(room);
    }
    
    public void addRooms(Array<Room> rooms)
    {
        if (rooms == null || rooms.size <= 0)
            throw new IllegalArgumentException("room array cannot be empty");
        
        for (final Room room : rooms)
            addRoom(room);
    }
    
    /**
     * The span is inclusive on the left and exclusive on the right; x outside the whole strip
     * gives null. Needs a non-empty queue.
     */
    public Tile getTile(float x)
    {
        if (x < tileQueue.first().getX()
            || tileQueue.last().getX() + tileQueue.last().getWidth() * tileQueue.last().getScaleX() < x)
            return null;
        
        for (final Tile tile : tileQueue) {
            if (tile.getX() <= x && x < tile.getX() + tile.getWidth() * tile.getScaleX())
                return tile;
        }
        
        return null;
    }
    
    public Room getRoom(float x)
    {
        Tile tile = getTile(x);
        if (tile != null) return tile.from;
        
        // Points left of the strip take the first tile's room.
        if (x < tileQueue.first().getX())
            return tileQueue.first().from;
        
        // no tile covers x yet, so fall back to the current room
        return getCurrentRoom();
    }
    
    public Queue<Tile> getTiles() { return tileQueue; }
    /**
     * Multiplies the tile count by the tile width, so the one-pixel overlaps between tiles are not
     * subtracted.
     */
    public float getTotalWidth() { return tileQueue.size * absoluteTileWidth(); }
    public float getLeftEdgeX() { return tileQueue.first().getX(); }
    
    public void setRoom(Room room)
    {
        currentRoom = room;
        nextRoom = null;
    }
    
    /**
     * Only records the request and returns whether it was accepted. It refuses the first room, the
     * current room and any request while another is pending. The swap itself happens in scrollBy
     * when the blend tile is generated.
     */
    public boolean changeRoom(Room room)
    {
        if (room == Room.cages) {
            System.out.println("attempt to swap room failed [" + currentRoom.name() + " -> " + room.name() + "], that room is blocked from swapping to.");
            return false;
        }
        
        if (room == currentRoom) {
            System.out.println("attempt to swap room failed [" + currentRoom.name() + " -> " + room.name() + "], no need to swap to the room we're already in.");
            return false;
        }
            
        if (nextRoom != null) {
            System.out.println("attempt to swap room failed [" + currentRoom.name() + " -> " + room.name()
                               + "], already mid swap [" + currentRoom.name() + " -> " + nextRoom.name() + "].");
            return false;
        }
        
        nextRoom = room;
        return true;
    }
    
    public Room getCurrentRoom()
    {
        return currentRoom;
    }
    
    public void rebuild(Room room)
    {
        clearSpeedMultiplier();
        currentRoom = room;
        nextRoom = null;
        tileQueue.clear();
        // Enough tiles to cover the screen plus one, truncated to a byte. For example, a
        // 1920-pixel width at scale 2 gives 1920 / 96 + 1 = 21 tiles.
        for (byte n = 0; n < (byte) (visibleWidth() / absoluteTileWidth() + 1); n++) {
            // nextRoom was cleared above, so every tile here is a plain tile of the room.
            addTile();
        }
        // Anchors the strip on the edge it moves toward before chaining the other tiles from it.
        if (isMovingRight()) {
            tileQueue.last().setX(RIGHT_EDGE - tileQueue.last().getWidth() * tileQueue.last().getScaleX());
        } else {
            tileQueue.first().setX(LEFT_EDGE);
        }
        
        linkTiles();
        // Cleared because each addTile call above incremented the counter.
        tileCount = 0;
    }
    
    public void rebuild()
    {
        rebuild(currentRoom);
    }
    
    public void reset()
    {
        // clear also empties the tile queue through clearRooms, besides removing the actor's
        // actions and listeners.
        clear();
        currentRoom = Room.values()[0];
        nextRoom = null;
        setSpeed(0.f);
        tileCount = 0;
    }
    
    public void scrollBy(float offset)
    {
        // Moves every tile first; the edge checks below work on the new positions.
        for (int n = 0; n < tileQueue.size; n++)
            tileQueue.get(n).translateX(offset);
        
        // keep the tiles covering both screen edges, then drop tiles that left the screen
        if (tileQueue.last().getX() + tileQueue.last().getWidth() * tileQueue.last().getScaleX() < RIGHT_EDGE) {
            // With generation on, one tile is appended; if it is a blend tile, the pending room
            // becomes current. Without generation, the last tile is pinned to the right edge and
            // the chain is rebuilt leftward, so the strip stops scrolling at that end.
            if (generateRight) {
                addTile();
                if (getSwapState() == SwapState.CHANGED)
                    setRoom(nextRoom);
            } else {
                tileQueue.last().setX(RIGHT_EDGE - tileQueue.last().getWidth() * tileQueue.last().getScaleX());
                linkTiles(true);
            }
        }
        
        // Tiles are never generated on the left, so a gap there is closed by pinning the first
        // tile to the left edge and chaining the rest rightward.
        if (tileQueue.first().getX() > LEFT_EDGE) {
            tileQueue.first().setX(LEFT_EDGE);
            linkTiles(false);
        }
        
        // When moving right, removes tiles whose left edge is already past the right edge.
        if (isMovingRight() && removeRight) {
            while (tileQueue.size > 0 &&
                   tileQueue.last().getX() > RIGHT_EDGE)
            {
                tileQueue.removeLast();
            }
        }
        
        // When moving left, removes tiles whose right edge is fully past the left edge.
        if (!isMovingRight() && removeLeft) {
            while (tileQueue.size > 0 &&
                   tileQueue.first().getX() + tileQueue.first().getWidth() * tileQueue.first().getScaleX() < LEFT_EDGE)
            {
                tileQueue.removeFirst();
            }
        }
    }
    
    public void allowTransparency(boolean allow)
    { allowTransparency = allow; }
    
    // OVERRIDES
    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        setDebug(Config.drawDebug);
        for (int n = 0; n < tileQueue.size; n++) {
            Tile tile = tileQueue.get(n);
            float _x = tile.getX();
            float _y = tile.getY();
            // Draws at whole-pixel positions and then restores the fractional x, so small
            // per-frame offsets still add up while scrolling.
            tile.setPosition((int)_x, (int)_y);
            // Tiles are drawn fully opaque unless transparency is allowed; then they use the
            // actor's alpha times the parent alpha.
            tile.draw(batch, allowTransparency ? getColor().a * parentAlpha : 1.f);
            tile.setPosition(_x, _y);
        }
        super.draw(batch, parentAlpha);
    }
    
    @Override
    public void act(float delta)
    {
        super.act(delta);
        
        if (interpolator != null) {
            // percent grows by delta / duration; on reaching 1 the speed snaps to VF through
            // setSpeed and the ramp is cleared.
            percent += delta / duration;
            if (percent >= 1f) {
                interpolator = null;
                setSpeed(VF);
                duration = percent = 0f;
            } else {
                V = interpolator.apply(V0, VF, percent);
            }
        }
        // Copies the actor's scale onto every tile each frame, so a scale change reaches tiles
        // already in the queue.
        sizeChanged();
    
        // Offset in pixels: effective speed times delta times scale. For example, 30 * 0.016 * 2 =
        // 0.96.
        scrollBy(getSpeed() * delta * getScaleX());
    }

    @Override
    public void clear()
    {
        clearRooms();
        super.clear();
    }

    @Override
    protected void sizeChanged()
    {
        super.sizeChanged();
        for (Tile tile : tileQueue)
            tile.setScale(getScaleX(), getScaleY());
    }
    
    @Override
    public void drawDebug(ShapeRenderer renderer)
    {
        // Marks the left and right screen edges, inset by one pixel.
        renderer.line(1, 0, 1, absoluteTileHeight(), EDGE_COLOR, EDGE_COLOR);
        renderer.line(RIGHT_EDGE - 1, 0, RIGHT_EDGE - 1, absoluteTileHeight(), EDGE_COLOR, EDGE_COLOR);
        
        for (Tile tile : tileQueue) {
            renderer.rect(tile.getX(), 1, tile.getWidth() * tile.getScaleX(), tile.getHeight() * tile.getScaleY() - 2,
                          BORDER_COLOR, BORDER_COLOR, BORDER_COLOR, BORDER_COLOR);
        }
    
        final ShapeRenderer.ShapeType type = renderer.getCurrentType();
        renderer.set(ShapeRenderer.ShapeType.Filled);
        // Fills from x = 0 to the first tile's scaled right edge, then restores the renderer's
        // previous shape type.
        renderer.rect(0, 0, TILE_W * getScaleX() + getLeftEdgeX(), Gdx.graphics.getHeight(),
                      DELTA_COLOR, DELTA_COLOR, DELTA_COLOR, DELTA_COLOR);
        renderer.set(type);
        
        // render the direction of generate rules
        Color fillColor = renderer.getColor();
        final float y = Gdx.graphics.getHeight() / 2f;
        final float radius = Gui.buttonSize() * .25f / 2;
        final Skins.Colors colors = Skins.colors();
        
        // remove left side
        renderer.setColor(removeLeft ? colors.color_success : colors.color_fail);
        renderer.x(radius + Gui.sparsity(), y, radius);
        
        // remove right side
        renderer.setColor(removeRight ? colors.color_success : colors.color_fail);
        renderer.x(Gdx.graphics.getWidth() - radius - Gui.sparsity(), y, radius);
        
        // generate left side
        renderer.setColor(colors.color_fail);
        renderer.circle(radius + Gui.sparsity(), y, radius);
        
        // generate right side
        renderer.setColor(generateRight ? colors.color_success : colors.color_fail);
        renderer.circle(Gdx.graphics.getWidth() - radius - Gui.sparsity(), y, radius);
        
        renderer.setColor(fillColor);
    }
    
    public void clearRooms()
    {
        tileQueue.clear();
    }
    
    public interface Container
    {
        Background getBackground();
    }
    
    public final static class RoomChangeNotification extends NotificationManager.Notification
    {
        public RoomChangeNotification(Room newRoom)
        {
            super("Now entering: The " + Utils.plural(Utils.capitaliseFirst(newRoom.name())),
                  NotificationManager.Priority.Medium,
                  NotificationManager.ShowTime.Medium,
                  DialogManager.Transmission.Transmitter.info.getStyle());
            
            // Right-aligned notification; its sound plays when it is shown.
            setAlignment(Align.right);
        }
        
        @Override
        protected void onShow()
        {
            AudioManager.newSFXGame("new room").play();
        }
    }
    
    public static class Tile extends Sprite
    {
        public final Room from;
        public final Room to;
        
        Tile(Room from, Room to)
        {
            // A plain tile takes a 48-pixel column of its room's sheet, chosen by
            // Utils.randomizeWithProbability over the room's prob array; a blend tile takes the
            // cell for its room pair.
            if (to == null || to == from) {
                set(new Sprite(TILE_TEXTURES[from.ordinal()],
                               Utils.randomizeWithProbability(from.prob) * TILE_W,
                               0,
                               TILE_W,
                               TILE_H));
            } else {
                set(new Sprite(BLEND_REGIONS[from.ordinal()][to.ordinal() - 1]));
            }
            // A zero origin makes scaling grow from the bottom-left corner, which the width *
            // scale placement math relies on.
            setCenter(0, 0);
            setOrigin(0, 0);
            
            this.from = from;
            this.to = to;
        }
    
        @Override
        public String toString()
        {
            return "" + from + (to != null ? "->" + to : "" );
        }
    }
    
    // ENUMS
    // don't change the order, they map back to the atlases using indexes
    public enum Room
    {
        cages(new byte[]{ 1, 1, 1, 1 }),
        corridor(new byte[]{ }),
        greenhouse(new byte[]{ }),
        factory(new byte[]{ });
        
        /**
         * Weights handed to Utils.randomizeWithProbability when a plain tile picks its column.
         */
        final byte[] prob;
        Room(byte[] prob) { this.prob = prob; }
    }
}
