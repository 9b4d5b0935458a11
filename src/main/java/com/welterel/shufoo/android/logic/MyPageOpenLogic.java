/*
 * Decides whether the my-page open notice should be shown for the current campaign, at most once
 * per start date. When the device has no service it answers false at once; otherwise APIMyPageOpen
 * fetches the campaigns, and the callback picks the started campaign with the latest start date.
 * It answers true only if that campaign has not ended and its start date differs from the one
 * saved last time, and then saves that date. The holder is weakly referenced, so no answer is
 * delivered once it has been collected.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welterel.shufoo.android.api.APIMyPageOpen;
import com.welterel.shufoo.android.util.AndroidUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyPageOpenLogic implements APIMyPageOpen.APIMyPageOpenListener {

    private static final String KEY = "mypage_open_last_get_start_date_";

    public interface  MyPageOpenHolder {
        public void myPageOpenEnded(boolean isOpenable);
    }

    private WeakReference<MyPageOpenHolder> mHolder;
    private Context mContext;

    public final void checkNeedOpenMypage(Context context, MyPageOpenHolder holder) {
        mContext = context;
        mHolder = new WeakReference<MyPageOpenHolder>(holder);

        // インターネット未接続時状態を確認
        boolean noServiceFlag = AndroidUtil.getNoServiceFlag(context);
        // Answers synchronously, without calling the API.
        if (noServiceFlag) {
            // マイページOPENを表示させない
            holder.myPageOpenEnded(false);
            return;
        }

        APIMyPageOpen mypage = new APIMyPageOpen(this);
        mypage.start();
    }

    @Override
    public void endAPIMyPageOpen(APIMyPageOpen whichAPI, Exception error) {
        MyPageOpenHolder holder = mHolder.get();
        // If the holder has been collected, no callback is made.
        if (holder == null)   return;
        if(error != null) {
            holder.myPageOpenEnded(false);
            return ;
        }

        ArrayList<APIMyPageOpen.MyPageOpenBean> list = whichAPI.parsedDataArray;
        if (list == null || list.size() == 0) {
            holder.myPageOpenEnded(false);
            return;
        }

        // 開始済みの中で最も新しい開始日のものを選ぶ
        APIMyPageOpen.MyPageOpenBean bean = list.get(0);
        Date today = Calendar.getInstance().getTime();
        // Today Mar 10 with starts on Mar 1, Mar 5 and Mar 20 picks Mar 5: a not-yet-started first
        // entry is replaced by any started one, and a later started one replaces an earlier one.
        for (APIMyPageOpen.MyPageOpenBean b : list) {
            if (!b.startDate.after(today)) {
                if ( bean.startDate.after(today) || b.startDate.after(bean.startDate) ) {
                    bean = b;
                }
            }
        }

        // True only when no campaign has started yet.
        if (bean.startDate.after(today)) {
            holder.myPageOpenEnded(false);
            return;
        }

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Dates are compared as Date.toString text, so the same start date is shown only once.
        if ( shared.getString(KEY, "").equals(bean.startDate.toString()) ) {
            holder.myPageOpenEnded(false);
            return ;

        } else {
            if (bean.endDate.after(today)) {
                // The date is recorded only when true is answered, so a campaign that has already
                // ended is not recorded.
                shared.edit().putString(KEY, bean.startDate.toString()).commit();
                holder.myPageOpenEnded(true);
                return;

            } else {
                holder.myPageOpenEnded(false);
                return;
            }
        }
    }
}
