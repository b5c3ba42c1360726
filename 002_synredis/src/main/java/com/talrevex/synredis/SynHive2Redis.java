/*
 * Copies yesterday's advert-to-trade mapping from a Hive table into Redis. main builds a dt filter
 * for the previous day and reads advert_id/new_trade pairs through HiveUtil. It prefixes each
 * advert id and writes all pairs in one pipelined batch with a shared expiry.
 */
package com.talrevex.synredis;

import com.talrevex.synredis.util.HadoopRedisUtil;
import com.talrevex.synredis.util.HiveUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SynHive2Redis {

    private final static String redisPre = "T51_";
    private static HiveUtil hiveUtil = new HiveUtil();
    private static HadoopRedisUtil redisUtil = HadoopRedisUtil.getInstance();
    private final static int expire = 259200;

    // advert_id -> new_trade for the rows matching the given where clause
    private Map<String, String> getAdvertTagData(String whereStr) {
        String sql = "select advert_id,new_trade from advert.dws_advert_newtrade_df " + whereStr;
        return hiveUtil.getMapData(sql);
    }
    
    // yesterday's date as yyyy-MM-dd
    private String getQueryTime() {
        Calendar cal = Calendar.getInstance();
        // Calendar rolls back across month and year boundaries, so the first of a month yields the
        // last day of the previous month.
        cal.add(Calendar.DATE, -1);
        Date time = cal.getTime();
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    public static void main(String[] args) {
        SynHive2Redis synOpt = new SynHive2Redis();
        
        String whereStr = String.format("where dt='%s'", synOpt.getQueryTime());
        
        Map<String, String> map = synOpt.getAdvertTagData(whereStr);
        Map<String, String> redisMap = new HashMap<String, String>();
        
        for (String key : map.keySet()) {
        	// Namespaces each key, so advert id 1001 is stored under T51_1001.
        	redisMap.put(redisPre + key, map.get(key));
		}
        
        // Skips the Redis call when the partition returned no rows.
        if (redisMap.size() > 0) {
        	redisUtil.pipeLineMset(redisMap, expire);
        }
    }

}
