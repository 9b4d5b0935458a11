/*
 * Caches downloaded images as PNG files in the default "/rcache" directory, one file per URL.
 * Saving adds files alongside earlier ones. Reading first calls checkEnabledTime, which can delete
 * the whole directory, so stored images come back only inside the time window recorded through
 * saveTime.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welterel.shufoo.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** 
* 画像キャッシュをディスク上で管理 
*/ 
public class ThumbDiscCache extends DiscCache { 

    public ThumbDiscCache(Context ctx) { 
        // Uses the parent's default directory.
        super(ctx); 
    } 

    /** 
     * ディスクにキャッシュ 
     */ 
    public void saveCache(String url, Bitmap data) { 

        if (data == null) { 
            return; 
        } 

        // Slashes become underscores, so two URLs that differ only by "/" versus "_" share one
        // file.
        String fileName = url.replaceAll("/", "_"); 
        File cacheFile = new File(this.tmpDir.getAbsolutePath() + "/" + fileName); 

        FileOutputStream outputStream = null; 

        // Created again here because a failed time check in getCache may have removed the
        // directory.
        if (!tmpDir.exists()) { 
            tmpDir.mkdir(); 
        } 

        // An existing file for the URL is kept as it is, so the first image saved for a URL wins.
        if (!cacheFile.exists()) { 
            try { 
                outputStream = new FileOutputStream(cacheFile); 

                data.compress(Bitmap.CompressFormat.PNG, 0, outputStream); 
            } catch (IOException e) { 

            } finally { 
                if (outputStream != null) { 
                    try { 
                        outputStream.close(); 
                    } 
                    catch (IOException e) { 
                        ; 
                    } 
                } 
            } 
        } 
    } 

    /** 
     * キャッシュを返す 
     * @param url キーとなる画像取得API用URL 
     * @return キャッシュがあると判断出来ればBitmap、無ければnull 
     */ 
    public Bitmap getCache(String url) { 

        Bitmap response = null; 

        // When the check fails, it has already cleared the directory, and this method returns
        // null.
        if (checkEnabledTime()) { 
            String fileName = url.replaceAll("/", "_"); 
            File cacheFile = new File(tmpDir.getAbsolutePath() + "/" + fileName); 

            if (cacheFile.exists()) { 
                FileInputStream webCacheFis = null; 
                try { 
                    webCacheFis = new FileInputStream(cacheFile); 
                    response = BitmapFactory.decodeStream(webCacheFis); 
                } catch (IOException e) { 

                } finally { 
                    if (webCacheFis != null) { 
                        try { 
                            webCacheFis.close(); 
                        } catch (IOException e) { 
                            ; 
                        } 
                    } 
                } 
            } 
        } 

        Logger.debug("ThumbDiscCache() : getCache() : " + (response != null)); 
        return response; 
    } 
}
