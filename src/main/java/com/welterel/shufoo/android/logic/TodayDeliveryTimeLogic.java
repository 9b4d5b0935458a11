/*
 * Reads, saves and auto-generates the notification time for today's delivery through
 * TodayDeliveryTimeDao. createDeliveryTime picks a random hour from a fixed morning list and a
 * random minute, sets the leave flag on and the don't-notify flag off, and then saves the result
 * before returning it.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;

import com.welterel.shufoo.android.dao.TodayDeliveryTimeDao;
import com.welterel.shufoo.android.entities.TodayDeliveryTime;
import com.welterel.shufoo.android.util.RandomUtil;

public class TodayDeliveryTimeLogic {
    /**
     * Hour choices for today's automatic notice, from 6 to 11 o'clock.
     */
    private static int[] DELIVERY_TIME_CANDIDATES = { 6, 7, 8, 9, 10, 11 };
    private TodayDeliveryTimeDao todayDeliveryTimeDao;

    public TodayDeliveryTimeLogic() {
        todayDeliveryTimeDao = new TodayDeliveryTimeDao();
    }

    public TodayDeliveryTime getDeliveryHour(Context context) {
        return todayDeliveryTimeDao.getTodayDeliveryTime(context);
    }

    public void updateDeliveryHour(Context context, TodayDeliveryTime deliveryTime) {
    	todayDeliveryTimeDao.updateDeliveryTime(context, deliveryTime);

    }

    /**
     * お知らせ時間-自動設定
     * @return 　６～１１時台の候補からランダムなお知らせ時間を返却
     */
    public Integer getDeliveryTimeAuto() {
        // The random value is used directly as an index, so it must lie between 0 and length-1 of
        // the six-entry table.
        int i = RandomUtil.getNextInt(DELIVERY_TIME_CANDIDATES.length);

        return DELIVERY_TIME_CANDIDATES[i];
    }

    /**
     * （配達）通知時間-自動設定
     * @return 　０～５９分のランダムなお知らせ時間も返却
     */
    public Integer getDeliveryMinuteAuto() {
        return RandomUtil.getNextInt(60);
    }

    /**
     *  通知時刻生成
     *  配達日の　お知らせ時間を生成、ＤＢに保存
     */
    public TodayDeliveryTime createDeliveryTime(Context context) {
        // Every call builds a new record and overwrites the stored one, so any time the user set
        // earlier is replaced.
        TodayDeliveryTime deliveryTime = new TodayDeliveryTime();
        // お知らせ時間の値をセット
        deliveryTime.setDeliveryTime(getDeliveryTimeAuto());
        // 荷物を預ける
        deliveryTime.setLeaveFlag(true);
        // 通知しないフラグをオフ
        deliveryTime.setNotNoticeFlag(false);
        // （配達）通知時間の何分かをセット
        deliveryTime.setDeliveryMinute(getDeliveryMinuteAuto());

        // ＤＢに格納
        todayDeliveryTimeDao.updateDeliveryTime(context, deliveryTime);

        return deliveryTime;
    }
}
