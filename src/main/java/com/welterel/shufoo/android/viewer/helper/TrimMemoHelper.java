/*
 * Manages trim-memo PNG images stored under the "memo" directory, one subdirectory per shop id,
 * with each file named from a memo's content id and trim index. removeTrimImageIfDBNotExists
 * gathers every image across the shop subdirectories, compares each with the clip records loaded
 * from the DAO, and deletes any image without a matching record. deleteTrimMemo builds the same
 * path for a single record. The lookup methods scan MetaMemo lists in order and return the first
 * match.
 */
package com.welterel.shufoo.android.viewer.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.ModelUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TrimMemoHelper {

    public static final String DIR_NAME = "memo";
    private static final String TAG = "TrimMemoHelper";

    public static void removeTrimImageIfDBNotExists(Context context) {

        // A null listing ends the cleanup at once, with nothing deleted.
        final String[] rootDirNames = ModelUtil.listFileNamesIn(context, DIR_NAME);

        if (rootDirNames == null) {
            return;
        }

        final List<File> files = new ArrayList<File>();
        for (final String rootDirName : rootDirNames) {
            files.addAll(Arrays.asList(ModelUtil.listFilesIn(context, DIR_NAME + "/" + rootDirName)));
        }
        if (files.isEmpty()) {
            return;
        }

        final MetaMemoDaoImpl2 dao = new MetaMemoDaoImpl2();
        // Clip records are loaded once and compared against every image file in the loop below.
        final List<MetaMemo> trimMemos = dao.listClips();
        final List<String> trims = new ArrayList<String>();

        // 画像ファイル名からcontentIdを取得し、DBに存在したらそのまま、
        // 存在しなかったら削除リストに加える。
        for (final File image : files) {
            final File shopDir = image.getParentFile();

            if (shopDir == null) {
                continue;
            }

            final String shopId = shopDir.getName();
            // Everything before the first dot is the key, so "12345_2.png" gives "12345_2".
            final String contentId = image.getName().split("\\.")[0];
            boolean found = false;
            for (final MetaMemo trim : trimMemos) {

                // A record with content id "12345" and trim index "2" gives key "12345_2". The
                // shop directory name must also match, so the same key under another shop is still
                // deleted.
                final String key = String.format("%s_%s", trim.getContentId(), trim.getTrimIndex());
                if (trim.getShopId().equals(shopId) && key.equals(contentId)) {
                    found = true;
                    break;
                }

            }
            if (!found) {
                // 存在しない
                trims.add(DIR_NAME + "/" + shopId + "/" + image.getName());
            }
        }

        // Deletion waits until every image has been checked, so no file is removed while the
        // comparison is still running.
        for (final String path : trims) {
            ModelUtil.deleteFile(context, path);
            Logger.debug("削除したトリムメモ: " + path);
        }
    }

    /**
     * Returns the files in memo/shopId only when an entry with exactly that name exists in the
     * memo root; otherwise, or when the root listing is null, it returns null.
     */
    public static File[] listTrimMemoByShopId(Context context, String shopId) {
        final String[] allFiles = ModelUtil.listFileNamesIn(context, DIR_NAME);

        if (Constants.isDebug) {
            Log.d(TAG, "listTrimMemoByShopId: " + Arrays.toString(allFiles));
        }

        if (allFiles == null) {
            return null;
        }

        for (final String fileName : allFiles) {
            if (shopId.equals(fileName)) {
                return ModelUtil.listFilesIn(context, DIR_NAME + "/" + shopId);
            }
        }
        return null;
    }

    /**
     * contentId と trimIndex に一致する MetaMemo を抽出する
     *
     * @param contentId contentId
     * @param trimIndex trimIndex
     * @return 一致するMetaMemo、なければnull
     */
    public static MetaMemo memoWithContentId(String contentId, String trimIndex) {

        // Every call loads the full memo list again; the overload below takes a list the caller
        // already has.
        final MetaMemoDaoImpl2 dao = new MetaMemoDaoImpl2();

        // 全件取得
        final List<MetaMemo> memos = dao.getListForMetaMemo();

        for (final MetaMemo m : memos) {
            if (m.getContentId().equals(contentId) && m.getTrimIndex().equals(trimIndex)) {
                return m;
            }
        }
        return null;
    }

    public static MetaMemo memoWithContentId(List<MetaMemo> memos, String contentId, String trimIndex) {

        for (final MetaMemo m : memos) {
            if (m.getContentId().equals(contentId) && m.getTrimIndex().equals(trimIndex)) {
                return m;
            }
        }
        return null;
    }

    public static void deleteTrimMemo(Context context, MetaMemo clip) {
        // For shop "S1", content "12345" and trim index "2" this gives "memo/S1/12345_2.png", the
        // same layout that the cleanup above matches.
        final String path = DIR_NAME + "/" + clip.getShopId() + "/" + clip.getContentId() + "_" + clip.getTrimIndex() + ".png";
        ModelUtil.deleteFile(context, path);
    }
    
    public static boolean isTrimMemo(MetaMemo clip) {
        // A null or empty meta id counts as a trim memo.
        return TextUtils.isEmpty(clip.getMetaId());
    }
}
