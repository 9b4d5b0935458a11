/*
 * Runs the crop-to-memo flow over the viewer screen. Every shape, cancel, save and dialog button
 * goes to one click handler, and the selector strip is laid out for the current screen
 * orientation. On save, it captures the flyer view's drawing cache, cuts out the rectangle
 * reported by TrimLayerView, writes it as a PNG and inserts a MetaMemo row. setApiContents and
 * setChirashiView must be called before a save, because the save path reads both. isShown records
 * whether the overlay is up, and isTrimming blocks a second save while one runs.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.dao.MetaMemoDao;
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.DateUtil;
import com.welterel.shufoo.android.util.ModelUtil;

import java.util.List;

/**
 * トリミングのコントローラークラス。<br />
 * <br />
 * title : トリミングコントローラー.<br />
 */
public class TrimController implements View.OnClickListener {

    /**
     * Preference keys read and written through ModelUtil by needShowTutorial and
     * setLastTutorialShowed.
     */
    private interface KEY {
        /** チラシのトリミング説明表示回数のキー */
        String TRIM_TUTORIAL_SHOWED_COUNT   = "trim_tutorial_showed_count_";
        /** 前回トリミングの説明表示日のキー */
        String LAST_TRIM_TUTORIAL_SHOWED    = "last_trim_tutorial_showed_";
    }

    /** トリミング完了フラグキー */
    public static final String TRIM_HAS_DONE    = "trim_has_done";

    /** 保存するディレクトリ名 */
    private static final String DIR_NAME        = "memo";

    /** オーバレイマスク */
    private RelativeLayout overlay;
    /** ダイアログ */
    private RelativeLayout dialog;
    /** 切り取り可視フレーム */
    private TrimLayerView trimView;
    /** サイズ選択ボタン */
    private LinearLayout selector;
    /** フッター */
    private RelativeLayout footer;

    /** 画像表示している View */
    private View chirashiView;
    /** コンテキスト */
    private ViewerActivity activity;
    /** 画面の向き（true:横 / false:縦） */
    private boolean orientation;

    /** トリム可視フラグ */
    private volatile boolean isShown;
    /** 保存中フラグ */
    private volatile boolean isTrimming;

    /** リスナー */
    private TrimLayerListener listener;

    /** API コンテンツ */
    private APIContents apiContents;

    /**
     * コンストラクタ。<br />
     * <br />
     * 必要な部品を配置する。<br />
     * <br />
     * @param activity アクティビティ
     * @param outer アクティビティのルートView
     * @param listener リスナーのインスタンス
     */
    TrimController(ViewerActivity activity, RelativeLayout outer, TrimLayerListener listener) {
        this.activity = activity;
        // The crop overlay and the memo dialog are separate containers, so later code toggles
        // their visibility independently.
        this.overlay = outer.findViewById(R.id.viewerTrimOverlay);
        this.trimView = outer.findViewById(R.id.viewerTrimLayer);
        this.selector = outer.findViewById(R.id.viewerTrimSelector);
        this.footer = outer.findViewById(R.id.viewerTrimFooter);
        this.dialog = outer.findViewById(R.id.viewerMemoDialogContainer);

        this.listener = listener;
        // Stores the starting orientation so that shape buttons pressed before any refreshLayout
        // call still pass the right value to setMode.
        this.orientation = activity.isOrientationLandscape();

        // Must run after the view lookups above, because it registers this controller on buttons
        // inside overlay and dialog.
        init();
    }

    /**
     * レイアウトを再設定する。
     * @param ratio レイアウト倍率
     * @param orientation 画面の向き [t]横 / [f]縦
     */
    public void refreshLayout(float ratio, boolean orientation) {
        // If the layout has no selector, this returns before storing the new orientation, so
        // onClick keeps passing the old value.
        if(selector == null) {
            return;
        }

        this.orientation = orientation;
        // The base size of 90 is scaled by ratio, so ratio 1.5 gives 135. This value becomes the
        // selector's height in portrait and its width in landscape.
        int buttonSize = (int)(90 * ratio);

        if(orientation) {
            setupLandscapeSelector(buttonSize);
        } else {
            setupPortraitSelector(buttonSize);
        }

        // The frame is recomputed only while visible. When hidden, TrimLayerView keeps its
        // previous orientation until the next setMode.
        if(trimView != null && trimView.getVisibility() == View.VISIBLE) {
            trimView.resetOrientation(orientation);
        }

    }

