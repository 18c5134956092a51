package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
        try (Connection conn = ConnectionUtil.getConnectionNewImpl();
             PreparedStatement update = conn.prepareStatement("update StabilityGlobalConfig set PARAMVALUE = ? where PARAMETER = ? and CATEGORY = ?"))
        {
            update.setString(1, value);
            update.setString(2, parameter);
            update.setString(3, category);
            if (update.executeUpdate() > 0)
            {
                return;
            }
            try (PreparedStatement insert = conn.prepareStatement("insert into StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) values (?, ?, ?)"))
            {
                insert.setString(1, category);
                insert.setString(2, parameter);
                insert.setString(3, value);
                insert.executeUpdate();
            }
        }
    }
}
