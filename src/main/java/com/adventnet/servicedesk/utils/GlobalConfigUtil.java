package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GlobalConfigUtil
{
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance()
    {
        return INSTANCE;
    }

    public String getGlobalConfigValue(String parameter, String category) throws SQLException
    {
        try (Connection conn = ConnectionUtil.getConnectionNewImpl();
             PreparedStatement stmt = conn.prepareStatement("select PARAMVALUE from GlobalConfig where PARAMETER = ? and CATEGORY = ?"))
        {
            stmt.setString(1, parameter);
            stmt.setString(2, category);
            try (ResultSet rs = stmt.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
