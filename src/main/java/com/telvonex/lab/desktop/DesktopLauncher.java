/*
 * Builds the desktop window configuration and a game instance with the desktop implementations of
 * the platform managers, then hands both to the LWJGL3 backend, which runs the game.
 */
package com.telvonex.lab.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.telvonex.lab.LabRun;

/**
 * Starts the game on the desktop. Run it with the assets folder as the working directory.
 */
public final class DesktopLauncher {

    public static Lwjgl3ApplicationConfiguration config() {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Lab Run");
        // A phone-like landscape window.
        config.setWindowedMode(960, 540);
        // Caps the frame rate at 60 while the window has focus.
        config.setForegroundFPS(60);
        return config;
    }

    /** The asset path cache stays off (null) on the desktop. */
    public static LabRun newGame() {
        return new LabRun(new DesktopIAPManager(), new DesktopIARManager(), new DesktopPermissionsManager(), null);
    }

    public static void main(String[] args) {
        new Lwjgl3Application(newGame(), config());
    }
}
