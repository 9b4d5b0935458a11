/*
 * Stores API response text on disk under a name derived from the request URL, and reads it back
 * while the base class reports the cache as valid. Both methods compute the same name, the MD5
 * hash of the URL plus .txt inside tmpDir, so a URL saved once is found again by getCache.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;

import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * APIキャッシュ用ディスクキャッシュ
 */
public class APIDiscCache extends DiscCache {
    public APIDiscCache(Context context) {
        super(context);
    }
    public void saveCache(String url, String response) {
        // Empty responses are never written, so an empty body cannot come back later as a cache
        // hit.
        if (response.isEmpty()) { return; }
        String saveName = StringUtils.getMD5Hash(url);
        saveName += ".txt";

        File file = new File(tmpDir.getAbsolutePath()+"/"+saveName);

        FileOutputStream outputStream = null;
        try {
            if (!tmpDir.exists()) {
                tmpDir.mkdir();
            }

            // An existing file is left as it is, so a cached entry is not replaced by a newer
            // response for the same URL.
            if (!file.exists()) {
                outputStream = new FileOutputStream(file);
                // getBytes here and new String in getCache both use the platform default charset,
                // so the text round-trips on the same device.
                outputStream.write(response.getBytes());
            }
        } catch (IOException e) {
            // 書き込み途中のファイルは削除する
            if (outputStream != null) {
                // Only reached after the file was opened, so a partly written entry is removed
                // instead of being read later as complete.
                file.delete();
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // 何もしない
                }
            }

        }
    }

    public String getCache(String url) {
        String rtn = null;
        // キャッシュ有効チェック
        if (checkEnabledTime()) {

            String saveName = StringUtils.getMD5Hash(url);
            saveName += ".txt";

            File file = new File(tmpDir.getAbsolutePath()+"/"+saveName);
            if (file.exists()) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);

                    byte[] buf = new byte[inputStream.available()];
                    inputStream.read(buf);

                    rtn = new String(buf);
                } catch (IOException e) {
                    // 何もしない
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // 何もしない
                        }
                    }
                }
            }
        }
        Logger.debug("APIDiscCache() : getCache() : " + (rtn != null));
        // Null means no entry, an expired cache or a read error.
        return rtn;
    }

}
