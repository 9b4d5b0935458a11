/*
 * Shares one SQLiteDatabase connection across all callers and counts how many of them hold it.
 * Each call to getWritableDatabase or getReadableDatabase raises readingCount_ and opens db_
 * through ShufooDB if it is null or closed. Each release lowers the count, never below zero, and
 * closes db_ once the count is zero. The clear methods follow that pattern: they take the writable
 * connection, run one DELETE inside a transaction, then release. All static state is read and
 * changed under variableLocker_.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.dao.impl.ShufooDB;

public class ShufooDBAccessor {

	private static ShufooDB shufooDB_ = null;
	private static SQLiteDatabase db_ = null;
	private static Context context_ = null;
	/**
	 * Number of get*Database calls not yet matched by a release; db_ is closed only when this
	 * returns to zero.
	 */
	private static int readingCount_ = 0;
	private static boolean writing_ = false;
	private static final Object variableLocker_ = new Object();

    /**
     * Don't let anyone instantiate me except me
     */
    private ShufooDBAccessor() {
    }

    private static ShufooDB getShufooDB(){
    	// ShufooDBがnullの場合シングルトンクラスであるShufooAppが持っているContextを渡して初期化
    	init(ShufooApp.getInstance());
    	return shufooDB_;
    }

    /**
     * ShufooDBのnewを一箇所でし同一インスタンスを使いまわす為の初期化メソッド 
     * 
     * @param context Context
     */
    public static void init(Context context){
    	synchronized (variableLocker_) {
    		if (context_ == null || shufooDB_ == null){
    			// The application context is stored, so a passed Activity is not held by this
    			// static field.
    			context_ = context.getApplicationContext();
    			shufooDB_ = new ShufooDB(context_);
    		}
		}
    }

	private synchronized static void removeReader() {
		synchronized (variableLocker_) {
			// Clamps at zero: a release with the count already 0 goes to -1, and max brings it
			// back to 0.
			readingCount_ = Math.max(--readingCount_, 0);
		}
	}

	/**
	 * 書き込み可能なデータベースを取得する（SQLiteDatabase#close()を呼ぶ必要はない）
	 *
	 * @return SQLiteDatabaseインスタンス
	 */
	public static SQLiteDatabase  getWritableDatabase() {
		synchronized (variableLocker_) {
			// The count rises on every call, even when db_ is already open, so each call needs its
			// own release.
			++readingCount_;

			// An open db_ is returned as it is, whether getWritableDatabase or getReadableDatabase
			// opened it.
			if (db_ == null || !db_.isOpen()) {
				try{
					db_ = getShufooDB().getWritableDatabase();
				}catch (NullPointerException e){
					// If opening throws NullPointerException, the helper is closed and the app's
					// own process is ended.
					Log.i("Shufoo","クラッシュからの復帰");
					if(getShufooDB()!=null) getShufooDB().close();
					//プロセス復帰
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
		return db_;
	}

	/**
	 * 読み込み可能なデータベースを取得する（SQLiteDatabase#close()を呼ぶ必要はない）
	 *
	 * @return SQLiteDatabaseインスタンス
	 */
	public static SQLiteDatabase getReadableDatabase() {
		synchronized (variableLocker_) {
			++readingCount_;

			if (db_ == null || !db_.isOpen()) {
				try{
					db_ = getShufooDB().getReadableDatabase();
				}catch (NullPointerException e){
					Log.i("Shufoo","クラッシュからの復帰");
					if(getShufooDB()!=null) getShufooDB().close();
					//プロセス復帰
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
		return db_;
	}

	/** 現在の参照数分releaseを呼び出す */
	public static void reInitialize(){
		int currentCount;
		int i;
		synchronized (variableLocker_) {
			// The count is read once under the lock, then release runs that many times, taking the
			// lock each time; a count of 3 gives three releases, reaching zero and closing db_.
			currentCount = readingCount_;
			i = 0;
		}
		for(; i<currentCount; i++){
			release();
		}
	}

    /**
     * dbをリリースする
     */
	public static void release() {
		synchronized (variableLocker_) {
			// While writing_ is set, one release clears it in place of lowering the counter.
			if (writing_) {
				writing_ = false;
			} else {
				removeReader();
			}

			// Closing only at zero keeps the connection open while another caller still holds it.
			if (readingCount_ == 0) {
				if (db_ != null && db_.isOpen()) {
					// リソースが0になったら閉じる
					db_.close();
					db_ = null;
				}
			}
		}
    }

    /**
     * dbをリリースする
     */
    public static void close() {
    	release();
    }

    /**
	 * チラシのclear
	 * 検索種別ごと
	 */
	public static void clearChirashis(int searchType) {
		SQLiteDatabase db = getWritableDatabase();

		// endTransaction in the finally block commits only if setTransactionSuccessful was
		// reached; otherwise the DELETE is rolled back.
		db.beginTransaction();
		try {
			// The search type is mapped through Common.changeSearchType and formatted as an
			// integer with %d.
			String sql = String.format(
					"DELETE FROM ChirashiTable WHERE searchType_ = %d",
					Common.changeSearchType(searchType));
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Balances the count raised by getWritableDatabase above.
		release();
	}

	/**
	 * ジャンルのclear
	 */
	public static void clearCategory() {
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			String sql = "DELETE FROM Category";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		release();
	}


	/**
	 * 検索キーワードのclear
	 */
	public static void clearSearchHistory(){
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try{
			String sql = "DELETE FROM SearchHistory";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}

		release();
	}
}
