package com.talrevex.synredis.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs queries over JDBC against the Hive server named by hive.url, hive.user and hive.password.
 * Each query opens its own connection and closes it when done.
 */
public class HiveUtil {
    private final String url;
    private final String user;
    private final String password;

    public HiveUtil() {
        PropertyUtil propertyUtil = PropertyUtil.getInstance();
        url = propertyUtil.getProperty("hive.url");
        user = propertyUtil.getProperty("hive.user");
        password = propertyUtil.getProperty("hive.password");
    }

    /**
     * Maps each row's first column to its second. A failed query throws, so the job stops
     * instead of writing a partial or empty result.
     */
    public Map<String, String> getMapData(String sql) {
        Map<String, String> map = new HashMap<>();
        try (Connection conn = DriverManager.getConnection(url, user, password);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("hive query failed: " + sql, e);
        }
        return map;
    }
}
