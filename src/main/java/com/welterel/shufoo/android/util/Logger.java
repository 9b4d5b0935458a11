/*
 * Wraps android.util.Log under one tag: debug output depends on Constants.isDebug, while error
 * output is always written. Three helpers report the caller's line, class or method from the
 * current stack.
 */
package com.welterel.shufoo.android.util;

import android.util.Log;

import com.welterel.shufoo.android.constants.Constants;

/**
 * android.util.Logのラッパクラス。ログレベルがERRORのログ出力呼び出しアリ。<br />
 * debug()はログ出力を行う場合Constants.isDebugがtrueの場合のみ行う。逆にerror()はConstants.isDebugの値にかかわらず出力する。
 */
public class Logger {
    /** ログ用TAG本体 */
    private final static String TAG_SHUFOO = "Shufoo";

    /**
     * デバッグ時のみログ出力を行う。<br />
     * デバッグ用なので、error()のようなスタックトレース出力は可能な限り行わない。
     * @param msg
     *            ログ出力メッセージ本体
     */
    public static void debug(final String msg) {
        if (Constants.isDebug)
            Log.d(TAG_SHUFOO, msg);
    }

    /**
     * エラーログをデバッグ・リリース問わず、出力する。
     * スタックトレースを出力するので、スローされた例外を引数で渡す。
     * @param e
     *            例外オブジェクト
     */
    public static void error(final Exception e) {
        Log.e(TAG_SHUFOO, "", e);
    }

    /**
     * @return 自身が呼び出された時の行番号
     */
    public static int line() {
        // Each helper reads the frame at the fixed index 3 of the thread's stack, so it must be
        // called directly from the code being located; calling it through another helper shifts
        // the frame reported.
        return Thread.currentThread().getStackTrace()[3].getLineNumber();
    }

    /**
     * @return 自身が呼び出された時のクラス名(パッケージ名含)
     */
    public static String className() {
        return Thread.currentThread().getStackTrace()[3].getClassName();
    }

    /**
     * @return 自身が呼び出された時のメソッド名
     */
    public static String methodName() {
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }
}
