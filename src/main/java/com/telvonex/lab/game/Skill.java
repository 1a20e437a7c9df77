/*
 * Runs a tutorial of skills, each with an optional tip, prerequisites in after, and a learnt flag
 * saved to a local file. giveTip shows a skill's tip in one shared notification, which marks the
 * tip as given when it appears; only then can learn take effect. current names the skill whose tip
 * is up, so only one tip shows at a time. Hiding the notification clears current, first learning
 * the skill when autoLearn is set.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.Const;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.managers.NotificationManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public enum Skill {
    
    jump("Swipe up to jump", true, false),
    double_jump("Swipe again to jump mid-air", true, false, jump),
    crawl("Swipe down and Hold to crawl", false, false, jump),
    jump_power("Swipe faster to jump higher", false, false, double_jump),
    stomp("Swipe down mid-air to stomp", true, false, jump),
    stamina_bar("The top bar shows the Sample's Energy", false, true, jump_power),
    stamina_use("Higher jumps use more Energy", false, true, jump_power, stamina_bar),
    bounce(null, false, false, jump_power, stomp),
    stamina_regen("Stay on ground to gain Stamina", false, true, stamina_use);
    
    private static Skill current = null;
    /**
     * Built at class load, so Gui.instance() must be usable before Skill is first touched.
     */
    private static final NotificationManager.Notification TIP_N = new NotificationManager.Notification("", NotificationManager.Priority.Force, null, Gui.instance().labelStyles.tipStyle) {
        @Override
        protected void onShow() {
            if (Skill.current != null) Skill.current.gaveTip = true;
        }
        
        @Override
        public void onHide() {
            if (Skill.current != null && Skill.current.autoLearn) Skill.current.learn();
            Skill.current = null;
        }
    };
    
    static {
        TIP_N.setAlignment(Align.center);
        TIP_N.setWrap(true);
    }
    
    /**
     * Lets every tip show again; learnt flags are kept.
     */
    public static void resetTips() {
        for (Skill i : values()) i.gaveTip = false;
        TIP_N.clearActions();
        TIP_N.remove();
        current = null;
    }

    public static void forgetAll() {
        for (Skill skill : values()) skill.learnt = false;
    }

    /**
     * Writes one boolean per skill in declaration order, overwriting the file. Reordering or
     * inserting constants shifts which skill each stored value belongs to.
     */
    public static boolean save() {
        try (ObjectOutputStream out = new ObjectOutputStream(Gdx.files.local(Const.FileList.skills.getPath()).write(false))) {
            for (Skill s : values()) out.writeBoolean(s.learnt);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean load() {
        if (!Gdx.files.local(Const.FileList.skills.getPath()).exists())
            return save();

        try (ObjectInputStream in = new ObjectInputStream(Gdx.files.local(Const.FileList.skills.getPath()).read())) {
            // A file with fewer booleans than skills ends in an EOFException, caught below, which
            // leaves the earlier skills set and returns false.
            while (in.available() > 0)
                for (Skill s : values())
                    s.learnt = in.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean learntControls() {
        return jump.learnt();
    }
    
    private boolean learnt = false, gaveTip = false;
    private final boolean persistent, autoLearn;
    public final String tip;
    private final Skill[] after;
    
    Skill(String tip, boolean persistent, boolean autoLearn, Skill... after) {
        this.persistent = persistent;
        this.autoLearn = autoLearn;
        this.tip = tip;
        this.after = after;
    }
    
    public boolean learnt() {
        return this.learnt;
    }
    
    /**
     * Has no effect until the tip was shown. The tip keeps its alpha while turning the success
     * colour, then hides after 0.4 s.
     */
    public void learn() {
        if (gaveTip && !learnt)
        {
            learnt = true;
            if (current == this && TIP_N.hasParent())
            {
                float oa = TIP_N.getColor().a;
                TIP_N.setColor(Skins.colors().color_success);
                TIP_N.getColor().a = oa;
                TIP_N.addAction(Actions.delay(0.4f, Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        TIP_N.hide();
                    }
                })));
            }
            save();
        }
    }
    
    /**
     * Refuses while another tip is up or any prerequisite is unlearnt. Persistent tips get no show
     * time; the others get the long one.
     */
    public void giveTip() {
        if (!learnt && !gaveTip && tip != null && current == null)
        {
            for (Skill a : after) if (!a.learnt) return;
            current = this;
            TIP_N.setText(tip);
            TIP_N.setColor(Color.WHITE);
            TIP_N.getColor().a = 0;
            TIP_N.clearActions();
            TIP_N.setShowTime(persistent ? null : NotificationManager.ShowTime.Long);
            NotificationManager.show(TIP_N);
        }
    }
}
