/*
 * Reports FIPS mode only when the sdp.fips.enabled system property is "true", in any letter case.
 */
package com.calvodex.servicedesk.utils;

public class FIPSUtil
{
    public static boolean isFIPSModeEnabled()
    {
        return Boolean.getBoolean("sdp.fips.enabled");
    }
}
