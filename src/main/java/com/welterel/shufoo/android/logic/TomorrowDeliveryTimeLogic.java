/*
 * Reads, saves and auto-generates the notification time for tomorrow's delivery through
 * TomorrowDeliveryTimeDao. createDeliveryTime picks a random evening hour and a random minute,
 * turns the leave flag on and the don't-notify flag off, saves the record, and then returns it. It
 * works the same way as the today variant, but with an evening hour list and setters with the Tm
 * suffix.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;

import com.welterel.shufoo.android.dao.TomorrowDeliveryTimeDao;
import com.welterel.shufoo.android.entities.TomorrowDeliveryTime;
import com.welterel.shufoo.android.util.RandomUtil;

public class TomorrowDeliveryTimeLogic {
    /**
     * Hour choices for tomorrow's automatic notice: 20, 21 or 22 o'clock.
     */
    private static int[] DELIVERY_TIME_CANDIDATES = { 20, 21, 22 };
    private TomorrowDeliveryTimeDao tomorrowDeliveryTimeDao;

    public TomorrowDeliveryTimeLogic() {
        tomorrowDeliveryTimeDao = new TomorrowDeliveryTimeDao();
    }

    public TomorrowDeliveryTime getDeliveryHour(Context context) {
        return tomorrowDeliveryTimeDao.getTomorrowDeliveryTime(context);
    }

    public void updateDeliveryHour(Context context, TomorrowDeliveryTime deliveryTimeTm) {
        tomorrowDeliveryTimeDao.updateDeliveryTime(context, deliveryTimeTm);

    }

    /**
     * お知らせ時間-自動設定
     * @return 　２０～２２時台の候補からランダムなお知らせ時間を返却
     */
    public Integer getDeliveryTimeAuto() {
        // The random value indexes the three-entry table directly, so it must lie between 0 and 2.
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
     *  通知時刻生成 (翌日用)
     *  配達日の　お知らせ時間を生成、ＤＢに保存
     */
    public TomorrowDeliveryTime createDeliveryTime(Context ctx) {
        // Every call overwrites the stored tomorrow record with new random values, replacing any
        // earlier choice.
        TomorrowDeliveryTime deliveryTime = new TomorrowDeliveryTime();

        // お知らせ時間の値をセット
        deliveryTime.setDeliveryTimeTm(getDeliveryTimeAuto());

        // 荷物を預ける
        deliveryTime.setLeaveFlagTm(true);
        // 通知しないフラグをオフ
        deliveryTime.setNotNoticeFlagTm(false);

        // （配達）通知時間の何分かをセット
        deliveryTime.setDeliveryMinuteTm(getDeliveryMinuteAuto());

        // ＤＢに格納
        tomorrowDeliveryTimeDao.updateDeliveryTime(ctx, deliveryTime);

        return deliveryTime;
    }
}
