/*
 * Runs the campaign game mode: one TestTrack, loaded lazily from an internal file and shared by
 * every instance, feeds the Custom base class, and this class adds scripted cutscenes for chosen
 * level ids. restart() queues intro cutscenes for the revelation and underground levels, and
 * onLevelComplete() queues outro cutscenes for the first-encounter and earthquake levels. Each
 * cutscene is one long scene2d action sequence whose steps wait on timers or on polled conditions
 * (entity positions, animation state, background speed, current screen). They drive the Runner
 * singleton, the inherited background, fgc colour, hud, ui and game stages, bots, DialogManager
 * and AudioManager. autoEndLevel is cleared for the levels whose ending is scripted here, so those
 * scripts are what call endLevel.
 */
package com.telvonex.lab.game.gamemodes;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Skins;
import com.telvonex.lab.game.TestTrack;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.entities.obstacles.Boulder;
import com.telvonex.lab.game.managers.AudioManager;
import com.telvonex.lab.game.managers.DialogManager;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.ScreenManager;
import com.telvonex.lab.game.screens.gamescreens.LevelCompleteScreen;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Final subclass of Custom; game, ui, hud, background, fgc, bots, dist and autoEndLevel are not
 * declared here and are used as inherited state shared between the level logic and the cutscenes
 * below.
 */
public final
class Campaign extends Custom {
    /**
     * Level ids compared against track.getCurrentLevelID() in restart() and against the levelID
     * passed to onLevelComplete(); getLevelTrack() relies on their numeric order, since every id
     * from UNDERGROUND_L_ID (7) upward that isn't matched earlier falls into the same music
     * branch.
     */
    public static final byte FIRST_ENCOUNTER_L_ID = 2,
            EARTHQUAKE_L_ID       = 6,
            UNDERGROUND_L_ID      = 7,
            THE_REUNION_L_ID      = 8,
            THE_REVELATION_L_ID   = 11;
    
    /**
     * Resolved once when the class is initialised, from the campaign entry of Const.FileList as an
     * internal (classpath/asset) file.
     */
    private static final FileHandle FILE = Const.FileList.campaign.getHandle(Files.FileType.Internal);
    
    /**
     * Single track shared by every Campaign instance and by the static get(); it stays null until
     * a load succeeds.
     */
    private static TestTrack track = null;
    
    /**
     * Lazy loader: the first call parses FILE into a new TestTrack, and later calls return the
     * same object; if loading throws, the stack trace is printed, track stays null and the next
     * call tries again.
     */
    public  static TestTrack get() {
        if(track == null) {
            try { track = new TestTrack().load(FILE); } catch(Exception e) { e.printStackTrace(); }
        }
        return track;
    }
    
    /**
     * Spawns a falling boulder from the top edge: y is set to the screen height and vy to -10,
     * then the entity is registered so EntityManager updates it; callers set x (and YMin if
     * needed) before calling.
     */
    private static void dropBoulder(final Boulder b) {
        b.setY(Gdx.graphics.getHeight());
        b.vy = -10F;
        EntityManager.add(b);
    }
    
    /**
     * Hands the shared track to Custom, so a second Campaign reuses the already loaded track and
     * its current level instead of reading the file again.
     */
    public Campaign() {
        super(get());
    }
    
