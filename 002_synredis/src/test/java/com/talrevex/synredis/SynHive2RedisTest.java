/*
 * Loads two rows into advert.dws_advert_newtrade_df, one dated yesterday and one on a fixed
 * earlier day. It then clears the T51_ keys in Redis, runs SynHive2Redis.main, and checks that
 * only the yesterday row is written, as T51_5 holding trade_x with about a three-day TTL.
 */
package com.talrevex.synredis;

import com.talrevex.synredis.util.PropertyUtil;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SynHive2RedisTest {
    private final PropertyUtil settings = PropertyUtil.getInstance();

    @Test
    public void writesYesterdaysRowsForThreeDays() throws Exception {
        String yesterday = LocalDate.now().minusDays(1).toString();
        try (Connection conn = DriverManager.getConnection(settings.getProperty("hive.url"),
                settings.getProperty("hive.user"), settings.getProperty("hive.password"))) {
            // Empties the table so that only these two rows feed the job.
            conn.createStatement().execute("delete from advert.dws_advert_newtrade_df");
            PreparedStatement insert = conn.prepareStatement(
                    "insert into advert.dws_advert_newtrade_df values (?, ?, ?)");
            for (String[] row : new String[][]{{"5", "trade_x", yesterday}, {"6", "trade_y", "2020-01-01"}}) {
                insert.setLong(1, Long.parseLong(row[0]));
                insert.setString(2, row[1]);
                insert.setString(3, row[2]);
                insert.executeUpdate();
            }
        }
        Jedis jedis = new Jedis(settings.getProperty("hadoop.redis.host"), settings.getPropertyForInt("redis.port"));
        // Keys are cleared just before the job runs, so the key-set assertion sees only its
        // writes.
        for (String key : jedis.keys("T51_*")) {
            jedis.del(key);
        }
        SynHive2Redis.main(new String[0]);
        assertEquals(new HashSet<>(Arrays.asList("T51_5")), jedis.keys("T51_*"));
        assertEquals("trade_x", jedis.get("T51_5"));
        long ttl = jedis.ttl("T51_5");
        // 259200 is 3 × 86400. The lower bound allows up to 100 seconds between the write and this
        // check.
        assertTrue("ttl " + ttl, ttl > 259100 && ttl <= 259200);
    }
}
