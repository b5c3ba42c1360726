/*
 * Exercises HadoopRedisUtil's hash, counter, key and string helpers against the Redis at
 * hadoop.redis.host and redis.port. Results are checked both through the helper and through a
 * separate Jedis connection. Each test starts with the four test keys deleted. The last test shows
 * that a command hitting a key of the wrong type returns null or an empty map instead of throwing.
 */
package com.talrevex.synredis.util;

import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HadoopRedisUtilTest {
    private static final String H1 = "test:h1", H2 = "test:h2", S1 = "test:s1", S2 = "test:s2";
    private final HadoopRedisUtil redis = HadoopRedisUtil.getInstance();
    private final Jedis jedis = new Jedis(PropertyUtil.getInstance().getProperty("hadoop.redis.host"),
            PropertyUtil.getInstance().getPropertyForInt("redis.port"));

    @Before
    public void clearKeys() {
        jedis.del(H1, H2, S1, S2);
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    private void assertTtl(String key, int seconds) {
        long ttl = jedis.ttl(key);
        // Accepts up to ten seconds of elapsed time, so for 100 the TTL must fall in 91..100.
        assertTrue(key + " ttl " + ttl, ttl > seconds - 10 && ttl <= seconds);
    }

    @Test
    public void hashes() {
        redis.hset(H1, "a", "1");
        redis.hmset(H1, map("b", "2", "c", "3"));
        assertEquals("1", redis.hget(H1, "a"));
        assertEquals(map("a", "1", "b", "2", "c", "3"), redis.hgetAll(H1));
        Map<String, Map<String, String>> both = redis.hmget(Arrays.asList(H1, H2));
        assertEquals(map("a", "1", "b", "2", "c", "3"), both.get(H1));
        // A key that does not exist comes back as an empty map rather than null.
        assertEquals(Collections.emptyMap(), both.get(H2));
    }

    @Test
    public void counters() {
        redis.hincrBy(H1, "a", 2L);
        // The form with a trailing int increments and also sets the expiry in seconds.
        redis.hincrBy(H1, "a", 3L, 100);
        assertTtl(H1, 100);
        redis.hincrBy(H1, map("a", 1L, "b", 4L));
        redis.hincrBy(H1, map("b", 1L), 200);
        assertTtl(H1, 200);
        redis.hincrBy(Arrays.asList(H1, H2), map("c", 7L, "d", 1L));
        redis.pipeLineHincrBy("c", map(H1, 1L, H2, 2L), 300);
        // Traced sums on H1: a = 2+3+1 = 6, b = 4+1 = 5, c = 7+1 = 8, d = 1. On H2: c = 7+2 = 9, d
        // = 1.
        assertEquals(map("a", "6", "b", "5", "c", "8", "d", "1"), jedis.hgetAll(H1));
        assertEquals(map("c", "9", "d", "1"), jedis.hgetAll(H2));
        assertTtl(H2, 300);
    }

    @Test
    public void keys() {
        jedis.set(S1, "v");
        jedis.set(S2, "v");
        assertTrue(redis.exists(S1));
        // Returns 1 because the key exists and its timeout was set.
        assertEquals(Long.valueOf(1), redis.expire(S1, 100));
        assertTtl(S1, 100);
        redis.expire(Arrays.asList(S1, S2), 200);
        assertTtl(S1, 200);
        assertTtl(S2, 200);
        assertEquals(Long.valueOf(1), redis.del(S1));
        assertFalse(redis.exists(S1));
        redis.pipeLineDel(Arrays.asList(S2));
        assertFalse(jedis.exists(S2));
    }

    @Test
    public void strings() {
        assertEquals("OK", redis.set(S1, "a"));
        // A plain set leaves no expiry, which Redis reports as -1.
        assertEquals(-1L, (long) jedis.ttl(S1));
        redis.set(S2, "b", 100);
        assertTtl(S2, 100);
        assertEquals("a", redis.get(S1));
        redis.pipeLineMset(map(S1, "c", H1, "d"), 200);
        assertTtl(S1, 200);
        // The result has an entry for every requested key. H2 was never written and maps to null.
        // S2 still holds "b" from the earlier set.
        assertEquals(map(S1, "c", H1, "d", S2, "b", H2, null), redis.pipeLineMget(Arrays.asList(S1, H1, S2, H2)));
    }

    @Test
    public void commandErrorsAreLoggedNotThrown() {
        jedis.set(S1, "v");
        // S1 holds a string, so hash commands on it fail with a wrong-type error.
        assertNull(redis.hget(S1, "a"));
        assertNull(redis.hgetAll(S1));
        assertEquals(Collections.emptyMap(), redis.hmget(Arrays.asList(S1)));
        redis.hincrBy(S1, "a", 1L);
        // The failed increment left the string value unchanged.
        assertEquals("v", jedis.get(S1));
    }
}
