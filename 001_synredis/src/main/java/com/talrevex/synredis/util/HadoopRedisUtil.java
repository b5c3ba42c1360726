/*
 * Wraps a Jedis connection pool whose limits, host, port, timeout and password come from
 * PropertyUtil. It offers single commands that cost one round trip each and pipelined batch
 * variants that queue many commands and send them together on one sync. Every method borrows its
 * own pooled connection, so instances can be shared across threads without extra locking.
 */
package com.talrevex.synredis.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * Lazily created singleton around one shared JedisPool. Each command borrows a connection and
 * returns it in finally. Command errors are logged and swallowed, so callers get null, an empty
 * map or nothing instead of an exception, except in pipeLineMset, which rethrows them so that a
 * failed sync is not taken for success. A failure to borrow happens before the try and still
 * propagates.
 */
public class HadoopRedisUtil {
    private static final Logger logger = LoggerFactory.getLogger(HadoopRedisUtil.class);
    /**
     * Assigned only inside the constructor, which runs once under init; instance is volatile so
     * the unsynchronized null check in getInstance sees a fully built object.
     */
    private static JedisPool jedisPool = null;
    private static volatile HadoopRedisUtil instance = null;

    /**
     * A maxActive of 0 means the redis.max_active property decides the pool's maximum total
     * connections. Idle testing is always on, and the eviction interval is read from the
     * redis.test_while_idle property.
     */
    private HadoopRedisUtil(int maxActive) {
        PropertyUtil propertyUtil = PropertyUtil.getInstance();
        if (maxActive == 0) {
            maxActive = propertyUtil.getPropertyForInt("redis.max_active");
        }
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxIdle(propertyUtil.getPropertyForInt("redis.max_idle"));
        config.setMinIdle(propertyUtil.getPropertyForInt("redis.min_idle"));
        config.setMaxWaitMillis(propertyUtil.getPropertyForLong("redis.max_wait"));
        config.setMaxTotal(maxActive);
        config.setTestOnBorrow(propertyUtil.getPropertyForBoolean("redis.test_on_borrow"));
        config.setTestWhileIdle(true);
        config.setTimeBetweenEvictionRunsMillis(propertyUtil.getPropertyForLong("redis.test_while_idle"));
        jedisPool = new JedisPool(config,
                propertyUtil.getProperty("hadoop.redis.host"),
                propertyUtil.getPropertyForInt("redis.port"),
                propertyUtil.getPropertyForInt("redis.timeout"),
                propertyUtil.getProperty("hadoop.redis.auth"));
    }

    public static HadoopRedisUtil getInstance() {
        return getInstance(0);
    }

    /**
     * Only the first call's maxActive takes effect. For example, getInstance(50) after an earlier
     * getInstance() returns the existing pool sized from redis.max_active.
     */
    public static HadoopRedisUtil getInstance(int maxActive) {
        if (instance == null) {
            init(maxActive);
        }
        return instance;
    }

    /**
     * Re-checks instance inside the lock, so two threads that both saw null in getInstance still
     * construct only one pool.
     */
    private synchronized static void init(int maxActive) {
        if (instance == null) {
            instance = new HadoopRedisUtil(maxActive);
        }
    }

    private Jedis getJedis() {
        return jedisPool.getResource();
    }

    /**
     * For a pooled Jedis, close hands the connection back to the pool instead of disconnecting it.
     * Errors here are only logged, so the caller's result or exception is kept.
     */
    private void returnResource(Jedis jedis) {
        try {
            if (jedis != null) {
                jedis.close();
            }
        } catch (Exception e) {
            logger.error("returnResource error.", e);
        }
    }

