/*
 * Callable action that marks the tutorial as no longer visible, then sends the resume log.
 */
package com.welterel.shufoo.android.fragments

internal class TutorialDismissAction(private val fragment: ShopSearchFragment) : () -> Unit {
    override fun invoke() {
        // This is cleared before the log call, so sendLogOnResume sees mVisibleTutorial as false.
        fragment.mVisibleTutorial = false
        fragment.sendLogOnResume()
    }
}
