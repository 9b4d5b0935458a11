/*
 * Singleton callable for places that need a () -> Unit but no effect.
 */
package com.welterel.shufoo.android.fragments

/**
 * 何も行わないダミーアクション。
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
