package com.welterel.shufoo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * モデルクラス関連の共通ヘルパークラス。
 */
public abstract class ModelUtil {
    private static SharedPreferences.Editor editor(Context context) {
        return sharedPreferences(context).edit();
    }

    private static SharedPreferences sharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 文字列をSharedPreferencesに記録します。
     * @param context
     *            コンテキスト
     * @param key
     *            値のキー
     * @param val
     *            値
     */
    public static void saveString(Context context, String key, String val) {
        // apply writes to disk asynchronously and never reports failure. The new value is visible
        // to readers in memory at once.
        editor(context).putString(key, val).apply();
    }

    /**
     * 文字列をSharedPreferencesから読み取ります。
     * @param context
     *            コンテキスト
     * @param key
     *            値のキー
     * @return 値、キーが存在しない場合、*defVal*が返ります。
     */
    public static String readString(Context context, String key, String defVal) {
        return sharedPreferences(context).getString(key, defVal);
    }

    /**
     * SharedPreferencesからキーを削除します。
     * @param context
     *            コンテキスト
     * @param key
     *            値のキー
     */
    public static void remove(Context context, String key) {
        // Unlike the save methods, this uses commit, which writes synchronously on the calling
        // thread.
        editor(context).remove(key).commit();
    }

    /**
     * 整数をSharedPreferencesに記録します。
     * @param context
     *            コンテキスト
     * @param key
     *            値のキー
     * @param val
     *            値
     */
    public static void saveInt(Context context, String key, int val) {
        editor(context).putInt(key, val).apply();
    }

    /**
     * 整数をSharedPreferencesから読み取ります。
     * @param context
     *            コンテキスト
     * @param key
     *            値のキー
     * @return 値、キーが存在しない場合、*defVal*が返ります。
     */
    public static int readInt(Context context, String key, int defVal) {
        // SharedPreferences throws ClassCastException if the key holds a non-int value. Only a
        // missing key yields defVal.
        return sharedPreferences(context).getInt(key, defVal);
    }

    /**
     * 真偽値をSharedPreferencesに記録します。
     * @param context
     *            コンテキスト
     * @param key
     *            値のキー
     * @param val
     *            値
     */
    public static void saveBoolean(Context context, String key, boolean val) {
        editor(context).putBoolean(key, val).apply();
    }

    /**
     * 真偽値をSharedPreferencesから読み取ります。
     * @param context
     *            コンテキスト
     * @param key
     *            値のキー
     * @return 値、キーが存在しない場合、*defVal*が返ります。
     */
    public static boolean readBoolean(Context context, String key, boolean defVal) {
        return sharedPreferences(context).getBoolean(key, defVal);
    }

    /**
     * アプリケーション固有のfilesDirからの相対指定でディレクトリが存在するかどうかを確認する。
     * @param context
     *            コンテキスト
     * @param dirName
     *            判定対象のディレクトリ
     * @return *dirName*が存在すればtrue。
     */
    public static boolean isDirectoryExists(Context context, String dirName) {
        String internalPath = context.getFilesDir().getAbsolutePath();
        // dirName may contain "/" to reach nested paths below filesDir.
        File f = new File(internalPath + "/" + dirName);
        if (f.exists() && f.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * アプリケーション固有のfilesDirからの相対指定でディレクトリを作成する。
     * @param context
     *            コンテキスト
     * @param dirName
     *            作成対象のディレクトリ
     * @return *dirName*が作成されたらtrue。
     */
    public static boolean createDirectory(Context context, String dirName) {
        String internalPath = context.getFilesDir().getAbsolutePath();
        File f = new File(internalPath + "/" + dirName);
        // mkdir creates only the last path segment. It returns false when the directory already
        // exists or its parent is missing.
        return f.mkdir();
    }

    /**
     * アプリケーション固有のfilesDirからの相対指定でディレクトリを削除する。（中のファイルとフォルダをすべて削除。）
     * @param context
     *            コンテキスト
     * @param dirName
     *            削除対象のディレクトリ
     */
    public static void deleteDirectory(Context context, String dirName) {
        String internalPath = context.getFilesDir().getAbsolutePath();
        clearAllFilesIn(new File(internalPath + "/" + dirName));
    }

    /**
     * アプリケーション固有のfilesDirからの相対指定でディレクトリ直下のファイル数を
     * カウントする。 注）ディレクトリ直下にサブディレクトリが存在するとその数分余計にカウントされる。
     * @param context
     *            コンテキスト
     * @param dirName
     *            ファイル一覧を取得したいディレクトリ
     * @return *dirName*ディレクトリ直下のファイル数
     */
    public static int countFilesIn(Context context, String dirName) {
        // listFiles returns null when dirName is not an existing directory, and this then throws
        // NullPointerException.
        return listFilesIn(context, dirName).length;
    }

    /**
     * アプリケーション固有のfilesDirからの相対指定でディレクトリ直下のファイルを
     * 一覧取得する。 注）ディレクトリ直下にサブディレクトリが存在すればそれも取得される。
     * @param context
     *            コンテキスト
     * @param dirName
     *            ファイル一覧を取得したいディレクトリ
     * @return *dirName*ディレクトリ直下のファイル一覧
     */
    public static File[] listFilesIn(Context context, String dirName) {
        String internalPath = context.getFilesDir().getAbsolutePath();
        File f = new File(internalPath + "/" + dirName);
        return f.listFiles();
    }

    public static String[] listFileNamesIn(Context context, String dirName) {
        String internalPath = context.getFilesDir().getAbsolutePath();
        File f = new File(internalPath + "/" + dirName);
        // This returns null when the path is not an existing directory.
        return f.list();
    }

    /**
     * 指定したディレクトリ配下のすべてのファイル、フォルダを削除する。
     * @param file
     *            削除対象のディレクトリ
     */
    private static void clearAllFilesIn(File file) {
        // Children are removed first because File.delete fails on a non-empty directory. Failed
        // deletes are not reported.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                clearAllFilesIn(f);
            }
        }
        file.delete();
    }

    /**
     * アプリケーション固有のfilesDirからの相対指定でファイルを削除する。
     * @param context
     *            コンテキスト
     * @param filePath
     *            削除対象のファイルパス
     */
    public static void deleteFile(Context context, String filePath) {
        String internalPath = context.getFilesDir().getAbsolutePath();
        File f = new File(internalPath + "/" + filePath);
        // This returns silently if the file is absent or is a non-empty directory.
        f.delete();
    }

    /**
     * アプリケーション固有のfilesDirからの相対指定でビットマップをPNG形式で保存する。
     * @param context
     *            コンテキスト
     * @param fileName
     *            保存先のファイル名
     * @param bm
     *            保存するビットマップ
     */
    public static void saveBitmap(Context context, String fileName, Bitmap bm) {
        FileOutputStream fos = null;
        String internalPath = context.getFilesDir().getAbsolutePath();
        String filePath = internalPath + "/" + fileName;
        try {
            // false truncates any existing file instead of appending to it.
            fos = new FileOutputStream(filePath, false);
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 0, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    // ignore.
                }
            }
        }

    }

}