    @Override
    public void restart() {
        // Base reset runs first, so the cutscene set-up below overrides whatever state it leaves
        // for the two scripted levels.
        super.restart();
        final Runner r = Runner.i();
        // Only two ids get an intro cutscene; for every other level restart() just falls through
        // to the autoEndLevel update at the end.
        switch(track.getCurrentLevelID()) {
            case THE_REVELATION_L_ID:
                // Drops any sequences still queued on the game root from a previous run, so old
                // cutscene steps can't fire into the restarted level.
                game.getRoot().clearActions();
                // Unlike the underground case, the level is started before the cutscene and the
                // cutscene then takes control through cutscene mode.
                onStart();
                setCutsceneMode(true);
                // Black foreground covers the scene; the first AlphaAction in the sequence below
                // fades this colour's alpha to reveal the room.
                fgc.set(Color.BLACK);
                // The room is rebuilt from the level's spawn room, its last tile is removed and a
                // corridor is appended in its place.
                background.rebuild(track.getCurrentLevel().spawnRoom());
                background.getTiles().removeLast();
                background.addRoom(Background.Room.corridor);
                r.start();
                // Puts the runner fully off the left edge: x = -(width × scaleX), so its right
                // edge sits at 0.
                r.setX(-r.getWidth() * r.getScaleX());
                // With acceleration off and vx at 0 the runner stays hidden until the "runner
                // enters" step gives it a speed.
                r.accelerateX = false;
                r.vx = 0F;
                // Fetches the "_end" variant of the danger track from the asset manager, which
                // requires that asset to be loaded already; rewinding and disabling looping makes
                // it play once from the start when the step below triggers it.
                final Music revel = AudioManager.assetManager.get(Const.Folder.music.getChildPath(AudioManager.Track.danger.name()+"_end"));
                revel.setPosition(0F);
                revel.setLooping(false);
                
                // Second figure built from the runner's entity description; it draws the runner's
                // state animations with the default skin and reports itself active
                // unconditionally.
                final EntityManager.Entity doc = new EntityManager.Entity(Runner.eDesc) {
                    @Override
                    protected Animation<TextureRegionDrawable> getStateAnimation(int stateID) {
                        return Runner.i().getStateAnimation(stateID, Skins.default_());
                    }
                    @Override
                    public boolean isActive() {
                        return true;
                    }
                };
                
                // The whole revelation intro is one sequence on the ui stage; every step begins
                // only after the previous one completes.
                ui.addAction(Actions.sequence(
                        Actions.delay(ScreenManager.transitionDuration()),
                        new AlphaAction(){ //reveal background
                            {
                                setDuration(5F);
                                setInterpolation(Interpolation.pow3Out);
                                setColor(fgc);
                                setAlpha(0F);
                            }
                        },
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                revel.play();
                            }
                        }),
                        Actions.delay(5F),
                        Actions.run(() -> { //runner enters
                            // Caps the runner so its right edge stops at one third of the screen:
                            // with a 1200 px screen and a 60 px scaled runner, XMax = 400 - 60 =
                            // 340.
                            r.XMax = Gdx.graphics.getWidth() * 0.33333334F - r.getWidth() * r.getScaleX();
                            r.vx = 3.75F;
                        }),
                        Actions.delay(3F),
                        Actions.run(() -> { //slow background
                            // Eases the background scroll speed toward 0; the condition step below
                            // waits until it reads exactly 0.
                            background.setSpeed(0F, 2F, Interpolation.pow3Out);
                        }),
                        new CustomActions.ConditionAction(){
                            @Override
                            protected boolean continueCondition() {
                                // Both checks use exact equality, so this step only passes once
                                // the background speed has settled at 0 and the runner's x has
                                // been clamped to XMax.
                                return background.getSpeed() == 0F && r.getX() == r.XMax;
                            }
                        },
                        Actions.run(() -> { //freeze runner
                            // State 0 with a restarted and paused animation holds the runner on
                            // that state's first frame.
                            r.setState(0);
                            r.restartAnimation();
                            r.pauseAnimation(true);
                        }),
                        Actions.delay(4.5F),
                        Actions.run(() -> { //spawn the second runner, jumping in from the right
                            // A negative scaleX mirrors the figure to face left, with origin x at
                            // the descriptor width as the pivot for the mirroring.
                            doc.setScaleX(-Runner.i().getScaleX());
                            doc.setOriginX(Runner.eDesc.w);
                            // Slight green tint; alpha is copied from the runner so both figures
                            // share the same opacity.
                            doc.setColor(0.9F,1F,0.9F, r.getColor().a);
                            // The figure enters at the right edge and moves left at vx -15 until
                            // it reaches XMin at two thirds of the screen width.
                            doc.XMin = Gdx.graphics.getWidth() * 0.6666666F;
                            doc.YMin = r.YMin;
                            // Starts 5 GUI units above its floor so the jump begins in the air.
                            doc.setPosition(Gdx.graphics.getWidth(), doc.YMin + Gui.getScale()*5F);
                            doc.vx = -15F;
                            doc.vy = 75F;
                            
                            //gravity chosen so the jump lands exactly at XMin
                            final float t = Math.abs((doc.XMin - doc.getX())/(doc.vx * Gui.getScale()));
                            // Solves YMin = y + vy·t - ½·a·t² for a and divides by the GUI scale;
                            // continuing the example with y = YMin + 10 and vy = 75: (-10 - 1000)
                            // × 2 / (177.8 × 2) ≈ -5.68, negated to a gravity of about 5.68.
                            doc.gravity = (float)(((doc.YMin - doc.getY() - doc.vy * t) * 2F)/(Math.pow(t, 2) * Gui.getScale())) * -1F;
                            
                            // The in-air state makes the figure show the jump animation until the
                            // landing check below switches it to state 0.
                            doc.setState(Runner.IN_AIR_STATE);
                            EntityManager.add(doc);
                        }),
                        Actions.parallel(
                                Actions.sequence(
                                        Actions.parallel( //wait for jump to end and run
                                                Actions.sequence( //stop jump animation
                                                        new CustomActions.ConditionAction() {
                                                            @Override
                                                            protected boolean continueCondition() {
                                                                // Switches the figure to its standing/run state as
                                                                // soon as it touches ground, while the sibling
                                                                // condition still waits for it to finish moving.
                                                                return doc.isOnGround();
                                                            }
                                                        },
                                                        Actions.run(() -> {
                                                            doc.setState(0);
                                                        })
                                                ),
                                                new CustomActions.ConditionAction() {
                                                    @Override
                                                    protected boolean continueCondition() {
                                                        // Exact comparisons: passes once the figure has been
                                                        // clamped to XMin and rests on YMin.
                                                        return doc.getX() == doc.XMin && doc.getY() == doc.YMin;
                                                    }
                                                }
                                        ),
                                        Actions.run(() -> { //after running, pose
                                            // Restarting then pausing holds the figure on the
                                            // first frame of its current state as a pose.
                                            doc.restartAnimation();
                                            doc.pauseAnimation(true);
                                        })
                                ),
                                Actions.sequence( //pause for a bit then stand up
                                        Actions.delay(0.5F),
                                        Actions.run(() -> {
                                            // Runs in parallel with the figure's landing: after
                                            // 0.5 s the runner switches to the fear state, and
                                            // unpausing resumes the animation that was frozen
                                            // earlier.
                                            r.setState(Runner.FEAR_STATE);
                                            r.pauseAnimation(false);
                                        }),
                                        new CustomActions.ConditionAction(){
                                            @Override
                                            protected boolean continueCondition() {
                                                // Once the fear animation reaches its end the next
                                                // step pauses it, holding the last frame.
                                                return r.isAnimationFinished();
                                            }
                                        },
                                        Actions.run(() -> r.pauseAnimation(true))
                                )
                        ),
                        Actions.delay(2.5F),
                        new CustomActions.ConditionAction() { //wait until this screen is shown
                            @Override
                            protected boolean continueCondition() {
                                // Holds the dialog back until ScreenManager reports this Campaign
                                // as the current screen.
                                return ScreenManager.current() == Campaign.this;
                            }
                        },
                        Actions.run(() -> {
                            // Opens a single transmission from the "one" transmitter with the
                            // basic expression.
                            DialogManager.open(new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.basic, "Hey,\t \0."));
                        }),
                        Actions.delay(5F),
                        Actions.run(() -> {
                            // Blacks out the foreground, plays the cutscene sound, switches the
                            // looping music and sets this campaign as the screen again.
                            fgc.set(Color.BLACK);
                            AudioManager.newSFXCutscene("bwaaam").play();
                            AudioManager.playTrack(AudioManager.Track.cages, true);
                            ScreenManager.setScreen(Campaign.this);
                        }),
                        Actions.delay(1.5F),
                        Actions.run(() -> {
                            // This is the only place the revelation level ends, since autoEndLevel
                            // is false for it.
                            endLevel();
                        })
                ));
                break;
            case UNDERGROUND_L_ID:
                //clean up screen
                final Runner rr = Runner.i();
                // Clears leftover game-root actions before queuing the underground intro, as in
                // the revelation case.
                game.getRoot().clearActions();
                setCutsceneMode(true);
                fgc.set(Color.BLACK);
                // The background is halted for the cutscene; the level is only started by onStart
                // at the end of the sequence.
                background.stop();
                
                // Debris loop kept in a variable so a later step can finish it by reference.
                final RepeatAction debris = CustomActions.debrisAction();
                // Glitch effect later added to the hud: it disables touch, flickers alpha, jumps
                // the hud's position around, shuffles stamina and side placement, then hides the
                // hud and re-enables touch.
                final SequenceAction glitchAction = Actions.sequence(
                        Actions.run(() -> AudioManager.newSFXCutscene("hud break").play()),
                        Actions.touchable(Touchable.disabled),
                        Actions.alpha(0F),
                        Actions.delay(0.1F),
                        Actions.alpha(1F),
                        Actions.delay(0.025F),
                        Actions.alpha(0F, 0.125F),
                        Actions.alpha(0.25F),
                        Actions.delay(0.0125F),
                        Actions.alpha(0F),
                        Actions.delay(0.05F),
                        Actions.alpha(1F),
                        Actions.moveTo(Gdx.graphics.getWidth()/8F, -Gdx.graphics.getHeight()/2F),
                        Actions.delay(0.05F),
                        Actions.moveTo(0F, 0F),
                        Actions.repeat(5, Actions.delay(0.25F, Actions.run(() -> {
                            // Five times, 0.25 s apart, stamina gets a random value in [0, 1).
                            rr.stamina = MathUtils.random();
                            // MathUtils.random(3) returns 0 to 3 inclusive, so values 0 and 3 (2
                            // of 4 outcomes) call addRight and 1 or 2 call addLeft.
                            if(MathUtils.random(3) % 3 == 0) hud.addRight(dist); else hud.addLeft(dist);
                        }))),
                        Actions.delay(0.5F),
                        Actions.moveTo(-Gdx.graphics.getWidth()/3F, -Gdx.graphics.getHeight()/5F),
                        Actions.delay(0.05F),
                        Actions.moveTo(Gdx.graphics.getWidth()/2F, -Gdx.graphics.getHeight()/2F),
                        Actions.delay(0.0125F),
                        Actions.moveTo(0F, 0F),
                        Actions.alpha(0F),
                        Actions.delay(0.05F),
                        Actions.alpha(1F),
                        Actions.delay(0.85F),
                        Actions.moveTo(-Gdx.graphics.getWidth()/3F, -Gdx.graphics.getHeight()/7F),
                        Actions.delay(0.025F),
                        Actions.moveTo(Gdx.graphics.getWidth()/4F, -Gdx.graphics.getHeight()/4F),
                        Actions.delay(0.05F),
                        Actions.moveTo(-Gdx.graphics.getWidth()/3F, 0F),
                        Actions.delay(0.01F),
                        Actions.moveTo(0F, -Gdx.graphics.getHeight()/4F),
                        Actions.delay(0.05F),
                        Actions.visible(false),
                        Actions.touchable(Touchable.enabled)
                );
                
                // Underground intro sequence on the game stage; it ends by starting the level.
                game.addAction(Actions.sequence(
                        Actions.addAction(debris), // --install debris action
                        Actions.delay(ScreenManager.transitionDuration()), //---wait for fade-in 
                        new AlphaAction(){ //reveal background
                            {
                                // First partial reveal: fgc alpha goes to 0.45 over 3 seconds,
                                // leaving the scene still dimmed.
                                setDuration(3F);
                                setInterpolation(Interpolation.pow3);
                                setColor(fgc);
                                setAlpha(0.45F);
                            }
                        },
                        Actions.delay(4F),
                        Actions.parallel(
                                Actions.run(()-> {
                                    // The runner falls and is activated in the same frame as the
                                    // earthquake camera effect starts.
                                    rr.fall();
                                    rr.activate();
                                }),
                                CustomActions.CameraActions.earthquake(game.getCamera(), true), //start earthquake
                                Actions.addAction( //---reveal background fully
                                        new AlphaAction() {
                                            {
                                                setDuration(0.5F);
                                                setInterpolation(Interpolation.pow3In);
                                                setColor(fgc);
                                                setAlpha(0F);
                                            }
                                        }
                                )
                        ),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                // Two conditions in a row: first wait for the stomp state, then
                                // for frame 5 of its animation, where the next step freezes the
                                // pose.
                                return rr.stateID == Runner.STOMP_STATE;
                            }
                        },
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                return rr.getAnimationFrameIndex() == 5;
                            }
                        },
                        Actions.run(() -> {
                            //stop on pose
                            rr.pauseAnimation(true);
                        }),
                        Actions.delay(rr.getStateAnimation(Runner.STOMP_STATE).getFrameDuration()),
                        Actions.run(() -> {
                            rr.setAnimationFrameIndex(4); 
                        }),
                        Actions.delay(0.5F),
                        Actions.run(() -> debris.finish()), //stop building collapse effect
                        Actions.delay(1F),
                        Actions.run(() -> {
                            //show interface and timer
                            hud.setVisible(true);
                            // Stamina is zeroed as the hud is shown; the next condition waits for
                            // hud.isMVisible() before the glitch is queued.
                            hud.show(true);
                            rr.stamina = 0F;
                        }),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                return hud.isMVisible();
                            }
                        },
                        Actions.delay(2.5F),
                        Actions.addAction(glitchAction, hud),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                // Polls the glitch sequence: act returns true once all its steps
                                // have completed, which lets this sequence continue.
                                return glitchAction.act(0F);
                            }
                        },
                        Actions.delay(3F),
                        Actions.run(() -> { //resume animation
                            // Resumes the stomp animation frozen earlier and waits for it to run
                            // to its end.
                            rr.pauseAnimation(false);
                        }),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                return rr.isAnimationFinished();
                            }
                        },
                        Actions.delay(0.125F), 
                        Actions.run(() -> {
                            // Fear state, then its animation is played through and paused on the
                            // last frame.
                            rr.setState(Runner.FEAR_STATE);
                        }),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                return rr.isAnimationFinished();
                            }
                        },
                        Actions.run(() -> rr.pauseAnimation(true)),
                        Actions.delay(0.2F),
                        Actions.run(() -> GdxUtils.flip(rr, false)),
                        Actions.delay(0.1F),
                        Actions.run(() -> {
                            rr.restartAnimation();
                            rr.pauseAnimation(false);
                        }),
                        Actions.repeat(2, new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                return rr.isAnimationFinished();
                            }
                        }),
                        Actions.run(() -> rr.pauseAnimation(true)),
                        Actions.delay(0.2F),
                        Actions.run(() -> GdxUtils.flip(rr, false)),
                        Actions.delay(0.1F),
                        Actions.run(() -> {
                            rr.restartAnimation();
                            rr.pauseAnimation(false);
                        }),
                        Actions.repeat(2, new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                return rr.isAnimationFinished();
                            }
                        }),
                        Actions.run(() -> rr.pauseAnimation(true)),
                        Actions.delay(0.5F),
                        Actions.repeat(3, Actions.sequence(
                                Actions.delay(0.25F),
                                Actions.run(() -> GdxUtils.flip(rr, false))
                        )),
                        Actions.delay(3F),
                        Actions.run(() -> GdxUtils.flip(rr, false)),
                        Actions.delay(2F),
                        Actions.run(() -> { //reset animation
                            // Back to state 0 with the animation running, so the runner stands
                            // idle until the level starts.
                            rr.setState(0);
                            rr.restartAnimation();
                            rr.pauseAnimation(false); //let r just stand there
                        }),
                        Actions.delay(1.5F), //wait before going on
                        Actions.run(Campaign.this :: onStart) //start level
                ));
                break;
            
        }
        // Automatic level ending is turned off for first encounter, earthquake and revelation,
        // whose ends are driven by the scripted endLevel calls; every other id ends automatically.
        autoEndLevel = track.getCurrentLevelID() != FIRST_ENCOUNTER_L_ID && track.getCurrentLevelID() != EARTHQUAKE_L_ID && track.getCurrentLevelID() != THE_REVELATION_L_ID;
    }
    
    @Override
    protected boolean saveTrackProgress() {
        // Goes through get() so progress is saved on the shared track object.
        return get().saveProgress(true);
    }
    @Override
    protected void onLevelComplete(final TestTrack.Level level, final byte levelID) {
        // Outro cutscenes for two levels; id 5 only triggers a bot entrance, and other ids do
        // nothing extra here.
        switch(levelID) {
            case FIRST_ENCOUNTER_L_ID:
                // One-element array so the anonymous Runnables can store and later read the screen
                // that endLevel returns at run time.
                final LevelCompleteScreen[] lcs = new LevelCompleteScreen[1];
                
                // Played on the level-complete screen's root: after 2 s it switches the music to
                // interference, then after 3.5 s plays the hack sound, flickers and stretches the
                // screen, shrinks it to 0.125, hides it, re-enables touch and restores scale 1.
                final SequenceAction hackAction = Actions.sequence(
                        Actions.touchable(Touchable.disabled),
                        Actions.delay(2F),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                AudioManager.playTrack(AudioManager.Track.interference, true);
                            }
                        }),
                        Actions.delay(3.5F),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                AudioManager.newSFXCutscene("dialog hack").play();
                            }
                        }),
                        Actions.alpha(0.125F, 0.5F),
                        Actions.alpha(1F),
                        Actions.alpha(0F),
                        Actions.delay(0.125F),
                        Actions.alpha(1F),
                        Actions.delay(0.0125F),
                        Actions.alpha(0F),
                        Actions.delay(0.05F),
                        Actions.alpha(1F),
                        Actions.scaleTo(1.125F, 0.5F, 0.25F),
                        Actions.scaleTo(1F, 1F),
                        Actions.delay(0.125F),
                        Actions.scaleTo(1.45F, 1.185F),
                        Actions.scaleTo(
                                1.75F, 0.95F, 0.5F, Interpolation.exp10Out
                        ),
                        Actions.alpha(0F),
                        Actions.delay(0.025F),
                        Actions.scaleTo(1F, 1F),
                        Actions.alpha(1F),
                        Actions.delay(0.05F),
                        Actions.alpha(0F),
                        Actions.delay(0.025F),
                        Actions.alpha(1F),
                        Actions.scaleTo(0.125F, 0.125F, 0.025F),
                        Actions.visible(false),
                        Actions.touchable(Touchable.enabled),
                        Actions.scaleTo(1F, 1F)
                );
                // First-encounter outro on the game stage: show the level-complete screen, run the
                // hack on it, return to the level for the dialog, then show the same screen again.
                game.addAction(Actions.sequence(
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // endLevel() returns the LevelCompleteScreen; the origin is moved
                                // to the centre so the scaleTo steps stretch the screen around its
                                // middle.
                                lcs[0] = Campaign.this.endLevel();
                                lcs[0].ui.getRoot().setOrigin(Gdx.graphics.getWidth()/2F, Gdx.graphics.getHeight()/2F); //scale around the screen center
                                lcs[0].ui.getRoot().addAction(hackAction); //proceed with hack
                            }
                        }),
                        new CustomActions.ConditionAction(){
                            @Override
                            protected boolean continueCondition() {
                                // Polls the hack sequence and continues once act reports that all
                                // its steps are done.
                                return hackAction.act(0F);
                            }
                        },
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Switches back to this campaign while the level-complete root is
                                // hidden, the hack having ended with visible(false).
                                LabRun.instance.setScreen(Campaign.this); //return to level
                                
                                // Ten transmissions from the "one" transmitter with the hidden
                                // expression, opened together.
                                DialogManager.open(
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "HA!\nI got it!\nIt works!!"),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "Hey!\t\nHey GEL!\t \0!\t\nI'm here to help you!"),
                                        
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "Look,\t I'm obviously not supposed to be using this broadcast.\t So I don't have much time."),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "I adjusted the transmission parameters so that only you can hear me,\t so we're clear,\t for now."),
                            
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "Who am I?\t I'm...\t\t a friend.\t\t\n Sort of.\t It's complicated."),
                            
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "The important thing is I've come to bust you out."),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "I've got a plan, OK?\t\t\nBut you'll have to play along with them for a bit."),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "If you start acting strange...\t he'll notice."),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "So just...\t Hang in there.\t Act natural.\t\t\nI'll try and contact you again soon."),
                                        
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "Just remember-\t you never saw me.")
                                );
                            }
                        }),
                        Actions.delay(ScreenManager.transitionDuration()),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Makes the hidden root visible again and passes the same screen
                                // to endLevel(lcs) instead of creating another one.
                                lcs[0].ui.getRoot().setVisible(true);
                                endLevel(lcs[0]);
                            }
                        })
                ));
                break;
            case EARTHQUAKE_L_ID:
                // Both loops are finished near the end of the collapse and built again for the
                // final shock: a finished loop is released to its pool once its actor drops it.
                final RepeatAction[] debris = {CustomActions.debrisAction()};
                final RepeatAction[] explosions = {CustomActions.explosionsAction()};
                // b1 blocks the path first; b2 is positioned after the jump and dropped near the
                // exit, with more boulders stacked on it.
                final Boulder b2 = new Boulder(), b1 = new Boulder();
                
                // Looping rumble that keeps playing until the final Runnable stops it.
                final AudioManager.SoundAdapter rumble = AudioManager.newSFXCutscene("earthquake rumble").setLooping(true);
                // The background speeds up toward -50 with exp10In easing, and bots stop
                // respawning for the rest of the cutscene.
                background.setRules(false, false, true);
                background.setSpeed(-50F, 5F, Interpolation.exp10In);
                bots.doRespawn = false;
                
                // Removing the XMax cap and acceleration leaves the runner's horizontal motion to
                // the script.
                Runner.i().XMax = null;
                Runner.i().accelerateX = false;
                Runner.i().setState(0);
                setCutsceneMode(true);
                
                // Created up front so later steps can finish the same shake loop by reference.
                final RepeatAction shake = CustomActions.CameraActions.shake(game.getCamera(), 1F * Gui.getScale(), 0F, 0F, 0.125F, null);
                
                game.addAction(Actions.sequence(
                        background.waitForTileAlign(),
                        Actions.delay(2.7F),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.open(
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "Hang in there \0!\t\t\n\nHere it comes!")
                                );
                            }
                        }),
                        Actions.delay(5F),
                        Actions.addAction(Actions.sequence(
                                CustomActions.CameraActions.earthquake(game.getCamera(), true),
                                shake
                        ), ui.getRoot()),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                rumble.play();
                            }
                        }),
                        Actions.addAction(debris[0]),
                        Actions.addAction(explosions[0]),
                        Actions.delay(0.75F),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.open(
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.info, DialogManager.Transmission.Expression.basic, "Warning.\t\nVolcanic Eruption in progress."),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.info, DialogManager.Transmission.Expression.basic, "Building unstable.\t\n\nSeek shelter immediately."),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.docES, DialogManager.Transmission.Expression.basic, "ARRRGGHHHH!!!\t\t\nEnough---\t Take him out already!!"),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.bot, DialogManager.Transmission.Expression.basic, "But Sir-\t It's unsafe--"),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.docES, DialogManager.Transmission.Expression.basic, "To hell with safety, we are NOT having ANOTHER ESCAPED SAMPLE!!!"),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.docES, DialogManager.Transmission.Expression.basic, "GET HIM!!!"),
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "Quick, Gel-\t Get to the exit!!")
                                );
                            }
                        }),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Background speed eased toward -50 over 3 s, two-argument form
                                // without an interpolation.
                                background.setSpeed(-50F, 3F);
                            }
                        }),
                        Actions.delay(1F, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Wrapping the run in a 1 s delay makes the bots fall back one
                                // second after the speed change.
                                bots.fallBackAll();
                            }
                        })),
                        Actions.delay(2.5F),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                b1.box = null;
                                // Places b1 with a quarter of its width left before the right
                                // edge: with a 1200 px screen and an 80 px scaled boulder, x =
                                // 1200 - 100 = 1100.
                                b1.setX(Gdx.graphics.getWidth() - b1.getWidth()*b1.getScaleX()*1.25F);
                                dropBoulder(b1);
                            }
                        }),
                        CustomActions.CameraActions.earthquake(game.getCamera(), false),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                // Waits until b1 has landed and the runner's right edge plus 15
                                // GUI units reaches the boulder's left edge, then makes the runner
                                // jump over it.
                                return b1.isOnGround() &&
                                        Runner.i().getX() + Runner.i().getWidth()*Runner.i().getScaleX() + Gui.getScale() * 15F >= b1.getX();
                            }
                        },
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                Runner.i().jump(288.75F, false);
                            }
                        }),
                        Actions.delay(0.25F),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                // After a 0.25 s delay, so the jump has left the ground, this
                                // waits for the landing.
                                return Runner.i().isOnGround();
                            }
                        },
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // A corridor is appended and b2 is placed at 60 % of the screen
                                // width, but it isn't dropped yet.
                                background.addRoom(Background.Room.corridor);
                                b2.setX(Gdx.graphics.getWidth()*0.6F);
                            }
                        }),
                        Actions.delay(0.95F),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.open(
                                        new DialogManager.Transmission(DialogManager.Transmission.Transmitter.one, DialogManager.Transmission.Expression.hidden, "Come on Gel, It's just right there!!!")
                                );
                                // The first shake.finish happens here, and the runner walks right
                                // at vx 3 without a cap.
                                background.setSpeed(-2.45F);
                                shake.finish();
                                Runner.i().vx = 3F;
                                Runner.i().XMax = null;
                            }
                        }),
                        new CustomActions.ConditionAction() {
                            @Override
                            protected boolean continueCondition() {
                                // Triggers once the runner's right edge is within 5 GUI units of
                                // b2's x.
                                return Runner.i().getX() + Runner.i().getWidth()*Runner.i().getScaleX() + Gui.getScale() * 5F > b2.getX();
                            }
                        },
                        Actions.parallel(
                                Actions.sequence(
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                AudioManager.stopMusic();
                                            }
                                        }),
                                        CustomActions.CameraActions.earthquake(game.getCamera(), false),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                // b2 falls first; two more boulders follow at 0.5 s
                                                // and 0.75 s.
                                                dropBoulder(b2);
                                            }
                                        }),
                                        Actions.delay(0.5F),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                final Boulder b = new Boulder();
                                                // Second boulder starts at b2's right edge and lands
                                                // on the same floor level as b2.
                                                b.setX(b2.getX() + b2.getWidth() * b2.getScaleX());
                                                b.YMin = b2.YMin;
                                                dropBoulder(b);
                                            }
                                        }),
                                        Actions.delay(0.75F),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                final Boulder b = new Boulder();
                                                // Third boulder sits near b2's x and lands on top of
                                                // it; with b2 at y 100, height 40 and scaleY 2, YMin
                                                // = 100 + 39 × 2 = 178.
                                                b.setX(b2.getX() + b2.getScaleX()*3F);
                                                b.YMin = (b2.getY() + (b2.getHeight()-1F)*b2.getScaleY()); //create a bit of overlap to avoid animation pops
                                                dropBoulder(b);
                                            }
                                        })
                                ),
                                Actions.sequence(
                                        Actions.delay(0.01F),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Stops the background and ties the runner's vx to
                                                // the background speed every frame through a forever
                                                // action.
                                                background.stop();
                                                Runner.i().accelerateX = false;
                                                Runner.i().addAction(Actions.forever(Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Runner.i().vx = background.getSpeed();
                                                    }
                                                })));
                                                Runner.i().setState(Runner.FEAR_STATE);
                                            }
                                        }),
                                        Actions.delay(Runner.i().getAnimationDuration() * 2F),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                Runner.i().pauseAnimation(true);
                                            }
                                        })
                                )
                        ),
                        Actions.delay(3F),
                        Actions.parallel(
                                Actions.sequence(
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Same danger "_end" music as the revelation intro,
                                                // rewound and played once; the asset must already be
                                                // loaded.
                                                final Music mm = AudioManager.assetManager.get(Const.Folder.music.getChildPath(AudioManager.Track.danger.name()+"_end"));
                                                mm.setPosition(0F);
                                                mm.setLooping(false);
                                                mm.play();
                                            }
                                        }),
                                        Actions.delay(0.75F),
                                        Actions.parallel(
                                                bots.captureAttemptSequence(),
                                                Actions.sequence(
                                                        Actions.delay(1.5F),
                                                        Actions.run(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Runner.i().setState(Runner.FEAR_STATE);
                                                                Runner.i().setScaleX(-Runner.i().getScaleX());
                                                                Runner.i().setOriginX(Runner.eDesc.w);
                                                                Runner.i().pauseAnimation(false);
                                                            }
                                                        }),
                                                        Actions.delay(Runner.i().getAnimationDuration()*2F),
                                                        Actions.run(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Runner.i().pauseAnimation(true);
                                                            }
                                                        })
                                                )
                                        )
                                ),
                                Actions.sequence(
                                        Actions.addAction(Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                background.stop();
                                                background.setSpeed(10F, 2F, Interpolation.fade);
                                            }
                                        })),
                                        new CustomActions.ConditionAction(){
                                            @Override
                                            protected boolean continueCondition() {
                                                return background.getSpeed() != 0F;
                                            }
                                        },
                                        Actions.delay(2.25F),
                                        Actions.addAction(Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                background.setSpeed(0F, 2F, Interpolation.fade);
                                            }
                                        })),
                                        new CustomActions.ConditionAction(){
                                            @Override
                                            protected boolean continueCondition() {
                                                return background.getSpeed() == 0F;
                                            }
                                        }
                                )
                        ),
                        Actions.delay(0.5F),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Ends the shake loop and the first loop instances so they stop
                                // after their current pass.
                                shake.finish();
                                explosions[0].finish();
                                debris[0].finish();
                            }
                        }),
                        Actions.delay(2.5F),
                        bots.crushAllSequence(),
                        Actions.delay(3F),
                        Actions.parallel(
                                CustomActions.CameraActions.earthquake(game.getCamera(), true),
                                CustomActions.CameraActions.earthquake(game.getCamera(), false),
                                Actions.addAction(Actions.forever(CustomActions.CameraActions.shock(game.getCamera(), 1F))),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Re-arms the loops for the final shock, as new ones on the game.
                                        game.addAction(explosions[0] = CustomActions.explosionsAction());
                                        game.addAction(debris[0] = CustomActions.debrisAction());
                                    }
                                })
                        ),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // Stops the music and rumble, blacks out the view and finishes the
                                // re-armed debris loop and the shake.
                                AudioManager.stopMusic();
                                fgc.set(Color.BLACK);
                                debris[0].finish();
                                shake.finish();
                                rumble.stop();
                            }
                        }),
                        Actions.delay(2F, Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // The earthquake level ends 2 s after the blackout; autoEndLevel
                                // is false for it.
                                endLevel();
                            }
                        }))
                ));
                break;
            case 5:
                // For level 5 the bots are filled and all of them enter; no cutscene sequence is
                // queued.
                bots.fill().enterAll();
                break;
        }
    }
    @Override
    protected AudioManager.Track getLevelTrack(final byte levelID) {
        if(levelID == EARTHQUAKE_L_ID)
            return AudioManager.Track.danger;
        else if(levelID == THE_REVELATION_L_ID)
            return null;
        else if(levelID >= UNDERGROUND_L_ID)
            return AudioManager.Track.lost;
        else
            return super.getLevelTrack(levelID);
    }
}
