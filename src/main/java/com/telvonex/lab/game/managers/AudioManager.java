/*
 * Plays looping background music and builds sound effects from assets loaded in a shared libGDX
 * AssetManager, all through static state. Music keeps one current track and remembers the one it
 * replaced, so turning music off and on again restarts the track that was stopped. Sound effect
 * factories join path segments under the sound folder and wrap the loaded Sound in a SoundAdapter.
 * The adapter stores looping, volume, pitch and pan and applies them each time it resumes.
 * assetManager must be assigned before any track or sound is looked up.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.lab.Config;
import com.telvonex.lab.Const;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.Skins;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Array;

public final class AudioManager{
    /**
     * Read on every track check and sound lookup, so it must be set before music or sound effects
     * are requested.
     */
    public static AssetManager assetManager;
    
    /**
     * The music is stopped before the manager is assigned, so the track being stopped is looked
     * up in the manager that loaded it.
     */
    public static void setAssetManager(AssetManager assetMan){
        stopMusic();
        assetManager = assetMan;
    }
    
    /**
     * Each constant maps to a music asset whose path is the constant's name under the music
     * folder.
     */
    public static enum Track{
        title,
        cages,
        run,
        interference,
        danger,
        lost,
        revelation;
        
        public String getPath(){
            return Const.Folder.music.getChildPath(name());
        }
        
        public Music getMusic(AssetManager manager){
            return manager.get(getPath(), Music.class);
        }
        
        private boolean isLoaded(AssetManager manager){
            return manager.isLoaded(getPath(), Music.class);
        }
    }
    
    /**
     * current is the last requested track, possibly null; prev is the track it replaced, which
     * setMusicEnabled(true) plays again.
     */
    private static Track prev, current;
    private static boolean musicEnabled = true;
    
    /**
     * Null and not-yet-loaded tracks both count as absent, so playTrack skips pausing or starting
     * them.
     */
    private static boolean trackValid(Track track){
        return track != null && track.isLoaded(assetManager);
    }
    
    public static Array<Track> validTracks(){
        Array<Track> tracks = new Array<Track>();
        for(Track track: Track.values()){
            if(trackValid(track)) tracks.add(track);
        }
        return tracks;
    }
    
    public static void playTrack(Track track, boolean force){
        // While music is off, requests for a real track are ignored, but a null request still
        // runs, so stopMusic works in either state.
        if(!isMusicEnabled() && track != null) return;
        // Without force, asking for the track that is already current does nothing, so it keeps
        // playing instead of restarting.
        if(current != track || force){
            if(trackValid(current)){
                Music music = current.getMusic(assetManager);
                music.pause();
                // Rewinding the outgoing track makes it start from the top the next time it is
                // chosen.
                music.setPosition(0);
            }
            // prev takes the replaced track even when the new one is null, so stopMusic leaves the
            // stopped track in prev.
            prev = current;
            current = track;
            if(trackValid(current)){
                Music music = current.getMusic(assetManager);
                music.setLooping(true);
                music.setPosition(0);
                music.play();
            }
        }
    }
    
    public static void playRandom(Track... sans){
        Array<Track> validTracks = new Array<Track>(validTracks());
        // Removal is by identity; an excluded track that isn't loaded is simply absent already.
        for(Track track: sans) validTracks.removeValue(track, true);
        // libGDX Array.random() returns null on an empty array, and playTrack(null, false) then
        // stops the current track, so excluding every loaded track silences the music.
        playTrack(validTracks.random(), false);
    }
    
    public static Track nowPlaying(){
        return current;
    }
    
    public static void stopMusic(){
        playTrack(null, true);
    }
    
    public static boolean isMusicEnabled(){
        return musicEnabled;
    }
    
    public static void setMusicEnabled(boolean enabled){
        if(enabled == musicEnabled) return;
        musicEnabled = enabled;
        if(enabled){
            // Forcing restarts prev from the beginning, even if it equals current.
            playTrack(prev, true);
        }else{
            stopMusic();
        }
    }
    
    /**
     * Joins the segments with slashes under the sound folder, e.g. ("runner", "2", "jump") becomes
     * runner/2/jump. Any exception, such as an unloaded asset or no segments at all, yields the
     * shared SILENCE adapter, whose calls do nothing, so callers never get null.
     */
    private static SoundAdapter newSFX(String... paths){
        try{
            StringBuilder path = new StringBuilder(paths[0]);
            for(int i = 1; i < paths.length; i++)
                path.append("/").append(paths[i]);
            return new SoundAdapter(assetManager.get(
                Const.Folder.sound.getChildPath(path.toString()),
                Sound.class
            ));
        }catch(Exception e){
            if(Config.DEV_MODE){
                System.err.println(e.getMessage());
            }
            return SoundAdapter.SILENCE;
        }
    }
    
    public static SoundAdapter newSFXGame(String label){
        return newSFX("game", label);
    }
    
    public static SoundAdapter newSFXRunner(Skins skins, String... paths){
        String[] allPaths = new String[paths.length + 2];
        allPaths[0] = "runner";
        // The skin's ordinal, not its name, forms the folder segment.
        allPaths[1] = skins.ordinal() + "";
        System.arraycopy(paths, 0, allPaths, 2, paths.length);
        return newSFX(allPaths);
    }
    
    public static SoundAdapter newSFXObstacle(
        EntityManager.Obstacle.ObstacleType obstacleType,
        Background.Room room,
        String label)
    {
        // With a room the path gains the room's ordinal, e.g. obstacle/bot/1/fizzle; without one
        // it is obstacle/bot/fizzle.
        if(room != null) return newSFX("obstacle", obstacleType.name(), room.ordinal()+"", label);
        return newSFX("obstacle", obstacleType.name(), label);
    }
    
    public static SoundAdapter newSFXActions(String label){
        return newSFX("actions", label);
    }
    
    public static SoundAdapter newSFXCutscene(String label){
        return newSFX("cutscene", label);
    }
    
    /**
     * Wraps one playback instance of a Sound; setters only store values, which reach the instance
     * on the next play or resume.
     */
    public final static class SoundAdapter{
        static final SoundAdapter SILENCE = new SoundAdapter(null);
        
        private final Sound sound;
        /**
         * -1 means no instance exists yet, or the last one was stopped.
         */
        private long id = -1;
        private float volume = 1, pitch = 1, pan = 0;
        private boolean playing = false, looping = false;
              
        private SoundAdapter(Sound sound){
            this.sound = sound;
        }
        
        /**
         * Starts an instance and pauses it at once to obtain an id, so resume can set looping,
         * volume, pitch and pan before it is heard. If play() fails and returns -1, id stays
         * invalid and resume does nothing.
         */
        private void validate(){
            if(!isValid() && !isSilent()){
                sound.pause(id = sound.play());
            }
        }
        
        private boolean isValid(){
            return id >= 0;
        }
        
        private boolean isSilent(){
            return sound == null;
        }
        
        public void play(){
            resume();
        }
        
        /**
         * A stopped instance cannot be resumed, so the id is dropped and a later play() starts a
         * new one.
         */
        public void stop(){
            if(isValid()) sound.stop(id);
            id = -1;
            playing = false;
        }
        
        void pause(){
            // The id is kept, so a later resume continues the same instance rather than starting a
            // new one.
            if(isValid()) sound.pause(id);
            playing = false;
        }
        
        void resume(){
            validate();
            if(isValid() && !isSilent()){
                sound.setLooping(id, looping);
                sound.setVolume(id, volume);
                sound.setPitch(id, pitch);
                // Pan is applied together with the stored volume, since libGDX sets both in one
                // call.
                sound.setPan(id, pan, volume);
                sound.resume(id);
                playing = true;
            }
        }
        
        boolean isPlaying(){
            return playing;
        }
        
        public boolean isLooping(){
            return looping;
        }
        
        public SoundAdapter setLooping(boolean looping){
            this.looping = looping;
            return this;
        }
        
        public float getVolume(){
            return volume;
        }
        
        public SoundAdapter setVolume(float volume){
            this.volume = volume;
            return this;
        }
        
        public float getPitch(){
            return pitch;
        }
        
        /** Pitch value as a proportion of the original sound, so 1 is unchanged.*/
        public SoundAdapter setPitch(float pitch){
            this.pitch = pitch;
            return this;
        }
        
        public float getPan(){
            return pan;
        }
        
        public SoundAdapter setPan(float pan){
            this.pan = pan;
            return this;
        }
    }
}
