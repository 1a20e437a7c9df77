/*
 * Keeps an adventure as an ordered list of levels and tracks the player's progress through it: the
 * selected level and the remaining lives. It reads and writes the adventure as XML with libGDX
 * XmlReader and XmlWriter. Loading parses the file, rebuilds each level with its triggers, then
 * calls fix, which fills in defaults and validates. Each level's fix receives the previous level,
 * so tile count, spawn speed and spawn room carry forward in list order. Triggers are built by
 * reflection from the type name stored in the file. Each one writes and reads its own child
 * element, runs its effect in trigger(), and then records that it was hit.
 */
package com.telvonex.lab.game;

import android.support.annotation.NonNull;

import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.NotificationManager;
import com.telvonex.lab.game.managers.PatternManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.DialogueScreen;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A Story is filled by load, and it must pass fix before save will write anything. Progress fields
 * (currentLevel, currentLives) sit beside the level definitions and are saved with them.
 */
public final class Story {

    /**
     * UNNAMED is both the default title and a value that fix rejects, so a story titled "unnamed"
     * can never be saved.
     */
    private static final String UNNAMED = "unnamed", EMPTY = "";

    //should always be >= 1
    private static final byte MINIMUM_LIVES = 1;

    private String title = UNNAMED;
    private String desc = EMPTY;
    /**
     * Written as "ver". When the attribute is absent, load reads 0, not this field's default of 1.
     */
    private int versionNumber = 1;

    /**
     * Tri-state result of status(): null means still in progress. Compare these values with == or
     * a null check, because unboxing INCOMPLETE throws NullPointerException.
     */
    public static final Boolean
        INCOMPLETE = null,
            WON = true,
            LOST = false;

    //max lives for any given level
    private byte lives = MINIMUM_LIVES;

    /**
     * List order is play order. The fix of each level reads the level before it.
     */
    private final ArrayList<Level> levels = new ArrayList<>();

    /**
     * save requires this to be true as well as fix passing.
     */
    private boolean beatable = true;

    /**
     * Index into levels. It is stored as a byte, so only indices 0 to 127 can be represented.
     */
    private byte currentLevel = 0;

    //current amount of lives of player
    public byte currentLives = lives;

    /** @return false when nothing was written: the story is not valid, or the write failed. */
    private boolean save(Files.FileType location){
        // Declared outside the try so that finally can close the underlying writer, even if
        // building the XmlWriter or writing an element throws.
        Writer file = null;
        try {
            // fix runs first; it normalises the fields and validates the story. If it fails, the
            // method writes nothing and returns false.
            if (fix() && beatable){

                // writer(false) overwrites any existing file of the same name instead of appending
                // to it. The file is closed below even when a write fails.
                final XmlWriter writer = new XmlWriter(file = Gdx.files.getFileHandle(Const.FolderPath.adventures + title + Const.FolderPath.adventures.extension, location).writer(false));

                // The title is not stored as an attribute. It becomes the file name, and load
                // reads it back from there.
                writer.element("adventure")
                        .attribute("ver", versionNumber)
                        .attribute("desc", desc)
                        .attribute("lives", lives)
                        .attribute("current_lives", currentLives);

                // Each Level.save puts its attributes and triggers on the level element just
                // opened, then pops that element itself.
                for (Level l : levels)
                    l.save(writer.element("level"));

                // XmlWriter.close pops the still-open adventure element before closing the writer.
                // The later closeQuietly then acts on an already closed stream.
                writer.close();
                return true;
            }
        } catch (IOException | GdxRuntimeException e) {
            // A failure is only logged, and the method falls through to return false.
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(file);
        }
        return false;
    }

    /** To local storage. @return whether the story was written. **/
    public boolean save() {
        return save(Files.FileType.Local);
    }

    /** To external storage. @return whether the story was written. **/
    public boolean export() {
        return save(Files.FileType.External);
    }

