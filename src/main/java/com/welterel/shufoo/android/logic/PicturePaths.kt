package com.welterel.shufoo.android.logic

import android.content.Context
import android.text.format.DateFormat

import com.welterel.shufoo.android.util.ModelUtil

import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

class PicturePaths {
    val paths = ArrayList<String>()
    fun size(): Int {
        return paths.size
    }
    fun add(picture: ByteArray, context: Context) {
        // Second resolution with 12-hour "hh": 01:05:09 and 13:05:09 on the same day both give
        // "..._010509" and overwrite one file.
        val filename = DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis())
        ModelUtil.createDirectory(context, "receiptcamera")
        val filepath = context.filesDir.absolutePath + "/receiptcamera/" + filename
        // 書き込みに失敗してもパスは追加する
        try {
            FileOutputStream(filepath, false).use { fileOutputStream ->
                BufferedOutputStream(
                    fileOutputStream
                ).use { bufferedOutputStream ->
                    bufferedOutputStream.write(picture)
                }
            }
        } catch (e: IOException) {
        }
        // Added even when writing failed, so a path may name a missing or partial file.
        paths.add(filepath)
    }

    fun clear(context: Context, directoryName:String? = null) {
        paths.clear()
        // Without directoryName only the list is cleared; the files remain.
        if (directoryName != null) {
            ModelUtil.deleteDirectory(context, directoryName)
        }
    }
}
