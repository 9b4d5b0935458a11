/*
 * Turns app URLs and custom scheme strings into small data classes the caller can act on,
 * returning null when a string does not fit the expected shape. Stateless companion functions do
 * the parsing, and the compiled patterns are their only shared data. Launch-page parsers first
 * check the "page" query parameter and then read other values through findQueryValue, which does
 * plain string matching with no URL decoding. The scheme parsers instead index into the list from
 * WebTransitionUtil.parseScheme, so they depend on fixed positions in that list.
 */
package com.welterel.shufoo.android.helper

import android.net.Uri
import android.text.TextUtils
import com.welterel.shufoo.android.util.WebTransitionUtil
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.regex.Pattern

class SchemeParser {

    data class MetaDetail(var shopId: String, var metaId: String)

    data class ShufooShopFav(var shopId: String, var url: String? = null)

    data class ShufooTerms(var path: String? = null)

    data class ReceiptCameraInfo(val shotsNum: Int)

    data class ShufooLaunchPageColumn(
            val tag: String,
            val category: String)
    data class ShufooLaunchPagePostMyAreaOrLocation(
            val sort: String,
            val useLocation: Boolean
    )

    data class ShufooLaunchPageHome(val url: String, val tab: String, val categories: List<String>)

    data class ShufooWebViewUrl(val url: String)

    /**
     * Flags are derived once from content when the object is built, so changing content through
     * copy() gives fresh flags.
     */
    data class ShufooAddBookmark(val content: String, val contentId: Long, val title: String, val shopId: String, val thumb: String) {
        val isChirashi = content == "chirashi"
        val isCoupon = content == "coupon"
        val isPickup = content == "pickup"
        val isRecipe = content == "recipe_nhk"
        val isNotRecipe = !isRecipe
    }

    data class ShufooPlus(val categoryName: String, val columnId: String, val tagName: String, val query: String) {
        /**
         * True only when shufooPlus took the category branch and found both path segments, e.g.
         * "/plus/food/12".
         */
        val shouldOpenWebOnHome = categoryName.isNotEmpty() && columnId.isNotEmpty()
    }

