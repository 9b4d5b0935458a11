/*
 * Does nothing when run and reports isEnd as false.
 */
package com.welterel.shufoo.android.state

/**
 * 何もしないクラス
 */
class NullState : SchemeRunner {
    override fun run() {}

    override fun isEnd(): Boolean {
        return false
    }
}
