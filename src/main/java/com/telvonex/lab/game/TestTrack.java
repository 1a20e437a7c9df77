/*
 * Holds a playable track as an ordered list of levels, plus the player's progress through it:
 * lives left, the selected level, and how many levels from the start are completed. write and read
 * turn the track and its levels into XML; save writes that XML to a file in the levels folder
 * named after the title, and load reads it back, takes the title from the file name and then runs
 * fix. fix walks the levels in order, because each level's spawn room and spawn speed come from
 * the level before it. Progress is kept in a separate XML file, under an Internal catalog for the
 * editor or a Local catalog for play, keyed by track name. Triggers placed along each level run
 * their effects when trigger is called on them.
 */
package com.telvonex.lab.game;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.gdxutils.XMLSerializable;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.app.PermissionsManager;
import com.telvonex.lab.game.gamemodes.Custom;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.GenerationManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.telvonex.lab.game.screens.trackscreens.TrackEditorScreen;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public final class TestTrack implements XMLSerializable, Cloneable
{
    /**
     * Results of status(): WON is true, LOST is false and INCOMPLETE is null, so callers must test
     * with == or a null check, not by unboxing.
     */
    public static final Boolean WON = true;
    public static final Boolean LOST = false;
    public static final Boolean INCOMPLETE = null;
    public static final String UNNAMED = "unnamed";
    public static final String EMPTY = "";
    public static final String APPENDER = "_";

    /**
     * Messages from the latest fix() run; an empty array is what isValid() reports as valid.
     */
    private Array<String> errs = new Array<>();
    /**
     * Kept in play order; fix() gives each level the exit room and exit speed of the one before
     * it.
     */
    private ArrayList<Level> levels = new ArrayList<>();

    private String title, desc;
    private int versionNumber;
    private String sampleID;

    private Byte lives; // null = no lives system
    /**
     * status() treats 0 as a loss, but only when the lives system is on.
     */
    public byte currentLives;

    /**
     * currentLevel indexes levels; levelsCompleted counts a prefix of levels, so level i counts as
     * complete when i < levelsCompleted.
     */
    private byte currentLevel, levelsCompleted;

    /**
     * A new track starts with one life and a single level. That level has no predecessor, so its
     * fix gives it the cages room and a spawn speed of 25.
     */
    public TestTrack()
    {
        this.lives = 1;
        this.currentLives = getLives();
        this.title = null;
        this.desc = "";
        this.versionNumber = 1;
        this.sampleID = null;
        this.currentLevel = 0;
        this.levelsCompleted = 0;

        addLevel();
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public String toString()
    {
        return getTitle();
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    /**
     * Picks a random sample ID lazily when none is stored or the stored value is the text "null";
     * restart() clears it so the next call picks a fresh one.
     */
    public String getSampleID()
    {
        if (sampleID == null || sampleID.equals("null")) sampleID = Gamemode.getRandomSampleID();
        return sampleID;
    }

    public int getVersion()
    {
        return versionNumber;
    }

    /**
     * The guard stops versionNumber, an int, from wrapping to a negative value on the next
     * increment.
     */
    public void increaseVersion() throws IndexOutOfBoundsException
    {
        if (versionNumber >= Integer.MAX_VALUE) throw new IndexOutOfBoundsException("Version number reached max " +
                "(" + Integer.MAX_VALUE + ").\n\nHonestly, not sure what to say here.\nMan.");
        versionNumber++;
    }

    /**
     * Valid range for lives; setLives and fix() both use these bounds.
     */
    public static final byte MIN_LIVES = 1;
    public static final byte MAX_LIVES = 9;

    public boolean usesLives()
    {
        return lives != null;
    }

    /**
     * Gives 1 when the lives system is off, so the constructor and resetCurrentLives always get a
     * count of at least one.
     */
    public byte getLives()
    {
        return lives == null ? 1 : lives;
    }

    /**
     * Out-of-range values turn the lives system off rather than being clamped: setLives(0) or
     * setLives(10) stores null, so usesLives() becomes false.
     */
    public void setLives(byte lives)
    {
        if (lives < MIN_LIVES || MAX_LIVES < lives) this.lives = null;
        else this.lives = lives;
    }

    public void resetCurrentLives()
    {
        currentLives = lives == null ? 1 : lives;
    }

    public byte getCurrentLevelID()
    {
        return currentLevel;
    }

    public Level getLevel(byte level) throws IndexOutOfBoundsException
    {
        return levels.get(level);
    }

    public Level getCurrentLevel() throws IndexOutOfBoundsException
    {
        return getLevel(currentLevel);
    }

    public byte getLevelsCompleted()
    {
        return levelsCompleted;
    }

    /**
     * With no levels the index becomes 0. An index greater than the level count is lowered to the
     * count itself, so with 3 levels selectLevel(7) stores 3. Negative values are kept as given,
     * and fix() later moves an index at or past the end to the last level.
     */
    private TestTrack selectLevel(byte level) throws IndexOutOfBoundsException
    {
        if (levels.isEmpty()) level = 0;
        else if (level > levels.size()) level = (byte) levels.size();
        currentLevel = level;
        return this;
    }

    /**
     * Narrows to byte, so values above 127 wrap; for example 200 becomes -56 before the clamping
     * in the byte overload.
     */
    public TestTrack selectLevel(int level) throws IndexOutOfBoundsException
    {
        return selectLevel((byte) level);
    }

    /**
     * From the last of 3 levels (index 2) this selects index 3, and getCurrentLevel then throws
     * the IndexOutOfBoundsException declared here.
     */
    public Level nextLevel() throws IndexOutOfBoundsException
    {
        selectLevel((byte) (getCurrentLevelID() + 1));
        return getCurrentLevel();
    }

    /**
     * restart() clears the level's trigger hit flags before it is stored; the same instance is
     * returned.
     */
    private Level addLevel(Level l)
    {
        levels.add(l.restart());
        return l;
    }

    /**
     * Chains the new level from the current last level, so it spawns in that level's exit room
     * and, through Level.fix, starts at its exit speed.
     */
    public Level addLevel()
    {
        return addLevel(new Level(levels.isEmpty() ? null : levels.get(levels.size() - 1)));
    }

    /**
     * pos is a byte, so it widens to the int index overload of ArrayList.remove, not
     * remove(Object).
     */
    public void removeLevel(byte pos) throws IndexOutOfBoundsException
    {
        levels.remove(pos);
        // Selects the level before the removed one. Removing index 0, or removing the last
        // remaining level, gives clamp(-1, 0, ...) = 0.
        selectLevel((byte) MathUtils.clamp(pos - 1, 0, levels.size() - 1));
    }

    /**
     * With levelsCompleted = 2, positions 0 and 1 are complete and position 2 is not.
     */
    public boolean isLevelComplete(int pos)
    {
        return pos + 1 <= levelsCompleted;
    }

    /**
     * The first level is always open; any other opens once the one before it is complete. With
     * levelsCompleted = 2, positions 0, 1 and 2 are unlocked.
     */
    public boolean isLevelUnlocked(int pos)
    {
        return pos == 0 || isLevelComplete((byte) (pos - 1));
    }

    /**
     * Setting the count to the level count marks every level complete, which also makes
     * isComplete() true.
     */
    public void unlockAll()
    {
        this.levelsCompleted = (byte) levels.size();
    }

    public boolean isComplete()
    {
        return levelsCompleted == levels.size();
    }

    /**
     * The count never goes down: completing position 1 when 3 are done keeps 3. Completing
     * position 4 when 2 are done sets 5, which also marks positions 2 and 3 complete.
     */
    public void completeLevel(byte pos)
    {
        levelsCompleted = (byte) Math.max(levelsCompleted, pos + 1);
    }

    /**
     * Completion is reset along with the list, because the old count no longer matches the new
     * levels.
     */
    private void clearLevels()
    {
        levels.clear();
        levelsCompleted = 0;
    }

    public int size()
    {
        return levels.size();
    }

    /**
     * Gives true for an empty level list, since the loop finds no unbeatable level.
     */
    public boolean isBeatable()
    {
        for (int i = 0; i < levels.size(); i++)
            if (!levels.get(i).beatable) return false;
        return true;
    }

    /**
     * Lives are checked first, so losing the last life on a completed final level reports LOST
     * rather than WON.
     */
    public Boolean status()
    {
        if (usesLives() && currentLives == 0) return LOST;
        else if (getCurrentLevelID() == size() - 1 && isLevelComplete(getCurrentLevelID())) return WON;
        else return INCOMPLETE;
    }

    /**
     * levelsCompleted is kept, so levels unlocked earlier stay unlocked across restarts.
     */
    public TestTrack restart()
    {
        selectLevel(0);
        resetCurrentLives();
        sampleID = null;
        return this;
    }

    /**
     * Returns the live array, so changes made by callers show up in isValid().
     */
    public Array<String> errs()
    {
        return errs;
    }

    public boolean isValid()
    {
        return errs.size == 0;
    }

    /**
     * Repairs what it can without reporting it (null description, lives out of range, level index
     * past the end) and records what it cannot. Levels are fixed in order, so each one sees its
     * predecessor's already-fixed exit room and speed. Returns isValid().
     */
    public boolean fix()
    {
        errs.clear();

        desc = desc == null ? EMPTY : desc;
        // read() assigns lives without a range check, so it is clamped here: a stored 12 becomes 9
        // and a stored -3 becomes 1.
        if (lives != null) lives = (byte) MathUtils.clamp((short) lives, (short) MIN_LIVES, (short) MAX_LIVES);
        // An index at or past the end moves to the last level; with no levels selectLevel turns it
        // into 0.
        if (getCurrentLevelID() >= levels.size()) try
        {
            selectLevel(levels.size() - 1);
        }
        catch (IndexOutOfBoundsException e)
        {
            errs.add(e.toString());
        }

        if (title == null || title.equals(EMPTY)) errs.add("Track cannot be unnamed");

        if (levels.size() < 1) errs.add("Track must contain at least one level");
        else
        {
            // This check runs before level 0's own fix, which would replace a zero or negative
            // first-level speed with 25, so such a track is still reported invalid.
            if (levels.get(0).spawnSpeed <= 0) errs.add("Initial speed cannot be 0");
            for (int i = 0; i < levels.size(); i++) try
            {
                // A failing level adds one message prefixed with its 1-based number; the loop goes
                // on to check the levels after it.
                levels.get(i).fix(i == 0 ? null : levels.get(i - 1));
            }
            catch (Level.InvalidLevelException e)
            {
                errs.add("Error in level #" + (i + 1) + ":\n" + e.getMessage());
            }
        }

        return isValid();
    }

    /**
     * Deletes the track file from the local levels folder. Only when that succeeds is its entry
     * removed from the Local catalog of the progress file; the Internal catalog is left alone.
     * Errors while handling the progress file are logged, and true is still returned because the
     * track file itself is gone.
     */
    public static boolean delete(String title)
    {
        if (Const.Folder.levels.getChildHandle(title, Files.FileType.Local).delete())
        {
            FileHandle progress = Const.FileList.progress.getHandle(Files.FileType.Local);
            if (progress.exists())
            {
                Writer writer = null;
                try
                {
                    XmlReader.Element progressXML = new XmlReader()
                            .parse(progress.reader());
                    if (progressXML != null)
                    {
                        XmlReader.Element localXML = progressXML
                                .getChildByName(LOCAL_PROGRESS_ELEM);
                        if (localXML != null) for (XmlReader.Element te : localXML
                                .getChildrenByName(TRACK_ELEM))
                            if (title.equals(te.getAttribute("name", null)))
                            {
                                te.remove();
                                // The writer is opened only after an entry is removed, so the
                                // progress file is rewritten only when it changes; only the first
                                // matching entry is removed.
                                writer = progress.writer(false);
                                writer.write(progressXML.toString());
                                break;
                            }
                    }
                }
                catch (GdxRuntimeException | IOException e)
                {
                    System.err.println("failed to write to progress file");
                    e.printStackTrace();
                }
                finally
                {
                    if (writer != null) try
                    {
                        writer.close();
                    }
                    catch (IOException ignored) {}
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Written as the track's format attribute; load passes the stored value to every read method.
     */
    private static final int SAVE_FORMAT = 2;
    private static final String TRACK_ELEM = "Track";
    private static final String ROOT_PROGRESS_ELEM = "Progress";
    /**
     * Internal holds progress made in the editor and Local holds progress made in normal play; the
     * editor flag of saveProgress and loadProgress picks between them.
     */
    private static final String INTERNAL_PROGRESS_ELEM = "Internal",
            LOCAL_PROGRESS_ELEM = "Local";
    /**
     * Resolved once, when the class is first loaded.
     */
    private static final FileHandle progressFile = Const.FileList.progress.getHandle(Files.FileType.Local);

    /**
     * Reads the whole progress file, finds or creates the Track element with this title in the
     * chosen catalog, overwrites its attributes and writes the whole file back. Returns false only
     * when the file cannot be created or an IOException occurs.
     */
    public boolean saveProgress(boolean editor)
    {
        try
        {
            // A missing progress file is first created empty; false is returned if that creation
            // fails.
            if (!progressFile.exists() && !progressFile.file().createNewFile()) return false;

            XmlReader.Element progress = new XmlReader().parse(progressFile.reader());
            // A null parse result is replaced by a new Progress root, so the catalogs below can
            // always be added.
            if (progress == null) progress = new XmlReader.Element(ROOT_PROGRESS_ELEM, null);

            if (!progress.hasChild(INTERNAL_PROGRESS_ELEM))
                progress.addChild(new XmlReader.Element(INTERNAL_PROGRESS_ELEM, progress));
            if (!progress.hasChild(LOCAL_PROGRESS_ELEM))
                progress.addChild(new XmlReader.Element(LOCAL_PROGRESS_ELEM, progress));

            XmlReader.Element catalog = progress.getChildByName(
                    (editor ? INTERNAL_PROGRESS_ELEM : LOCAL_PROGRESS_ELEM));

            XmlReader.Element track = null;
            Array<XmlReader.Element> tracks = catalog.getChildrenByName(TRACK_ELEM);
            for (XmlReader.Element e : tracks)
                if (e.get("name").equals(getTitle()))
                {
                    track = e;
                    break;
                }

            if (track == null)
            {
                track = new XmlReader.Element(TRACK_ELEM, catalog);
                track.setAttribute("name", getTitle());
                catalog.addChild(track);
            }

            // Numbers are stored as decimal strings; loadProgress reads them back with
            // getIntAttribute.
            track.setAttribute("current_lives", currentLives + "");
            track.setAttribute("current_level", currentLevel + "");
            track.setAttribute("levels_completed", levelsCompleted + "");
            if (sampleID != null) track.setAttribute("sampleID", sampleID);

            // One bit per level, set when that level is beatable
            int beatable = 0;
            // Level i adds 2^i; for example, with levels 0 and 2 of 3 beatable the value is 1 + 4
            // = 5, binary 101.
            for (int i = 0; i < levels.size(); i++)
                if (levels.get(i).beatable)
                    beatable += Math.pow(2, i);

            System.out.println("hash: " + Integer.toBinaryString(beatable) + " [" + beatable + "]");
            track.setAttribute("beatable", "" + beatable);

            // Only play progress gets a hash of the saved track file. loadProgress restores the
            // beatable flags only when that hash still matches, so changing the file afterwards
            // drops them.
            if (!editor) track.setAttribute("hash", GdxUtils.hash(
                    Const.Folder.levels.getChildHandle(getTitle(), Files.FileType.Local)));

            // Overwrites the file with the full tree, including the catalogs and tracks not
            // touched here.
            progressFile.writeString(progress.toString(), false);

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves into the Local catalog.
     */
    public boolean saveProgress() { return saveProgress(false); }

    /**
     * Copies saved state onto this track from the entry whose name equals the title, so the title
     * must be set and non-null first. Attributes that are missing keep the current values, and
     * nothing changes when the file, catalog or entry is absent. Returns this for chaining.
     */
    public TestTrack loadProgress(boolean editor)
    {
        if (progressFile.exists())
        {
            XmlReader.Element progress = new XmlReader().parse(progressFile.reader());
            if (progress != null)
            {
                XmlReader.Element catalog = progress.getChildByName((editor ? INTERNAL_PROGRESS_ELEM :
                        LOCAL_PROGRESS_ELEM));
                if (catalog != null) for (XmlReader.Element track : catalog.getChildrenByName(TRACK_ELEM))
                    if (getTitle().equals(track.getAttribute("name", null)))
                    {
                        // When no count was saved, the track's full lives, or 1 without a lives
                        // system, is used.
                        currentLives = (byte) track.getIntAttribute("current_lives", getLives());
                        currentLevel = (byte) track.getIntAttribute("current_level", currentLevel);
                        levelsCompleted = (byte) track.getIntAttribute("levels_completed", levelsCompleted);
                        // sampleID becomes null when none was saved, so getSampleID picks a random
                        // one later.
                        sampleID = track.getAttribute("sampleID", null);

                        // Beatable flags are trusted only in play mode and only when the stored
                        // hash equals the current hash of the track file.
                        if (!editor && track.getAttribute("hash", "")
                                .equals(GdxUtils.hash(Const.Folder.levels.getChildHandle(getTitle(), Files.FileType.Local))))
                        {
                            String beatable = track.getAttribute("beatable", null);
                            try
                            {
                                int bits = Integer.parseInt(beatable);
                                // The bits are read back with Utils.getBit per level, using the
                                // layout saveProgress encodes. A value of 0 leaves every flag as
                                // it was.
                                if (bits > 0) for (byte i = 0; i < levels.size(); i++)
                                    levels.get(i).beatable = Utils.getBit(bits, i);
                            }
                            catch (NumberFormatException e)
                            {
                                // A non-numeric value sets all levels alike: "true" marks every
                                // level beatable. A missing attribute also lands here, because
                                // parseInt(null) throws NumberFormatException, and
                                // parseBoolean(null) gives false.
                                boolean fill = Boolean.parseBoolean(beatable);
                                for (Level l : levels) l.beatable = fill;
                            }
                        }

                        break;
                    }
            }
        }

        return this;
    }

    public TestTrack loadProgress() { return loadProgress(false); }

    /**
     * The title is not written; load takes it from the file name. beatable flags are not written
     * either; they live in the progress file.
     */
    @Override
    public void write(XmlWriter xml) throws IOException
    {
        xml.attribute("format", SAVE_FORMAT).attribute("ver", versionNumber)
                .attribute("desc", desc);
        // Left out when lives are off, so read() restores null when the attribute is absent.
        if (usesLives()) xml.attribute("lives", getLives());

        for (Level l : levels)
        {
            l.write(xml.element("level"));
            xml.pop();
        }
    }

    /**
     * Attributes that are missing keep their current values, except lives. Levels are rebuilt in
     * document order but not chained to each other here; a fix() call afterwards, as in load, sets
     * their spawn rooms and speeds.
     */
    @Override
    public void read(XmlReader.Element xml, long format)
    {
        setDesc(xml.getAttribute("desc", desc));
        versionNumber = xml.getIntAttribute("ver", versionNumber);

        // The narrowing cast means a stored 300 becomes 44; fix() then clamps it into range.
        if (xml.hasAttribute("lives")) lives = (byte) xml.getIntAttribute("lives");
        else lives = null;

        // Clears old levels and completion before adding the parsed ones.
        clearLevels();
        for (XmlReader.Element child : xml.getChildrenByName("level"))
        {
            Level newLevel = new Level();
            newLevel.read(child, format);
            addLevel(newLevel);
        }
    }

    /**
     * Saving to External storage needs the write permission; without it a
     * MissingPermissionsException is thrown before any file is touched. The target file is named
     * by the title under the levels folder.
     */
    private FileHandle save(Files.FileType fileType) throws IOException
    {
        if (fileType == Files.FileType.External
                && !LabRun.permManager.hasPermissions(PermissionsManager.Permission.WRITE_EXTERNAL))
            throw new PermissionsManager.MissingPermissionsException(LabRun.permManager,
                    PermissionsManager.Permission.WRITE_EXTERNAL);

        FileHandle out = Const.Folder.levels.getChildHandle(getTitle(), fileType);
        // The file is closed even when a write fails.
        try (Writer writer = out.writer(false))
        {
            XmlWriter xml = new XmlWriter(writer);
            // The root element is named adventure; write adds the track's attributes and level
            // children to it.
            this.write(xml.element("adventure"));
            xml.close();
        }
        return out;
    }

    public FileHandle save() throws IOException
    {
        return save(Files.FileType.Local);
    }

    public FileHandle export() throws IOException
    {
        return save(Files.FileType.External);
    }

    /**
     * Fills this track from the file and returns it. Problems found by fix() are left in errs
     * rather than thrown, so callers must check isValid().
     */
    public TestTrack load(FileHandle file) throws Exception
    {
        if (!file.exists()) throw new FileNotFoundException(file.path() + " doesn't exist");
        XmlReader.Element root = new XmlReader().parse(file.reader());
        // A file without a root element (empty or cut short) holds no track.
        if (root == null) throw new IOException(file.path() + " holds no track");
        // The title comes from the file name, and the format defaults to 0 when absent.
        this.setTitle(file.nameWithoutExtension());
        this.read(root, root.getIntAttribute("format", 0));
        this.fix();

        return this;
    }

    /**
     * The shallow copy shares nothing mutable with the original: errs and levels are new lists.
     * The levels are cloned one by one and added through addLevel, which also resets the hit flags
     * on the cloned triggers.
     */
    @Override
    public TestTrack clone() throws CloneNotSupportedException
    {
        TestTrack clone = (TestTrack) super.clone();
        clone.errs = new Array<>(errs);
        clone.levels = new ArrayList<>();
        for (Level l : levels) clone.addLevel(l.clone());
        return clone;
    }

    /**
     * A level is a run of room tiles with triggers and obstacles placed along it. fix(previous)
     * ties its start to the level before it.
     */
    public static final class Level implements XMLSerializable, Cloneable
    {
        /**
         * MIN_TILES is the smallest room count fix() allows. MAX_V is the highest spawn or trigger
         * speed that is accepted.
         */
        public static final byte MIN_TILES = 1;
        public static final float MAX_V = 99.0f;

        /**
         * Stored in the progress file by TestTrack.saveProgress, not by write() in the track file.
         */
        public boolean beatable = false;
        public float spawnSpeed = 0f;
        public boolean blendRooms = true;
        public boolean hasBots = false;
        public boolean showOverlay = true;
        public boolean suspendInputUntilStart = false;
        /**
         * One entry per tile, in order; write() stores consecutive runs of the same room.
         */
        private Array<Background.Room> rooms = new Array<>();
        private Array<Trigger> triggers = new Array<>();
        private Array<EntityManager.Obstacle> obstacles = new Array<>();

        /**
         * Set by fix() from the previous level's exit room, or to cages for the first level.
         */
        private Background.Room spawnRoom = null;

        /**
         * Runs fix so a new level starts with a spawn room, a spawn speed and at least one tile.
         * An InvalidLevelException here is ignored, leaving whatever fix had set before it threw.
         */
        Level(Level previous)
        {
            try
            {
                fix(previous);
            }
            catch (InvalidLevelException ignored) {}
        }

        public Level()
        {
            this(null);
        }

        public Array<Background.Room> getRooms()
        {
            return rooms;
        }

        public Array<Trigger> getTriggers()
        {
            return triggers;
        }

        /**
         * Returns a new array of the triggers whose class is c or a subclass of c, in list order.
         */
        @SuppressWarnings("unchecked")
        public <T extends Trigger> Array<T> getTriggers(final Class<T> c)
        {
            Array<T> array = new Array<>();
            for (Trigger t : triggers) if (c.isAssignableFrom(t.getClass())) array.add((T) t);
            return array;
        }

        public <T extends Trigger> void addTrigger(T t)
        {
            triggers.add(t);
        }

        /**
         * Removes by identity, not equals; returns whether the trigger was found.
         */
        public <T extends Trigger> boolean removeTrigger(T t)
        {
            return triggers.removeValue(t, true);
        }

        public Array<EntityManager.Obstacle> getObstacles()
        {
            return obstacles;
        }

        public <O extends EntityManager.Obstacle> void addObstacle(O o)
        {
            obstacles.add(o);
        }

        public <O extends EntityManager.Obstacle> boolean removeObstacle(O o)
        {
            return obstacles.removeValue(o, true);
        }

        /**
         * Counts one tile per room, plus one per change between consecutive rooms. With blending
         * on, the spawn room is compared with the first room.
         */
        public int tileCount()
        {
            if (rooms.size <= 0) return 0;
            // Example: spawn room C and rooms A, A, B give 3 + 1 (C to A) + 1 (A to B) = 5 with
            // blending on; with it off, the first comparison is A against A, giving 4.
            Background.Room lastRoom = blendRooms ? spawnRoom : rooms.first(), currentRoom = rooms.first();
            int count = rooms.size;
            // Each change between consecutive rooms adds a transition tile
            for (int i = 0; i < rooms.size; lastRoom = rooms.get(i++),
                    currentRoom = rooms.get(Math.min(i, rooms.size - 1)))
                if (lastRoom != currentRoom) count++;
            return count;
        }

        /**
         * With blending off, the level spawns in its own first room; with no rooms it falls back
         * to the stored spawn room.
         */
        public Background.Room spawnRoom()
        {
            return blendRooms || rooms.size == 0 ? spawnRoom : rooms.first();
        }

        /**
         * The next level's fix uses this as its spawn room.
         */
        public Background.Room exitRoom()
        {
            return rooms.size == 0 ? spawnRoom() : rooms.get(rooms.size - 1);
        }

        private float exitSpeed()
        {
            Array<ChangeSpeedTrigger> triggers = getTriggers(ChangeSpeedTrigger.class);
            // Replays the speed-change triggers in list order from the spawn speed: Add triggers
            // accumulate and Set triggers replace. With none, the level exits at its spawn speed.
            float speed = spawnSpeed;
            // Example: spawn 20, then Add 5, Set 30 and Add -10 give 25, 30 and 20, so the exit
            // speed is 20.
            for (ChangeSpeedTrigger t : triggers) speed = t.isAdd() ? speed + t.getVF() : t.getVF();
            return speed;
        }

        /**
         * Order matters: spawnRoom must be set first, because exitRoom() and the room-change check
         * rely on it, and rooms must be settled before the triggers are fixed, because a trigger
         * clamps its position to tileCount().
         */
        void fix(Level previous) throws InvalidLevelException
        {
            spawnRoom = previous == null ? Background.Room.cages : previous.exitRoom();
            // A non-finite speed throws. A speed of 0 or less, or above MAX_V, is replaced by 25
            // for the first level or by the previous level's exit speed; for example, a previous
            // exit of 40 turns a spawn speed of 0 into 40.
            if (!Utils.isFinite(spawnSpeed)) throw new InvalidLevelException("Spawn speed cannot be " + spawnSpeed);
            else if (spawnSpeed <= 0.0f || spawnSpeed > Level.MAX_V)
                spawnSpeed = previous == null ? 25.0f : previous.exitSpeed();
            // With no rooms, exitRoom() falls back to the spawn room, so an empty level gets
            // MIN_TILES copies of its spawn room.
            if (rooms.size < MIN_TILES) for (int i = 0; i < MIN_TILES; i++) rooms.add(exitRoom());
            // Cages may only follow cages, and the spawn room counts as the first "previous", so
            // once a level leaves cages it cannot return. Spawn cages with rooms cages, X, cages
            // throws on X to cages.
            Background.Room prev = spawnRoom, current = rooms.first();
            for (int i = 0; i < rooms.size; prev = rooms.get(i++),
                    current = rooms.get(Math.min(i, rooms.size - 1)))
                if (prev != Background.Room.cages && current == Background.Room.cages)
                    throw new InvalidLevelException("Illegal room change from " + "\"" + prev + "\" to \"" +
                            current + "\"");
            // Triggers are fixed in list order; the first failure stops the loop and is reported
            // with the trigger's type and position.
            for (int i = 0; i < triggers.size; i++) try
            {
                triggers.get(i).fix(this);
            }
            catch (Level.InvalidTriggerException e)
            {
                throw new InvalidLevelException("Bad trigger [" + e.t.type + "] at " + e.t.getM() +
                        Stats.Measure.distance + ":\n" + e.getLocalizedMessage());
            }
        }

        /**
         * Clearing hit lets every trigger run again on a new attempt.
         */
        public Level restart()
        {
            for (Trigger t : triggers) t.hit = false;
            return this;
        }

        /**
         * Attributes that are missing keep the current values. Tiles are stored as comma-separated
         * "ordinal:count" runs, so "0:3,2:1," gives three rooms with ordinal 0 and then one with
         * ordinal 2.
         */
        @Override
        public void read(XmlReader.Element xml, long format)
        {
            spawnSpeed = xml.getFloatAttribute("spawn_speed", spawnSpeed);
            blendRooms = xml.getBooleanAttribute("blend_room", blendRooms);
            hasBots = xml.getBooleanAttribute("has_bots", hasBots);
            showOverlay = xml.getBooleanAttribute("show_overlay", showOverlay);
            suspendInputUntilStart = xml.getBooleanAttribute("suspend_until_start",
                    suspendInputUntilStart);

            rooms.clear();

            // split drops the trailing empty piece after the last comma. An empty attribute still
            // yields one "" piece, which fails to parse and leaves rooms empty for fix to fill.
            split:
            for (String room : xml.getAttribute("tiles", "").split(","))
            {
                String[] roomSplit = room.split(":", 2);

                try
                {
                    Background.Room type = Background.Room.values()[Integer.parseInt(roomSplit[0])];
                    int amount = Integer.parseInt(roomSplit[1]);

                    for (int i = 0; i < amount; i++) rooms.add(type);
                }
                catch (IndexOutOfBoundsException | NumberFormatException e)
                {
                    System.err.println(e);
                    // One bad run, such as an unknown ordinal or a missing count, discards every
                    // room read so far.
                    rooms.clear();
                    break split;
                }
            }

            triggers.clear();
            // Triggers are taken from a Triggers child when there is one, otherwise directly from
            // the level element.
            for (XmlReader.Element trigger : (xml.hasChild("Triggers") ? xml.getChildByName("Triggers") : xml)
                    .getChildrenByName("trigger"))
                try
                {
                    // Built by reflection from the type's class. An unknown type or a failed
                    // construction is logged and that trigger is skipped. The position m is set
                    // before the subclass reads its own fields.
                    Trigger newT = TriggerType.valueOf(trigger.getAttribute("type")).tClass.newInstance();
                    newT.setM(trigger.getFloatAttribute("m", newT.getM()));
                    newT.read(trigger, format);
                    addTrigger(newT);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            obstacles.clear();
            // Obstacles are read only from an Obstacles child; a failing entry is logged and
            // skipped.
            if (xml.hasChild("Obstacles")) for (XmlReader.Element obstacle : xml.getChildByName(
                    "Obstacles").getChildrenByName("obstacle"))
                try
                {
                    EntityManager.Obstacle newO = EntityManager.Obstacle.ObstacleType
                            .valueOf(obstacle.getAttribute("type")).eDesc.eClass.newInstance();
                    newO.read(obstacle, format);
                    addObstacle(newO);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }

        @Override
        public void write(XmlWriter xml) throws IOException
        {
            xml.attribute("spawn_speed", spawnSpeed).attribute("blend_room", blendRooms).attribute("has_bots", hasBots)
                    .attribute("show_overlay", showOverlay).attribute("suspend_until_start",
                    suspendInputUntilStart);

            StringBuilder tilesAttribute = new StringBuilder();

            // Run-length encodes rooms as the inverse of read(): rooms with ordinals 1, 1, 4 give
            // "1:2,4:1,". A run ends when the next room differs or the list ends.
            for (int i = 0, count = 0; i < rooms.size; )
            {
                count++;
                if (i + 1 >= rooms.size || rooms.get(i) != rooms.get(i + 1))
                {
                    tilesAttribute.append(rooms.get(i).ordinal()).append(":").append(count).append(",");
                    count = 0;
                }
                i++;
            }

            xml.attribute("tiles", tilesAttribute.toString());

            // Triggers are grouped under a Triggers element, which read() looks for first.
            xml.element("Triggers");
            for (Trigger trigger : triggers)
            {
                XmlWriter triggerXML = xml.element("trigger");
                // The type is written by its constant name (toString is the display name) and
                // read back with valueOf, so renaming a TriggerType constant breaks saved tracks.
                triggerXML.attribute("m", trigger.trigger_m).attribute("type", trigger.type.name());
                trigger.write(triggerXML);
                triggerXML.pop();
            }
            xml.pop();

            xml.element("Obstacles");
            for (EntityManager.Obstacle obstacle : obstacles)
            {
                XmlWriter obstacleXML = xml.element("obstacle");
                obstacleXML.attribute("type", obstacle.oType);
                obstacle.write(obstacleXML);
                obstacleXML.pop();
            }
            xml.pop();
        }

        /**
         * Rooms and obstacles go into new arrays, but the obstacle objects are shared with the
         * original; triggers are cloned one by one.
         */
        @Override
        protected Level clone() throws CloneNotSupportedException
        {
            Level clone = (Level) super.clone();
            clone.rooms = new Array<>(this.rooms);
            clone.obstacles = new Array<>(this.obstacles);
            clone.triggers = new Array<>();
            for (Trigger t : this.triggers) clone.triggers.add(t.clone());
            return clone;
        }

        /**
         * Base class for events placed at a distance along a level. hit records that trigger() has
         * run, and Level.restart clears it.
         */
        public static abstract class Trigger implements XMLSerializable, Comparable<Trigger>, Cloneable
        {
            /**
             * The position along the level, in tile-width units from Background; kept within the
             * level's length by fix.
             */
            float trigger_m = 0;
            private boolean hit = false;
            public final TriggerType type;

            protected Trigger(TriggerType t)
            {
                this.type = t;
            }

            /**
             * Subclasses check their own fields first and then call this. A non-finite position
             * throws; any other position is clamped between 0 and the tile width times
             * tileCount().
             */
            boolean fix(Level level) throws InvalidTriggerException
            {
                if (!Utils.isFinite(trigger_m))
                    throw new InvalidTriggerException(this, "Trigger position cannot be " + trigger_m);
                trigger_m = MathUtils.clamp(trigger_m, 0, Background.absoluteTileWidth() * level.tileCount());
                return true;
            }

            public final boolean wasHit()
            {
                return hit;
            }

            public final float getM()
            {
                return trigger_m;
            }

            public final void setM(float m)
            {
                this.trigger_m = m;
            }

            /**
             * Subclasses carry out their effect and call this to set hit.
             */
            public void trigger(Custom game)
            {
                hit = true;
            }

            /**
             * The difference is truncated toward zero, so positions less than 1 apart compare
             * equal: 3.7 against 3.2 gives 0.
             */
            @Override
            public final int compareTo(Trigger o)
            {
                return (int) (this.trigger_m - o.trigger_m);
            }

            /**
             * A field-by-field copy; subclasses with mutable fields copy them in their own
             * override.
             */
            @Override
            public Trigger clone() throws CloneNotSupportedException
            {
                return (Trigger) super.clone();
            }
        }

        /**
         * Opens a dialog showing its list of transmissions when triggered.
         */
        public static final class DialogTrigger extends Trigger
        {
            public Array<DialogManager.Transmission> broadcast = new Array<>();

            public DialogTrigger()
            {
                super(TriggerType.dialog);
            }

            @Override
            boolean fix(Level level) throws InvalidTriggerException
            {
                // A dialog with no transmissions is rejected before the position check.
                if (broadcast.size == 0) throw new InvalidTriggerException(this, "Dialog can't be empty");
                return super.fix(level);
            }

            @Override
            public void read(XmlReader.Element xml, long format)
            {
                broadcast.clear();
                broadcast.addAll(DialogManager.Transmission.readFromXML(xml));
            }

            @Override
            public void write(XmlWriter xml) throws IOException
            {
                DialogManager.Transmission.writeToXML(xml, broadcast);
            }

            @Override
            public void trigger(Custom game)
            {
                DialogManager.open(broadcast);
                super.trigger(game);
            }

            /**
             * Each transmission is rebuilt from its parts, so the clone's list shares no
             * Transmission objects with the original.
             */
            @Override
            public DialogTrigger clone() throws CloneNotSupportedException
            {
                DialogTrigger clone = (DialogTrigger) super.clone();
                clone.broadcast = new Array<>();
                for (DialogManager.Transmission t : this.broadcast)
                    clone.broadcast.add(new DialogManager.Transmission(t.transmitter, t.expression, t.text));
                return clone;
            }
        }

        /**
         * Adds the entities that GenerationManager generates for a pattern, size and optional room
         * variant.
         */
        public static final class EntityPatternTrigger extends Trigger
        {
            /**
             * Defaults are the first pattern, size 1 and no variant.
             */
            private GenerationManager.Pattern pattern = GenerationManager.Pattern.values()[0];
            private byte size = 1;
            private Background.Room variant = null;

            public EntityPatternTrigger()
            {
                super(TriggerType.entityPattern);
            }

            public GenerationManager.Pattern getPattern()
            {
                return pattern;
            }

            /**
             * null is ignored, keeping the current pattern; the stored size is not capped again.
             */
            public void setPattern(GenerationManager.Pattern pattern)
            {
                if (pattern != null) this.pattern = pattern;
            }

            public byte getSize()
            {
                return size;
            }

            /**
             * Capped at the current pattern's max_size, with no lower bound, so set the pattern
             * first.
             */
            public void setSize(byte size)
            {
                this.size = (byte) Math.min(size, pattern.max_size);
            }

            public Background.Room getVariant()
            {
                return variant;
            }

            public void setVariant(Background.Room variant)
            {
                this.variant = variant;
            }

            /**
             * A null variant is accepted; the cages variant is rejected.
             */
            @Override
            boolean fix(Level level) throws InvalidTriggerException
            {
                Background.Room variant = getVariant();
                if (variant == Background.Room.cages)
                    throw new InvalidTriggerException(this, "No variant exists for \"" + variant.name()
                            + "\"");
                return super.fix(level);
            }

            @Override
            public void write(XmlWriter xml) throws IOException
            {
                // Writes a Pattern child with name and size, and adds entity_variant only when a
                // variant is set.
                xml.element("Pattern").attribute("name", pattern.name()).attribute("size", size);
                if (variant != null) xml.attribute("entity_variant", variant.name());
                xml.pop();
            }

            @Override
            public void read(XmlReader.Element xml, long format)
            {
                // An unknown pattern name keeps the current pattern, and an unknown variant keeps
                // the current variant.
                XmlReader.Element pattern = xml.getChildByName("Pattern");
                try
                {
                    setPattern(GenerationManager.Pattern.valueOf(pattern.getAttribute("name", EMPTY)));
                }
                catch (IllegalArgumentException ignored) {}
                // The size is applied after the pattern, so it is capped by the max_size of the
                // pattern read.
                setSize((byte) pattern.getIntAttribute("size", getSize()));
                if (pattern.hasAttribute("entity_variant")) try
                {
                    setVariant(Background.Room.valueOf(pattern.getAttribute("entity_variant", EMPTY)));
                }
                catch (IllegalArgumentException ignored) {}
            }

            @Override
            public void trigger(Custom game)
            {
                EntityManager.add(GenerationManager.generate(pattern, size, variant));
                super.trigger(game);
            }
        }

        /**
         * Changes the background speed over a duration, either to a set value or by an amount
         * added to the base speed.
         */
        public static final class ChangeSpeedTrigger extends Trigger
        {
            /**
             * In Set mode VF is the target value, in Add mode it is the amount added.
             */
            private float VF = 0;
            private float duration = 1f;
            private boolean add = false;

            public ChangeSpeedTrigger()
            {
                super(TriggerType.changeSpeed);
            }

            public float getVF()
            {
                return VF;
            }

            public void setVF(float vf)
            {
                this.VF = vf;
            }

            public float getDuration()
            {
                return duration;
            }

            public void setDuration(float duration)
            {
                this.duration = duration;
            }

            public boolean isAdd()
            {
                return add;
            }

            public void setAdd(boolean add)
            {
                this.add = add;
            }

            /**
             * The child's name, Set or Add, records the mode; read() uses it to restore add.
             */
            @Override
            public void write(XmlWriter xml) throws IOException
            {
                xml.element(add ? "Add" : "Set")
                        .attribute("VF", VF).attribute("duration", duration).pop();
            }

            /**
             * Set wins when both children exist. When neither exists, the values stay as they are
             * and add is false. Non-finite values are ignored, keeping the previous ones.
             */
            @Override
            public void read(XmlReader.Element xml, long format)
            {
                add = false;
                XmlReader.Element properties = xml.getChildByName("Set");
                if (properties == null)
                {
                    if ((properties = xml.getChildByName("Add")) == null) return;
                    add = true;
                }

                try
                {
                    // Math.max(0, NaN) is NaN, so a NaN duration is then dropped by the check
                    // below, while a negative one becomes 0.
                    float vf, dur = Math.max(0, properties.getFloatAttribute("duration", duration));
                    if (!Float.isNaN(vf = properties.getFloatAttribute("VF", VF)) && !Float.isInfinite(vf))
                        VF = vf;
                    if (!Float.isNaN(dur) && !Float.isInfinite(dur)) duration = dur;
                }
                catch (GdxRuntimeException e)
                {
                    e.printStackTrace();
                }
            }

            /**
             * The value given to the background is negated: in Add mode it is the base speed plus
             * -VF, so VF 5 gives the base speed minus 5.
             */
            @Override
            public void trigger(Custom game)
            {
                Gamemode.current().background.setSpeed(add ? Gamemode.current().background.getBaseSpeed() +
                        -VF : -VF, duration);
                super.trigger(game);
            }

            /**
             * Checks the level's whole speed sequence, not only this trigger. Every
             * ChangeSpeedTrigger is replayed in list order from the spawn speed, and any step at 0
             * or below or above MAX_V throws: spawn 20, Set 50, Add 60 reaches 110 and fails.
             */
            @Override
            boolean fix(Level level) throws InvalidTriggerException
            {
                if (!Utils.isFinite(duration))
                    throw new InvalidTriggerException(this, "Duration cannot be " + duration);
                else if (!Utils.isFinite(VF))
                    throw new InvalidTriggerException(this, "Speed cannot be " + VF);

                // A negative duration becomes positive here, unlike read(), which raises it to 0.
                duration = Math.abs(duration);
                float speed = level.spawnSpeed;

                // Because every ChangeSpeedTrigger replays the full list, whichever of them
                // Level.fix checks first raises the error.
                for (Trigger t : level.getTriggers()) if (t instanceof ChangeSpeedTrigger)
                    if ((speed = ((ChangeSpeedTrigger) t).isAdd() ? speed + ((ChangeSpeedTrigger) t)
                            .getVF() : ((ChangeSpeedTrigger) t).getVF()) <= 0 ||
                            speed > Level.MAX_V) throw new InvalidTriggerException(this, speed <= 0 ?
                            "Speed must always be more than zero" : "Speed must not exceed max speed (" +
                                    Level.MAX_V + ")");

                return super.fix(level);
            }
        }

        /**
         * Starts an audio track when triggered. The track is stored by its ordinal in a Track
         * child's id attribute, so reordering AudioManager.Track constants changes what saved ids
         * mean.
         */
        public static final class ChangeTrackTrigger extends Trigger
        {
            AudioManager.Track track = AudioManager.Track.run;

            public ChangeTrackTrigger()
            {
                super(TriggerType.changeTrack);
            }

            public AudioManager.Track getTrack()
            {
                return track;
            }

            public void setTrack(AudioManager.Track track)
            {
                this.track = track;
            }

            @Override
            public void trigger(Custom game)
            {
                super.trigger(game);
                AudioManager.playTrack(this.track, false);
            }

            @Override
            public void read(XmlReader.Element xml, long format)
            {
                try
                {
                    // Any failure, such as a missing child or id or an id out of range, sets the
                    // track to null; write() then leaves out the id, so reading it again gives
                    // null again.
                    track = AudioManager.Track.values()[xml.getChildByName("Track").getIntAttribute("id")];
                }
                catch (Exception e)
                {
                    track = null;
                }
            }

            @Override
            public void write(XmlWriter xml) throws IOException
            {
                xml.element("Track");
                if (track != null) xml.attribute("id", track.ordinal());
                xml.pop();
            }
        }

        /**
         * Shows a notification with its own text, priority, display time and label style when
         * triggered.
         */
        public static final class NotificationTrigger extends Trigger
        {
            String text = EMPTY;
            NotificationManager.Priority priority = NotificationManager.Priority.Low;
            NotificationManager.ShowTime showTime = NotificationManager.ShowTime.Medium;
            /**
             * Each new trigger takes its default style from Gui.instance().
             */
            Label.LabelStyle style = Gui.instance().labelStyles.notesBodyStyle;

            public NotificationTrigger()
            {
                super(TriggerType.notification);
            }

            public String getText()
            {
                return text;
            }

            public void setText(String text)
            {
                this.text = text;
            }

            public NotificationManager.Priority getPriority()
            {
                return priority;
            }

            public void setPriority(NotificationManager.Priority priority)
            {
                this.priority = priority;
            }

            public NotificationManager.ShowTime getShowTime()
            {
                return showTime;
            }

            public void setShowTime(NotificationManager.ShowTime showTime)
            {
                this.showTime = showTime;
            }

            public Label.LabelStyle getStyle()
            {
                return style;
            }

            /**
             * Each field is read on its own, and a missing or unknown value keeps the current one.
             */
            @Override
            public void read(XmlReader.Element xml, long format)
            {
                XmlReader.Element notification = xml.getChildByName("Notification");
                try {text = notification.getAttribute("text");} catch (RuntimeException ignored) {}
                try
                {
                    priority = NotificationManager.Priority.valueOf(notification.getAttribute("priority"));
                }
                catch (GdxRuntimeException | IllegalArgumentException ignored) {}
                try
                {
                    showTime = NotificationManager.ShowTime.valueOf(notification.getAttribute("showTime"));
                }
                catch (GdxRuntimeException | IllegalArgumentException ignored) {}
                try
                {
                    // The style is looked up in the skin by the name write() stores.
                    style = Gui.skin().get(notification.getAttribute("style"),
                            Label.LabelStyle.class);
                }
                catch (GdxRuntimeException | IllegalArgumentException ignored) {}
            }

            @Override
            public void write(XmlWriter xml) throws IOException
            {
                // Ampersands and double quotes are escaped here before the text is written. The
                // style is saved by its skin name, found with Gui.skin().find.
                xml.element("Notification")
                        .attribute("text", text.replace("&", "&amp;").replace("\"", "&quot;"))
                        .attribute("priority", priority)
                        .attribute("showTime", showTime)
                        .attribute("style", Gui.skin().find(style))
                        .pop();
            }

            @Override
            public void trigger(Custom game)
            {
                NotificationManager.show(new NotificationManager.Notification(text, priority, showTime, style));
                super.trigger(game);
            }

            /**
             * Empty text is rejected before the position check.
             */
            @Override
            boolean fix(Level level) throws InvalidTriggerException
            {
                if (text.equals(EMPTY))
                    throw new InvalidTriggerException(this, "Notification must have text");
                return super.fix(level);
            }
        }

        /**
         * Carries the failing trigger so Level.fix can name its type and position in the message.
         */
        static class InvalidTriggerException extends Exception
        {
            final Trigger t;

            InvalidTriggerException(Level.Trigger t, String msg)
            {
                super(msg);
                this.t = t;
            }
        }

        /**
         * TestTrack.fix adds this message to errs, prefixed with the level number.
         */
        static class InvalidLevelException extends Exception
        {
            public InvalidLevelException(String msg)
            {
                super(msg);
            }
        }

        /**
         * Pairs each trigger class with its editor label class. Level.read builds a trigger with
         * tClass.newInstance(), which needs a public no-argument constructor. Saved tracks refer
         * to these constants by name().
         */
        public enum TriggerType
        {
            entityPattern(EntityPatternTrigger.class, TrackEditorScreen.EntityPatternTriggerLabel.class),
            dialog(DialogTrigger.class, TrackEditorScreen.DialogTriggerLabel.class),
            changeSpeed(ChangeSpeedTrigger.class, TrackEditorScreen.ChangeSpeedTriggerLabel.class),
            changeTrack(ChangeTrackTrigger.class, TrackEditorScreen.ChangeTrackTriggerLabel.class),
            notification(NotificationTrigger.class, TrackEditorScreen.NotificationTriggerLabel.class);

            public final Class<? extends Trigger> tClass;
            public final Class<? extends TrackEditorScreen.TriggerLabel> lClass;
            private final String toString;

            TriggerType(Class<? extends Trigger> tClass, Class<? extends TrackEditorScreen.TriggerLabel> lClass)
            {
                this.tClass = tClass;
                this.lClass = lClass;
                // The display name is built from the constant name with splitCamelCase and
                // capitaliseFirst.
                this.toString = Utils.capitaliseFirst(Utils.splitCamelCase(this.name(), " "));
            }

            @Override
            public String toString()
            {
                return toString;
            }
        }
    }
}