    /**
     * 縦用のサイズセレクタ。<br />
     * @param buttonHeight ボタンの高さ
     */
    private void setupPortraitSelector(int buttonHeight) {

        this.selector.setBackgroundResource(R.color.viewer_dark_bg);

        UiHelper.safeSetVisibility(overlay, R.id.trim_description, View.VISIBLE);

        // トリミング領域を、「サイズセレクタボタン」の上の端にあわせる
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Ends the crop area at the selector's top edge, so the frame never lies under the
        // buttons.
        params.addRule(RelativeLayout.ABOVE, selector.getId());
        trimView.setLayoutParams(params);

        // 「サイズセレクタボタン」の高さを、フッターの上の端にあわせる
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        params.addRule(RelativeLayout.ABOVE, footer.getId());
        selector.setLayoutParams(params);
        // A horizontal strip of three buttons. setupSelectorBtn(0) gives each a width of 0 and
        // weight 1, so they split the width equally.
        selector.setOrientation(LinearLayout.HORIZONTAL);

        // ボタンのサイズを等分する
        setupSelectorBtn(0);
    }

    /**
     * 横用のサイズセレクタ。<br />
     * @param buttonWidth ボタンの幅
     */
    private void setupLandscapeSelector(int buttonWidth) {
        selector.setBackgroundResource(R.color.transparent);

        UiHelper.safeSetVisibility(overlay, R.id.trim_description, View.GONE);

        // トリミング領域の上端の制約を外し、全体に広げる
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // removeRule exists only from API 17. Older versions instead set the ABOVE anchor to 0,
        // which leaves the rule without an anchor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API17以降
            params.removeRule(RelativeLayout.ABOVE);
        } else {
            params.addRule(RelativeLayout.ABOVE, 0);    // 0で上書きする
        }
        trimView.setLayoutParams(params);

        // 「サイズセレクタボタン」の幅を、「トリミング領域」の右の端にあわせる
        params = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The selector column sits on the right edge of the full-size crop area and stops above
        // the footer, so it overlays part of the frame region.
        params.addRule(RelativeLayout.ALIGN_RIGHT, trimView.getId());
        params.addRule(RelativeLayout.ABOVE, footer.getId());
        selector.setLayoutParams(params);
        // A vertical column: the buttons wrap their width and share the column's height by equal
        // weight.
        selector.setOrientation(LinearLayout.VERTICAL);

