/*
 * Keeps one lazily created Random shared by all callers and hands out integers from it.
 */
package com.welterel.shufoo.android.util;

import java.util.Date;
import java.util.Random;

/**
 * 乱数ヘルパークラス。
 */
public class RandomUtil {
    /** randomインスタンス */
    private static Random randomInstance;

    /**
     * 現在の乱数インスタンスの取得。
     * @return 現在の乱数インスタンス
     */
    public static Random getRandomInstance() {
        // Seeded with the current time in milliseconds on first use; later calls continue that
        // same sequence.
        if (randomInstance == null) {
            long initialSeed = new Date().getTime();
            randomInstance = new Random(initialSeed);
        }
        return randomInstance;
    }

    /**
     * 整数の乱数の直接取得。
     * @return 整数の乱数
     */
    public static int getNextInt() {
        return getRandomInstance().nextInt();
    }

    /**
     * 整数の乱数の直接取得。
     * @param max
     *            上限値（この値は含まない）
     * @return 整数の乱数
     */
    public static int getNextInt(final int max) {
        // Returns 0 to max - 1 and throws IllegalArgumentException when max is not positive.
        return getRandomInstance().nextInt(max);
    }
}
