/*
 * Builds tracking payloads for screen views and button taps. Each public method fills a fresh
 * Hashtable of prop, eVar, events and products keys with fixed labels and caller values. Screen
 * opens pass it to Common.trackOverridesCustom with a page name and section, and taps pass it to
 * Common.trackLinkCustom with link type "o". No state is kept between calls, so they can come in
 * any order. The two coupon-detail methods share a private helper that writes position keys into
 * the map and returns a fragment spliced into the products string, which they then return.
 */
package com.welterel.shufoo.android.util

import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.entities.Favorite
import java.util.Hashtable

class AALogger {

    companion object {
        /**
         * TOP_スライダー
         *
         * ポイント通帳 画面
         */
        @JvmStatic
        fun openPassbook() {
            // Resolves to the private debug helper at the end of the companion, which adds the
            // "AALogger: " prefix before handing the text to Logger.debug.
            AALogger.debug("openPassbook")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["prop44"] = "マイページ"
            // Screen-open payloads set prop44 to a section label and pair it with eVar44 holding
            // the literal "D=c44", not a copy of the label; the same pairing recurs for prop24,
            // prop32, prop45 and others below.
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("ポイント通帳TOP", "ポイント通帳", data)
        }

        /**
         * TPａ_ポイントカード詳細
         *
         * ポイント通帳 画面
         */
        @JvmStatic
        fun openTPassbookDetail() {
            AALogger.debug("openTPassbookDetail")
            val data = Hashtable<String, Any>()
            data["prop44"] = "マイページ"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("Tポイントカード詳細", "ポイント通帳", data)
        }

        /**
         * TPｂ_ポイント連携解除
         *
         * ポイント通帳 画面
         */
        @JvmStatic
        fun openTCancelConnect() {
            AALogger.debug("openTCancelConnect")
            val data = Hashtable<String, Any>()
            data["prop44"] = "マイページ"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("Tポイント連携解除_確認", "ポイント通帳", data)
        }

        /**
         * TPｃ_外部協業サイト準備中
         *
         * ポイント通帳 画面
         */
        @JvmStatic
        fun openTExternalCooperation(url: String) {
            AALogger.debug("openTExternalCooperation")
            val data = Hashtable<String, Any>()
            data["prop44"] = "マイページ"
            data["eVar44"] = "D=c44"
            // The caller's url becomes the page name, so each distinct URL is reported as its own
            // page.
            Common.trackOverridesCustom(url, "ポイント通帳", data)
        }

        /**
         * tapTCancelConnectDelete
         *
         * ポイント連携解除 画面ボタンタップ
         */
        @JvmStatic
        fun tapTCancelConnectDelete() {
            AALogger.debug("tapTCancelConnectDelete")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["events"] = "event101"
            // Tap events carry only the events key and a link name; unlike the screen methods, no
            // section label or prop44 is sent.
            Common.trackLinkCustom(null, "o", "Tポイント連携解除_削除するタップ", data)
        }

        /**
         * ポイント通帳エラー表示
         *
         * ポイント通帳 画面
         */
        @JvmStatic
        fun openPassbookError(url: String, errorCode: String) {
            AALogger.debug("openPassbookError")
            val data = Hashtable<String, Any>()
            // Joins the two arguments with an underscore, e.g. url "top" and errorCode "E01" give
            // "top_E01".
            data["prop32"] = String.format("%s_%s", url, errorCode)
            data["eVar32"] = "D=c32"
            data["prop44"] = "マイページ"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("ポイント通帳エラー表示", "ポイント通帳", data)
        }

        /**
         * CA_カメラ
         *
         * レシートカメラ 画面
         */
        @JvmStatic
        fun openReceiptCamera() {
            AALogger.debug("openReceiptCamera")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            // Receipt-camera screens use the らくトク label and the "RCP" section, in place of the
            // passbook values above.
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("RCP_カメラ_撮影", "RCP", data)
        }

        /**
         * CA_カメラ
         *
         * レシートカメラ チュートリアル 画面
         */
        @JvmStatic
        fun openReceiptCameraTutorial() {
            AALogger.debug("openReceiptCameraTutorial")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("RCP_カメラ_チュートリアル", "RCP", data)
        }

        /**
         * CA_カメラ
         *
         * レシートカメラ ヘルプ 画面
         */
        @JvmStatic
        fun openReceiptCameraHelp() {
            AALogger.debug("openReceiptCameraHelp")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("RCP_カメラ_ヘルプ", "RCP", data)
        }

        /**
         * CA_カメラ
         *
         * レシートカメラ 撮影後確認 画面
         */
        @JvmStatic
        fun openReceiptCameraConfirm() {
            AALogger.debug("openReceiptCameraConfirm")
            val data = Hashtable<String, Any>()
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("RCP_カメラ_撮影後確認", "RCP", data)
        }

        /**
         * CA_カメラ
         *
         * レシートカメラ 撮影許可 画面
         */
        @JvmStatic
        fun openReceiptCameraPermission() {
            AALogger.debug("openReceiptCameraPermission")
            val data = Hashtable<String, Any>()
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("RCP_カメラ_写真許可", "RCP", data)
        }

        /**
         * CA_カメラ
         *
         * レシートカメラ アクセス許可 画面
         */
        @JvmStatic
        fun openReceiptStoragePermission() {
            AALogger.debug("openReceiptStoragePermission")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("RCP_カメラ_アクセス許可", "RCP", data)
        }

        /**
         * CA_カメラ
         *
         * レシートカメラ 設定許可 画面
         */
        @JvmStatic
        fun openReceiptCameraSetting() {
            AALogger.debug("openReceiptCameraSetting")
            val data = Hashtable<String, Any>()
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("RCP_カメラ_設定許可", "RCP", data)
        }

        /**
         * CA_クーポン　らくトク
         *
         * クーポン詳細 画面
         */
        @JvmStatic
        fun openCouponDetail(shopId: String, metaId: String,
                             metaPosition: String?, source: String?, isFavoriteShopAdded: Boolean): String {
            debug("openCouponDetail favorite shop? $isFavoriteShopAdded")

            // The events list always starts with event93,event94 and then gets exactly one more
            // entry, e.g. isFavoriteShopAdded = true gives "event93,event94,event95", and false
            // gives "event93,event94,event96".
            var allFlagsPre = ""
            allFlagsPre += "event93,event94"
            if (isFavoriteShopAdded) {
                allFlagsPre += ",event95"
            } else {
                allFlagsPre += ",event96"
            }

            val data = Hashtable<String, Any>()
            data["events"] = allFlagsPre
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"

            // create class event / ec
            val allProducts = ";c" + metaId + ";;;event93=1|event94=1;" + setupAndCreateEVar48Or49ForOpenCouponDetail(data, metaPosition, source) + "eVar75=" + shopId
            data["products"] = allProducts
            data["prop75"] = shopId
            data["eVar75"] = shopId

            Common.trackOverridesCustom("お気に入りクーポン詳細", "クーポン", data)
            // The same products string that was sent is handed back to the caller.
            return allProducts
        }

        /**
         * CA_クーポン<後日>
         *
         * 利用済クーポン詳細 画面
         */
        @JvmStatic
        fun openUsedCouponDetail(shopId: String, metaId: String,
                                 metaPosition: String?, source: String?): String {
            debug("openUsedCouponDetail")
            val data = Hashtable<String, Any>()
            // Same layout as openCouponDetail, except that the events never include event95 or
            // event96 because no favorite flag is taken.
            data["events"] = "event93,event94"
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"

            // create class event / ec
            val allProducts = ";c" + metaId + ";;;event93=1|event94=1;" + setupAndCreateEVar48Or49ForOpenCouponDetail(data, metaPosition, source) + "eVar75=" + shopId
            data["products"] = allProducts
            data["prop75"] = shopId
            data["eVar75"] = shopId

            // Uses the same page name and section as openCouponDetail, so the two screens differ
            // in the payload only by their events value.
            Common.trackOverridesCustom("お気に入りクーポン詳細", "クーポン", data)
            return allProducts
        }

        /**
         * CA_タブ詳細
         *
         * お気に入りクーポン店舗ボタンタップ
         */
        @JvmStatic
        fun tapAddFavoriteOnFavCoupon(shopId: String, metaId: String) {
            debug("tapAddFavoriteOnFavCoupon")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["events"] = "event6,event97"
            // Favorite.count() is read at tap time, so whether the shop just tapped is counted
            // depends on whether the caller stores the favorite before or after this call.
            data["prop12"] = Favorite.count().toString()
            data["eVar12"] = "D=c12"
            data["prop18"] = Favorite.getShopIds("_")
            data["eVar18"] = "D=c18"

            data["prop75"] = shopId
            data["eVar75"] = shopId
            // The products entry lists only event97, though the events key also names event6.
            data["products"] = ";c" + metaId + ";;;event97=1;eVar75=" + shopId

            Common.trackLinkCustom(null, "o", "お気に入りクーポン店舗登録タップ", data)
        }

        /**
         * CA_クーポン　らくトク
         *
         * お気に入りクーポン利用完了 画面
         */
        @JvmStatic
        fun openCouponUseEnd(shopId: String, metaId: String) {
            debug("openCouponUseEnd")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["events"] = "event99"
            data["prop44"] = "らくトク"
            data["eVar44"] = "D=c44"

            data["prop75"] = shopId
            data["eVar75"] = shopId
            data["products"] = ";c" + metaId + ";;;event99=1;eVar75=" + shopId

            Common.trackOverridesCustom("お気に入りクーポン利用完了", "クーポン", data)
        }

        /**
         * CA_クーポン　らくトク
         *
         * お気に入りクーポン使うボタンタップ
         */
        @JvmStatic
        fun tapUseCoupon(shopId: String, metaId: String) {
            debug("tapUseCoupon")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["events"] = "event98"
            data["prop75"] = shopId
            data["eVar75"] = shopId

            // Products layout is ";c" + metaId + ";;;" + per-product events + ";" + eVar75, e.g.
            // metaId "12", shopId "45" give ";c12;;;event98=1;eVar75=45".
            data["products"] = ";c" + metaId + ";;;event98=1;eVar75=" + shopId

            Common.trackLinkCustom(null, "o", "お気に入りクーポン使うタップ", data)
        }

        /**
         * CA_クーポン　らくトク
         *
         * お気に入りクーポンお買い物メモクリップタップ
         */
        @JvmStatic
        fun tapAddMemoOnCoupon(shopId: String, metaId: String) {
            debug("tapAddMemoOnCoupon")
            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["events"] = "event18"
            data["prop75"] = shopId
            data["eVar75"] = shopId

            // This products entry has an empty per-product event field, so the eVar75 part follows
            // directly after ";;;".
            data["products"] = ";c" + metaId + ";;;eVar75=" + shopId

            Common.trackLinkCustom(null, "o", "お気に入りクーポンお買い物メモクリップタップ", data)
        }

        /**
         * お買い物メモ 画面
         */
        @JvmStatic
        fun openMemo(currentTab: String, count: String) {
            debug("openMemo")

            // Any tab other than "clip" falls through to the free-word page name; for the clip
            // tab, only a count string exactly equal to "0" selects the zero-item name.
            var pageName = "メモフリーワード"
            if (currentTab == "clip") {
                if (count == "0") {
                    pageName = "メモクリップ(0件)"
                } else {
                    pageName = "メモクリップ"
                }
            }

            val data = Hashtable<String, Any>()
            // The when has no else branch, so the free-word page is tracked with an empty data
            // map.
            when (pageName) {
                "メモクリップ" -> {
                    data["events"] = "event17"
                    data["eVar24"] = "D=c24"
                    // The item count is stored as the caller's string, unparsed.
                    data["prop24"] = count
                    data["prop44"] = "メモ"
                    data["prop45"] = "なし"
                    data["eVar44"] = "D=c44"
                    data["eVar45"] = "D=c45"
                }
                "メモクリップ(0件)" -> {
                    data["prop44"] = "メモ"
                    data["eVar44"] = "D=c44"
                }
            }
            Common.trackOverridesCustom(pageName, "お買物メモ", data)
        }

        /**
         * 検索 画面
         */
        @JvmStatic
        fun openSearchShopTop(tabPosition: Int) {
            // A position of -1 returns before any logging or tracking.
            if (tabPosition == -1) {
                return
            }

            val data = Hashtable<String, Any>()
            // Only position 1 maps to the postal code, address and station page; every other
            // value, including 0, is reported as the shop-name page.
            val pageName = when (tabPosition) {
                1 -> "検索_郵便番号住所駅名"
                else -> "検索_店舗名"
            }

            data["prop44"] = "検索"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom(pageName, "検索", data)
        }

        /**
         * 検索 カテゴリ 画面
         */
        @JvmStatic
        fun openSearchShopCategory() {
            debug("openSearchShopCategory")

            val data: Hashtable<String, Any> = Hashtable<String, Any>()
            data["prop44"] = "検索"
            data["eVar44"] = "D=c44"
            Common.trackOverridesCustom("検索_カテゴリ", "検索", data)
        }

        /**
         * CA_設定
         *
         * お気に入り店舗 0件 画面
         */
        @JvmStatic
        fun openFavoriteEditingNoList() {
            debug("openFavoriteEditingNoList")
            val menu = Hashtable<String, Any>()
            menu["prop44"] = "お気に入り"
            menu["eVar44"] = "D=c44"
            Common.trackOverridesCustom("お気に入り0件", "設定変更", menu)
        }

        /**
         * CA_設定
         *
         * お気に入り店舗管理 画面 編集中
         */
        @JvmStatic
        fun openFavoriteEditingEdit() {
            debug("openFavoriteEditingEdit")
            // Sent through trackPageName with only a page name and section, with no data map.
            Common.trackPageName("お気に入り店舗管理", "設定変更")
        }

        /**
         * CA_設定
         *
         * お気に入り店舗一覧 画面
         */
        @JvmStatic
        fun openFavoriteEditingList() {
            debug("openFavoriteEditingList")
            Common.trackPageName("お気に入り店舗一覧", "設定変更")
        }

        /**
         * タイムライン一覧(店舗)
         */
        @JvmStatic
        fun openTimelineShop(shopId: String) {
            // The logged text says openTimelineList although the method is openTimelineShop.
            debug("openTimelineList")

            val data = Hashtable<String, Any>()
            data["prop14"] = shopId
            data["eVar14"] = "D=c14"
            data["prop45"] = "タイムライン一覧(店舗)"
            data["eVar45"] = "D=c45"
            data["events"] = "event103"

            // An empty string is passed as the section for this page.
            Common.trackOverridesCustom("タイムライン一覧(店舗)", "", data)
        }

        /**
         * When metaPosition is null, the map is left untouched and an empty string is returned, so
         * the products string goes straight to eVar75. Otherwise a source of exactly "09" selects
         * the 49 pair and any other source, null included, selects the 48 pair. The trailing "|"
         * lets the caller append "eVar75=..." as the next pipe-separated entry.
         */
        private fun setupAndCreateEVar48Or49ForOpenCouponDetail(data: Hashtable<String, Any>,
                                                                metaPosition: String?, source: String?): String {
            var returnLastUpdate = ""
            if (metaPosition != null) {
                returnLastUpdate = if (source == "09") {
                    data["prop49"] = metaPosition
                    data["eVar49"] = metaPosition
                    "eVar49=" + metaPosition + "|"
                } else {
                    data["prop48"] = metaPosition
                    data["eVar48"] = metaPosition
                    "eVar48=" + metaPosition + "|"
                }
            }
            return returnLastUpdate
        }

        private fun debug(message: String) {
            // Every message from this class goes through here, which keeps the common prefix in
            // one place.
            Logger.debug("AALogger: $message")
        }

    }
}
