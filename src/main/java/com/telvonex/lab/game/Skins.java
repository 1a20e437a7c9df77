/*
 * Defines character skins, each owning a colour palette, and holds the selected one, which is
 * basic after class load. pinkSlime and hatGuy start from shallow copies of basic's palette, whose
 * fields a later static block reassigns. available lists only skins whose asset folder exists as
 * an internal directory, so loading this class needs Gdx.files ready.
 */
package com.telvonex.lab.game;

import com.telvonex.lab.game.entities.Runner;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;

public enum Skins {
    
    basic(new Colors(
            new Color(.25f, .50f, .25f, 1f), Color.BLACK, Color.YELLOW,
            Color.WHITE, Color.GOLD,
            Color.GREEN, Color.RED, Color.ORANGE, Color.GREEN, Color.WHITE, Color.GRAY,
            Color.BLACK, Color.BLACK
    )),
    
    /**
     * Copies basic's palette. Constants are built in order, so a source skin must be declared
     * before its copies.
     */
    pinkSlime(basic),
    
    hatGuy(basic),
    
    ;

    private static Skins selectedSkin;

    /**
     * Throws a NullPointerException if select was passed null.
     */
    public static Colors colors() {
        return selected().c;
    }

    public static Skins selected() {
        return selectedSkin;
    }

    public static void select(Skins skin) {
        selectedSkin = skin;
    }

    public static Skins default_() {
        return basic;
    }

    private static final Array<Skins> available = new Array<>();

    public static Array<Skins> available() {
        return available;
    }

    static {
        for (Skins s : values())
            if (Gdx.files.internal(Runner.skinFolder(s)).isDirectory())
                available.add(s);

        select(default_());
    }

    static {
        // Fields are reassigned rather than mutated, so basic keeps its palette. The copies share
        // every other Color object with basic, and several of these are library constants, so
        // changing any Color in place would affect all skins.
        pinkSlime.c.color_gel = Color.PINK;
        pinkSlime.c.color_transition = Color.PURPLE;
        pinkSlime.c.color_stamina = Color.MAGENTA;
        pinkSlime.c.color_stamina_g = Color.PURPLE;
        pinkSlime.c.color_gold = Color.NAVY;
        pinkSlime.c.color_complete = Color.PINK;
        pinkSlime.c.color_incomplete = Color.WHITE;

        Color orange = new Color(253 / 255f, 105 / 255f, 0, 1);

        hatGuy.c.color_gel = Color.WHITE;
        hatGuy.c.color_transition = Color.WHITE;
        hatGuy.c.color_stamina = orange;
        hatGuy.c.color_stamina_g = Color.WHITE;
        hatGuy.c.color_transition = orange;
        hatGuy.c.color_complete = orange;
    }

    /**
     * Cloneable, so Object.clone can make the shallow copies used by the copying constructor.
     */
    public static class Colors implements Cloneable {
        public Color color_gel;
        public Color color_transition;
        public Color color_stamina;
        public Color color_stamina_g;
        public Color color_gold;
        public Color color_success, color_fail, color_warn, color_complete, color_incomplete, color_locked;
        public Color color_main_menu_bar_1, color_main_menu_bar_2;

        Colors(Color
                       color_gel, Color color_transition, Color color_stamina,
                       Color color_stamina_g, Color color_gold,
                       Color color_success, Color color_fail, Color color_warn,
                       Color color_complete, Color color_incomplete, Color color_locked,
                       Color color_main_menu_bar_1, Color color_main_menu_bar_2) {
            this.color_gel = color_gel;
            this.color_transition = color_transition;
            this.color_stamina = color_stamina;
            this.color_stamina_g = color_stamina_g;
            this.color_gold = color_gold;
            this.color_success = color_success;
            this.color_fail = color_fail;
            this.color_warn = color_warn;
            this.color_complete = color_complete;
            this.color_incomplete = color_incomplete;
            this.color_locked = color_locked;
            this.color_main_menu_bar_1 = color_main_menu_bar_1;
            this.color_main_menu_bar_2 = color_main_menu_bar_2;
        }

        @Override
        protected Colors clone() throws CloneNotSupportedException {
            return (Colors) super.clone();
        }
    }

    private final Colors c;

    Skins(Colors c) {
        this.c = c;
    }

    /**
     * If cloning ever threw, this skin's palette would be null and colors() would return null
     * while it is selected.
     */
    Skins(Skins i) {
        Colors c;
        try {
            c = i.c.clone();
        } catch (CloneNotSupportedException e) {
            System.err.println("could not clone skin [" + i + "]");
            e.printStackTrace();
            c = null;
        }
        this.c = c;
    }
}
