/*
 * Loads images into views and tab icons through Glide, and builds a round shop-logo bitmap. Most
 * loaders start Glide from the application context, and several URL loaders turn off disk caching.
 * The custom-target variants put the result on the view themselves and then pass it to an optional
 * callback, which gets null on failure. loadMemoShopIcon hands the bitmap from loadBitmap to
 * createLogoBitmap. The tab helpers set the loaded drawable as the tab icon some time after they
 * have returned the tab.
 */
package com.welterel.shufoo.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.R
import java.io.File

class ImageUtil {

    companion object {

        /**
         * GIFアニメーションをImageViewに読み込む
         *
         * @param imageView
         * @param gifImageId GIFリソースのid
         */
        fun loadGif(imageView: ImageView, gifImageId: Int) {
            // A drawable target puts the loaded drawable on the view as it is, so an animated GIF
            // drawable is shown without being turned into a still bitmap.
            val imageViewTarget = DrawableImageViewTarget(imageView)
            Glide.with(imageView.context.applicationContext).load(gifImageId).into(imageViewTarget)
        }

        /**
         * DrawableをImageViewに読み込む
         *
         * @param imageView
         * @param errorResId レースの読み込みに失敗した場合の画像リソースid
         * @param onResourceReady 読み込み完了後の処理
         */
        fun loadDrawable(
            imageView: ImageView,
            file: File,
            errorResId: Int = -1,
            onResourceReady: ((Drawable?) -> Unit)? = null
        ) {
            // The drawable resolved from errorResId is what Glide hands to onLoadFailed as
            // errorDrawable.
            Glide.with(imageView.context.applicationContext).load(file).error(errorResId).into(
                object : CustomTarget<Drawable>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // The view gets the error drawable, which may be null, and the callback
                        // gets null, so callers can tell failure apart from success.
                        imageView.setImageDrawable(errorDrawable)
                        onResourceReady?.invoke(null)
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        imageView.setImageDrawable(resource)
                        onResourceReady?.invoke(resource)
                    }

                    // Left empty, so the view is not reset when Glide clears this target.
                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }

        /**
         * URLからDrawableをImageViewに読み込む
         *
         * @param imageView
         * @param errorResId 画像の読み込みに失敗した場合の画像リソースid
         * @param onResourceReady 読み込み完了後の処理
         */
        fun loadDrawable(
            imageView: ImageView,
            url: String,
            errorResId: Int = -1,
            onResourceReady: ((Drawable?) -> Unit)? = null
        ) {
            // Same flow as the File overload, but the downloaded image is not written to Glide's
            // disk cache, so only the memory cache can reuse it.
            Glide.with(imageView.context.applicationContext)
                .asDrawable()
                .load(url)
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : CustomTarget<Drawable>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        imageView.setImageDrawable(errorDrawable)
                        onResourceReady?.invoke(null)
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        imageView.setImageDrawable(resource)
                        onResourceReady?.invoke(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }

        /**
         * URLからImageViewに画像を読み込む
         *
         * @param imageView
         * @param errorResId 画像の読み込みに失敗した場合の画像リソースid
         */
        fun loadImage(imageView: ImageView, url: String, errorResId: Int = -1) {
            // Glide drives the view directly here, so there is no completion callback, and the
            // result is kept out of the disk cache.
            Glide.with(imageView.context.applicationContext)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(errorResId)
                .into(imageView)
        }

        fun loadImage(imageView: ImageView, file: File, errorResId: Int = -1) {
            // Unlike the URL overload, this keeps Glide's default disk caching.
            Glide.with(imageView.context.applicationContext)
                .load(file)
                .error(errorResId)
                .into(imageView)
        }

        /**
         * URLから画像を円形にトリミングしてImageViewに読み込む
         *
         * @param imageView
         * @param errorResId 読み込みに失敗した場合の画像リソースid
         */
        fun loadImageCircleCropped(imageView: ImageView, url: String, errorResId: Int = -1) {
            // circleCrop turns the loaded image into a circle before it reaches the view, and the
            // result is not disk-cached.
            Glide.with(imageView.context.applicationContext)
                .load(url)
                .circleCrop()
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView)
        }

        /**
         * 自遊ふメモ店舗アイコンを取得
         *  ・アイコンを読み込めた場合は円形の背景に載せたBitmapを作成
         *  ・読み込めなかった場合は固定の画像を使用する
         *
         * @param imageView 画像表示先ImageView
         * @param url アイコン画像のURL
         * @param size アイコンのサイズ
         */
        fun loadMemoShopIcon(imageView: ImageView, url: String, size: Int) {

            // The view's own context is passed on instead of the application context. On failure a
            // fixed resource is shown; on success the padding is cleared after the composed logo
            // is set.
            loadBitmap(imageView.context, url) { bitmap ->
                if (bitmap == null) {
                    imageView.setImageResource(R.drawable.memo_shop_icon_error_bg)
                } else {
                    imageView.setImageBitmap(createLogoBitmap(bitmap, size))
                    imageView.setPadding(0, 0, 0, 0)
                }
            }
        }

        /**
         * 画像をBitmapとして取得する
         *
         * @param context
         * @param url 画像のURL
         * @param onResourceReady 読み込み完了後の処理
         */
        fun loadBitmap(context: Context, url: String, onResourceReady: (Bitmap?) -> Unit) {

            // The callback runs once per outcome: with null from onLoadFailed or with the bitmap
            // from onResourceReady.
            Glide.with(context).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        onResourceReady.invoke(null)
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        onResourceReady.invoke(resource)
                    }

                    // Left empty, so the caller is not told when Glide clears the bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }

        @JvmStatic
        fun setFavHeaderTab(url: String, tab: TabLayout.Tab): TabLayout.Tab {
            // A tab without a custom view is returned unchanged and no load starts, since that
            // view's context is needed to start Glide.
            if (tab.customView == null) return tab

            // Both the disk and the memory cache are skipped, so each call fetches the URL again;
            // on failure no_fav_icon becomes the tab icon.
            Glide.with(tab.customView!!.context.applicationContext).load(url)
                .error(R.drawable.no_fav_icon).diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(object : CustomTarget<Drawable>() {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        tab.icon = errorDrawable
                    }

                    override fun onResourceReady(
                        resource: Drawable, transition: Transition<in Drawable>?
                    ) {
                        tab.icon = resource
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
            // Returns before loading ends; the icon is applied later from the callback.
            return tab
        }

        @JvmStatic
        fun setFavHeaderTopTab(tab: TabLayout.Tab): TabLayout.Tab {
            if (tab.customView == null) return tab
            // onLoadFailed is not overridden here, so if this bundled resource fails to load, the
            // tab keeps its current icon.
            Glide.with(tab.customView!!.context.applicationContext).load(R.drawable.icon_favtop)
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable, transition: Transition<in Drawable>?
                    ) {
                        tab.icon = resource
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
            return tab
        }

        /*** 自遊ふメモ !!以降 ＳＴＡＲＴ!! *****/

        fun createLogoBitmap(bitmap: Bitmap, size: Int): Bitmap {

            // 縦長画像か横長画像か？
            val isWide = bitmap.width > bitmap.height
            // logoSize is the longer side; for a square image isWide is false and the height
            // branch runs with both sides equal.
            val logoSize = if (isWide) bitmap.width else bitmap.height

            // 描画サイズは元画像の長辺を超えないようにする
            val len = if (logoSize < size) logoSize else size

            // ロゴ画像の新しい幅・高さ
            val newLogoWidth: Int
            val newLogoHeight: Int

            // Example: a 300×150 image with size 100 gives len 100, newLogoWidth 100 and
            // newLogoHeight floor(150 × 100/300) = 50. A 40×80 image with size 100 keeps len 80,
            // so small logos are never enlarged.
            if (isWide) {
                newLogoWidth = len
                newLogoHeight = Math.floor(bitmap.height * (newLogoWidth.toDouble() / bitmap.width))
                    .toInt()
            } else {
                newLogoHeight = len
                newLogoWidth = Math.floor(bitmap.width * (newLogoHeight.toDouble() / bitmap.height))
                    .toInt()
            }

            // The canvas is always a len × len square that starts out transparent; a size of 0 or
            // less makes createBitmap throw IllegalArgumentException.
            val logoBitmap = Bitmap.createBitmap(len, len, Bitmap.Config.ARGB_8888)

            // 描画元となる画像を、指定のサイズに合うように新しく生成
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap, newLogoWidth, newLogoHeight, true
            )
            val canvas = Canvas(logoBitmap)
            val paint = Paint()
            paint.isAntiAlias = true

            // 背景の描画
            val paintWhite = Paint()
            paintWhite.isAntiAlias = true
            // Opaque white, which forms the round background the logo is clipped to.
            paintWhite.color = Color.argb(255, 255, 255, 255)
            // The circle fits inside the square; its centre and radius use integer halving, so for
            // len 101 both are 50.
            canvas.drawCircle(
                (logoBitmap.width / 2).toFloat(),
                (logoBitmap.width / 2).toFloat(),
                (logoBitmap.width / 2).toFloat(),
                paintWhite
            )

            // 作成されたbitmapの上に画像を描画
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            // SRC_IN keeps logo pixels only where the white circle already has alpha, so corners
            // outside the circle stay transparent. In the 300×150 example the 100×50 logo is drawn
            // at (0, 25), which centres it vertically.
            canvas.drawBitmap(
                scaledBitmap,
                len / 2f - scaledBitmap.width / 2,
                len / 2f - scaledBitmap.height / 2,
                paint
            )

            // The returned bitmap is len × len whatever the source's aspect ratio.
            return logoBitmap
        }
    }
}
