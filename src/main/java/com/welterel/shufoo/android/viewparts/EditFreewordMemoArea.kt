/*
 * A LinearLayout panel for entering free-word memo text: init wires the child views, adapters and
 * listeners to the view model, show opens the panel with the history list and keyboard, and hide
 * collapses and clears it. As the user types, trimmed text longer than two characters loads
 * matching items from the view model into the suggest list, and shorter text shows the history
 * list instead. Picking a history or suggest item, pressing IME done, or cancelling (with an empty
 * string) all finish through onEndEdit. init must run before any other member that touches the
 * lateinit fields, since they are set only there.
 */
package com.welterel.shufoo.android.viewparts

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.viewmodel.FreewordMemoViewModel
import com.welterel.shufoo.android.util.AndroidUtil
import com.welterel.shufoo.android.util.StringUtils
import com.welterel.shufoo.android.viewparts.adapter.FreewordMemoHistoryRecyclerAdapter
import com.welterel.shufoo.android.viewparts.adapter.FreewordMemoSuggestRecyclerAdapter

class EditFreewordMemoArea @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
	companion object {
		/**
		 * Maximum number of characters the edit field accepts, applied through a LengthFilter in
		 * init.
		 */
		private const val EDIT_LENGTH_FILTER = 50
	}

	var onEndEdit: ((String)->Unit)? = null
	/**
	 * Invoked only when showSuggest or showHistory actually switches which list is visible.
	 */
	var onShouldSendScreenLog: (()->Unit)? = null

	fun isVisibleHistory(): Boolean {
		return mHistoryArea.visibility == VISIBLE
	}

	fun init(activity: Activity, freewordMemoViewModel: FreewordMemoViewModel) {
		mActivity = activity
		mVm = freewordMemoViewModel

		mSearchedArea = findViewById(R.id.searchedArea)
		mHistoryArea = findViewById(R.id.historyArea)

		mHistoryList = findViewById(R.id.historyList)
		mHistoryList.addOnItemTouchListener(mKeyboardHideTouchListener)
		mClearHistory = findViewById(R.id.clearHistory)
		mClearHistory.setOnClickListener {
			mVm.removeHistoryAll()
			// Refreshes the adapter and the clear button so they reflect the emptied history.
			setupHistoryView()
		}
		mHistoryAdapter = FreewordMemoHistoryRecyclerAdapter(mHistoryList.context, { id ->
			mVm.removeHistory(id)
			setupHistoryView()
		}, { item ->
			onEndEdit?.invoke(item)
		})
		mHistoryList.adapter = mHistoryAdapter

		mSearchedList = findViewById(R.id.searchedList)
		mSearchedList.addOnItemTouchListener(mKeyboardHideTouchListener)
		mSearchedAdapter = FreewordMemoSuggestRecyclerAdapter(mSearchedList.context, { item ->
			onEndEdit?.invoke(item)
		})
		mSearchedList.adapter = mSearchedAdapter

		mCancel = findViewById(R.id.search_cancel)
		mCancel.setOnClickListener {
			onEndEdit?.invoke("")
		}

		mEdit = findViewById(R.id.search_edit)
		mEdit.filters = arrayOf(InputFilter.LengthFilter(EDIT_LENGTH_FILTER))
		// Only IME done is consumed: the keyboard closes and the untrimmed text goes to onEndEdit;
		// other actions return false to keep default handling.
		mEdit.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				closeSoftKeyBoard()
				onEndEdit?.invoke(mEdit.text.toString())
				return@OnEditorActionListener true
			}
			false
		})
		mEdit.addTextChangedListener(object: TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			}
			override fun afterTextChanged(s: Editable?) {
				// hide() sets GONE before calling setText(""), so this guard stops that reset from
				// switching lists or querying the view model.
				if (visibility == View.GONE) return
				val query = StringUtils.trim(s.toString())
				// Example: "  ab " trims to "ab", length 2, which is not over 2, so history is
				// shown.
				if (!shouldShowSuggest(query)) {
					showHistory()
					return
				}
				mSearchedAdapter.update(mVm.readMemoItems(query))
				// Rechecks against the untrimmed field text; e.g. "abc" has length 3 and switches
				// to suggest.
				showHistoryOrSuggest()
			}
		})
	}

	fun show() {
		visibility = VISIBLE
		setupHistoryView()
		// showHistory returns early if history is already visible, so no screen log is sent in
		// that case.
		showHistory()
		mEdit.requestFocus()
		// キーボードを表示
		val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		inputMethodManager.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT)
	}

	fun hide() {
		if (visibility == View.GONE) return
		AndroidUtil.hideSoftKeyboard(mActivity)
		visibility = View.GONE
		mHistoryArea.visibility = View.GONE
		mSearchedArea.visibility = View.GONE
		mEdit.setText("")
	}

	private lateinit var mActivity: Activity
	private lateinit var mVm: FreewordMemoViewModel
	private lateinit var mCancel: View
	private lateinit var mClearHistory: View
	private lateinit var mEdit: AppCompatEditText
	private lateinit var mHistoryArea: View
	private lateinit var mHistoryAdapter: FreewordMemoHistoryRecyclerAdapter
	private lateinit var mHistoryList: RecyclerView
	private lateinit var mSearchedAdapter: FreewordMemoSuggestRecyclerAdapter
	private lateinit var mSearchedArea: View
	private lateinit var mSearchedList: RecyclerView

	private fun showHistoryOrSuggest() {
		if (shouldShowSuggest(mEdit.text?.toString())) showSuggest()
		else showHistory()
	}

	private fun showSuggest() {
		// The early return keeps repeated keystrokes from resending the screen log while suggest
		// stays visible.
		if (mSearchedArea.visibility == View.VISIBLE) return
		mSearchedArea.visibility = View.VISIBLE
		mHistoryArea.visibility = View.GONE
		onShouldSendScreenLog?.invoke()
	}

	private fun showHistory() {
		if (mHistoryArea.visibility == View.VISIBLE) return
		mSearchedArea.visibility = View.GONE
		mHistoryArea.visibility = View.VISIBLE
		onShouldSendScreenLog?.invoke()
	}

	private fun closeSoftKeyBoard() {
		AndroidUtil.hideSoftKeyboard(mActivity)
	}

	private fun setupHistoryView() {
		mHistoryAdapter.update(mVm.historyList)
		// INVISIBLE hides the button but keeps its layout space.
		if (mVm.historyList.isEmpty()) {
			mClearHistory.visibility = View.INVISIBLE
		} else {
			mClearHistory.visibility = View.VISIBLE
		}
	}

	private fun shouldShowSuggest(q: String?): Boolean {
		// Null counts as length 0; the check is strictly greater than 2, so three or more
		// characters are needed.
		return (q?.length ?: 0) > 2
	}

	// リストに触れたらキーボードを閉じる
	private val mKeyboardHideTouchListener = object : RecyclerView.OnItemTouchListener {
		// Hides the keyboard on each intercepted touch but returns false so the items still
		// receive the event.
		override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
			AndroidUtil.hideSoftKeyboard(mActivity)
			return false
		}
		override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
		}
		override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
		}
	}
}
