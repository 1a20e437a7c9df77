/*
 * Keeps up to MAX chasing bots for a Gamemode and drives them as a group by setting each bot's
 * speed vx and optional target X (XMax). Bots are registered both in this manager's list and in
 * EntityManager; a bot leaves the list when it dies or loses its parent, and while doRespawn is
 * set a dying bot is replaced by a new one with the same index. The two sequence builders chain
 * scene2d actions whose contents are created only when they run, after fill() has created the
 * bots. Each bot's index sets its spacing, size and tint, and the lowest index is the front bot
 * that checks for collisions.
 */
package com.telvonex.lab.game.managers;

import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Background;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.entities.Runner;
import com.telvonex.lab.game.entities.obstacles.Boulder;
import com.telvonex.lab.game.entities.obstacles.FloorTrap;
import com.telvonex.lab.game.entities.obstacles.Laser;
import com.telvonex.lab.game.entities.obstacles.Solid;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Array;

import java.util.Comparator;

public final class BotManager{
    /**
     * Horizontal speed used while closing in on the runner during a capture attempt.
     */
    private static final float CAPTURE_VX = 5f;
    private static final float ENTER_VX = 8f;
    /**
     * Capacity of the list; fill() on an empty list assigns indices 0 to MAX - 1, which feed the
     * spacing and tint formulas.
     */
    public static final byte MAX = 8;
    
    private final Gamemode game;
    
    private final Array<Bot> bots = new Array<Bot>(MAX);
    
    /**
     * Read when a bot dies: if true, a replacement is created at the dead bot's index.
     */
    public boolean doRespawn = true;
    
    public BotManager(Gamemode game){
        this.game = game;
        reset();
    }
    
    public int size(){
        return bots.size;
    }
    
    private void addBot(){
        // Appending uses the current count as the index, so filling an empty list yields indices 0
        // to 7.
        addBot(bots.size);
    }
    
    private void addBot(int index){
        // Requests past MAX are dropped without notice.
        if(bots.size == MAX) return;
        Bot bot = new Bot(game.background, this).setIndex(index);
        bots.add(bot);
        EntityManager.add(bot);
    }
    
    public BotManager fill(){
        for(int i = bots.size; i < MAX; i++){
            addBot();
        }
        return this;
    }
    
    private void clear(){
        // Only this list is emptied; bots already added to EntityManager stay there.
        bots.clear();
    }
    
    public void reset(){
        clear();
        doRespawn = true;
    }
    
    public void stopAll(){
        if(game == null) return;
        for(final Bot bot: bots){
            // Bots first match the scenery's speed, then each freezes the next time its animation
            // shows frame 0 or 5, so it stops in one of those poses.
            bot.vx = game.background.getSpeed();
            bot.addAction(Actions.sequence(
                new CustomActions.ConditionAction(){
                    protected boolean continueCondition(){
                        if(bot.getAnimationFrameIndex() == 0
                        || bot.getAnimationFrameIndex() == 5){
                            bot.pauseAnimation(true);
                            bot.vx = 0;
                            return true;
                        }
                        return false;
                    }
                }));
        }
    }
    
    public void enterAll(){
        if(game == null) return;
        for(Bot bot: bots){
            // Target is 20 GUI units past the bot's own indent; e.g. scale 2 and indent -40 give
            // XMax 0.
            final float XMax = Gui.getScale() * 20 + bot.getXIndent();
            if(bot.getX() != XMax){
                bot.XMax = XMax;
                // Bots not yet at the target restart at their negative indent, left of x = 0, and
                // run in at ENTER_VX.
                bot.setX(bot.getXIndent());
                bot.vx = ENTER_VX;
            }
        }
    }
    
    public void exitAll(){
        if(game == null) return;
        for(Bot bot: bots){
            bot.vx = Runner.i().vx;
            // Clearing XMax removes any target, and matching the runner's speed makes the bots
            // move along with it.
            bot.XMax = null;
        }
    }
    
