/*
 * Lets the user pick categories from a list and then confirm them, going back to the previous
 * screen. A CategoryLogic created in onActivityCreated holds two sets of choices, a fixed one and
 * one being edited. The adapter shows the fixed one first and the edited one after each tap. A
 * tagged change listener turns the confirm button on or off, and onDetach removes it under the
 * same tag. Confirming calls fix() and pops the back stack.
 */
package com.welterel.shufoo.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.VoidListener
import com.welterel.shufoo.android.helper.UiHelper
import com.welterel.shufoo.android.logic.CategoryLogic
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration
import com.welterel.shufoo.android.viewparts.adapter.CategoryListAdapter
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler

class CategoryListFragment : ShufooBaseFragment() {

    private lateinit var mCategoryList: RecyclerView
    private lateinit var mCategoryEdit: Button
    private lateinit var mCategoryAdapter: CategoryListAdapter
    private lateinit var mCategoryLogic: CategoryLogic

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)
        handler?.setupBackAppBar(getString(R.string.category))
    }

    override fun setHierarchy() {
        // This marks the screen as being on the third level for the base class.
        hierarchy = "third_"
    }

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.sendHeaderCategoryScreenLog(activity)
    }

    override fun onDetach() {
        super.onDetach()
        // 非確定カテゴリの更新リスナーを削除
        mCategoryLogic.removeOnNotFixedCategoryChanged(LISTENER_TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_category_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mCategoryLogic = CategoryLogic()

        // This runs before the listener is registered and before init builds the adapter, so both
        // start from the synced state.
        mCategoryLogic.syncSelectingToFixed()

        // カテゴリ変更リスナーの登録
        mCategoryLogic.registerOnNotFixedCategoryChanged(LISTENER_TAG, object : VoidListener {
            override fun on() {
                // アクティビティがない場合は何もしない
                activity ?: return

                // カテゴリ変更で確定ボタンのEnable更新
                mCategoryEdit.run {
                    // The button is on only while isCategoryChanging is true. The text is white
                    // when it is on and the disabled colour when it is off.
                    isEnabled = mCategoryLogic.isCategoryChanging
                    if (isEnabled) {
                        setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                    } else {
                        setTextColor(ContextCompat.getColor(activity!!, R.color.disableColor))
                    }
                }
            }
        })

        // init runs only when the view from onCreateView exists. Without it the list and button
        // are never bound.
        val root = view
        if (root != null) {
            init(root)
        }
    }


    private fun init(root: View) {
        // キーボードを非表示する
        UiHelper.hideSoftwareKeyboard(activity, root)

        mCategoryList = root.findViewById(R.id.category_list)
        mCategoryEdit = root.findViewById(R.id.category_edit_button)

        mCategoryList.addItemDecoration(RecyclerViewItemDecoration(context!!))
        // On each tap the chosen id is passed to setCategory. The whole list is then refreshed
        // from the edited selection, not the fixed one.
        mCategoryAdapter = CategoryListAdapter.new(context!!) { _, categoryId ->
            mCategoryLogic.setCategory(categoryId)
            mCategoryAdapter.updateAllSelectCategoryData(mCategoryLogic.selectCategoryList)
        }
        // At first the list shows the fixed selection.
        mCategoryAdapter.updateAllSelectCategoryData(mCategoryLogic.fixedSelectCategoryList)
        mCategoryList.adapter = mCategoryAdapter

        // 確定ボタンを押したときの処理
        mCategoryEdit.setOnClickListener {
            // fix() runs before popBackStack, so the previous screen sees the confirmed
            // categories.
            mCategoryLogic.fix()
            // 前の画面に戻る
            activity?.supportFragmentManager?.popBackStack()
        }

    }


    companion object {
        /**
         * The same tag is used both to register the listener and to remove it in onDetach.
         */
        private const val LISTENER_TAG = "CategoryListFragment_tag"
    }
}
