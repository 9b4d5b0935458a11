/*
 * Bottom-sheet dialog that shows a checkable list of narrowing items and reports each change to
 * its parent fragment. The parent must implement ShopSearchNarrowListDialogFragmentListener, and
 * the dialog's tag chooses which item list is fetched, which check changes are reported and which
 * dismissal is announced. show builds the fragment with title and height-ratio arguments.
 * onViewCreated hands those arguments, the sheet behavior and an adapter to BottomSheetItemList.
 */
package com.welterel.shufoo.android.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.viewparts.BottomSheetItemList
import com.welterel.shufoo.android.viewparts.adapter.NarrowItemRecyclerAdapter

class ShopSearchNarrowListDialogFragment : BottomSheetDialogFragment() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (savedInstanceState != null) {
			// 状態復元時は表示しない
			dismiss()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_bottom_sheet_list_dialog, container, false)
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// The cast throws ClassCastException if the parent does not implement the listener, and
		// tag!! throws if the dialog was shown without a tag.
		val listener = parentFragment as ShopSearchNarrowListDialogFragmentListener
		listener.onDismissShopSearchNarrowList(tag!!)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// アイテムリスト取得
		val listener = parentFragment as ShopSearchNarrowListDialogFragmentListener
		val items = listener.getNarrowItems(tag!!)

		val scrollList = view.findViewById<BottomSheetItemList>(R.id.shopSearchNarrowList)
		// On each toggle, the lambda reports the index and new checked state to the parent, then
		// reloads the whole list from the parent so the adapter shows any changes the parent made
		// in response.
		val adapter = NarrowItemRecyclerAdapter(requireActivity(), items.toMutableList(), { adapter, index, checked ->
			val sheetListener = parentFragment as ShopSearchNarrowListDialogFragmentListener
			sheetListener.onCheckChanged(tag!!, index, checked)

			// リストを更新
			adapter.update((parentFragment as ShopSearchNarrowListDialogFragmentListener).getNarrowItems(tag!!))
		})

		// dialog is cast to BottomSheetDialog, which BottomSheetDialogFragment creates, and the
		// trailing lambda gives the list a way to close the sheet.
		scrollList.init(arguments, (dialog as BottomSheetDialog).behavior, adapter) { dismiss() }
	}

	companion object {
		@JvmStatic
		fun show(
			title: String, tag: String, fragmentManager: FragmentManager, heightRatio: Float? = null
		) {
			ShopSearchNarrowListDialogFragment().apply {
				arguments = Bundle().apply {
					putString("ARG_TITLE", title)
					// A missing ratio is stored as -1f, so the bundle always holds a float for
					// this key.
					putFloat("ARG_HEIGHT_RATIO", heightRatio ?: -1f)
				}

				// This tag becomes the fragment tag that the callbacks later read with tag!!.
				show(fragmentManager, tag)
			}
		}

		fun isExists(fm: FragmentManager): Boolean {
			// Matches any instance held directly by fm, whatever its tag.
			return fm.fragments.any { it is ShopSearchNarrowListDialogFragment }
		}
	}
}
