/*
 * Measures how long a failure state has lasted, counting only foreground time, with in-memory
 * start marks and accumulated durations saved in the WNS_FAIL_FLAG preferences. A failure starts
 * the clock, going to the background adds the elapsed time to the stored totals and stops it,
 * coming to the front reloads the totals and restarts it, and a success clears everything.
 */
package com.tencent.wns.util;

import android.content.SharedPreferences;

import com.tencent.base.AppContext;
import com.tencent.wns.log.WnsLogger;

public final class CrashProtectUtil {
    private static String TAG = "WnsCrashProtectUtil";
    
    private static long SUSTAIN_WINDOW = 5*60*1000;//5分钟
    
    /**
     * firstSustainTime and lastSustainTime hold durations loaded from storage; firstFailTime and
     * lastFailTime are wall-clock marks of when the current foreground run of a failure began.
     */
    private static long firstSustainTime = 0;
    private static long lastSustainTime = 0;
    private static long firstFailTime = 0;
    private static long lastFailTime = 0;
    
    public static void recordFailure()
    {
    	SharedPreferences crashRecord = AppContext.getContext().getSharedPreferences("WNS_FAIL_FLAG", 0);
    	
    	if (firstSustainTime == 0)
    	{
    		firstSustainTime = crashRecord.getLong("WNS_FIRST_FAIL_SUSTAIN_TIME", 0);
    	}
    	
    	// The first-failure clock starts only when nothing is stored and none is running; any
    	// later failure instead marks lastFailTime and sets both the stored and in-memory last
    	// duration to 0.
    	if (firstSustainTime <= 0 && firstFailTime <= 0)
    	{
    		firstFailTime = System.currentTimeMillis();
    	}
    	else
    	{
    		lastFailTime = System.currentTimeMillis();
    		crashRecord.edit().putLong("WNS_LAST_FAIL_SYSTEM_TIME", 0).commit();
    		lastSustainTime = 0;
    	}
    	
    	WnsLogger.debug(TAG, "crashRecord ,fistFailTime:"+firstFailTime+",lastFailTime:"+lastFailTime+",lastSustainTime:"+lastSustainTime+",fistSustainTime:"+firstSustainTime);
    }
    
    public static void recordSuccess()
    {
    	SharedPreferences crashRecord = AppContext.getContext().getSharedPreferences("WNS_FAIL_FLAG", 0);
    	
    	SharedPreferences.Editor edit = crashRecord.edit();
    	edit.putLong("WNS_FIRST_FAIL_SUSTAIN_TIME", 0);
    	edit.putLong("WNS_LAST_FAIL_SYSTEM_TIME", 0);
    	edit.commit();
    	firstFailTime = 0;
    	lastFailTime = 0;
    	firstSustainTime = 0;
    	lastSustainTime = 0;
    	
    	WnsLogger.debug(TAG, "sucessRecord ,fistFailTime:"+firstFailTime+",lastFailTime:"+lastFailTime+",lastSustainTime:"+lastSustainTime+",fistSustainTime:"+firstSustainTime);
    }
    
    public static void turnToBackground()
    {
    	SharedPreferences crashRecord = AppContext.getContext().getSharedPreferences("WNS_FAIL_FLAG", 0);
    	SharedPreferences.Editor edit = crashRecord.edit();
    	
    	if (firstFailTime > 0)
    	{
    		// Example: failure at 1000 and background at 4000 with nothing stored saves 3000;
    		// front at 10000 restarts the clock, and background at 12000 saves 3000+2000=5000.
    		edit.putLong("WNS_FIRST_FAIL_SUSTAIN_TIME", firstSustainTime+System.currentTimeMillis()-firstFailTime);
    	}
    	if (lastFailTime > 0)
    	{
    		edit.putLong("WNS_LAST_FAIL_SYSTEM_TIME", lastSustainTime+System.currentTimeMillis()-lastFailTime);
    	}
    	edit.commit();
    	
    	// Clearing the marks keeps the same foreground span from being added twice by a later
    	// background call.
    	firstFailTime = 0;
    	lastFailTime = 0;
    	WnsLogger.debug(TAG, "turnToBackgroudRecord ,fistFailTime:"+firstFailTime+",lastFailTime:"+lastFailTime+",lastSustainTime:"+lastSustainTime+",fistSustainTime:"+firstSustainTime);
    }
    
    public static void turnToFront()
    {
    	SharedPreferences crashRecord = AppContext.getContext().getSharedPreferences("WNS_FAIL_FLAG", 0);
    	firstSustainTime = crashRecord.getLong("WNS_FIRST_FAIL_SUSTAIN_TIME", 0);
    	lastSustainTime = crashRecord.getLong("WNS_LAST_FAIL_SYSTEM_TIME", 0);
    	
    	if (firstSustainTime > 0)
    	{
    		firstFailTime = System.currentTimeMillis();
    	}
    	if (lastSustainTime > 0)
    	{
    		lastFailTime = System.currentTimeMillis();
    	}
    	WnsLogger.debug(TAG, "turnToFrontRecord ,fistFailTime:"+firstFailTime+",lastFailTime:"+lastFailTime+",lastSustainTime:"+lastSustainTime+",fistSustainTime:"+firstSustainTime);
    }
}