        // ボタンのサイズを等分する
        setupSelectorBtn(LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * サイズセレクタのボタンのサイズを設定する。<br />
     * <br />
     * @param size ボタンサイズ
     */
    private void setupSelectorBtn(int size) {
        // One params object with weight 1 is shared by all three buttons. size is the width, which
        // is 0 in portrait and WRAP_CONTENT in landscape.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1;

        ImageView landscape = selector.findViewById(R.id.trimLandscapeButton);
        ImageView square = selector.findViewById(R.id.trimSquareButton);
        ImageView portrait = selector.findViewById(R.id.trimPortraitButton);

        landscape.setLayoutParams(param);
        square.setLayoutParams(param);
        portrait.setLayoutParams(param);
    }

    /**
     * 初期化処理。<br />
     * <br />
     * ボタンにリスナーを登録する。<br />
     */
    private void init() {
        // Trim のボタン
        UiHelper.safeSetOnClickListener(overlay, R.id.trimLandscapeButton, this);
        UiHelper.safeSetOnClickListener(overlay, R.id.trimSquareButton, this);
        UiHelper.safeSetOnClickListener(overlay, R.id.trimPortraitButton, this);
        UiHelper.safeSetOnClickListener(overlay, R.id.trimCancelButton, this);
        // All buttons, including the dialog's, dispatch through onClick by view id.
        UiHelper.safeSetOnClickListener(overlay, R.id.trimSaveButton, this);

        // ダイアログのボタン
        UiHelper.safeSetOnClickListener(dialog, R.id.viewerMemoContinueButton, this);
        UiHelper.safeSetOnClickListener(dialog, R.id.viewerMemoCheckButton, this);
        UiHelper.safeSetOnClickListener(dialog, R.id.viewerMemoDeleteButton, this);
        UiHelper.safeSetOnClickListener(dialog, R.id.viewerMemoDialogCloseButton, this);
    }

    /**
     * API コンテンツを設定する。<br />
     * <br />
     * @param contents API コンテンツ
     */
    /* package */void setApiContents(APIContents contents) {
        this.apiContents = contents;
    }

    /**
     * 画面を渡す。<br />
     * <br />
     * @param view チラシを表示している view
     */
    /* package */void setChirashiView(View view) {
        this.chirashiView = view;
    }

    /**
     * トリムの説明を一日一回、最大三回まで表示させる。<br />
     * <br />
     * @param ctx コンテキスト
     * @return 表示フラグ
     */
    /* package */boolean needShowTutorial(Context ctx) {
        // Returns true only if fewer than 3 showings are recorded and the last showing was not
        // today. For example, count 2 with last date yesterday gives true, and count 3 gives false
        // on any date.
        int limit = 3;
        int showCount = ModelUtil.readInt(ctx, KEY.TRIM_TUTORIAL_SHOWED_COUNT, 0);
        if (showCount >= limit) {
            return false;
        }

        String today = DateUtil.todayInApiFormatDate();
        String lastshowed = ModelUtil.readString(ctx, KEY.LAST_TRIM_TUTORIAL_SHOWED, null);
        // Compares the formatted date strings. No stored date counts as not shown today.
        if (lastshowed == null || !lastshowed.equals(today)) {
            return true;
        }
        return false;
    }

    /**
     * 設定ファイルにチラシのトリミング説明の表示日付と表示回数を保存する。<br />
     * <br />
     * @param ctx コンテキスト
     */
    /* package */void setLastTutorialShowed(Context ctx) {
        // トリムの説明日付
        String today = DateUtil.todayInApiFormatDate();
        ModelUtil.saveString(ctx, KEY.LAST_TRIM_TUTORIAL_SHOWED, today);

        // トリムの説明回数
        int current = ModelUtil.readInt(ctx, KEY.TRIM_TUTORIAL_SHOWED_COUNT, 0);
        // Read, add one, write. This method does not check the limit, so callers decide when to
        // record a showing.
        ModelUtil.saveInt(ctx, KEY.TRIM_TUTORIAL_SHOWED_COUNT, current + 1);
    }

    /**
     * トリムを開始する。<br />
     * <br />
     */
    /* package */void showTrimLayer() {
        // ダイアログを隠す
        UiHelper.safeSetVisibility(dialog, R.id.viewerMemoError, View.GONE);
        // Only the inner panels are hidden here. The dialog container's own visibility is left
        // unchanged.
        UiHelper.safeSetVisibility(dialog, R.id.viewerMemoDialog, View.GONE);

        overlay.setVisibility(View.VISIBLE);
        isShown = true; // トリムの可視フラグ
    }

    /**
     * トリム画面を隠し、広告を表示させる。<br />
     */
    private void dismissTrimLayer() {
        isShown = false;
        overlay.setVisibility(View.GONE);
        // The listener is told after the overlay is hidden.
        listener.visibleCrossAd();
    }

    /**
     * トリミング処理の可視フラグ。<br />
     * <br />
     * @return 可視フラグ
     */
    /* package */boolean isShowingTrimLayer() {
        return isShown;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.trimLandscapeButton:
            // The current orientation is passed so the frame is sized for the screen as laid out
            // now.
            trimView.setMode(TrimLayerView.Mode.LANDSCAPE, orientation);
            break;
        case R.id.trimPortraitButton:
            trimView.setMode(TrimLayerView.Mode.PORTRAIT, orientation);
            break;
        case R.id.trimSquareButton:
            trimView.setMode(TrimLayerView.Mode.SQUARE, orientation);
            break;

        case R.id.trimCancelButton:
            dismissTrimLayer();
            break;
        case R.id.trimSaveButton:
            requestTrim();
            break;

        case R.id.viewerMemoContinueButton:
            dialog.setVisibility(View.GONE);
            // Continue hides the dialog and reopens the overlay for another crop.
            showTrimLayer();
            break;
        case R.id.viewerMemoCheckButton:
        case R.id.viewerMemoDeleteButton:
            // Check and delete both lead to the memo screen through the listener.
            listener.gotoMemo();
            break;

        case R.id.viewerMemoDialogCloseButton:
            dialog.setVisibility(View.GONE);
            // Close hides the dialog and the overlay, and dismissTrimLayer also notifies the
            // listener.
            dismissTrimLayer();
            break;

        default:
            break;
        }
    }

