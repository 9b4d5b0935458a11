/*
 * Shows NarrowItem entries in a bottom sheet and reports the chosen position to the parent
 * fragment. show puts the items, the title and a 0.9 height ratio into the arguments.
 * onViewCreated wraps the items in an adapter and passes the whole bundle to
 * BottomSheetItemList.init. Both item selection and dismissal call the parent, which must
 * implement MyAreaSetSearchResultListDialogFragmentListener.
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
import com.welterel.shufoo.android.viewparts.adapter.NarrowItem
import com.welterel.shufoo.android.viewparts.adapter.NarrowItemRecyclerAdapter
import kotlin.jvm.JvmStatic

class MyAreaSetSearchResultListDialogFragment : BottomSheetDialogFragment() {

    /**
     * Must equal the literal key that show writes.
     */
    private val ARG_ITEMS = "ARG_ITEMS"

    companion object {
        @JvmStatic
        fun show(title: String, items: ArrayList<NarrowItem>, fragmentManager: FragmentManager) {
            val fragment = MyAreaSetSearchResultListDialogFragment()
            val args = Bundle()
            args.putSerializable("ARG_ITEMS",items)
            args.putString("ARG_TITLE",title)
            args.putFloat("ARG_HEIGHT_RATIO",0.9f)
            fragment.arguments = args
            fragment.show(fragmentManager,null)
        }

        /**
         * FragmentManager から本ダイアログを探す。
         * @param fm FragmentManager
         * @return MyAreaSetSearchResultListDialogFragment
         */
        @JvmStatic
        fun find(fm: FragmentManager): MyAreaSetSearchResultListDialogFragment? {
            // Returns the first instance among the manager's fragments, or null when there is
            // none.
            fm.fragments.forEach { if (it is MyAreaSetSearchResultListDialogFragment) return it }
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance is dismissed at once, so the sheet appears only when opened through
        // show.
        if(savedInstanceState!=null) {
            // 状態復元時は閉じる。
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_sheet_list_dialog, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The cast throws if the parent is missing or does not implement the listener; it also
        // runs on the dismissal after an item click.
        val parent = parentFragment as MyAreaSetSearchResultListDialogFragmentListener
        parent.onDismissMyAreaSetSearchResultList()
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val items = arguments?.getSerializable(ARG_ITEMS) as List<NarrowItem>


        // Reports the index in the items list, then closes the sheet, so
        // onDismissMyAreaSetSearchResultList follows onSearchResultItemSelected.
        val adapter = NarrowItemRecyclerAdapter(requireActivity(), items.toMutableList()) { _, position, _ ->
            val parent = parentFragment as MyAreaSetSearchResultListDialogFragmentListener
            parent.onSearchResultItemSelected(position)
            dismiss()
        }

        view.findViewById<BottomSheetItemList>(R.id.shopSearchNarrowList).run {
            init(
                arguments,
                (dialog as BottomSheetDialog).behavior,
                adapter
            ) { dismiss() }

            // An empty result shows the zero-results message instead of a blank list.
            if (this.isEmpty()) {
                visibleZeroView(getString(R.string.shop_search_address_zero))
            }
        }

    }
}
