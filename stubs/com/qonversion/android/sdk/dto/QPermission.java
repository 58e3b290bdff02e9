package com.qonversion.android.sdk.dto;

/**
 * Stand-in for the Qonversion billing SDK's permission: whether it is active.
 */
public class QPermission {
    private final boolean active;

    public QPermission(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