    /**
     * トリミングを実行する。<br />
     * <br />
     */
    private synchronized void requestTrim() {
        // Returns without saving if no flyer view has been set.
        if (this.chirashiView == null) {
            return;
        }
        if (isTrimming) {
            return;
        }
        // Combined with synchronized, this flag rejects repeated save taps. It is cleared on each
        // early return below and at the end of captured.
        isTrimming = true;

        // ログにクリッピングを記録
        AnalyticsLogger.addChirashiClipViewer(activity
                , apiContents.chirashi_.contentId_
                , apiContents.chirashi_.shopId_
                , apiContents.chirashi_.shopName_);

        MetaMemoDao dao = new MetaMemoDaoImpl2();
        // When no new memo can be inserted, the dialog shows the error panel and the overlay is
        // hidden, but no image is captured.
        if (!dao.canInsertNew()) {
            UiHelper.safeSetVisibility(dialog, R.id.viewerMemoError, View.VISIBLE);
            dialog.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.GONE);
            isTrimming = false;
            return;
        }

        // ドローイングキャッシュを使う
        chirashiView.setDrawingCacheEnabled(true);
        // Destroying the cache before reading it forces a fresh capture of what the view shows
        // now.
        chirashiView.destroyDrawingCache();
        Bitmap src = chirashiView.getDrawingCache();
        // When no cache bitmap is returned, nothing is saved and the overlay stays up.
        if (src == null) {
            isTrimming = false;
            return;
        }

        // トリミングを切り出し、DB に保存する
        int[] frame = trimView.getFrame();
        // The frame's view coordinates are used directly as pixel offsets in the cache bitmap.
        // createBitmap requires that rectangle to lie inside the source.
        Bitmap trim = Bitmap.createBitmap(src, frame[0], frame[1], frame[2], frame[3]);
        chirashiView.setDrawingCacheEnabled(false);
        // The crop is a separate bitmap, so the source can be recycled once caching is turned off.
        src.recycle();

        captured(trim, dao);
    }

    /**
     * トリムされた画像の保存処理。<br />
     * @param trim トリムされた画像
     * @param dao Dao
     */
    private void captured(Bitmap trim, MetaMemoDao dao) {
        // The record id is the row count plus one, so 4 rows give id 5.
        int memoRecId = dao.count() + 1;

        String parent = apiContents.chirashi_.shopId_;
        // The parent directory is created before the child. The final path is
        // memo/<shopId>/<contentId>_<id>.png.
        ModelUtil.createDirectory(activity, DIR_NAME);
        String child = DIR_NAME + "/" + parent;
        ModelUtil.createDirectory(activity, child);
        String androidId = Integer.toString(createUniqueTrimIndex(dao));
        String fname = child + "/" + apiContents.chirashi_.contentId_ + "_" + androidId + ".png";
        ModelUtil.saveBitmap(activity, fname, trim);
        trim.recycle();

        String trimpath = "";
        Chirashi chirashi = apiContents.chirashi_;
        // The stored path is empty. The image is found again through the shop id, content id and
        // androidId saved in the row.
        MetaMemo dbdata = new MetaMemo(memoRecId, 0, trimpath, parent, "", "", "", chirashi.shopName_
                , chirashi.contentId_, androidId, chirashi.publishStartTime_, chirashi.publishEndTime_, 0);
        dao.insert(dbdata);

        // The flag is cleared before the success panel opens, so Continue can save again.
        isTrimming = false;

        UiHelper.safeSetVisibility(dialog, R.id.viewerMemoDialog, View.VISIBLE);
        dialog.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.GONE);
    }

    /**
     * 画像に振るIDを作成して返す。<br />
     * <br />
     * @param dao Dao
     * @return 画像ID
     */
    private int createUniqueTrimIndex(MetaMemoDao dao) {
        int androidId;
        // Takes the first row's id plus one, so the result is unique only if getAll lists the
        // largest id first. A head of 7 gives 8, and a null or empty list gives 1.
        List<MetaMemo> list = dao.getAll();
        if ((list != null) && !list.isEmpty()) {
            MetaMemo head = list.get(0);
            androidId = head.getAndroidId() + 1;
        } else {
            androidId = 1;
        }
        return androidId;
    }

    /**
     * トリムの削除処理。<br />
     * <br />
     * @param ctx コンテキスト
     */
    public static void deleteAllTrim(Context ctx) {
        // Removes the whole memo directory with every shop subfolder. Database rows are not
        // touched here.
        if (ModelUtil.isDirectoryExists(ctx, DIR_NAME)) {
            ModelUtil.deleteDirectory(ctx, DIR_NAME);
        }
    }

    /**
     * トリミング画面のイベントのリスナー。<br />
     */
    static interface TrimLayerListener {
        /**
         * 広告の表示。<br />
         */
        void visibleCrossAd();
        /**
         * 画面遷移のイベント。<br />
         */
        void gotoMemo();
    }
}
