/*
 * Contract for objects that compute and return a maximum height through calc.
 */
package com.welterel.shufoo.android.viewparts

/**
 * 最大高さを計算するためのインターフェース
 */
interface MaxHeightCalculator {
    fun calc() : Int
}
