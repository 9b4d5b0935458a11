/*
 * Turns stored shopping-memo log rows of one kind into logging request URLs and splits them into
 * batches that stay under 8000 bytes. createLogList is the entry point. createLogMapData reads the
 * rows through T_ShoppingMemoLogImpl, builds a shared query header, and for each row has one of
 * three per-kind builders append numbered parameters. setFixData closes a batch: it fills in the
 * real item count, picks the endpoint for the kind and stores the URL keyed by the batch's
 * device-ID list. The fields mAndroidIds and mItemSecNum hold the batch being built and are reset
 * by init after each flush, so one instance should not run two builds at the same time.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.dao.MyPageDao;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl;
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShoppingMemoLogLogic {

    /**
     * Query header that starts every batch; item_count=0 is a placeholder that setFixData later
     * replaces with the batch's real entry count.
     */
    private static final String MEMO_LOG_PARAM_HEADER = "?ver=%s&os=android&member_id=%s&item_count=0";
    private static final String MEMO_LOG_PARAM_SHOP_ID = "&shop_id%d=%s";
    private static final String MEMO_LOG_PARAM_STATUS = "&r%d=%s";
    private static final String MEMO_LOG_PARAM_ID = "&memo_id%d=%s";
    private static final String MEMO_LOG_PARAM_MEMO = "&memo%d=%s";
    private static final String MEMO_LOG_PARAM_FAV_ID = "&f_memo_id%d=%s";
    private static final String MEMO_LOG_PARAM_FAV_MEMO = "&f_memo%d=%s";
    private static final String MEMO_LOG_PARAM_META_ID = "&meta_id%d=%s";
    private static final String MEMO_LOG_PARAM_DATE = "&date%d=%s";

    /**
     * Device IDs of the entries accepted into the current batch; the list itself becomes the map
     * key for that batch's URL.
     */
    private ArrayList<String> mAndroidIds;

    /**
     * 1-based position of the next entry within the current batch, used as the numeric suffix of
     * every parameter name (memo_id1, memo_id2, ...).
     */
    private int mItemSecNum;

    // 1リクエストあたりのログ上限バイト数
    private static final int LOG_SIZE_MAX = 8000;

    /**
     * リスト作成処理
     *
     * @param context 参照元コンテキスト
     * @param logKind ログ種類
     * @return リストデータ
     * @throws Exception 例外
     */
    public Map<ArrayList<String>, String> createLogList(final Context context, final int logKind) throws Exception {

        // Stays empty when there are no rows of this kind, so callers get an empty map rather than
        // null.
        final Map<ArrayList<String>, String> resultDataList = new HashMap<ArrayList<String>, String>();

        createLogMapData(context, resultDataList, logKind);

        return resultDataList;
    }

    /**
     * リスト作成処理
     *
     * @param context 参照元コンテキスト
     * @param mapList リストデータ
     * @param logKind ログ種類
     * @throws Exception 例外
     */
    private void createLogMapData(final Context context, final Map<ArrayList<String>, String> mapList, final int logKind) throws Exception {

        final T_ShoppingMemoLogImpl impl = new T_ShoppingMemoLogImpl();
        final ArrayList<ShoppingMemoLogEntity> memoLogList = impl.select(logKind);
        // No rows means no request at all; a lone header is never sent.
        if (null == memoLogList || 0 == memoLogList.size()) {
            return;
        }
        final int logCnt = memoLogList.size();
        final String flameVerStr = Common.getAppVer(context);

        final MyPageDao dao = new MyPageDao(context);
        final String memberIdValue = dao.getMemberID();
        // A missing member ID becomes an empty member_id value so that the header still formats.
        final String memberId = (null == memberIdValue) ? "" : memberIdValue;

        final StringBuilder commandSetting = new StringBuilder();
        commandSetting.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_HEADER, flameVerStr, memberId));

        final String command = commandSetting.toString();

        // Sized for the worst case, where every row fits into a single batch.
        mAndroidIds = new ArrayList<String>(logCnt);

        final StringBuilder commandBuffer = new StringBuilder();
        // commandBuffer holds the accepted entries plus the trial entry and is used only to
        // measure size; commandBufferView holds only the accepted entries and is what gets sent.
        final StringBuilder commandBufferView = new StringBuilder();

        mItemSecNum = 1;

        // ログ情報分すべて処理するループ
        for (int i = 0; i < logCnt; i++) {

            try {
                boolean isSend = true;

                // Runs once per row, or twice when a full batch has to be flushed before this row
                // can start a fresh one.
                do {
                    final ShoppingMemoLogEntity entity = memoLogList.get(i);

                    final StringBuilder createLogBuilder = new StringBuilder();

                    // Only the first entry of a batch carries the header, so each batch URL begins
                    // with exactly one '?ver=...' prefix.
                    if (1 == mItemSecNum) {
                        createLogBuilder.append(command);
                    }

                    // Kinds 1, 2 and 3 pick the plain, favourite and meta formats; any other kind
                    // appends no parameters for the row.
                    switch (logKind) {
                        case 1:
                            createLogBuffer(createLogBuilder, entity);
                            break;
                        case 2:
                            createFavLogBuffer(createLogBuilder, entity);
                            break;
                        case 3:
                            createMetaLogBuffer(createLogBuilder, entity);
                            break;

                        default:
                            break;
                    }

                    final String createdLog = createLogBuilder.toString();

                    commandBuffer.append(createdLog);

                    final String buffLog = commandBuffer.toString();

                    // The size is measured in bytes in the default charset, so multi-byte memo
                    // text counts more than its character length.
                    final int byteSize = buffLog.getBytes().length;

                    // ログ上限チェック
                    if (byteSize > LOG_SIZE_MAX) {
                        // ログ上限を超えている場合は、一度送信を実行する.

                        // 一度も追加していない場合は、この端末情報を追加したのち、送信を実行する.
                        if (0 == mAndroidIds.size()) {
                            // A single row that is already over the limit on its own is sent alone
                            // and not dropped; without this it would be retried forever.
                            mAndroidIds.add(entity.getAndroidId());
                            commandBufferView.append(createdLog);

                            setFixData(commandBufferView, mapList, logKind);

                            // 初期化
                            init(commandBuffer, commandBufferView);
                            break;
                        } else {
                            // Flushes the batch as it stood before this row, because
                            // commandBufferView does not yet include the oversized addition.
                            setFixData(commandBufferView, mapList, logKind);

                            // 初期化
                            init(commandBuffer, commandBufferView);
                            // 今回情報をもう一度追加する処理
                            isSend = false;
                            // isSend is false, so the loop runs again for the same row, which now
                            // starts a new batch at index 1 with the header.
                            continue;
                        }

                    } else {
                        // The row fits, so it is accepted into the sent text; for example, with 3
                        // rows that all fit, they become memo_id1 to memo_id3 in one URL.
                        commandBufferView.append(createdLog);

                        // デバイスID格納
                        mAndroidIds.add(entity.getAndroidId());

                        // ログ上限を超えていない場合は、次の処理でもログ作らせ続ける.(ただしリスト最終の場合は送信実行)
                        if (logCnt - 1 == i) {
                            // The last row always flushes whatever has been collected, even if the
                            // batch is small.
                            setFixData(commandBufferView, mapList, logKind);
                        } else {
                            mItemSecNum++;
                        }
                        break;
                    }

                } while (!isSend);
            } catch (Exception e) {
                // Any failure, such as a URL-encoding error, is rethrown wrapped, which stops the
                // whole build; batches already put into the map remain there.
                throw new Exception(e);
            }
        }
    }

    /**
     * 初期化処理
     *
     * @param commandBuffer
     * @param commandBufferView
     */
    private void init(StringBuilder commandBuffer, StringBuilder commandBufferView) {
        mItemSecNum = 1;
        // A new list is created rather than the old one being cleared, because the old list is
        // already a key in the result map.
        mAndroidIds = new ArrayList<String>();

        commandBuffer.delete(0, commandBuffer.length());
        commandBufferView.delete(0, commandBufferView.length());
    }

    /**
     * ログ情報bufferセット処理
     *
     * @param commandBufferView bufferBuilder
     * @param entity エンティティ
     * @throws Exception 例外
     */
    private void createLogBuffer(final StringBuilder commandBufferView, final ShoppingMemoLogEntity entity) throws Exception {

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_ID, mItemSecNum, entity.getMemoId()));

        String memo = "";
        // Memo text is sent only for status "N", URL-encoded as UTF-8; for other statuses the memo
        // parameter is present but empty.
        if ("N".equals(entity.getStatus())) {
            memo = URLEncoder.encode(entity.getMemoData(), "UTF8");
        }
        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_MEMO, mItemSecNum, memo));

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_STATUS, mItemSecNum, entity.getStatus()));

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_DATE, mItemSecNum, entity.getDate()));
    }

    /**
     * お気に入りデータ用ログ情報bufferセット処理
     *
     * @param commandBufferView bufferBuilder
     * @param entity マルチメモエンティティ
     * @throws Exception 例外
     */
    private void createFavLogBuffer(final StringBuilder commandBufferView, final ShoppingMemoLogEntity entity) throws Exception {

        // The favourite format sends the row's memo ID as f_memo_id and its base ID as memo_id.
        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_FAV_ID, mItemSecNum, entity.getMemoId()));

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_ID, mItemSecNum, entity.getBaseId()));

        String memo = "";
        if ("N".equals(entity.getStatus())) {
            memo = URLEncoder.encode(entity.getMemoData(), "UTF8");
        }
        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_FAV_MEMO, mItemSecNum, memo));

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_STATUS, mItemSecNum, entity.getStatus()));

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_DATE, mItemSecNum, entity.getDate()));
    }

    /**
     * META 用ログ情報bufferセット処理
     *
     * @param commandBufferView bufferBuilder
     * @param entity マルチメモエンティティ
     * @throws Exception 例外
     */
    private void createMetaLogBuffer(final StringBuilder commandBufferView, final ShoppingMemoLogEntity entity) throws Exception {

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_META_ID, mItemSecNum, entity.getMemoId()));

        // The meta format reuses the base ID as the shop_id value and sends no memo text.
        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_SHOP_ID, mItemSecNum, entity.getBaseId()));

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_STATUS, mItemSecNum, entity.getStatus()));

        commandBufferView.append(String.format(Locale.JAPAN, MEMO_LOG_PARAM_DATE, mItemSecNum, entity.getDate()));
    }

    /**
     * 修正データセット処理
     *
     * @param commandBufferView ログ情報
     * @param mapList リストデータ
     * @param logKind ログ種類
     */
    private void setFixData(final StringBuilder commandBufferView, final Map<ArrayList<String>, String> mapList, final int logKind) {

        String tmpCommandSetting = commandBufferView.toString();
        // Swaps the placeholder for the accepted count; for example, a batch of 3 device IDs gives
        // "&item_count=3".
        tmpCommandSetting = tmpCommandSetting.replace("&item_count=0", "&item_count=" + String.valueOf(mAndroidIds.size()));

        String command = "";
        // Each kind has its own endpoint path; an unknown kind falls back to the same endpoint as
        // kind 3.
        switch (logKind) {
            case 1:
                command = String.format("https://act.shufoo.net/log/s_memo.gif%s", tmpCommandSetting);
                break;

            case 2:
                command = String.format("https://act.shufoo.net/log/s_f_memo.gif%s", tmpCommandSetting);
                break;
            case 3:
                command = String.format("https://act.shufoo.net/log/s_m_memo.gif%s", tmpCommandSetting);
                break;

            default:
                command = String.format("https://act.shufoo.net/log/s_m_memo.gif%s", tmpCommandSetting);
                break;
        }
        // The key is the live mAndroidIds list, so init must replace it rather than clear it.
        mapList.put(mAndroidIds, command);
    }
}
