/*
 * Writes captured picture bytes to files in the receiptcamera folder under the app's files
 * directory and records each path in the order added.
 */
package com.welterel.shufoo.android.logic

import android.content.Context
import android.text.format.DateFormat

import com.welterel.shufoo.android.util.ModelUtil

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

class PicturePaths {
    val paths = ArrayList<String>()
    fun size(): Int {
        return paths.size
    }
    fun add(picture: ByteArray, context: Context) {
        // Second resolution with 24-hour "HH"; a numeric suffix is appended when the name
        // is already taken, so no existing file is overwritten.
        val filename = DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis())
        ModelUtil.createDirectory(context, "receiptcamera")
        val basepath = context.filesDir.absolutePath + "/receiptcamera/" + filename
        var filepath = basepath
        var suffix = 1
        // A name is skipped if it exists on disk or is already in paths, even when its write
        // failed. For example, if base exists and base_1 is listed, the picture goes to base_2.
        while (File(filepath).exists() || paths.contains(filepath)) {
            filepath = basepath + "_" + suffix++
        }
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
        // size() counts these paths too, so a path may point to a missing or partial file.
        paths.add(filepath)
    }

    fun clear(context: Context, directoryName:String? = null) {
        // Files are removed only when a directory name is passed, and that directory need not be
        // receiptcamera.
        paths.clear()
        if (directoryName != null) {
            ModelUtil.deleteDirectory(context, directoryName)
        }
    }
}
