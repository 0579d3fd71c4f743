/*
 * Maps the three quality levels to fixed encoder bit rates and turns a stored level name back into
 * a level, falling back to MEDIUM, whose rate is also the default.
 */
package com.elvavo.elvavo.camera.videocompress;

public enum BitRate {
    LOW, MEDIUM, HIGH;

    private static int lowBitRate = 900000;       // 900kbps
    private static int mediumBitRate = 1800000;   // 1.8Mbps
    private static int highBitRate = 2500000;     // 2.5Mbps

    /**
     * Any failure, such as a null or unknown name making valueOf throw, yields MEDIUM instead of
     * an exception.
     */
    public static BitRate parse(String defVal) {
        try {
            return BitRate.valueOf(defVal);
        } catch (Exception e) {
            return MEDIUM;
        }
    }

    public static int getBitRate(BitRate rate) {
        int result;

        switch (rate) {
            case LOW:
                result = lowBitRate;
                break;
            case MEDIUM:
                result = mediumBitRate;
                break;
            case HIGH:
                result = highBitRate;
                break;
            default:
                result = mediumBitRate;
                break;
        }
        return result;
    }

    public static int getDefault() {
        return mediumBitRate;
    }
}