    /**
     * Returns null both for a missing field and after a logged error, so callers cannot tell the
     * two apart.
     */
    public String hget(String key, String field) {
        Jedis jedis = getJedis();
        try {
            return jedis.hget(key, field);
        } catch (Exception e) {
            logger.error("redis hget error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    public void hset(String key, String field, String value) {
        Jedis jedis = getJedis();
        try {
            jedis.hset(key, field, value);
        } catch (Exception e) {
            logger.error("redis hmset error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    public void hmset(String key, Map<String, String> map) {
        Jedis jedis = getJedis();
        try {
            jedis.hmset(key, map);
        } catch (Exception e) {
            logger.error("redis hmset error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    public Map<String, String> hgetAll(String key) {
        Jedis jedis = getJedis();
        try {
            return jedis.hgetAll(key);
        } catch (Exception e) {
            logger.error("redis hgetAll error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    /**
     *
     *
     * @param key
     * @param field
     * @param value 相同key和field，只会增加，不会更新
     */
    public void hincrBy(String key, String field, Long value) {
        Jedis jedis = getJedis();
        try {
            jedis.hincrBy(key, field, value);
        } catch (Exception e) {
            logger.error("redis hincrBy error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * The increment and the expiry are separate round trips. The TTL restarts on every call, so it
     * counts from the last increment, and a failed increment skips the expiry.
     */
    public void hincrBy(String key, String field, Long value, int seconds) {
        Jedis jedis = getJedis();
        try {
            jedis.hincrBy(key, field, value);
            jedis.expire(key, seconds);
        } catch (Exception e) {
            logger.error("redis hincrBy error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     *  相同key和field，只会增加，不会更新
     * @param key
     * @param map
     */
    public void hincrBy(String key, Map<String, Long> map) {
        // The queued increments go out on sync. Error replies are left in the unread responses, so
        // for example a field holding non-numeric text fails without being logged here.
        Jedis jedis = getJedis();
        try {
            Pipeline pipe = jedis.pipelined();
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                pipe.hincrBy(key, entry.getKey(), entry.getValue());
            }
            pipe.sync();
        } catch (Exception e) {
            logger.error("redis hincrBy error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * 相同key和field，只会增加，不会更新
     * @param key
     * @param map
     * @param seconds
     */
    public void hincrBy(String key, Map<String, Long> map, int seconds) {
        Jedis jedis = getJedis();
        try {
            Pipeline pipe = jedis.pipelined();
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                pipe.hincrBy(key, entry.getKey(), entry.getValue());
            }
            // EXPIRE is queued after all the increments, so it hits a hash those increments may
            // have just created. With an empty map it targets a possibly absent key and does
            // nothing.
            pipe.expire(key,seconds);
            pipe.sync();
        } catch (Exception e) {
            logger.error("redis hincrBy error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * Applies every field increment to every key, so 3 keys and 2 fields send 6 HINCRBY commands
     * in one sync, and no expiry is set.
     */
    public void hincrBy(List<String> redisKeyList, Map<String, Long> map) {
        Jedis jedis = getJedis();
        try {
            Pipeline pipe = jedis.pipelined();
            for(String redisKey:redisKeyList){
                for (String column : map.keySet()) {
                    pipe.hincrBy(redisKey, column, map.get(column));
                }
            }
            pipe.sync();
        } catch (Exception e) {
            logger.error("redis hincrBy error.", e);
        } finally {
            returnResource(jedis);
        }
    }


    /**
     * Returns null rather than false when the command fails.
     */
    public Boolean exists(String key) {
        Jedis jedis = getJedis();
        try {
            return jedis.exists(key);
        } catch (Exception e) {
            logger.error("redis exists error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    public Long expire(String key, int seconds) {
        Jedis jedis = getJedis();
        try {
            return jedis.expire(key, seconds);
        } catch (Exception e) {
            logger.error("redis expire error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    /**
     * An empty list queues nothing, and sync then sends nothing.
     */
    public void expire(List<String> redisKeyList, int seconds) {
        Jedis jedis = getJedis();
        try {
            Pipeline pipe = jedis.pipelined();
            for(String redisKey:redisKeyList){
                pipe.expire(redisKey,seconds);
            }
            pipe.sync();
        } catch (Exception e) {
            logger.error("redis expire error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    /**
     * Every key gets the same TTL through SETEX. A null or empty map still borrows and returns a
     * connection but sends nothing.
     */
    public void pipeLineMset(Map<String,String> map,int seconds) {
        Jedis jedis = getJedis();
        try {
            if (map != null && map.size() > 0) {
                Pipeline pipeline = jedis.pipelined();
                for (String key : map.keySet()) {
                    pipeline.setex(key, seconds,map.get(key));
                }
                // sync() would keep error replies such as OOM or READONLY inside their responses,
                // so the replies are read back and the first error is thrown.
                for (Object reply : pipeline.syncAndReturnAll()) {
                    if (reply instanceof Exception) {
                        throw (Exception) reply;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("redis pipeLineMset error.", e);
            // Wrapping the checked exception lets the method throw without declaring it, so a
            // failed sync still stops a caller such as the Hive sync job.
            throw new IllegalStateException("redis pipeLineMset error.", e);
        } finally {
            returnResource(jedis);
        }
    }
    /**
     * Unlike pipeLineMset, failures are only logged, and the number of deleted keys is discarded.
     */
    public void pipeLineDel(List<String> keyList) {
        Jedis jedis = getJedis();
        try {
            if (keyList != null && keyList.size() > 0) {
                Pipeline pipeline = jedis.pipelined();
                for (String key : keyList) {
                    pipeline.del(key);
                }
                pipeline.sync();

            }
        } catch (Exception e) {
            logger.error("redis pipeLineDel error.", e);
        } finally {
            returnResource(jedis);
        }
    }

    public String get(String key) {
        Jedis jedis = getJedis();
        try {
            return jedis.get(key);
        } catch (Exception e) {
            logger.error("redis get error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    /**
     * SETEX takes the TTL before the value, the reverse of this method's parameter order.
     */
    public String set(String key, String value, int expire) {
        Jedis jedis = getJedis();
        try {
            return jedis.setex(key, expire, value);
        } catch (Exception e) {
            logger.error("redis set error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    public Long del(String key) {
        Jedis jedis = getJedis();
        try {
            return jedis.del(key);
        } catch (Exception e) {
            logger.error("redis del error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    /**
     * 利用jedis的pipeline网络io读写模式，减少通信次数
     *
     * @param keyList
     * @return map:key-hash表的key，value-value值
     */
    public Map<String, Map<String, String>> hmget(List<String> keyList) {
        // Results are filled only after sync succeeds. A failed sync returns an empty map, and
        // duplicate keys in keyList collapse into one entry. A missing key maps to an empty map,
        // since HGETALL returns no fields for it.
        Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
        Jedis jedis = getJedis();
        try {
            Pipeline pipe = jedis.pipelined();
            Map<String, Response<Map<String, String>>> tmpMap = new HashMap<String, Response<Map<String, String>>>();
            for (String key : keyList) {
                tmpMap.put(key, pipe.hgetAll(key));
            }
            pipe.sync();
            for (Map.Entry<String, Response<Map<String, String>>> entry : tmpMap.entrySet()) {
                resultMap.put(entry.getKey(), entry.getValue().get());
            }
        } catch (Exception e) {
            logger.error("redis hmget error.", e);
        } finally {
            returnResource(jedis);
        }
        return resultMap;
    }

    /**
     * A plain SET with no TTL, which also clears any expiry the key already had.
     */
    public String set(String key, String value) {
        Jedis jedis = getJedis();
        try {
            return jedis.set(key, value);
        } catch (Exception e) {
            logger.error("redis get error.", e);
        } finally {
            returnResource(jedis);
        }
        return null;
    }

    // pipeline批量读取
    public Map<String, String> pipeLineMget(List<String> keyList) {
        // Keys absent in Redis appear with a null value. If the pipeline fails, the map comes back
        // empty instead of null.
        Map<String, String> resultMap = new HashMap<String, String>();
        Jedis jedis = getJedis();
        try {
            Pipeline pipe = jedis.pipelined();
            Map<String, Response<String>> tmpMap = new HashMap<String, Response<String>>();
            for (String key : keyList) {
                tmpMap.put(key, pipe.get(key));
            }
            pipe.sync();
            for (Map.Entry<String, Response<String>> entry : tmpMap.entrySet()) {
                resultMap.put(entry.getKey(), entry.getValue().get());
            }
        } catch (Exception e) {
            logger.error("redis pipeLineMget error.", e);
        } finally {
            returnResource(jedis);
        }
        return resultMap;
    }


    /**
     * field:所有key共用的field
     * map: （key---field的增量）
     */
    public void pipeLineHincrBy(String field, Map<String, Long> map, int seconds) {
        // Queues two commands per entry, HINCRBY on the shared field and then EXPIRE, so a map of
        // 100 keys sends 200 commands in one sync and each key's TTL restarts.
        Jedis jedis = getJedis();
        try {
            Pipeline pipe = jedis.pipelined();
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                String key = entry.getKey();
                pipe.hincrBy(key, field, entry.getValue());
                pipe.expire(key, seconds);
            }
            pipe.sync();
        } catch (Exception e) {
            logger.error("redis hincrBy error.", e);
        } finally {
            returnResource(jedis);
        }
    }
}
