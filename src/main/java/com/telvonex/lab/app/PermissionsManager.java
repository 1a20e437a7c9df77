/*
 * Declares a permission check, a request whose grants are reported one by one to a single
 * registered listener, and an IOException subtype that carries the missing permissions along with
 * the manager to ask for them.
 */
package com.telvonex.lab.app;

import java.io.IOException;
import java.util.Arrays;

/**
 * Access to the platform's permissions. Platforms that need none hold every permission.
 */
public interface PermissionsManager {

    boolean hasPermissions(Permission... permissions);

    /**
     * Asks the user for the permissions. The listener set with setRequestListener hears of each
     * one given.
     */
    void requestPermissions(Permission... permissions);

    void setRequestListener(PermissionRequestListener listener);

    enum Permission {
        READ_EXTERNAL, WRITE_EXTERNAL
    }

    interface PermissionRequestListener {

        void onPermGiven(Permission permission);

    }

    /**
     * Thrown by file operations that lack permissions. It carries the manager to request them
     * from and the missing ones.
     */
    class MissingPermissionsException extends IOException {

        public final PermissionsManager permManager;
        public final Permission[] missing;

        /**
         * The message lists the permissions through Arrays.toString, for example "Missing
         * permissions: [WRITE_EXTERNAL]"; the array is stored as passed.
         */
        public MissingPermissionsException(PermissionsManager permManager, Permission... missing) {
            super("Missing permissions: " + Arrays.toString(missing));
            this.permManager = permManager;
            this.missing = missing;
        }
    }

}
