/*
 * Shows one flyer page as a thumbnail image with a stack of tile tables above it, one per zoom
 * level, where level i cuts the page into tiles of the slice size divided by 2^i. The constructor
 * builds the thumbnail and every table and starts loading the thumbnail and the scale-1 tiles at
 * once. setTilesVisibility, driven by the parent container's position and scale, maps them into
 * page coordinates, picks a level, hides tiles outside the view and loads visible ones only after
 * all scale-1 tiles have arrived. loadImage fetches through Glide and reports each finished
 * download to the parent, flagging the first moment all scale-1 tiles are in. cleanupTileView
 * drops every tile image and empties the tile lists.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ボード上に表示するチラシを表すViewです。
 * 倍率ごとにTileViewと呼ばれるImageViewをTableLayoutに敷き詰めて生成し、保持しています。
 */
public class ChirashiView extends FrameLayout {

    //読み込み中を表すタグ
    private static final String TAG_IS_LOADING = "tag_is_loading";

    //コンテンツ情報
    private APIContents mApiContents;
    //親となるView
    private ChirashiContainerView mParentChirashiContainerView;
    //ページのインデックス
    private int mPage;
    //偶数ページかどうか
    private boolean mIsLeft;
    //サムネイル画像用ImageView
    private ImageView mThumbView;
    //TableLayoutを保持する配列
    private ArrayList<TableLayout> mTableList;
    //TileViewの二次元配列
    private ArrayList<ArrayList<TileView>> mTileViewLists;
    //表示されているTileViewの配列
    private ArrayList<TileView> mCurrentTileViewList = new ArrayList<>();
    //可視範囲を表すRect
    private RectF mRectF = new RectF();
    //Tile一つのRect
    private RectF mTileRectF = new RectF();
    /**
     * Set the first time every scale-1 tile has finished loading, so isNeedLogSend reports that
     * moment only once.
     */
    private boolean mIsLogSent = false;
    // １倍画像のロード状況を表す
    private Map<String, Boolean> mOneScaleImages = new HashMap<>();
    private BitmapFactory.Options mOptions;

    /**
     * コンストラクタです。
     *
     * @param context               コンテキスト
     * @param parentView            親のView
     * @param apiContents           コンテンツ情報
     * @param page                  チラシページのインデックス
     * @param isLeft                奇数Indexのチラシかどうか
     */
    public ChirashiView(Context context, ChirashiContainerView parentView, APIContents apiContents, int page, boolean isLeft) {
        super(context);
        mOptions = new BitmapFactory.Options();
        this.mParentChirashiContainerView = parentView;
        this.mApiContents = apiContents;
        this.mPage = page;
        this.mIsLeft = isLeft;

        mOptions.inPurgeable = true;
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        //背景色を透明に
        setBackgroundResource(android.R.color.transparent);

        //サムネイル画像を表すImageView
        mThumbView = new ImageView(getContext());
        // The thumbnail is added before the tables, so FrameLayout draws every tile table over it.
        addView(mThumbView, mApiContents.getBookW(), mApiContents.getBookH());
        loadThumbImage();

        //TableLayoutを保持する配列
        mTableList = new ArrayList<>();
        //TileViewの二次元配列
        mTileViewLists = new ArrayList<>();

        //倍率分のTileViewを生成する
        for (int i = 0; i < mApiContents.getScaleSizes(); i++) {
            //倍率にしてテーブルのセットアップをする
            int scale = (int) Math.pow(2.0, i);
            // Level i uses scale 2^i: with three scale sizes, tables for 1, 2 and 4 are built and
            // stored in mTableList and mTileViewLists at indices 0, 1 and 2, and
            // setTilesVisibility relies on that order.
            setTable(scale);
        }
    }

    /**
     * コンストラクタです。
     * context  コンテキスト
     */
    public ChirashiView(Context context) {
        // Builds an empty view: no contents, tables or tile lists are created, only the decode
        // options.
        super(context);
        mOptions = new BitmapFactory.Options();
    }

    /**
     * サムネイル画像をロードする
     */
    private void loadThumbImage() {
        // The thumbnail URL has the form contentURI/prefix/<page>_tmb.jpg, so page 3 ends in
        // 3_tmb.jpg.
        String urlStr = mApiContents.chirashi_.contentURI_ + "/" + mApiContents.getImgPrefix() + "/" + String.format("%d_tmb.jpg", mPage);
        loadImage(mThumbView, urlStr);
    }

