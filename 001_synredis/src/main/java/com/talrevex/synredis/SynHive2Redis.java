/*
 * Copies the previous day's partition of advert.dws_advert_newtrade_df from Hive into Redis. main
 * builds a dt filter for yesterday and queries advert_id and new_trade through
 * HiveUtil.getMapData. It prefixes each returned key with redisPre and writes all pairs in one
 * pipelined batch with a shared expiry through HadoopRedisUtil.pipeLineMset. A Redis write failure
 * surfaces as an exception from that call, so the job does not reach the end message.
 */
package com.talrevex.synredis;

import com.talrevex.synredis.util.HadoopRedisUtil;
import com.talrevex.synredis.util.HiveUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * T51_--->advert.dws_advert_newtrade_df
 * 广告主--->new_trade标签
 *
 */
public class SynHive2Redis {
    private static final String redisPre="T51_";
    private static HiveUtil hiveUtil = new HiveUtil();
    private static HadoopRedisUtil redisUtil = HadoopRedisUtil.getInstance();
    /**
     * 86400 seconds per day times 3 gives 259200 seconds, used as the SETEX TTL, so a key that no
     * later run rewrites disappears three days after its last write.
     */
    private static final int expire=86400*3; //3天过期



    private Map<String,String> getAdvertTagData(String condition){
        String sql = "select advert_id,new_trade from advert.dws_advert_newtrade_df "+condition;
        return hiveUtil.getMapData(sql);

    }

    /**
     * Uses the JVM's default time zone and steps back one calendar day, so a run at any hour
     * targets the partition dated the day before in yyyy-MM-dd form.
     */
    private String getQueryTime(){
        Calendar cal   =   Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date time = cal.getTime();
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    public static void main(String[] args) {
        SynHive2Redis synOpt = new SynHive2Redis();
        System.out.println("======synredis start");
        // getAdvertTagData appends this text after the table name with a single space, so the
        // condition has to begin with its own WHERE keyword.
        String whereStr = String.format("where dt='%s'",synOpt.getQueryTime());
        Map<String,String> map  = synOpt.getAdvertTagData(whereStr);
        Map<String,String> redisMap  = new HashMap<>();
        for (String key : map.keySet()) {
            //T51_广告主id
            redisMap.put(redisPre+key,map.get(key));

        }
        // Skips the Redis call when the query returned no rows, so an empty partition borrows no
        // connection.
        if(redisMap.size()>0){
            redisUtil.pipeLineMset(redisMap,expire);
        }
        System.out.println("======synredis end ,size:"+redisMap.size());

    }

}
