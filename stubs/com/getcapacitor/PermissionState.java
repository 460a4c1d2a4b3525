// Stand-in for Capacitor's enum of the same name: its toString is what JavaScript receives.
package com.getcapacitor;

import java.util.Locale;

public enum PermissionState {
    GRANTED, DENIED;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
