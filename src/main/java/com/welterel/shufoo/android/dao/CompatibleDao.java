/*
 * Groups the names of older stored data in nested static classes: SQLite table names, a
 * screen-orientation preference key and a JSON file name. Two helpers erase parts of that data.
 * removeTodayChirashiStatus drops two status keys from the default SharedPreferences, and
 * TodayChirashiFileDao.delete removes the JSON file from the app's private files directory.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CompatibleDao {

	/** 今日のチラシデータクラス */
	public static class TodayChirashiDao{
		public final static String TABLE_NAME = "TodayChirashiTable";
	}

	/** 今日のチラシ情報データクラス */
	public static class TodayChirashiShopDao{
		public final static String TABLE_NAME = "TodayChirashiShopTable";
	}

	/** チェックチラシデータクラス */
	public static class CheckChirashiDao {
		public final static String TABLE_NAME = "CheckChirashiTable";
	}

	/** 市クラス */
	public static class City {
		public final static String TABLE_NAME = "CityTable";
	}

	/** カテゴリー一覧*/
	public static class AllCategoryDao {
		public final static String TABLE_NAME = "AllCategory";
	}

	/** 画面の向き(縦横)データクラス */
	public static class ScreenOrientationDao {

		/** 向き */
		public static final String KEY_ORIENTATION		= "ScreenOrientation_Orientation";

	}

	/** 今日のチラシ状態データクラス  */

	public static class TodayChirashiStatusDao {

		/** チラシ配信日・時間 */
		private static final String KEY_DELIVERY_DATE 	= "TodayChirashiStatus_DeliveryDate";

		/** 配信通知フラグ */
		private static final String KEY_NOTIFY_FLAG 	= "TodayChirashiStatus_NotifyFlag";

		/** チラシ枚数 */
		private static final String KEY_NUMBER_OF_CHIRASHI = "TodayChirashiStatus_NumberOfChirashi";

		/** 今日のチラシ状態を削除 */

		public static void removeTodayChirashiStatus(Context context) {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();

			// Only the delivery-date and notify-flag keys are removed here; KEY_NUMBER_OF_CHIRASHI
			// stays in the preferences.
			editor.remove(KEY_DELIVERY_DATE);
			editor.remove(KEY_NOTIFY_FLAG);

			editor.commit();
		}
	}

	/** 今日のチラシデータ削除クラス */

	public static class TodayChirashiFileDao {

		private static final String FILE_NAME_JSON	= "TodayChirashi.json";

		public static void delete(Context context) {
			// deleteFile returns false when the file does not exist; that result is not checked,
			// so a missing file does not count as an error here.
			context.deleteFile(FILE_NAME_JSON);
		}
	}

}
