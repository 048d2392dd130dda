/*
 * Two process-wide values for the location-error alert, a time stamp and a play count; being
 * static, tests reset both to zero before each case.
 */
package com.symeza.symeza.cn_lh_10041.util;

public class StaticUtil {
    /** Milliseconds since the epoch of the last location update error alert, or of the last success. */
    public static long lastTimeForUpdateLocationError = 0;
    public static int update_location_error_sound_played_count = 0;
}
