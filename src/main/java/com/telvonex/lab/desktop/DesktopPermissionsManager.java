/*
 * Reports every permission as held and answers a request by calling the listener once per
 * requested permission, in order, before requestPermissions returns.
 */
package com.telvonex.lab.desktop;

import com.telvonex.lab.app.PermissionsManager;

/**
 * The desktop asks for no permission: every permission is held, and a request is granted at once.
 */
public final class DesktopPermissionsManager implements PermissionsManager {

    private PermissionRequestListener listener;

    @Override
    public boolean hasPermissions(Permission... permissions) {
        return true;
    }

    @Override
    public void requestPermissions(Permission... permissions) {
        // With no listener set, a request does nothing.
        if (listener != null)
            for (Permission p : permissions)
                listener.onPermGiven(p);
    }

    @Override
    public void setRequestListener(PermissionRequestListener listener) {
        this.listener = listener;
    }
}