    /**
     * 指定の倍率のTileViewの表示領域(TableLayout)と設定をします。
     *
     * @param scale 現在の倍率
     */
    private void setTable(int scale) {
        //横の枚数
        int horizontalTiles = mApiContents.horizontalTiles(scale);
        //縦の枚数
        int verticalTiles = mApiContents.verticalTiles(scale);

        // Each table is the full page size at every level; higher levels fill the same area with
        // smaller tiles.
        int tableWidth = mApiContents.getBookW();
        int tableHeight = mApiContents.getBookH();

        PointF fSliceSizeRaw = mApiContents.sliceSize();
        // Tile size in page pixels at this level is the slice size divided by the scale, which is
        // usually fractional.
        float fSliceW = fSliceSizeRaw.x / scale;
        float fSliceH = fSliceSizeRaw.y / scale;

        PointF fEndSliceSizeRaw = mApiContents.endSliceSize(scale);
        float fEndW = fEndSliceSizeRaw.x / scale;
        float fEndH = fEndSliceSizeRaw.y / scale;

        //チラシの倍率に応じたTileを敷き詰めるTableLayoutを生成する
        TableLayout tableLayout = new TableLayout(getContext());
        addView(tableLayout, tableWidth, tableHeight);

        //TableLayoutに敷き詰めるTileViewを生成する

        //TileViewを保持する配列
        ArrayList<TileView> tileViewList = new ArrayList<>();
        //現在処理中のタイルのインデックス(左上からの順番)
        int currentIndex = 0;
        for (int y = 0; y < verticalTiles; y++) {
            TableRow tableRow = new TableRow(getContext());

            //TileViewを作成し、TableLayoutに敷き詰める
            tableLayout.addView(tableRow, new TableLayout.LayoutParams(tableWidth, TableLayout.LayoutParams.WRAP_CONTENT));

            for (int x = 0; x < horizontalTiles; x++) {
                //Tile区画の横幅
                int width;
                //Tile区画の横幅 末尾以外のタイル
                int widthRaw;
                //Tile区画の縦幅
                int height;

                // Even columns round down and odd columns round up so neighbouring tiles share the
                // fraction: a width of 150.25 gives 150, 151, 150, 151, keeping each pair within a
                // pixel of the exact total; rows do the same with the height.
                if (x % 2 == 0) {
                    //奇数行(お尻に小数点を考慮)
                    widthRaw = (int) Math.floor(fSliceW);
                } else {
                    //偶数行(頭に小数点を考慮)
                    widthRaw = (int) Math.ceil(fSliceW);
                }

                width = widthRaw;

                if (y % 2 == 0) {
                    //奇数行(お尻に小数点を考慮)
                    height = (int) Math.floor(fSliceH);
                } else {
                    //偶数行(頭に小数点を考慮)
                    height = (int) Math.ceil(fSliceH);
                }

                // The last column and the last row take their size from endSliceSize instead, with
                // the same parity rule.
                if (x == horizontalTiles - 1) {
                    if (x % 2 == 0) {
                        //奇数行(お尻に小数点を考慮)
                        width = (int) Math.floor(fEndW);
                    } else {
                        //偶数行(頭に小数点を考慮)
                        width = (int) Math.ceil(fEndW);
                    }
                }
                if (y == verticalTiles - 1) {
                    if (y % 2 == 0) {
                        //奇数行(お尻に小数点を考慮)
                        height = (int) Math.floor(fEndH);
                    } else {
                        //偶数行(頭に小数点を考慮)
                        height = (int) Math.ceil(fEndH);
                    }
                }
                //Tileの画像URLを設定する
                String urlStr = mApiContents.chirashi_.contentURI_ + mApiContents.getImgPrefix() + String.format("/%d_%d00_%d.jpg", mPage, scale, currentIndex);
                //表示するTileViewを作成する
                TileView tileView = new TileView(getContext(), urlStr);

                tableRow.addView(tileView, new TableRow.LayoutParams(width, height));
                tileViewList.add(tileView);

                // Only scale-1 tiles load right away, each entered as not yet loaded in
                // mOneScaleImages; tiles of higher levels wait for setTilesVisibility.
                if (scale == 1) {
                    // １倍画像ロードを記録する
                    mOneScaleImages.put(urlStr, false);
                    Logger.debug("1倍画像の読み込み開始");
                    loadImage(tileView, urlStr);
                }
                currentIndex++;
            }

        }
        // 上記で作成した子Viewをリストに追加する
        mTableList.add(tableLayout);
        // TileViewのリストを保持する
        mTileViewLists.add(tileViewList);
    }