    public void fallBackAll(){
        if(game == null) return;
        for(Bot bot: bots){
            bot.XMax = null;
            // Half the scenery's speed with no target makes the bots move at half the scenery's
            // speed.
            bot.vx = game.background.getSpeed()* 0.5f;
        }
    }
    
    public void killAll(){
        // A copy, since each death removes the bot from the list and a respawn adds another.
        for(Bot bot: new Array<Bot>(bots)){
            bot.setState(1);
        }
    }
    
    public SequenceAction captureAttemptSequence(){
        // Left empty until the first run step adds one sub-action per bot, since the bots exist
        // only after fill().
        final ParallelAction stepToPosition = Actions.parallel();
        return Actions.sequence(
            Actions.run(new Runnable(){
                public void run(){
                    fill();
                    // enterAll is called for its repositioning to the left edge; the XMax it sets
                    // is cleared just below.
                    enterAll();
                    for(final Bot bot: bots){
                        bot.vx = BotManager.CAPTURE_VX;
                        bot.XMax = null;
                        stepToPosition.addAction(Actions.sequence(
                            new CustomActions.ConditionAction(){
                                protected boolean continueCondition(){
                                    // The target is recomputed every frame from the runner's
                                    // current X minus 2 GUI units, so bots follow a moving runner;
                                    // each step ends only when X equals it exactly.
                                    bot.XMax = Runner.i().getX()-Gui.getScale() * 2 + bot.getXIndent();
                                    return bot.getX() == bot.XMax;
                                }
                            }));
                    }
                }
            }),
            stepToPosition,
            Actions.run(new Runnable(){
                public void run(){
                    stopAll();
                }
            }));
    }
    
    public Action crushAllSequence(){
        final ParallelAction crushAll = Actions.parallel();
        return Actions.sequence(
            Actions.run(new Runnable(){
                public void run(){
                    fill();
                    for(final Bot bot: bots){
                        crushAll.addAction(
                            Actions.sequence(
                                Actions.delay(
                                    Interpolation.exp5Out.apply(0, 5, (float)bot.index/(bots.size-1))
                                ),
                                Actions.run(new Runnable(){
                                    public void run(){
                                        EntityManager.add(new Boulder(bot));
                                    }
                                })));
                    }
                }
            }),
            crushAll,
            new CustomActions.ConditionAction(){
                protected boolean continueCondition(){
                    for(Bot bot: bots){
                        // Dead bots leave the list in stateChanged, so with doRespawn off this
                        // check passes once the list is empty, and the fizzle plays once.
                        if(bot.stateID != 1) return false;
                    }
                    AudioManager.newSFXObstacle(EntityManager.Obstacle.ObstacleType.bot, null, "fizzle").play();
                    return true;
                }
            });
    }
    
    /**
     * A bot obstacle whose index fixes its place in the pack; state 0 is alive with a hit box and
     * state 1 is dead.
     */
    public final static class Bot extends EntityManager.Obstacle{
        private int index = 0;
        
        private final Background background;
        private final BotManager manager;
        
        public Bot(Background background, BotManager manager){
            super(EntityManager.Obstacle.ObstacleType.bot);
            this.background = background;
            this.manager    = manager;
        }
        
        public Bot setIndex(int index){
            this.index = index;
            setPosition(getXIndent(), Runner.i().YMin+ getYIndent());
            YMin = getY();
            // t is 0.5 for index 0, 1 for odd indices and 0 for other even ones: even bots get
            // base scale + 0.5 and pure white, odd bots base - 0.5 and 35% toward black, and index
            // 0 sits between.
            final float t = (index == 0)? 0.5f: index % 2;
            final float baseScale = eDesc.scale * Gui.getScale();
            setScale(MathUtils.lerp(baseScale + 0.5f, baseScale - 0.5f, t));
            setColor(Color.WHITE.cpy().lerp(Color.BLACK, t * 0.35f));
            return this;
        }
        
