package com.welterel.shufoo.android.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日付処理のラッパクラスです。
 *
 */
public abstract class DateUtil {

	/** API 日付-時刻 */
	public static final String API_FORMAT_DATE_TIME = "yyyy/MM/dd HH:mm:ss";

	/** スラッシュ区切り 日付のみ */
	public static final String SLASH_FORMAT_DATE = "M/d";

	/** スラッシュ区切り 2014/04/22 00:00 形式 */
	public static final String SLASH_FORMAT_DATE_TIME = "yyyy/MM/dd HH:mm";

	/** 日本語の日付(当年) 4月22日 */
	public static final String JAPANESE_FORMAT_DATE = "M月d日";

	/** 00時00分 */
	public static final String JAPANESE_FORMAT_TIME = "HH時mm分";

	public static final String JAPANESE_FORMAT_YEAR_DATE = "yyyy年M月d日";

	/**
	 * e.g. "2014年4月22日09:05".
	 */
	public static final String JAPANESE_FORMAT_YEAR_DATE_TIME = "yyyy年M月d日HH:mm";

	/** 2017.6.19 (月) */
	public static final String PRETTY_FORMAT_DATE_W = "yyyy.M.d (E)";

	/** 10:00 */
	public static final String PRETTY_FORMAT_TIME = "HH:mm";

	/** 2014.1.1 */
	public static final String PRETTY_FORMAT_DATE = "yyyy.M.d";

	/** API 日付 2014-04-22 */
	public static final String API_FORMAT_DATE = "yyyy-MM-dd";

	/** API 時刻 04:01:23 */
	public static final String API_FORMAT_TIME = "HH:mm:ss";

	/**
	 * 日付を指定フォーマットの文字列に変換する
	 * @param date 変換する日付
	 * @param format 出力フォーマット
	 * @return 変換に失敗すると空文字
	 */
	private static String date2Str( final Date date, final String format ) {
		String dateStr ="";
		try {
			// A new formatter is created per call, since SimpleDateFormat keeps state between
			// calls. Locale.JAPAN makes "E" print Japanese weekdays, e.g. "2017.6.19 (月)". A null
			// date gives "".
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
			dateStr = sdf.format(date);
		} catch (Exception e) {
			// 変換できない場合は空文字のまま
		}
		return dateStr;
	}

	/**
	 * 日付文字列のフォーマットを変換する。
	 * @param date (String) 変換前の日付
	 * @param inFormat (String) 変換前の日付フォーマット
	 * @param outFormat (String) 変換後の日付フォーマット
	 * @return (String) 変換に失敗すると空文字
	 */
	private static String convert( final String date, final String inFormat, final String outFormat ) {
		// An unparseable input gives "" instead of null.
		final Date inDate = str2Date( date, inFormat );
		if( inDate == null ) {
			return "";
		}
		return date2Str( inDate, outFormat );
	}

	/**
	 * 日付文字列を指定フォーマットで日付に変換する
	 * @param date 日付文字列
	 * @param format 入力フォーマット
	 * @return Date 変換に失敗するとnull
	 */
	private static Date str2Date( final String date, final String format ) {

		// Null or empty input returns null without parsing.
		if (TextUtils.isEmpty(format) || TextUtils.isEmpty(date)) {
			return null;
		}
		try {
			// Parsing is lenient by default. "2014/13/01 00:00:00" rolls over to 2015/01/01, and
			// trailing text after a match is ignored.
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
			return sdf.parse(date);
		} catch (Exception e) {
			// 変換できない場合はnullを返す
		}
		return null;
	}

