/*
 * Opens the URL carried by the slide-up scheme in a modal fragment that slides up, after adding a
 * bookmark marker to recipe pages that are already bookmarked.
 */
package com.welterel.shufoo.android.state

import android.net.Uri
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.ContentBookmarkLogic

class ShufooSlideUp(private val fragment: ShufooBaseWebFragment, private val all: String): SchemeRunner {

    companion object {
        const val SCHEME = "shufooslideup"
    }

    override fun run() {
        // Drops the first 16 characters, the length of SCHEME plus "://", leaving the target URL.
        var url = all.substring(16)
        url = handleRecipeUrlIfNeed(url)
        TransitionHelper.callModalFragmentWithSlideUp(fragment.activity, url, "", true, "popBackStackValidity", "third_")
    }

    // ブックマーク済みのレシピならクエリパラメータを付与する
    private fun handleRecipeUrlIfNeed(url: String): String {
        // Formatting with an empty id yields the bare recipe path prefix, and the last path
        // segment is taken as the recipe id, so a bookmarked .../recipe/123 gains ?bookmark=1.
        val target = String.format("https://www.web.example/t/appwv/android/v10/recipe/%s", "")
        if (!url.startsWith(target)) {
            return url
        }

        val uri = Uri.parse(url)
        val recipeId = uri.lastPathSegment ?: return url

        return if (ContentBookmarkLogic.hasContent("recipe_nhk", recipeId)) {
            uri.buildUpon()
                .appendQueryParameter("bookmark", "1")
                .build()
                .toString()
        } else {
            url
        }
    }

    override fun isEnd(): Boolean {
        return true
    }
}