        float getXIndent(){
            // A negative multiple of the scaled width, growing by the square of index / 7: index 0
            // sits 1.75 widths left of zero and index 7 sits 6 widths left.
            return getWidth()* getScaleX()* -(Interpolation.pow2In.apply(0.75f, 5, index/ (float)(MAX - 1))+ 1);
        }
        
        float getYIndent(){
            // Index 0 stays on the runner's baseline; other even indices move down 3 GUI units and
            // odd ones up 3.
            return (index == 0)?
                0:
                ((index % 2 == 0)? -1: 1)* Gui.getScale() * 3;
        }
        
        /**
         * Branches on stateID, which the caller has already updated; animation is unpaused in both
         * states because stopAll may have frozen it.
         */
        protected void stateChanged(int state){
            pauseAnimation(false);
            switch(stateID){
                case 1:
                    box = null;
                    // Nulling box ends all collision checks for this bot; YMin drops by one before
                    // the entity group's children are re-sorted, which changes the dead bot's
                    // place in that order.
                    YMin--;
                    EntityManager.getGroup().getChildren().sort();
                    if(manager != null){
                        setSound("death");
                        manager.game.game.addAction(CustomActions.CameraActions.shock(manager.game.game.getCamera(), 1));
                        Stats.SampleStat.incrementStat(Stats.SampleStat.botsKilled, 1);
                        // The dead bot is removed before the replacement is added, so addBot's MAX
                        // check sees room; enterAll then moves every bot not at its target back to
                        // the left edge, not only the new one.
                        manager.bots.removeValue(this, true);
                        if(manager.doRespawn){
                            manager.addBot(index);
                            manager.enterAll();
                        }
                    }
                    break;
                case 0:
                    // A random start time keeps bots from animating in step.
                    setAnimationTime(MathUtils.random(getAnimationDuration()));
                    // The hit box is inset from the sprite: 4 units from the left, 7 narrower, 2
                    // shorter, all scaled.
                    box = new Rectangle(getX() + getScaleX()* 4, getY(), (getWidth() - 7)* getScaleX(), (getHeight() - 2)* getScaleY());
                    break;
            }
        }
        
        public void act(float delta){
            super.act(delta);
            // Dead bots take the scenery's speed.
            if(stateID == 1 && background != null) vx = background.getSpeed();
            if(box != null && manager != null){
                // Sorting by index each frame keeps first() the lowest index, the front bot.
                manager.bots.sort(new Comparator<Bot>(){
                    @Override
                    public int compare(Bot first, Bot second){
                        return first.index - second.index;
                    }
                });
                EntityManager.FixedObstacle touchedObstacle = null;
                /* Only the front bot checks for obstacle collisions */
                if(manager.bots.first() == this){
                    for(Laser laser: EntityManager.get(Laser.class)){
                        if(laser.box != null && box.overlaps(laser.box)){
                            touchedObstacle = laser;
                            break;
                        }
                    }
                    for(FloorTrap fT: EntityManager.get(FloorTrap.class)){
                        if(fT.box != null && box.overlaps(fT.box)){
                            touchedObstacle = fT;
                            break;
                        }
                    }
                    for(Solid solid: EntityManager.get(Solid.class)){
                        if(solid.box != null && solid.stateID == 1 && box.overlaps(solid.box)){
                            touchedObstacle = solid;
                            break;
                        }
                    }
                }
                // The loops run in order and later hits overwrite earlier ones, so a solid wins
                // over a floor trap, and a floor trap over a laser.
                if(touchedObstacle != null){
                    setState(1);
                    // Nulling the obstacle's box stops it from counting as a hit again.
                    touchedObstacle.box = null;
                }
            }
        }
        
        public boolean isActive(){
            // A dead bot stays active until it is hidden.
            return isVisible() || stateID != 1;
        }
        
        protected void setParent(Group parent){
            // A bot removed from its parent also leaves the list, so group commands and the
            // front-bot check no longer see it.
            if(manager != null && parent == null) manager.bots.removeValue(this, true);
            super.setParent(parent);
        }
    }
}
