/*
 * Reads and writes member and notification settings in the app's default SharedPreferences: member
 * id, auth key, security id, a temporary point with its grant time, push statuses and a
 * favorites-sync flag. The preferences handle is a static field that the constructor sets, so all
 * instances share it and each new instance replaces it. Getters return a fixed default when a key
 * is absent, and each setter commits synchronously.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * マイページデータアクセス
 */
public class MyPageDao {

	/** SharedPreferences */
	private static SharedPreferences mSharedPreferences;
	
	/** 通知ON **/
	public static final int ON = 1;

	/** 通知OFF 	**/
	public static final int OFF = 0;

	public MyPageDao(Context context) {

		// Overwrites the shared static handle, so the context of the most recently built instance
		// decides it for every instance.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * MemberIdを取得
	 *
	 * @return
	 */
	public String getMemberID(){
		// Returns null until setMemberID has stored a value; getAuthKey and getSecurtyID behave
		// the same way for their keys.
		return mSharedPreferences.getString("Point_Member_Id", null);
	}

	/**
	 * AuthKEYを取得
	 *
	 * @return
	 */
	public String getAuthKey(){
		return mSharedPreferences.getString("Point_Auth_key",null);
	}

	/**
	 * ポイントを取得　デフォルト値は１
	 *
	 * @return
	 */
	public int getTemporaryPoint(){
		// An absent point reads as 1, not 0, so a caller cannot tell an unset point from a stored
		// 1.
		return mSharedPreferences.getInt("Point_Temporary_Point", 1);
	}

	/**
	 * 仮ポイントを付与した日
	 *
	 * @return
	 */
	public long getTempPointPutTime(){
		// 0 means no grant time has been saved; setTemporaryPoint writes this value together with
		// the point.
		return mSharedPreferences.getLong("Point_Add_TIME", 0);
	}

	/**
	 * SecurityIdを取得
	 *
	 * @return
	 */
	public String getSecurtyID(){
		return mSharedPreferences.getString("Point_Security_Id", null);
	}

	/**
	 * プッシュ受信のステータスを取得
	 *
	 * @return
	 */
	public int getInfoPushStatus(){
		// Defaults to ON (1) when never set; the setters store plain ints, with ON and OFF as the
		// intended values.
		return mSharedPreferences.getInt("Info_Push_Status",ON);
	}

	/**
	 * お気に入りを同期するかを取得
	 *
	 * @return
	 */
	public boolean getFavSyncStatus(){
		return mSharedPreferences.getBoolean("Fav_Sync_Status_",false);
	}

	/**
	 * プッシュ通知の受信ステータスを取得
	 *
	 * @return
	 */
	public int getNoticePushStatus(){
		// Defaults to the literal 1, the same value as ON.
		return mSharedPreferences.getInt("Shufoo_Notice_Push_Status",1);
	}

	/**
	 * MemberIDを保存
	 *
	 * @param memberId
	 */
	public void setMemberID(String memberId){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString("Point_Member_Id",memberId);

		edit.commit();
	}
	/**
	 * Authkeyを保存
	 *
	 * @param key
	 */
	public void setAuthKey(String key){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString("Point_Auth_key", key);

		edit.commit();
	}
	/**
	 * 仮ポイントを付与日とその値を保存
	 *
	 * @param date 仮ポイントの付与日
	 * @param point 付与されるポイント
	 */
	public void setTemporaryPoint(long date,int point){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		// Both keys go into one editor and one commit, so the grant time and the point are saved
		// together.
		edit.putLong("Point_Add_TIME", date);
		edit.putInt("Point_Temporary_Point",point);

		edit.commit();
	}

	/**
	 * SecurityIDを保存
	 *
	 * @param securityId
	 */
	public void setSecurtyID(String securityId){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putString("Point_Security_Id", securityId);

		edit.commit();

	}
	/**
	 * お知らせの受信ステータス保存
	 *
	 * @param infoPushstatus お知らせのステータスを1or0で保存
	 */
	public void setInfoPushStatus(int infoPushstatus){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt("Info_Push_Status",infoPushstatus);

		edit.commit();

	}
	/**
	 * お気に入りの同期の認証をbooleanで保存
	 *
	 * @param favSyncStatus true or false で保存。true なら次回から常に同期する
	 */
	public void setFavSyncStatus(boolean favSyncStatus){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("Fav_Sync_Status_",favSyncStatus);

		edit.commit();
	}
	/**
	 * 指定したキーのデータを削除
	 *
	 * @param key String 名前
	 */

	public void deleteData(String key){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		// The commit runs even when the key is absent; key must match one of the literal names
		// used above, such as "Point_Member_Id".
		if(mSharedPreferences.contains(key)){
			edit.remove(key);
		}
		edit.commit();
	}


	/**
	 * プッシュ通知のの受信ステータス保存
	 *
	 * @param noticePushStatus プッシュ通知のステータスを1or0で保存
	 */
	public void setNoticePushStatus(int noticePushStatus){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt("Shufoo_Notice_Push_Status",noticePushStatus);

		edit.commit();
	}





}
