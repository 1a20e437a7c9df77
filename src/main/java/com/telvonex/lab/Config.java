/*
 * Holds the build settings as static final boolean constants, which the compiler inlines into the
 * code that reads them. The developer switches are plain mutable static fields that any code,
 * tests included, can set at run time.
 */
package com.telvonex.lab;

/**
 * Build settings and developer switches. The values are those a player gets: developer switches
 * off, saved data loaded.
 */
public final class Config {

    /**
     * Private, so the class is never instantiated and only serves its static fields.
     */
    private Config() {
    }

    /** Developer build: shows the developer checkboxes on the main menu and extra output. */
    public static final boolean DEV_MODE = false;
    /** Whether saved stats, skills and achievements are loaded at start. */
    public static final boolean loadData = true;
    /** Whether jumps use up the runner's stamina. */
    public static final boolean useStamina = true;

    // Developer switches, toggled by the DEV_MODE checkboxes of the main menu.

    /** Draws the scene2d debug lines. */
    public static boolean drawDebug = false;
    /** The runner cannot be killed, except by a lightning bolt. */
    public static boolean invulnerable = false;
    /** Treats every locked item (modes, rooms, levels, exporting) as unlocked. */
    public static boolean ignoreLocks = false;
    /** Shows extra information such as difficulty and timing readouts. */
    public static boolean moreInfo = false;
    /** Closes every dialog as soon as it is shown. */
    public static boolean skipDialog = false;
}