    /**If loadProgress is true, current lives of player will also be loaded.*/
    public Story load(FileHandle adventureFile, boolean loadProgress) {

        try {

            // The whole file is parsed into a tree before any field changes. A parse failure
            // therefore leaves the story as it was.
            final XmlReader.Element adventureElem = new XmlReader().parse(adventureFile.reader());

            // The title comes from the file name, so a file named cave with any extension loads
            // with the title "cave".
            setTitle(adventureFile.nameWithoutExtension());
            setDesc(adventureElem.getAttribute("desc", EMPTY));
            versionNumber = adventureElem.getIntAttribute("ver", 0);
            // The byte cast wraps large values: 200 becomes -56, which fix then raises to
            // MINIMUM_LIVES. A value of 0 is raised to 1 in the same way.
            lives = (byte) adventureElem.getIntAttribute("lives", MINIMUM_LIVES);

            // Without clearing first, loading into a story that is already in use would append to
            // its old levels.
            clearLevels();

            // addLevel runs restart and fix for every level, so the story is revalidated after
            // each addition. Each new level inherits from the previous one already in the list.
            for (XmlReader.Element le : adventureElem.getChildrenByName("level"))
                addLevel(new Level(le));

            // This if has no braces and governs only the assignment below the comment block. When
            // the attribute is absent, current_lives falls back to the loaded lives.
            if (loadProgress)

                /*minimum of 1 lives is taken care of in Story#fix*/
                currentLives = (byte) adventureElem.getIntAttribute("current_lives", lives);

            // The return value is ignored: an invalid story is still returned, and its problems
            // are only printed.
            fix();

        } catch (IOException | ExceptionInInitializerError e) {
            // After a failure, the story is returned filled only up to the point where reading
            // stopped.
            e.printStackTrace();
        }

        return this;
    }

    public Story load(final String fileName, Files.FileType location){
        // Progress is loaded from every location except External, so importing an exported story
        // starts with the default current lives.
        return load(Gdx.files.getFileHandle(Const.FolderPath.adventures.getPath() + fileName + Const.FolderPath.adventures.extension, location), location != Files.FileType.External);
    }

