/*
 * Keeps game statistics in static state: the current run's sample, the latest and best finished
 * runs, running totals, a death count per obstacle type and room unlock flags. During a run,
 * incrementStat and setStat update the current sample and can raise a one-time record notification
 * in Endless mode. conclude folds the current sample into latest, totals and possibly best, counts
 * the death, then clears the current sample. save and load write and read one fixed sequence of
 * fields to a local file, so their order must stay in step.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.gamemodes.Endless;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.EntityManager.Obstacle;
import com.telvonex.lab.game.managers.NotificationManager;
import com.badlogic.gdx.Gdx;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public final class Stats {

    public enum Measure {
        none(""),
        distance("m"),
        time("s"),
        /**
         * The speed unit is built from the units of the two constants above it, giving "m/s"; this
         * works because enum constants are created in declaration order.
         */
        speed(distance.toString() + '/' + time.toString()),
        tile("T");
        private final String unit;
        Measure(String unit) { this.unit = unit; }
        @Override
        public String toString() {
            return this.unit;
        }
    }

    public enum SampleStat {
        distance("Total distance", Measure.distance, true, true),
        crawl("Crawling distance", Measure.distance, true, true),
        jump("Jumps", Measure.none, true, true),
        bounce("Bounces", Measure.none, true, true),
        botsKilled("Bots toppled", Measure.none, true, true),
        inAirTime("In-air time", Measure.time, true, true),
        dronesCrashed("Drones hit", Measure.none, true, true),
        cratesSmashed("Crates smashed", Measure.none, true, true),
        /**
         * With notify false, passing this stat's record never raises a notification.
         */
        roomsVisited("Rooms visited", Measure.none, false, true),
        bounceCombo("Bounce combo", Measure.none, true, true);

        public static String getLatestSampleID() { return latestSampleID; }
        public static String getBestSampleID() { return bestSampleID; }
        public static Obstacle.ObstacleType getLatestKiller() { return latestKiller; }
        public static float getCurrent(SampleStat stat) { return currentSample.get(stat); }
        public static float getLatest(SampleStat stat) { return latestSample.get(stat); }
        public static float getBest(SampleStat stat) { return bestSample.get(stat); }
        /**
         * Best is replaced only as a whole run, so a single stat can be higher in the latest run:
         * best jumps 5 and latest jumps 8 gives 8.
         */
        public static float getBestOf(SampleStat stat) { return Math.max(getBest(stat), getLatest(stat)); }
        public static float getTotal(SampleStat stat) { return SampleStat.statsTotal.get(stat); }

        private static HashMap<SampleStat, Float> latestSample = new HashMap<>();
        private static HashMap<SampleStat, Float> bestSample = new HashMap<>();
        private static HashMap<SampleStat, Float> statsTotal = new HashMap<>();
        private static HashMap<SampleStat, Float> currentSample = new HashMap<>();
        /**
         * These IDs hold random values until conclude or load replaces them.
         */
        private static String latestSampleID = Gamemode.getRandomSampleID();
        private static String bestSampleID = Gamemode.getRandomSampleID();
        private static Obstacle.ObstacleType latestKiller = null;

        static {
            resetAll();
        }

        @SuppressWarnings("WeakerAccess")
        public final String desc;
        @SuppressWarnings("WeakerAccess")
        public final Measure measure;

        public final boolean notify, show;

        static void clearCurrent() {
            for (SampleStat stat : SampleStat.values())
                SampleStat.currentSample.put(stat, 0f);
        }

        public static void incrementStat(SampleStat stat, float i) {
            setStat(stat, getCurrent(stat) + i);
        }

        /**
         * The old record is the higher of best and latest. It must be above zero, so a stat with
         * no history never notifies, and beaten limits it to one notification per run. Example:
         * best 5, latest 3; setting 6 notifies with old record 5, and a later 7 does not, until
         * conclude clears beaten.
         */
        public static void setStat(SampleStat stat, float newValue) {
            float oldRecord = getBestOf(stat);
            if (oldRecord > 0 && newValue > oldRecord && !stat.beaten) {
                stat.beaten = true;
                if (stat.notify && Gamemode.current() instanceof Endless)
                    NotificationManager.show(new SampleStat.RecordBeatNotification(stat, oldRecord));
            }
            // The value is stored after the check, so the notification still sees the old record
            // through getBestOf.
            SampleStat.currentSample.put(stat, newValue);
        }

        /**
         * Latest and totals are copied for every stat before the best check, and clearCurrent runs
         * last because each step reads the current sample.
         */
        public static void conclude(String latestSampleID, Obstacle.ObstacleType latestKiller) {
            SampleStat.latestSampleID = latestSampleID;
            for (SampleStat stat : SampleStat.values()) {
                SampleStat.latestSample.put(stat, SampleStat.currentSample.get(stat));
                SampleStat.statsTotal.put(stat, statsTotal.get(stat) + SampleStat.currentSample.get(stat));
                stat.beaten = false;
            }
            // Best is taken as a complete run only when this run's distance beats the best
            // distance, not as per-stat maxima.
            if (getCurrent(distance) > getBest(distance)) {
                for (SampleStat stat : SampleStat.values())
                    SampleStat.bestSample.put(stat, SampleStat.currentSample.get(stat));
                SampleStat.bestSampleID = SampleStat.latestSampleID;
            }
            // Counts are bytes, so they stop at 127 rather than wrap to -128.
            Stats.killedBy.put(latestKiller, (byte) Math.min(Stats.killedBy.get(latestKiller) + 1, Byte.MAX_VALUE));
            SampleStat.latestKiller = latestKiller;
            SampleStat.clearCurrent();
        }

        /**
         * Sample IDs and the latest killer are left as they are.
         */
        public static void resetAll() {
            SampleStat.clearCurrent();
            for (SampleStat stat : SampleStat.values()) {
                latestSample.put(stat, 0f);
                bestSample.put(stat, 0f);
                statsTotal.put(stat, 0f);
                stat.beaten = false;
            }
        }

        SampleStat(String desc, Measure measure, boolean notify, boolean show) {
            this.desc = desc;
            this.measure = measure;
            this.notify = notify;
            this.show = show;
        }

        {
            beaten = false;
        }
        public boolean beaten;

        private static class RecordBeatNotification extends NotificationManager.Notification {
            RecordBeatNotification(SampleStat stat, float oldRecord) {
                // For unitless stats the text is "none" when the combined record is zero, else the
                // old record cut to a whole number. Distance is first converted with
                // Gamemode.AbsoluteToMeter, then cut and followed by its unit, such as "12m".
                super("Record broken! " + stat.desc + ": " +
                        ((stat.measure == Stats.Measure.none)?
                            (getBestOf(stat) == 0)?
                            "none":
                            (long)oldRecord:
                        (long)((stat.measure == Stats.Measure.distance)? Gamemode.AbsoluteToMeter(oldRecord) : oldRecord) + "" + stat.measure),
                        NotificationManager.Priority.Low, NotificationManager.ShowTime.Medium,
                        Gui.instance().labelStyles.notesBodyStyle);
            }
            @Override
            protected void onShow() {
                AudioManager.newSFXGame("record break").play();
            }
        }
    }

    /**
     * Holds one byte count per obstacle type; reset puts a zero for every type, and load reads one
     * byte per type.
     */
    public static final HashMap<Obstacle.ObstacleType, Byte> killedBy = new HashMap<>();

    /**
     * Indexed by room ordinal.
     */
    private static final boolean[] unlockedRoomsFlags = new boolean[Background.Room.values().length];
    public static boolean isRoomUnlocked(Background.Room r) {
        // The cages and corridor rooms count as unlocked whatever their flag holds.
        return r == Background.Room.cages || r == Background.Room.corridor || unlockedRoomsFlags[r.ordinal()]; }
    /**
     * Counts set flags only; unlockRoom never sets a flag for cages or corridor.
     */
    public static int countUnlockedRooms() {
        int c = 0;
        for (boolean roomFlag : unlockedRoomsFlags)
            if (roomFlag)
                c++;
        return c;
    }
    public static void unlockRoom(Background.Room r) {
        if (isRoomUnlocked(r))
            return;
        unlockedRoomsFlags[r.ordinal()] = true;
    }
    public static void forgetRooms() {
        for (int i = 0; i < unlockedRoomsFlags.length; i++)
            unlockedRoomsFlags[i] = false;
    }

    public static boolean firstGame() { return totalDeaths() == 0; }
    /**
     * Summed as an int, so the total is not limited to a byte.
     */
    public static int totalDeaths() {
        int t = 0;
        for (Byte k : killedBy.values())
            t += k;
        return t;
    }

    /**
     * Writes, in order: three floats per stat (latest, best, total) in enum order, one byte per
     * obstacle type, the two sample IDs, the killer's ordinal or -1, one boolean per room and the
     * music setting. write(false) replaces the file. An IOException is printed and gives false.
     */
    public static boolean save() {
        try (ObjectOutputStream os = new ObjectOutputStream(Gdx.files.local(Const.FileList.stats.getPath()).write(false))){
            for (SampleStat stat : SampleStat.values()) {
                os.writeFloat(SampleStat.latestSample.get(stat));
                os.writeFloat(SampleStat.bestSample.get(stat));
                os.writeFloat(SampleStat.statsTotal.get(stat));
            }
            for (Obstacle.ObstacleType t : Obstacle.ObstacleType.values())
                os.writeByte(Stats.killedBy.get(t));
            os.writeUTF(SampleStat.latestSampleID);
            os.writeUTF(SampleStat.bestSampleID);
            os.writeInt((SampleStat.latestKiller != null)?
                    SampleStat.latestKiller.ordinal(): -1);
            for (Background.Room rm : Background.Room.values())
                os.writeBoolean(Stats.unlockedRoomsFlags[rm.ordinal()]);
            os.writeBoolean(AudioManager.isMusicEnabled());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    public static boolean load() {
        // With no file yet, the defaults are written and save's result is returned.
        if (!Gdx.files.local(Const.FileList.stats.getPath()).exists())
            return save();
        ObjectInputStream is = null;
        InputStream in = null;
        try {
            is = new ObjectInputStream(in = Gdx.files.local(Const.FileList.stats.getPath()).read());
            // Resetting first leaves fields that a short file does not reach at zero.
            Stats.reset();
            for (SampleStat stat : SampleStat.values()) {
                SampleStat.latestSample.put(stat, is.readFloat());
                SampleStat.bestSample.put(stat, is.readFloat());
                SampleStat.statsTotal.put(stat, is.readFloat());
            }
            for (Obstacle.ObstacleType t : Obstacle.ObstacleType.values()) {
                Stats.killedBy.put(t, is.readByte());
            }
            SampleStat.latestSampleID = is.readUTF();
            SampleStat.bestSampleID = is.readUTF();
            try {
                // A stored -1, or an ordinal beyond the current types, throws and is read back as
                // no killer.
                SampleStat.latestKiller = Obstacle.ObstacleType.values()[is.readInt()];
            } catch (IndexOutOfBoundsException e) {
                SampleStat.latestKiller = null;
            }
            for (Background.Room rm : Background.Room.values())
                Stats.unlockedRoomsFlags[rm.ordinal()] = is.readBoolean();
            AudioManager.setMusicEnabled(is.readBoolean());
        } catch (EOFException ignored) {
            // A shorter file keeps whatever was read before its end
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // A header that cannot be read leaves is null, so the file stream is closed alone.
                if (is != null)
                    is.close();
                else if (in != null)
                    in.close();
            } catch (IOException ignored) { }
        }
        // Reached both after a full read and after an early end of file.
        return true;
    }
    public static void reset() {
        SampleStat.resetAll();
        Stats.forgetRooms();
        for (Obstacle.ObstacleType t : Obstacle.ObstacleType.values())
            Stats.killedBy.put(t, (byte) 0);
    }

    static {
        // Fills killedBy and the other stats as soon as the class loads, so the getters and totals
        // work before load runs.
        Stats.reset();
    }
}
