/*
 * Keeps one process-wide pause time in a static field and decides on resume whether the allowed
 * span of one hour has not yet passed since then. Callers record the time with updateLastPauseDate
 * when pausing and query isAliveActivity when resuming; clearLastPauseDate resets the state so the
 * next query returns true.
 */
package com.welterel.shufoo.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * レジューム発生をonResumeで検知する機能
 *
 */
public class ActivityResumeChecker {

	private static Date lastPauseDate;

	/**
	 * 最終停止日時をクリア
	 */
	public static void clearLastPauseDate( ) {
		lastPauseDate = null;
	}

	/**
	 * 最終停止日時を現在日時で更新
	 */
	public static void updateLastPauseDate(){
		lastPauseDate = new Date(  );
	}

	/**
	 * 前回停止時からの許容時間を過ぎているかどうか
	 * @return 許容時間を過ぎていなければtrue
	 */
	public static boolean isAliveActivity(){
		// 一回も止まったことがない場合は必ず生きている
		if( lastPauseDate == null ){
			return true;
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss", Locale.JAPANESE);

		Calendar now 					= Calendar.getInstance();
		Calendar span 					= Calendar.getInstance();
		Calendar lastPause 				= Calendar.getInstance();

		lastPause.setTime( lastPauseDate );

		try {
			Date date;
			date = simpleDateFormat.parse("01:00:00");
			span.setTime( date );

			// 許容時間分時間を進行させる
			lastPause.add( Calendar.HOUR_OF_DAY, span.get( Calendar.HOUR_OF_DAY ) );
			lastPause.add( Calendar.MINUTE, span.get( Calendar.MINUTE ));
			lastPause.add( Calendar.SECOND, span.get( Calendar.SECOND ));

		} catch (ParseException e) {
			// パースエラー時は許容時間を3時間とする
			lastPause.add(Calendar.HOUR_OF_DAY, 3);
		}

		// Equality counts as alive. For a pause at 10:00:00 the limit is 11:00:00, so a resume at
		// 11:00:00 returns true and one at 11:00:01 returns false.
		return now.after(lastPause) ? false : true;
	}
}
