/*
 * Holds a single image on disk in its own "/scache" directory. Saving wipes the directory before
 * writing, so only the most recent image remains. Reading returns whatever file matches the URL,
 * with no time check.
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

public class SaijiSplashDiscCache extends DiscCache {

    private static final String DIR_PASS = "/scache"; // キャッシュを置くディレクトリ

    public SaijiSplashDiscCache(Context ctx) {
        super(ctx, DIR_PASS);
    } 

    /** 
     * ディスクにキャッシュ 
     */ 
    public void saveCache(String url, Bitmap data) { 

        if (data == null) { 
            return; 
        } 

        String fileName = url.replaceAll("/", "_"); 
        File cacheFile = new File(this.tmpDir.getAbsolutePath() + "/" + fileName); 

        FileOutputStream outputStream = null; 

        // clearCache deletes the directory itself, which is why it is created again just below.
        clearCache();

        if (!tmpDir.exists()) { 
            tmpDir.mkdir(); 
        } 

        if (!cacheFile.exists()) { 
            try { 
                outputStream = new FileOutputStream(cacheFile); 

                // PNG is lossless, so the quality argument 0 does not lower image quality.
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
        String fileName = url.replaceAll("/", "_"); 
        File cacheFile = new File(tmpDir.getAbsolutePath() + "/" + fileName); 

        Bitmap response = null; 

        // decodeStream gives null when the file is not a decodable image, so the caller gets null
        // for that case as well as for a missing file.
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

        Logger.debug("ThumbDiscCache() : getCache() : " + (response != null)); 
        return response; 
    } 
}
