/*
 * Keeps cached files in one directory under the app's files directory, and keeps two values in a
 * private SharedPreferences store: the offset between the server and device clocks, and the last
 * server time saved. saveTime writes both values. checkEnabledTime reads them to decide whether
 * cached files may be used, and empties the directory when they may not. clearCache removes the
 * directory itself along with its contents, so anything written afterwards must create it again.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 
* ディスク上にキャッシュファイルを管理する  
*/ 
public class DiscCache { 

    public static final String KEY_NAME = "put_time"; 
    private static final String LAST_PUT_TIME = "last_put_time"; 
    private static final String TIME_DIFF = "time_diff"; 
    /**
     * Appended directly to the files-directory path, so this value, or one passed to the second
     * constructor, needs its leading slash.
     */
    protected final String DIR_PASS = "/rcache"; // キャッシュを置くディレクトリ

    private SharedPreferences apiPostCache; 

    protected File tmpDir; 

    public DiscCache(Context ctx) { 
        this.apiPostCache = ctx.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE); 

        // ディレクトリが無ければ作成 
        this.tmpDir = new File(ctx.getFilesDir().getAbsolutePath() + DIR_PASS); 
        if (!tmpDir.exists()) { 
            tmpDir.mkdir(); 
        } 
    }

    /**
     * @param dirPass ディレクトリ指定
     */
    public DiscCache(Context ctx, String dirPass) {
        this.apiPostCache = ctx.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE); 

        // ディレクトリが無ければ作成
        this.tmpDir = new File(ctx.getFilesDir().getAbsolutePath() + dirPass); 
        if (!tmpDir.exists()) { 
            tmpDir.mkdir(); 
        }
    }

    /** 
     * サーバ時刻と端末時刻の差、およびサーバ時刻をSharedPreferenceに保持する 
     * @param serverTime 「yyyy/MM/dd HH:mm:ss」形式のサーバ時刻 
     */ 
    public void saveTime(String serverTime) { 
        long diff; 
        long putTime; 

        SimpleDateFormat sdf = 
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE); 
        long cur = Calendar.getInstance().getTimeInMillis(); 

        try { 
            Date parsedServerTime = sdf.parse(serverTime); 
            long serverMillis = parsedServerTime.getTime(); 
            putTime = serverMillis; 
            // Positive when the server clock runs ahead: a server time of 12:00:10 against a
            // device time of 12:00:00 gives 10000 ms.
            diff = serverMillis - cur; 
        } catch (ParseException e) { 
            // An unparsable time stores 0 for both values. The last put time then reads as the
            // epoch, so checkEnabledTime finds a different year and clears the cache.
            diff = 0; 
            putTime = 0; 
        } 

        apiPostCache.edit().putLong(TIME_DIFF, diff).commit(); 
        apiPostCache.edit().putLong(LAST_PUT_TIME, putTime).commit(); 

    }

    /** 
     * 直近のキャッシュの利用可能不可能を判定 
     * @return 利用可能：true 
     */ 
    public boolean checkEnabledTime() { 
        Calendar now = Calendar.getInstance(); 
        long nowMill = now.getTimeInMillis(); 
        long diff = apiPostCache.getLong(TIME_DIFF, 0); 
        // Shifts the device clock by the stored offset to approximate server time before
        // comparing.
        now.setTimeInMillis(nowMill + diff); 

        Calendar lastPut = Calendar.getInstance(); 
        lastPut.setTimeInMillis(apiPostCache.getLong(LAST_PUT_TIME, 0)); 

        // The cache is usable only when the last put fell at minute 3 or later and the adjusted
        // now has the same hour, day, month and year. A put at 10:05 read at 10:40 passes; read at
        // 11:01 it fails and the cache is cleared.
        if (lastPut.get(Calendar.MINUTE) < 3 
                || now.get(Calendar.HOUR_OF_DAY) != lastPut.get(Calendar.HOUR_OF_DAY) 
                || now.get(Calendar.DAY_OF_MONTH) != lastPut.get(Calendar.DAY_OF_MONTH) 
                || now.get(Calendar.MONTH) != lastPut.get(Calendar.MONTH) 
                || now.get(Calendar.YEAR) != lastPut.get(Calendar.YEAR)) { 
            clearCache(); 
            return false; 
        } 

        // Within the same hour, an adjusted now before minute 3 still gives false, but without
        // clearing.
        return (now.get(Calendar.MINUTE) >= 3); 
    } 

    /** 
     * ファイルキャッシュをクリア 
     */ 
    public void clearCache() { 

        if (!tmpDir.exists()) { 
            return; 
        } 

        deleteFile(tmpDir); 
    } 

    /**
     * Deletes depth-first and stops at the first child that fails, leaving the remaining entries.
     * Returns false for a missing path or a directory that cannot be listed.
     */
    private synchronized boolean deleteFile(File dir) { 
        if (dir.exists()) { 
            if (dir.isDirectory()) { 
                String[] children = dir.list(); 
                if (children == null) { 
                    return false; 
                } 

                for (int i = 0; i < children.length; i++) { 
                    boolean success = deleteFile(new File(dir, children[i])); 
                    if (!success) { 
                        return false; 
                    } 
                } 
            } 
            return dir.delete(); 
        } else { 
            return false; 
        } 
    } 
}
