/*
 * Integration test that fills the Hive table advert.dws_advert_newtrade_df, runs
 * SynHive2Redis.main, and then reads Redis directly through Jedis. It checks which T51_ keys were
 * written, their values and their TTL. The tests expect only rows dated yesterday to become T51_
 * plus advert_id keys holding new_trade. The yesterday field is fixed when the test instance is
 * built.
 */
package com.talrevex.synredis;

import com.talrevex.synredis.util.PropertyUtil;
import org.junit.Before;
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
    private final Jedis jedis = new Jedis(settings.getProperty("hadoop.redis.host"),
            settings.getPropertyForInt("redis.port"));
    private final String yesterday = LocalDate.now().minusDays(1).toString();

    @Before
    public void clearKeys() {
        // Removes T51_ keys left by earlier runs, so the key-set assertions see only this run's
        // writes.
        for (String key : jedis.keys("T51_*")) {
            jedis.del(key);
        }
    }

    // Replaces the stand-in's rows with the given advert_id, new_trade, dt triples.
    private void load(String... rows) throws Exception {
        try (Connection conn = DriverManager.getConnection(settings.getProperty("hive.url"),
                settings.getProperty("hive.user"), settings.getProperty("hive.password"))) {
            // Empties the table first so that only the given rows feed the job.
            conn.createStatement().execute("delete from advert.dws_advert_newtrade_df");
            PreparedStatement insert = conn.prepareStatement(
                    "insert into advert.dws_advert_newtrade_df values (?, ?, ?)");
            // Arguments are read as flat triples: advert_id parsed as a long, then new_trade and
            // dt. A count that is not a multiple of three overruns the array.
            for (int i = 0; i < rows.length; i += 3) {
                insert.setLong(1, Long.parseLong(rows[i]));
                insert.setString(2, rows[i + 1]);
                insert.setString(3, rows[i + 2]);
                insert.executeUpdate();
            }
        }
    }

    @Test
    public void writesYesterdaysRowsForThreeDays() throws Exception {
        // Rows 7 and 8 are dated yesterday and row 9 today, so only T51_7 and T51_8 are expected.
        load("7", "trade_a", yesterday, "8", "trade_b", yesterday, "9", "trade_c", LocalDate.now().toString());
        SynHive2Redis.main(new String[0]);
        assertEquals(new HashSet<>(Arrays.asList("T51_7", "T51_8")), jedis.keys("T51_*"));
        assertEquals("trade_a", jedis.get("T51_7"));
        assertEquals("trade_b", jedis.get("T51_8"));
        long ttl = jedis.ttl("T51_8");
        // 259200 is 3 × 86400, three days in seconds. The lower bound allows up to 100 seconds
        // between the write and this check.
        assertTrue("ttl " + ttl, ttl > 259100 && ttl <= 259200);
    }

    @Test
    public void dayWithoutRowsWritesNothing() throws Exception {
        // The only row is dated two days ago, so the job finds nothing for yesterday.
        load("9", "trade_c", LocalDate.now().minusDays(2).toString());
        SynHive2Redis.main(new String[0]);
        assertTrue(jedis.keys("T51_*").isEmpty());
    }
}
