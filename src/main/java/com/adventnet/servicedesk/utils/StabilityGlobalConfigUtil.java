/*
 * Writes a value into StabilityGlobalConfig through one eagerly created instance, reusing
 * GlobalConfigUtil's update-then-insert logic and its per-call connection.
 */
package com.adventnet.servicedesk.utils;

import java.sql.SQLException;

public class StabilityGlobalConfigUtil
{
    private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

    public static StabilityGlobalConfigUtil getInstance()
    {
        return INSTANCE;
    }

    public void updateStabilityGlobalConfigValue(String parameter, String category, String value) throws SQLException
    {
        GlobalConfigUtil.updateValue("StabilityGlobalConfig", parameter, category, value);
    }
}
