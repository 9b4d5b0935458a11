package com.welterel.shufoo.android.fragments

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shopping memo opened from a memo link: a free-word memo typed in is stored and listed. */
@RunWith(RobolectricTestRunner::class)
class ShoppingMemoTest {

    @Test
    fun typedFreewordMemoIsStoredAndListed() {
        val activity = openShell(16)
        // the add button shows once the memo page has loaded its memos
        waitFor("the free-word memo page") { activity.findViewById<android.view.View>(R.id.addMemo)?.visibility == android.view.View.VISIBLE }

        activity.findViewById<android.view.View>(R.id.addMemo).performClick()
        val edit = activity.findViewById<EditText>(R.id.search_edit)
        edit.setText("牛乳 2本")
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertEquals(listOf("牛乳 2本"), T_ShoppingMemoImpl().selectFreewordTexts().map { it.memoData })
        val list = activity.findViewById<RecyclerView>(R.id.memoList)
        waitFor("the memo row") { list.adapter!!.itemCount == 1 }
        assertTrue(activity.findViewById<android.view.View>(R.id.empty).visibility != android.view.View.VISIBLE)
    }
}