	/**
	 * 現時刻が基準日を過ぎているか。
	 *
	 * @param baseDate
	 *            基準日
	 * @return 現時刻が基準日の後の場合true
	 */
	public static boolean isOver(final String baseDate) {

		Date keyDate = str2Date(baseDate, API_FORMAT_DATE_TIME);

		Date nowDate = Calendar.getInstance().getTime();
		// Strictly after; a time equal to the base date is not over.
		if (keyDate != null && nowDate.compareTo(keyDate) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 現時刻が基準日を過ぎているか。
	 *
	 * @param baseDate
	 *            基準日
	 * @param nowDate
	 *            現時刻
	 * @return 現時刻が基準日の後の場合true
	 */
	public static boolean isOver(final String baseDate, Date nowDate) {

		Date keyDate = str2Date(baseDate, API_FORMAT_DATE_TIME);

		if (keyDate != null && nowDate.compareTo(keyDate) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 基準日と比較日が同じか。
	 *
	 * @param baseDate
	 *            基準日
	 * @param keyDate
	 *            比較日
	 * @return 基準日と比較日と同じ時は true 違う場合false が返る
	 */
	public static boolean isEqual(final String baseDate, final String keyDate) {
		return isEqualFormatAPIDateTime(baseDate, keyDate, false);
	}

	/**
	 * 基準日と比較日が年月日で同じか。
	 *
	 * @param baseDate
	 *            基準日
	 * @param keyDate
	 *            比較日
	 * @return 基準日と比較日と同じ時は true 違う場合false が返る
	 */
	public static boolean isEqualYYYYMMdd(final String baseDate, final String keyDate) {
		return isEqualFormatAPIDateTime(baseDate, keyDate, true);
	}

	/**
	 * 日付等価判定ロジック
	 *
	 * @param baseDate
	 *            基準日
	 * @param keyDate
	 *            比較日
	 * @return 等しければtrue
	 */
	private static boolean isEqualFormatAPIDateTime(final String baseDate,
			final String keyDate, final boolean isYMD) {

		// Both strings must match "yyyy/MM/dd HH:mm:ss". A date-only string fails to parse and the
		// result is false.
		Date baseD = str2Date(baseDate, API_FORMAT_DATE_TIME);
		Date keyD  = str2Date(keyDate,  API_FORMAT_DATE_TIME);

		// どちらかが存在しない
		if (baseD == null || keyD == null) {
			return false;
		}

		// 年月日のみで判定
		if (isYMD) {
			Calendar cal = Calendar.getInstance();
			// Both dates share one Calendar, so each is set to midnight in turn.
			baseD = setZeros(cal, baseD);
			keyD  = setZeros(cal, keyD);
		}

		if (keyD.compareTo(baseD) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 時/分/秒/ミリ秒を0にセット
	 * @param calendar
	 * @param date
	 * @return
	 */
	private static Date setZeros(Calendar calendar, Date date) {

		calendar.clear();
		calendar.setTime(date);
		// Midnight in the default time zone: "2014/04/22 15:30:00" becomes "2014/04/22 00:00:00".
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE,      0);
		calendar.set(Calendar.SECOND,      0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * Metaタグの日付を取得
	 *
	 * @param date
	 * @return M/d 形式
	 */
	public static String getMetaDate( String date ) {
		final Date meta_date = str2Date( date, API_FORMAT_DATE_TIME );
		return date2Str( meta_date, SLASH_FORMAT_DATE );
	}

	/**
	 * チラシの開始と終了を取得
	 *
	 * @param from_date
	 * @param to_date
	 * @return 4/23〜5/14 のような形式
	 */
	public static String getChirashiExpire( String from_date, String to_date ) {
		final Date fromMeta_date = str2Date( from_date, API_FORMAT_DATE_TIME );
		final String fromStr_date = date2Str( fromMeta_date, SLASH_FORMAT_DATE );
		final Date toMeta_date = str2Date( to_date, API_FORMAT_DATE_TIME );
		final String toStr_date = date2Str( toMeta_date, SLASH_FORMAT_DATE );
		// "2014/04/23 00:00:00" and "2014/05/14 23:59:59" give "4/23〜5/14". A side that fails to
		// parse becomes "", e.g. "4/23〜".
		return fromStr_date + "\u301c" + toStr_date;
	}

	/**
	 * 本日の端末日付を文字列(yyyy-MM-dd形式)で取得
	 * @return 2012-04-22 のような形式
	 */
	public static String todayInApiFormatDate() {
		// The locale sets calendar rules only; the time zone is the device default.
		final Date today = Calendar.getInstance( Locale.JAPAN ).getTime();
		return date2Str( today, API_FORMAT_DATE );
	}

	/**
	 * 今の最新の日付(日のみ)を取得しています。
	 *
	 * @return 今日の日
	 */
	public static String getTodaysDate(){

		// Default locale and time zone, two digits with a leading zero, e.g. "05".
		SimpleDateFormat ft = new SimpleDateFormat ("dd");

		return ft.format( new Date( System.currentTimeMillis() ) );
	}
}
