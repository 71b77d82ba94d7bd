/* Stand-in for the Nokia UI API class of this name, which no registry serves: a device without a
 * vibrator, which only records the vibration asked for. Only the members the game calls. */
package com.nokia.mid.ui;

public class DeviceControl {
    /** Duration in ms of the running vibration, 0 when stopped. */
    public static long vibraMillis;

    public static void startVibra(int freq, long duration) {
        vibraMillis = duration;
    }

    public static void stopVibra() {
        vibraMillis = 0;
    }
}
