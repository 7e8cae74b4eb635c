package com.quavaren.wallaby.feature;

/**
 * The audio player feature's settings.
 */
public class AudioPlayer {
    /**
     * HIGH and LOW always take that bandwidth; AUTO takes high bandwidth where TuneGenie is
     * available, low otherwise.
     */
    public enum StreamQuality {
        HIGH,
        LOW,
        /**
         * AUTO looks only at TuneGenie availability, not at the connection.
         */
        AUTO
    }
}