    companion object {

        /**
         * Used with find(), so it matches anywhere in the string, and it accepts both the test
         * host and the production host.
         */
        private val ptShufooPlus = Pattern.compile("https://www\\.(test\\.)?shufoo\\.net/plus/(.+)")
        private val shufooPlusTagName = Pattern.compile("/plus/tags/(.+)")
        private val shufooPlusCategory = Pattern.compile("/plus/(.+)")


        @JvmStatic
        fun isShufooPlusForWebView(url: String?): Boolean {
            // Plain substring test: unlike isShufooPlus, it does not match the test host, and a
            // null url gives false.
            return url?.contains("www.shufoo.net/plus") ?: false
        }

        @JvmStatic
        fun isShufooPlus(url: String?): Boolean {
            val u = url ?: ""
            return ptShufooPlus.matcher(u).find()
        }


        @JvmStatic
        fun isLaunchPageName(url: String?, pageName: String): Boolean = inLaunchPageName(url, arrayOf(pageName))
        @JvmStatic
        fun inLaunchPageName(url: String?, pageNames: Array<String>): Boolean {
            if (url == null) return false

            val uri = Uri.parse(url)
            return inLaunchPageName(uri, pageNames)
        }

        private fun isLaunchPageName(uri: Uri, pageName: String): Boolean = inLaunchPageName(uri, arrayOf(pageName))

        /**
         * getQueryParameters returns every "page" value, so a URL with "page=a&page=column"
         * matches "column"; the result is true if any requested name appears.
         */
        private fun inLaunchPageName(uri: Uri, pageNames: Array<String>): Boolean {
            val params = uri.getQueryParameters("page")
            for (name in pageNames ) {
                if (params?.contains(name) ?: false) return true
            }
            return false
        }

        // returns the part after the fixed-length prefix
        fun shufooCouponUse(url: String?) : String? {
            if (url == null) return null
            return url.substring(18)
        }

        @JvmStatic
        fun shufooAddBookmark(url: String?): ShufooAddBookmark? {
            if (url == null) return null

            val uri = Uri.parse(url)
            // Splits the raw query by hand, so values are read undecoded; a missing query gives
            // one empty element and every lookup falls back to "".
            val params = (uri.query ?: "").split("&")
            val content = findQueryValue(params, "content")
            val contentId = findQueryValue(params, "contentId").toLongOrNull()
            val shopId = findQueryValue(params, "shopId")
            val thumb = findQueryValue(params, "thumb")
            val title = findQueryValue(params, "title")
            // content and a numeric contentId are required; a non-numeric contentId such as "abc"
            // becomes null here and rejects the URL.
            if (content.isEmpty() || contentId == null) return null
            return ShufooAddBookmark(content, contentId, title, shopId, thumb).let {
                // Recipe bookmarks are kept without a shop, while all other content types need a
                // shopId. "content=coupon&contentId=5" gives null, but
                // "content=recipe_nhk&contentId=5" gives a bookmark with an empty shopId.
                if (!it.isNotRecipe || shopId.isNotEmpty()) it else null
            }
        }

        @JvmStatic
        fun shufooPlus(url: String?): ShufooPlus? {
            if (url == null) return null

            val uri = Uri.parse(url)
            val path = uri.path ?: ""
            val tagNameMatcher = shufooPlusTagName.matcher(path)
            val categoryMatcher = shufooPlusCategory.matcher(path)
            // Tags are tested first because "/plus/tags/x" also matches the broader category
            // pattern. For "/plus/tags/sale/2" the tag is "sale".
            if (tagNameMatcher.matches()) {
                val tagName = tagNameMatcher.group(1) ?: ""
                val tag = tagName.split("/").getOrNull(0) ?: ""
                return ShufooPlus("", "", tag, "")
            }
            val params = (uri.query ?: "").split("&")
            val query = findQueryValue(params, "q")
            // A non-empty "q" takes priority over the category path, so "/plus/food?q=egg" yields
            // a search and not a category.
            if (query.isNotEmpty()) {
                return ShufooPlus("", "", "", query)
            }
            if (categoryMatcher.matches()) {
                val categoryName = categoryMatcher.group(1)?.split("/")
                val dataType = categoryName?.getOrNull(0) ?: ""
                val genre = categoryName?.getOrNull(1) ?: ""
                // "/plus/food" yields categoryName "food" with an empty columnId, so
                // shouldOpenWebOnHome stays false.
                return ShufooPlus(dataType, genre, "", "")
            }
            return null
        }

        @JvmStatic
        fun shufooLaunchPagePostMyAreaOrLocation(url: String?): ShufooLaunchPagePostMyAreaOrLocation? {
            if (url == null) return null

            if (!inLaunchPageName(url, arrayOf("postmyarea", "postlocation"))) return null

            val uri = Uri.parse(url)
            // The page check above passed, so a query is present. A null query would still end
            // here with a null result.
            val params = (uri.query ?: return null).split("&")
            val page = findQueryValue(params, "page")
            val sortValue = findQueryValue(params, "sort")
            val useLocation = page == "postlocation"
            // The location page always sorts by "new" and ignores any sort parameter; the my-area
            // page passes sort through, or "" when it is absent.
            val sort = if (useLocation) "new" else sortValue
            return ShufooLaunchPagePostMyAreaOrLocation(sort, useLocation)
        }

        fun shufooWebViewUrl(url: String?): ShufooWebViewUrl? {
            if (url == null) return null
            // The prefix check is case-sensitive, and an empty result from
            // WebTransitionUtil.getPath also rejects the URL.
            if (!url.startsWith("shufoowebview_url")) return null

            val extractedUrl = WebTransitionUtil.getPath(url) ?: ""
            if (TextUtils.isEmpty(extractedUrl)) return null
            return ShufooWebViewUrl(extractedUrl)
        }

        @JvmStatic
        fun shufooLaunchPageColumn(url: String?): ShufooLaunchPageColumn? {
            if (url == null) return null

            val uri = Uri.parse(url)
            val query = uri.query ?: ""

            if (!isLaunchPageName(uri, "column")) return null

            val params = query.split("&")
            val tag = findQueryValue(params, "tag")
            val category = findQueryValue(params, "category")

            return ShufooLaunchPageColumn(tag, category)
        }

        @JvmStatic
        fun shufooLaunchPageHome(url: String?): ShufooLaunchPageHome? {
            if (url == null) return null

            val uri = Uri.parse(url)
            val query = uri.query ?: ""

            // Requires page to be the first parameter. The check is a prefix test, so "page=homeX"
            // also passes.
            if (!query.startsWith("page=home")) return null

            val params = query.split("&")
            if (params.isEmpty()) return null

            val tab = findQueryValue(params, "tab")
            // A missing tab rejects the URL, while a missing category still succeeds.
            if (tab.isEmpty()) return null

            // Categories are joined by underscores: "1_5" gives ["1", "5"], and an absent category
            // gives a one-element list holding "".
            val categories = findQueryValue(params, "category").split("_")

            return ShufooLaunchPageHome(url, tab, categories)
        }


        @JvmStatic
        fun shufooterms(params : List<String>): ShufooTerms {
            // Needs at least five elements; for [a, b, "p", "q", "r"] the path becomes "p/q?r".
            val line1 = params.get(2)
            val line2 = params.get(3)
            val line3 = params.get(4)
            return ShufooTerms().apply {
                path = "$line1/$line2?$line3"
            }
        }

        @JvmStatic
        fun shufoocontentdetail(url : String): MetaDetail? {
            val params = WebTransitionUtil.parseScheme(url) ?: return null
            // Positions 2 and 3 of the parsed scheme hold the shop and meta ids.
            val shufooShopId = params[2]
            val shufooMetaId = params[3]
            return MetaDetail(shufooShopId, shufooMetaId)
        }

        @JvmStatic
        fun shufooshopfav(url : String): ShufooShopFav? {
            val params = WebTransitionUtil.parseScheme(url) ?: return null
            val shufooShopId = params[2]
            val shopFav = ShufooShopFav(shufooShopId)

            // A missing fourth-index element, or one with no "=", still returns the favourite with
            // url left null.
            val query = params[4] ?: return shopFav
            if (!query.contains("=")) return shopFav
            // limit = 2 keeps any later "=" characters inside the value, so an encoded URL with
            // its own query survives intact.
            val values = query.split("=", limit = 2)
            if (values.size < 2) return shopFav

            val value = values[1]
            var url : String? = null
            try {
                // Malformed percent escapes make decode throw IllegalArgumentException; url then
                // stays null and the favourite is still returned.
                url = URLDecoder.decode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // url stays null
            } catch (e: IllegalArgumentException) {
                // url stays null
            }
            shopFav.url = url
            return shopFav
        }

        @JvmStatic
        fun shufooreceiptcam(url : String): ReceiptCameraInfo? {
            val params = WebTransitionUtil.parseScheme(url) ?: return null
            // A non-numeric shot count such as "two" rejects the whole scheme instead of falling
            // back to a default.
            val shotsNum = params[2].toIntOrNull() ?: return null
            return ReceiptCameraInfo(shotsNum)
        }

        /**
         * Takes the first element starting with "key=" and returns only the text between the first
         * and second "=", so "a=b=c" read with key "a" gives "b". A key that is present but empty,
         * such as "tab=", gives "".
         */
        private fun findQueryValue(queries: List<String>, key: String, defaultValue: String = ""): String = queries.find { it.startsWith("$key=") }?.split("=")?.let { it[1] } ?: defaultValue

    }
}
