/*
 * Adds a recipe's ingredients to the shopping memo store. run evaluates RECIPE_GET_JS in the
 * WebView and passes any non-blank result to readRecipe. readRecipe parses it with Jackson and
 * answers a recipe already stored, or a full recipe list, with a dialog. Otherwise it writes one
 * memo per ingredient and one log row per memo, then shows a dialog that can open the freeword
 * memo. Any exception along the way is only logged.
 */
package com.welterel.shufoo.android.state

import android.text.TextUtils
import android.webkit.WebView
import com.fasterxml.jackson.databind.ObjectMapper
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.mapper.ShufooAddFreewordRecipeMapper
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl
import com.welterel.shufoo.android.entities.ShoppingMemoEntity
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity
import com.welterel.shufoo.android.fragments.MemoFragment
import com.welterel.shufoo.android.util.Logger

/**
 * レシピの食材をフリーワードメモに追加する
 */
class ShufooAddFreeword(
        private val mActivity: BaseFragmentActivity,
        private val mWebView: WebView
) : SchemeRunner {

    override fun run() {
        // The callback receives the script's result as a JSON string; a null or blank result means
        // nothing is read.
        mWebView.evaluateJavascript(RECIPE_GET_JS) { ret: String? ->
            ret ?: return@evaluateJavascript
            if (TextUtils.isEmpty(ret.trim()))
                return@evaluateJavascript

            readRecipe(ret)
        }
    }

    /**
     * レシピ取得js実行結果の文字列(JSON)から食材を抽出・読込する
     *
     * @param ret レシピ取得jsの実行結果
     */
    private fun readRecipe(ret: String) {
        // 取得したjsonから食材リストの要素を取り出す
        try {

            val objectMapper = ObjectMapper()
            // A parsing failure throws into the catch below before any memo is written.
            val recipe = objectMapper.readValue(ret, ShufooAddFreewordRecipeMapper::class.java)

            // メモDAOの準備
            val memoImpl = T_ShoppingMemoImpl()

            // 同じレシピが登録済の場合はスキップ
            if (memoImpl.hasRecipe(recipe.id)) {
                Common.showCloseLabelDialog(mActivity,
                        mActivity.getString(R.string.freeword_memo_recipe_duplicate_title),
                        mActivity.getString(R.string.freeword_memo_recipe_duplicate_message))
                return
            }

            // 最大超過はエラー
            if (memoImpl.countRecipeMemo() == 5L) {
                Common.showConfirmDialog(
                        mActivity,
                        mActivity.getString(R.string.freeword_memo_recipe_max_over_title),
                        mActivity.getString(R.string.freeword_memo_recipe_max_over_message),
                        mActivity.getString(R.string.freeword_memo_to_freeword),
                        mActivity.getString(R.string.button_name_close),
                        { _, _ -> mActivity.goMemoPopped(MemoFragment.InitialTabPosition.Freeword) },
                        null)
                return
            }

            val ingredients = recipe.ingredients

            // メモ書き込み
            val memos: MutableList<ShoppingMemoEntity> = ArrayList(ingredients.size)
            // Each entry of ingredients gives one memo, with the key as its text and the value as
            // its amount. For example, "egg" to "2" yields memo "egg" with amount "2", tagged with
            // the recipe's id, title and thumbnail.
            for ((key, value) in ingredients) {
                val memo = ShoppingMemoEntity()
                // Each memo gets its own id here, and its log row below reuses that id as both
                // memoId and baseId.
                memo.memoId = memoImpl.createMemoId()
                memo.memoData = key
                memo.memoAmount = value
                memo.status = "N"
                memo.category = "101"
                memo.recipeId = recipe.id
                memo.recipeName = recipe.title
                memo.recipeThumbnail = recipe.thumbnailUrl

                memos.add(memo)
            }

            memoImpl.insert(ArrayList(memos))

            // 履歴DBのメモを更新
            val memoLogs: MutableList<ShoppingMemoLogEntity> = ArrayList(memos.size)
            for (memo in memos) {
                val memoLog = ShoppingMemoLogEntity()
                memoLog.type = 1
                memoLog.memoId = memo.memoId
                memoLog.baseId = memo.memoId
                memoLog.memoData = memo.memoData
                memoLog.status = "N"
                memoLog.setDate()

                memoLogs.add(memoLog)
            }

            // ログDAO
            val logImpl = T_ShoppingMemoLogImpl()
            logImpl.insert(ArrayList(memoLogs))

            // The positive button opens the freeword memo for this recipe id.
            Common.showConfirmDialog(
                    mActivity,
                    mActivity.getString(R.string.freeword_memo_add_title),
                    mActivity.getString(R.string.freeword_memo_add_message),
                    mActivity.getString(R.string.freeword_memo_to_freeword),
                    mActivity.getString(R.string.button_name_close),
                    { _, _ -> mActivity.goFreewordMemoPopped(recipe.id) },
                    null)
        } catch (e: Exception) {
            // The raw script result is logged with the exception, so a bad payload can be seen.
            Logger.debug("readRecipe failed $ret $e")
        }
    }

    override fun isEnd(): Boolean {
        return true
    }

    companion object {
        // レシピを読み取るjs
        private const val RECIPE_GET_JS = "javascript:JSON.parse(document.getElementById('recipeJson').textContent.replace(';', ''))"
    }
}
