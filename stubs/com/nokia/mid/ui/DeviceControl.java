// A plain stand-in for the Nokia phone's device API, which no package registry serves.
// The game only asks for the backlight; a desktop host has none, so the call does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Ignores both arguments; Nokia's sets light num to brightness level.
     */
    public static void setLights(int num, int level) {
    }
}
