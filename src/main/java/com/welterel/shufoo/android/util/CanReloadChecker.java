package com.welterel.shufoo.android.util;

/**
 * リロード可能か、どうかを返すのみの簡易実装
 *
 */
public interface CanReloadChecker {
	/**
	 * 呼び出し元(リロード処理を行う)が読み込み可能か不可かを返す
	 *
	 * リロードを許容するならtrueを
	 * リロードを許容しないならfalseを返す
	 */
	boolean canReload();
}
