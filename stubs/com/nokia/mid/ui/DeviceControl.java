package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves. There is no backlight or
 * vibrator here: it keeps the backlight level and whether the vibrator runs, as it is told.
 */
public class DeviceControl {

    public static int lightLevel;

    public static boolean vibrating;

    public static void setLights(int light, int level) {
        lightLevel = level;
    }

    public static void startVibra(int frequency, long duration) {
        vibrating = true;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