    /**
     * Replaces null title and description and out-of-range lives, then checks the title and the
     * level count. It then fixes the levels in list order. It returns false at the first invalid
     * level, and the levels after it are left unfixed.
     */
    private boolean fix() {

        boolean valid = true;

        title = title == null ? UNNAMED : title;
        desc = desc == null ? EMPTY : desc;
        lives = lives < 1 ? MINIMUM_LIVES : lives;
        // 0 also counts as below 1, so saving a lost game writes full lives. For example, with
        // lives 3 and currentLives 0, the file gets current_lives 3.
        currentLives = currentLives < 1 ? lives : currentLives;

        final String ERR = "validation error at adventure \"" + title + "\", ";

        // A null title was turned into UNNAMED just above, so it fails here as well.
        if (title.equals(UNNAMED) || title.equals(EMPTY)){
            System.err.println(ERR + "adventure must have a name");
            valid = false;
        }
        else if (levels.size() < 1) {
            System.err.println(ERR + "adventure must contain at least one level");
            valid = false;
        }
        else
            for (int i = 0; i < levels.size(); i++) {
                try {

                    // Passing the previous level lets this one inherit its values. That level has
                    // already been fixed in this loop, so its spawn room and tile count are
                    // settled.
                    levels.get(i).fix((i == 0) ? null : levels.get(i - 1));

                } catch (Level.InvalidLevelException e) {
                    System.err.println(ERR + "level [" + i + "]:\n" + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }


        return valid;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    private void setDesc(String desc) {
        this.desc = desc;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public byte getCurrentLevelID() {
        return currentLevel;
    }

    /**
     * A negative id makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public Level getLevel(byte levelID) throws IndexOutOfBoundsException {
        return levels.get(levelID);
    }

    public Level getCurrentLevel() throws IndexOutOfBoundsException {
        return getLevel(currentLevel);
    }

    private Level selectLevel(byte levelID) throws IndexOutOfBoundsException {
        // Only the upper bound is clamped, to the last level, so nextLevel on the last level
        // selects it again. An empty list selects 0, which throws IndexOutOfBoundsException.
        levelID = levels.isEmpty() ? 0 : levelID > levels.size() - 1 ? (byte) (levels.size() - 1) : levelID;

        // currentLevel is assigned before the lookup, so a negative id stays stored even when the
        // lookup throws.
        currentLevel = levelID;

        return getCurrentLevel();
    }

    public Level selectLevel(int levelID) throws IndexOutOfBoundsException{
        // The byte cast wraps, so 128 becomes -128 and the lookup throws.
        return selectLevel((byte) levelID);
    }

    /**Selects next level in the adventure list.
     *
     * @return the newly selected level.*/
    public Level nextLevel() throws IndexOutOfBoundsException{
        return selectLevel(getCurrentLevelID() + 1);
    }

    private void addLevel(Level level){
        // restart clears the hit flags but keeps completed, so progress read from the file
        // survives being added.
        levels.add(level.restart());
        fix();
    }

    public boolean isLevelUnlocked(int levelID){
        // The first level is always open. Any other level is open when it or the level before it
        // is completed. Because of the short circuit, the lookup at id - 1 never runs for id 0.
        return levelID == 0 || getLevel((byte) levelID).completed || getLevel((byte) (levelID - 1)).completed;
    }

    public boolean isLevelComplete(int levelID){
        return getLevel((byte) levelID).completed;
    }

    public boolean isComplete(){
        // A story with no levels counts as complete.
        for (int i = 0; i < levels.size(); i++)
            if (!isLevelComplete(i))
                return false;

        return true;
    }

    private void clearLevels() {
        levels.clear();
    }

    /** @return Amount of levels in adventure. */
    public int size(){
        return levels.size();
    }

    public Boolean status(){
        // Loss is checked first. A win needs the last level to be selected and completed: with 3
        // levels, id 2 completed gives WON.
        return currentLives == 0 ? LOST :
                getCurrentLevelID() == size() - 1 && getCurrentLevel().completed ?
                        WON : INCOMPLETE;
    }

    /**Resets both player's lives and selected level.*/
    public Story reset(){
        // Completed flags and trigger hit flags are left as they are.
        selectLevel(0);
        currentLives = lives;
        return this;
    }

    /**A game level.
     * A level is basically a room series, and as such,
     * consists minimum of 1 and maximum of 127 tiles.*/
    public static final class Level{
        /**
         * Tile count given to a first level that has none.
         */
        static final byte MIN_TILES = 1;
        /**
         * Never saved. Level.fix always overwrites it: the first level gets cages, and any later
         * level gets the previous level's exitRoom.
         */
        public Scene.RoomType spawnRoom = null;

        /**In tiles. Min 1, max 127*/
        public byte tileCount = 0;

        /**
         * 0 means unset. fix replaces it with the previous level's speed, or with 25 for the first
         * level.
         */
        public float spawnSpeed = 0;

        public Array<Trigger> getTriggers(){
            return triggers;
        }

        public Array<Trigger> getTriggers(final TriggerTypes tType){
            // A new array is built on each call by a linear scan. The source list is not changed.
            final Array<Trigger> res = new Array<>();

            for (Trigger t : getTriggers())
                if (t.type == tType)
                    res.add(t);

            return res;
        }

        <T extends Trigger> void addTrigger(T t){
            getTriggers().add(t);
        }

        void clearTriggers(){
            getTriggers().clear();
        }

        private final Array<Trigger> triggers = new Array<>();

        /**
         * Saved as "completed". reset clears it, and restart leaves it alone.
         */
        public boolean completed = false;

        Level(final XmlReader.Element le){
            load(le);
        }

        /**
         * The constant name is what save writes as "type" and what load passes to valueOf, so
         * renaming a constant breaks existing files. Each class needs a no-argument constructor
         * that newInstance can reach.
         */
        public enum TriggerTypes{

            entityPattern(EntityPatternTrigger.class),
            obstacle(SingleObstacleTrigger.class),
            newRoom(SwitchRoomTrigger.class),
            changeSpeed(ChangeSpeedTrigger.class),
            dialog(DialogueTrigger.class),
            notification(NotificationTrigger.class);

            public final Class<? extends Trigger> c;

            TriggerTypes(final Class<? extends Trigger> t){
                this.c = t;
            }
        }

        /**
         * Triggers are ordered by trigger_m, a position along the level. fix clamps it to the
         * level's width, which is the tile width in pixels times tileCount.
         */
        public abstract static class Trigger implements Comparable<Trigger>{

            float trigger_m;
            private boolean hit = false;

            final TriggerTypes type;

            /**Returns the validity of the trigger.*/
            boolean fix(final Level parent) throws InvalidTriggerException{
                trigger_m = (trigger_m < 0) ? 0 : trigger_m;
                // Worked example with a tile width of 64 and 10 tiles: the limit is 640, so 700
                // becomes 640, and -5 became 0 on the line above.
                trigger_m = (trigger_m > Scene.getTileWidthPixel() * parent.tileCount) ? Scene.getTileWidthPixel() * parent.tileCount : trigger_m;
                return true;
            }

            Trigger(final TriggerTypes type){
                this.type = type;
            }

            abstract void save(final XmlWriter tw) throws IOException;

            abstract void load(final XmlReader.Element le);

            public final boolean wasHit(){
                return hit;
            }

            final void setM(final float m){ trigger_m = m; }

            public final float getM(){ return trigger_m; }

            /**
             * Subclasses perform their effect and then call this to mark the trigger as hit.
             */
            public void trigger(){
                hit = true;
            }

            public final int compareTo(@NonNull final Trigger trigger){
                final float diff = trigger_m - trigger.trigger_m;
                // The sign is taken rather than casting diff to int, which would turn a difference
                // such as 0.5 into 0 and treat distinct positions as equal.
                return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
            }
        }

        public Scene.RoomType exitRoom(){

            // Sorts in place, so this also reorders what getTriggers returns and the order save
            // writes.
            triggers.sort();

            // Scans from the far end, so the switch-room trigger with the greatest position
            // decides the exit. With none, the level ends in its spawn room.
            for (int i = triggers.size - 1; i >= 0; i--)
                if (triggers.get(i).type == TriggerTypes.newRoom)
                    return ((SwitchRoomTrigger) triggers.get(i)).room;

            return spawnRoom;
        }

        void save(XmlWriter lw) throws IOException{

            // lw is the level element opened by Story.save; only tile count, speed and completed
            // are stored on it.
            lw.attribute("len", tileCount)
                    .attribute("spawn_speed", spawnSpeed)
                    .attribute("completed", completed);

            for (Trigger t : triggers) {
                // Each trigger element holds the shared position and type. The subclass then adds
                // its own child element, and tw.pop closes the trigger element.
                final XmlWriter tw = lw.element("trigger")
                        .attribute("m", t.trigger_m)
                        .attribute("type", t.type);

                t.save(tw);

                tw.pop();
            }

            lw.pop();
        }

        void load(XmlReader.Element le) {
            // This read has no default, so a missing "len" makes it throw GdxRuntimeException out
            // of load.
            tileCount = (byte) le.getIntAttribute("len");
            spawnSpeed = le.getFloatAttribute("spawn_speed", 0);
            completed = le.getBooleanAttribute("completed", false);
            clearTriggers();

            for (XmlReader.Element te : le.getChildrenByName("trigger")) {

                try {

                    // An unknown type name makes valueOf throw IllegalArgumentException, and that
                    // trigger is skipped.
                    final Trigger t = TriggerTypes.valueOf(te.getAttribute("type")).c.newInstance();

                    // The position is set before the subclass reads its own child element.
                    t.setM(te.getFloatAttribute("m", 0));
                    t.load(te);

                    addTrigger(t);

                } catch (GdxRuntimeException | IllegalArgumentException | InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        void fix(final Level prev) throws InvalidLevelException {
            // Example: if the previous level has 12 tiles and this one reads 0, it gets 12.
            tileCount = (tileCount < 1) ? ((prev == null) ? MIN_TILES : prev.tileCount) : tileCount;
            spawnRoom = (prev == null) ? Scene.RoomType.cages : prev.exitRoom();
            spawnSpeed = (spawnSpeed == 0) ? ((prev == null) ? 25 : prev.spawnSpeed) : spawnSpeed;

            // The triggers are fixed after tileCount is settled, so their clamp uses the final
            // width.
            try {
                for (final Trigger t : triggers)
                    t.fix(this);

            } catch (InvalidTriggerException e) {
                // The trigger's message is wrapped so that Story.fix can report which level
                // failed.
                throw new InvalidLevelException("level contains invalid trigger(s): " + e.getMessage());
            }
        }

        static class InvalidLevelException extends Exception {
            static final String ERR = "Level isn't valid:\n";

            InvalidLevelException(final String err) {
                super(ERR + err + ".");
            }
        }

        static class InvalidTriggerException extends Exception {
            InvalidTriggerException(final Trigger trigger, final String err) {
                super("Invalid trigger " + trigger.toString() + ":\n" + err + ".");
            }
        }

        /**
         * Clears every hit flag so the triggers fire again on replay.
         */
        public Level restart() {
            for (final Trigger trigger : triggers)
                trigger.hit = false;

            return this;
        }

        Level reset(){
            completed = false;
            return restart();
        }

        /**
         * When reached, generates the chosen pattern at the given size and adds the result to
         * EntityManager.
         */
        static final class EntityPatternTrigger extends Trigger{

            PatternManager.Pattern pattern = PatternManager.Pattern.values()[0];
            byte size = 1;

            public EntityPatternTrigger(){
                super(TriggerTypes.entityPattern);
            }

            public void trigger() {

                EntityManager.add(PatternManager.generate(pattern, size), true);

                super.trigger();
            }

            @Override
            public void save(final XmlWriter tw) throws IOException {
                // Stored as a Pattern child element with the name and size.
                tw.element("Pattern")
                        .attribute("name", pattern.name())
                        .attribute("size", size)
                        .pop();
            }

            @Override
            public void load(final XmlReader.Element te) {
                final XmlReader.Element ee = te.getChildByName("Pattern");

                try{

                    // An unknown or missing name falls into the catch. That branch uses the first
                    // pattern and still reads the size.
                    setPattern(PatternManager.Pattern.valueOf(ee.getAttribute("name")),
                            (byte) ee.getIntAttribute("size", 1));

                }catch(GdxRuntimeException | IllegalArgumentException e){

                    e.printStackTrace();

                    setPattern(PatternManager.Pattern.values()[0],
                            (byte) ee.getIntAttribute("size", 1));
                }
            }

            void setPattern(PatternManager.Pattern pattern, byte size) {
                this.pattern = pattern;
                this.size = size;
            }
        }

        /**
         * NaN for x or y means the obstacle keeps its own coordinate, and a stateID of -1 means
         * its state is left unset.
         */
        static final class SingleObstacleTrigger extends Trigger {

            EntityManager.Obstacle.ObstacleType oType = EntityManager.Obstacle.ObstacleType.values()[0];
            float x = Float.NaN, y = Float.NaN;
            int stateID = -1;

            SingleObstacleTrigger(){
                super(TriggerTypes.obstacle);
            }

            private <O extends EntityManager.Obstacle> void add(){
                try {
                    // The obstacle is created by reflection from the class of its type, so that
                    // class needs a reachable no-argument constructor.
                    final O o = (O) oType.eDesc.eClass.newInstance();

                    if (!Float.isNaN(x))
                        o.setX(Gdx.graphics.getWidth() * x);

                    if (!Float.isNaN(y))
                        o.setY(Gdx.graphics.getHeight() * y);

                    // The variant depends on the room at the obstacle's x, so it is set only after
                    // x.
                    o.setVariant(Scene.getRoom(o.getX()));

                    if (stateID != -1)
                        o.setState(stateID);

                    EntityManager.add(o, true);

                } catch (InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override public void trigger() {
                add();
                super.trigger();
            }

            @Override
            boolean fix(Level parent) throws InvalidTriggerException {
                oType = (oType == null) ? EntityManager.Obstacle.ObstacleType.values()[0] : oType;
                return super.fix(parent);
            }

            @Override
            void save(final XmlWriter tw) throws IOException {
                // NaN is written as text, and Float.parseFloat accepts it back on load.
                tw.element("Obstacle")
                        .attribute("type", oType)
                        .attribute("x", x)
                        .attribute("y", y)
                        .attribute("state", stateID)
                        .pop();
            }

            @Override
            void load(final XmlReader.Element te) {
                final XmlReader.Element ee = te.getChildByName("Obstacle");

                try{
                    // An unknown or missing type falls back to the first obstacle type.
                    oType = EntityManager.Obstacle.ObstacleType.valueOf(ee.getAttribute("type"));
                }catch(GdxRuntimeException | IllegalArgumentException e){

                    try {
                        oType = EntityManager.Obstacle.ObstacleType.values()[0];
                    }catch (GdxRuntimeException e2){
                        e2.printStackTrace();
                        return;
                    }
                }

                try{
                    x = ee.getFloatAttribute("x", Float.NaN);
                    y = ee.getFloatAttribute("y", Float.NaN);
                    // Each missing attribute takes the default that means "not set".
                    stateID = ee.getIntAttribute("state", -1);
                }catch(GdxRuntimeException e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * Passes VF and a duration to Scene.setSpeed. The duration is made non-negative in both
         * load and fix, so -2 becomes 2.
         */
        static final class ChangeSpeedTrigger extends Trigger {

            private float VF = 0;
            private float duration = 0;

            ChangeSpeedTrigger() {
                super(TriggerTypes.changeSpeed);
            }

            @Override
            void save(final XmlWriter tw) throws IOException {
                tw.element("SetSpeed")
                        .attribute("VF", VF)
                        .attribute("duration", duration)
                        .pop();
            }

            @Override
            void load(final XmlReader.Element te) {

                final XmlReader.Element ce = te.getChildByName("SetSpeed");

                try{
                    VF = ce.getFloatAttribute("VF", 0);

                    duration = ce.getFloatAttribute("duration", 0);
                    duration = Math.abs(duration);
                }catch(GdxRuntimeException e){
                    e.printStackTrace();
                }
            }

            @Override
            boolean fix(final Level parent) throws InvalidTriggerException {
                duration = Math.abs(duration);
                return super.fix(parent);
            }

            public void trigger() {
                Scene.setSpeed(VF, duration);
                super.trigger();
            }
        }

        static final class SwitchRoomTrigger extends Trigger {

            /**
             * A failed load sets this to null, and fix restores the first room type before
             * exitRoom reads it.
             */
            Scene.RoomType room = Scene.RoomType.values()[0];

            public SwitchRoomTrigger(){
                super(TriggerTypes.newRoom);
            }

            @Override public void trigger() {
                Scene.changeRoom(room);
                super.trigger();
            }

            @Override
            boolean fix(Level parent) throws InvalidTriggerException {
                room = (room == null) ? Scene.RoomType.values()[0] : room;
                return super.fix(parent);
            }

            @Override
            public void save(final XmlWriter tw) throws IOException {
                tw.element("RoomType")
                        .attribute("name", room.name())
                        .pop();
            }

            @Override
            public void load(XmlReader.Element te) {

                final XmlReader.Element re = te.getChildByName("RoomType");

                try{
                    // When the name attribute is missing, the current room's name is used, so the
                    // room stays as it was.
                    setRoom(Scene.RoomType.valueOf(re.getAttribute("name", room.name())));
                }catch (Exception e){
                    e.printStackTrace();
                    room = null;
                }
            }

            void setRoom(final Scene.RoomType room){
                this.room = room;
            }
        }

        /**
         * Holds a queue of transmissions that are shown on a DialogueScreen. fix rejects an empty
         * queue, and that rejection makes the whole level invalid.
         */
        static final class DialogueTrigger extends Trigger{

            final ArrayDeque<DialogueScreen.Transmission> broadcast = new ArrayDeque<>();

            public DialogueTrigger(){
                super(TriggerTypes.dialog);
            }

            @Override
            public void trigger() {
                // The trigger's own deque is handed to the new screen.
                ScreenManager.setScreen(new DialogueScreen(broadcast));
                super.trigger();
            }

            @Override
            boolean fix(Level parent) throws InvalidTriggerException {
                if(broadcast.isEmpty())
                    throw new InvalidTriggerException(this, "broadcast can't be empty");

                return super.fix(parent);
            }

            @Override
            void save(final XmlWriter tw) throws IOException {
                // Backslashes are doubled before newlines and tabs become escapes. A literal
                // backslash followed by n is then written as two backslashes and n, and a real
                // newline is written as a backslash and n.
                for(final DialogueScreen.Transmission tr : broadcast)
                    tw.element("Transmission")
                            .attribute("transmitter", tr.transmitter.name())
                            .attribute("expression", tr.expression.name())
                            .attribute("text",
                                    tr.text
                                            .replaceAll("&", "&amp;")
                                            .replaceAll("\\\\", "\\\\\\\\")
                                            .replaceAll("\n", "\\\\n")
                                            .replaceAll("\t", "\\\\t")
                                            .replaceAll("\"", "&quot;"))
                            .pop();
            }

            @Override
            void load(final XmlReader.Element te) {

                // One transmission with an unknown transmitter or expression clears the whole
                // queue and stops reading, so fix later rejects this trigger.
                for(final XmlReader.Element tre : te.getChildrenByName("Transmission"))
                    try {

                        // Worked example: three backslashes and n become one backslash and a
                        // newline. Two backslashes and n do not match any escape, so they become
                        // one backslash and n.
                        broadcast.add(new DialogueScreen.Transmission(
                                DialogueScreen.Transmission.Transmitter.valueOf(tre.getAttribute("transmitter")),
                                DialogueScreen.Transmission.Expressions.valueOf(tre.getAttribute("expression")),
                                // An escape counts only after an even run of backslashes, and the
                                // doubled backslashes are collapsed last.
                                tre.getAttribute("text", EMPTY)
                                        .replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\n", "$1\n")
                                        .replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\t", "$1\t")
                                        .replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\\"", "$1\"")
                                        .replaceAll("\\\\\\\\", "\\\\")));

                    } catch (GdxRuntimeException | IllegalArgumentException e) {
                        e.printStackTrace();
                        broadcast.clear();
                        return;
                    }
            }
        }

        static final class NotificationTrigger extends Trigger {

            /**
             * Stays null until a load succeeds. fix rejects a null value.
             */
            NotificationManager.Notification n = null;

            public NotificationTrigger() {
                super(TriggerTypes.notification);
            }

            @Override
            public void trigger() {
                NotificationManager.notify(n);
                super.trigger();
            }

            @Override
            boolean fix(Level parent) throws InvalidTriggerException {

                if (n == null)
                    throw new InvalidTriggerException(this, "notification can't be null.");

                return super.fix(parent);
            }

            @Override
            public void save(final XmlWriter tw) throws IOException {
                tw.element("Notification")
                        .attribute("text", n.getText().toString().replaceAll("&", "&amp;").replaceAll("\"", "&quot;"))
                        .attribute("showTime", n.showTime())
                        .attribute("style", n.getStyle())
                        .pop();
            }

            @Override
            public void load(final XmlReader.Element te) {
                final XmlReader.Element ne = te.getChildByName("Notification");

                try{
                    // Missing attributes fall back to the current notification's values, or to
                    // empty text, "Medium", and the "notesTitle" skin style. Any exception, such
                    // as a missing child element, sets n to null.
                    n = new NotificationManager.Notification(ne.getAttribute("text", (n == null) ? EMPTY : n.getText().toString()),
                                                             NotificationManager.Notification.ShowTime.valueOf(ne.getAttribute("showTime", (n == null) ? "Medium" : n.showTime().name())),
                                                             Gui.skin().get(ne.getAttribute("style", (n == null) ? "notesTitle" : n.getStyle().toString()), Label.LabelStyle.class));
                }catch (Exception e){
                    e.printStackTrace();
                    n = null;
                }
            }
        }
    }
}
