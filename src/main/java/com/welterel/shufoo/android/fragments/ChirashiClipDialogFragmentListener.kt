/*
 * Parent-fragment callbacks for the clip dialog's show, dismiss and confirm events.
 */
package com.welterel.shufoo.android.fragments

interface ChirashiClipDialogFragmentListener {
    fun onShowChirashiClipDialogFragment()
    fun onDissmissChirashiClipDialogFragment()
    fun onClickShowChirashi(contentId: String, shopId: String)
}