    /**
     * 現在の俯瞰割合と表示領域から、表示するTableLayoutと、
     * 上記Layout内で表示し始めるTileのインデックス、
     * 最後まで表示されている場合のみ別枚数になるのと対応
     * する為横幅、縦幅を取得して、表示/非表示処理を行う。
     */
    public void setTilesVisibility() {
        // チラシのスケールの割合(ルート２など)
        float scaleRatio = mParentChirashiContainerView.getScale();

        // 可視範囲を算出する
        float x = -(mParentChirashiContainerView.getX() / scaleRatio) - (mIsLeft ? 0 : getWidth());
        float y = -(mParentChirashiContainerView.getY() / scaleRatio);
        float w = mParentChirashiContainerView.getWidth() / scaleRatio;
        float h = mParentChirashiContainerView.getHeight() / scaleRatio;
        mRectF.set(x, y, x + w, y + h);

        //現在の段階(0,1,2...)
        int currentScale;
        //現在の枚数
        int currentScaleSizes;

        // The level follows the parent scale, capped by the number of levels built: scale 3 gives
        // level 1, scale 5 gives level 2 but stops at level 1 when only two levels exist;
        // currentScaleSizes equals the scale setTable used for that index.
        if (mParentChirashiContainerView.getScale() < 2 || mApiContents.getScaleSizes() == 1) {
            //１枚
            currentScale = 0;
            currentScaleSizes = 1;
        } else if (mParentChirashiContainerView.getScale() < 4 || mApiContents.getScaleSizes() == 2) {
            //２枚
            currentScale = 1;
            currentScaleSizes = 2;
        } else if (mParentChirashiContainerView.getScale() < 8 || mApiContents.getScaleSizes() == 3) {
            //４枚
            currentScale = 2;
            currentScaleSizes = 4;
        } else {
            //８枚
            currentScale = 3;
            currentScaleSizes = 8;
        }

        // No tile list exists for this level, for instance after cleanupTileView, so nothing is
        // changed.
        if (mTileViewLists.size() <= currentScale) {
            return;
        }

        // 現在の倍率のTileのリスト
        ArrayList<TileView> tileViews = mTileViewLists.get(currentScale);

        // チラシの枚数に応じたタイル一枚の横幅
        float tileWidth = mApiContents.getSliceW() / currentScaleSizes;
        // チラシの枚数に応じたタイル一枚の縦幅
        float tileHeight = mApiContents.getSliceH() / currentScaleSizes;

        ArrayList<TileView> tileViewListIsShowing = new ArrayList<>();
        // インデックス番号（左上から右下に切り替わる）
        int index = 0;
        for (int tileY = 0; tileY < mApiContents.verticalTiles(currentScaleSizes); tileY++) {
            for (int tileX = 0; tileX < mApiContents.horizontalTiles(currentScaleSizes); tileX++) {
                float left = tileX * tileWidth;
                float top = tileY * tileHeight;
                mTileRectF.set(left, top, left + tileWidth, top + tileHeight);

                //表示するTileViewを取得
                TileView tileView = tileViews.get(index);

                // intersect both tests for overlap and shrinks mTileRectF to the overlap, which is
                // why the rectangle is set anew for every tile.
                if (mTileRectF.intersect(mRectF)) {
                    //ViewのTiling処理を行う為に保持しておく
                    tileViewListIsShowing.add(tileView);
                } else if (1 < currentScaleSizes) {
                    //スクロール時にViewを非表示にする処理を追加
                    tileView.setVisibility(View.INVISIBLE);
                    // Above scale 1 off-screen tiles also lose their image; scale-1 tiles are only
                    // hidden and keep theirs.
                    tileView.setImageBitmap(null);
                } else {
                    tileView.setVisibility(View.INVISIBLE);
                }
                index++;
            }
        }
        //TilingView処理
        for (TileView imgView : tileViewListIsShowing) {
            //表示状態の追加
            if (mCurrentTileViewList.contains(imgView) && imgView.getDrawable() != null) {
                continue;
            }
            imgView.setVisibility(View.VISIBLE);
            if (!mOneScaleImages.containsValue(false)) {
                Logger.debug(currentScaleSizes + "倍画像の読み込み開始");
                loadImage(imgView, imgView.mUrlStr);
            }
        }
        // The visible set is kept for the skip check on the next pass.
        mCurrentTileViewList = tileViewListIsShowing;

        // 先頭以外のTableのうち、現在の倍率のTableのみ表示し、その他は非表示にする
        for (int i = 1; i < mTableList.size(); i++) {
            if (i == currentScale) {
                TableLayout tableLayout = mTableList.get(i);
                tableLayout.setVisibility(VISIBLE);
            } else {
                TableLayout tableLayout = mTableList.get(i);
                tableLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * TileView内のBitmapを全て削除する
     */
    public void cleanupTileView() {
        // Releases every tile bitmap and empties the tile lists. The tables stay attached, and
        // later setTilesVisibility calls return early.
        int size = mTileViewLists.size();
        for (int i = 0; i < size; i++) {
            ArrayList<TileView> tileViewArrayList = mTileViewLists.get(i);
            int count = tileViewArrayList.size();
            for (int j = 0; j < count; j++) {
                TileView tileView = tileViewArrayList.get(j);
                tileView.recycleBitmap();
            }
            tileViewArrayList.clear();
        }
        mTileViewLists.clear();
    }

    /**
     * Tile画像とURLを表す空のImageViewクラスを継承しています。
     */
    private class TileView extends ImageView {
        //画像をダウンロード取得する為のURL
        public String mUrlStr;

        /**
         * コンストラクタです。
         *  @param context コンテキスト
         * @param urlStr  画像のURL
         */
        public TileView(Context context, String urlStr) {
            super(context);
            // FIT_XY stretches each image to the cell size worked out in setTable.
            setScaleType(ImageView.ScaleType.FIT_XY);
            this.mUrlStr = urlStr;
        }

        /**
         * Bitmapを設定します。
         */
        @Override
        public void setImageBitmap(Bitmap bm) {
            // A null bitmap clears the current drawable first, and the superclass call then still
            // runs with null.
            if (bm == null) {
                super.setImageDrawable(null);
            }
            super.setImageBitmap(bm);
        }

        /**
         * Detaches the drawable; its bitmap stays owned by the image loader and is not recycled
         * here. The view is then cleared whether or not that step threw.
         */
        public void recycleBitmap() {
            try {
                if (super.getDrawable() instanceof BitmapDrawable) {
                    BitmapDrawable drawable = (BitmapDrawable) super.getDrawable();
                    drawable.setCallback(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.setImageDrawable(null);
        }
    }

    /**
     * 画像をロードする共通処理
     *
     * @param imageView イメージ描画のView
     * @param url       Tile画像のURL
     */
    private void loadImage(ImageView imageView, final String url) {
        // A non-null tag marks a request in flight for this view, so a second call for it is
        // ignored.
        if (imageView.getTag() != null) {
            return;
        }

        // The tag is cleared again by onResourceReady and onLoadFailed.
        imageView.setTag(TAG_IS_LOADING);
        if (ShufooApp.getInstance() == null) {
            return;
        }
        // Loads through the application context, with original and resized images kept in Glide's
        // disk cache.
        Glide.with(ShufooApp.getInstance().getApplicationContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // On success the tag is cleared and isNeedLogSend marks the URL done; the
                        // parent hears of every finished download, with true only the first time
                        // every scale-1 tile is in, and is redrawn.
                        imageView.setImageDrawable(resource);
                        imageView.setTag(null);
                        boolean isNeedLogSend = isNeedLogSend(url);
                        if (isNeedLogSend) {
                            mIsLogSent = true;
                            Logger.debug("１倍画像の読み込み完了");
                        }
                        mParentChirashiContainerView.didEndDownloading(isNeedLogSend);
                        mParentChirashiContainerView.invalidate();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // The tag is cleared so the view can be requested again; only the
                        // thumbnail is retried straight away, while tiles wait for a later
                        // setTilesVisibility call.
                        imageView.setTag(null);
                        //サムネイルの場合のみが対象
                        if (mThumbView == imageView) {
                            //再読み込み
                            loadImage(imageView, url);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * 1倍取得完了時LogSend監視処理
     *
     * @param url　判断するURL
     * @return 1倍画像が全て読み込み済みかつLogがまだ１度も送信されていないときだけtrue
     */
    private boolean isNeedLogSend(String url) {
        // 1倍画像の読み込み状況
        Boolean isAnnotated = mOneScaleImages.get(url);
        // Marks a scale-1 URL as loaded; URLs of other levels and the thumbnail are not in the map
        // and leave it unchanged.
        if (isAnnotated != null && !isAnnotated) {
            mOneScaleImages.put(url, true);
        }
        // Once the moment has been reported, every later call returns false.
        if (mIsLogSent) {
            return false;
        }
        // True when no scale-1 tile is left unloaded: with four tiles, the fourth completion is
        // the first to return true.
        return !mOneScaleImages.containsValue(false);
    }
}
