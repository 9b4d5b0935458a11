/*
 * Draws a dark layer over the whole view, with a transparent hole where the crop rectangle lies,
 * and computes that rectangle for a square, portrait or landscape shape. The rectangle is
 * recalculated from the view size, the visible window frame and the orientation flag, both on size
 * change and on each setMode call. getFrame hands its integer bounds to the controller for
 * cutting. After each recalculation, the three shape buttons under the parent view get their
 * normal images and the active one gets its highlighted image.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.helper.UiHelper;

/**
 * 切り抜き領域の可視フレーム。<br />
 * <br />
 * title : 切り抜き領域 フレームビュー.<br />
 */
public class TrimLayerView extends View {

    /** グレーのペイント */
    private Paint gray = new Paint();
    /** 透明のペイント */
    private Paint tran = new Paint();

    /** 表示領域の領域情報 */
    private RectF disp = new RectF();
    /** 切り抜き領域の領域情報 */
    private RectF trim = new RectF();
    /** モード */
    private Mode mode = Mode.SQUARE;

    /** 画面の向き（true:横 / false:縦） */
    private boolean orientation = false;

    /**
     * モード値。<br />
     * <br />
     * 「縦向け」，「横向け」，「正方形」の３つ。<br />
     */
    public enum Mode {
        /** 正方形 */
        SQUARE,
        /** 縦向け */
        PORTRAIT,
        /** 横向け */
        LANDSCAPE
    }

    /**
     * コンストラクタ。<br />
     * <br />
     * @param context コンテキスト
     */
    public TrimLayerView(Context context) {
        super(context);
        // Each constructor ends in init so that the paints and the software layer are ready
        // however the view is inflated.
        init();
    }

    /**
     * コンストラクタ。<br />
     * <br />
     * @param context コンテキスト
     * @param attris レイアウトファイルに埋めてある属性の値
     */
    public TrimLayerView(Context context, AttributeSet attris) {
        super(context, attris);
        init();
    }

    /**
     * コンストラクタ。<br />
     * <br />
     * @param context コンテキスト
     * @param attris レイアウトファイルに埋めてある属性の値
     * @param defStyle スタイルタイプ
     */
    public TrimLayerView(Context context, AttributeSet attris, int defStyle) {
        super(context, attris, defStyle);
        init();
    }

    /**
     * 初期化。<br />
     * <br />
     * ペイントを作成する。<br />
     */
    private void init() {
        // CLEAR による切り抜きのためソフトウェア描画にする
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Gray fills the whole view, and tran with CLEAR later erases the crop area. CLEAR needs
        // the software layer set above.
        gray.setColor(this.getResources().getColor(R.color.viewer_dark_bg));
        tran.setColor(Color.TRANSPARENT);

        // 切り抜き部分を透過させる
        tran.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * 切り抜きをした領域を返す。<br />
     * <br />
     * @return 切り抜き位置を示す配列（x, y, width, height）
     */
    public int[] getFrame() {
        // Bounds are truncated, not rounded. A rectangle of (10.6, 20.2, 110.9, 120.4) gives {10,
        // 20, 100, 100}.
        return new int[]{(int)this.trim.left, (int)this.trim.top, (int)(this.trim.right - this.trim.left), (int)(this.trim.bottom - this.trim.top)};
    }

    /**
     * モードを取得する。<br />
     * <br />
     * @return モード
     */
    public Mode getMode() {
        return this.mode;
    }

    /**
     * モードをセット。<br />
     * <br />
     * @param mode モード値
     * @param setOrientation 画面の向き
     */
    public void setMode(Mode mode, boolean setOrientation) {
        this.mode = mode;
        this.orientation = setOrientation;

        // Uses the current size. Before the first layout both values are 0, and onSizeChanged
        // recomputes the rectangle later.
        int width = getWidth();
        int height = getHeight();
        switch(this.mode) {
        case SQUARE:
            setSquareRect(width, height, this.trim);
            break;
        case PORTRAIT:
            setPortraitRect(width, height, this.trim);
            break;
        case LANDSCAPE:
            setLandscapeRect(width, height, this.trim);
            break;
        default:
            break;
        }

        setButton();
        // Redraw is requested because trim changed outside a layout pass.
        invalidate();
    }

    /**
     * 画面の向きを変更する。<br />
     * <br />
     * @param setOrientation 画面の向き
     */
    public void resetOrientation(boolean setOrientation) {
       // Keeps the current shape and recomputes it for the new orientation.
       setMode(this.mode, setOrientation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // disp always covers the whole view and is the area filled gray.
        this.disp.set(0f, 0f, w, h);
        switch(this.mode) {
        case SQUARE:
            setSquareRect(w, h, this.trim);
            break;
        case PORTRAIT:
            setPortraitRect(w, h, this.trim);
            break;
        case LANDSCAPE:
            setLandscapeRect(w, h, this.trim);
            break;
        default:
            break;
        }

        setButton();
    }

    /**
     * 縦向けの切り抜き領域を設定する。<br />
     * <br />
     * @param w 画面幅
     * @param h 画面高さ
     * @param dst 切り抜き領域
     */
    private void setPortraitRect(int w, int h, RectF dst) {

        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        // When the view is taller than wide, the window's visible height is used; otherwise the
        // view height is used.
        int visible = w < h ? rect.height() : h;

        float height;
        float width;
        float left;
        float top;
        if (this.orientation) { // landscape
            // Landscape: height is h minus one eighth of the visible height, width is 6/16 of
            // that, and only the top 80% is kept. With h=800 and visible=800, this gives a 262.5 x
            // 560 frame from top 100.
            height = (h - (visible/8.0f)) * (1.0f);
            width = (height / 16.0f) * 6.0f;

            left = (w - width) / 2.0f;
            top  = h - height;
            dst.set(left, top, left + width, top + (height * 0.80f));
        } else { // portrait
            // Portrait: a 9:16 frame anchored to the bottom. With w=1080, h=1600 and visible=1800,
            // height is (1600-900)*2=1400 and width is 787.5, spanning from left 146.25 and top
            // 200 down to the bottom edge.
            height = (h - (visible/2.0f)) * (2.0f);
            width = (height / 16.0f) * 9.0f;

            left = (w - width) / 2.0f;
            top  = h - height;
            dst.set(left, top, left + width, top + height);
        }
    }

    /**
     * 横向けの切り抜き領域を設定する。<br />
     * <br />
     * @param w 画面幅
     * @param h 画面高さ
     * @param dst 切り抜き領域
     */
    private void setLandscapeRect(int w, int h, RectF dst) {

        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);

        float width;
        float height;
        if (this.orientation) { // landscape
            // Landscape gives a 3:1 frame (w/2 by w/6). Portrait gives a full-width 16:9 frame.
            height = (w / 12.0f) * 2.0f;
            width = (w / 4.0f) * 2.0f;
        } else { // portrait
            height = (w / 16.0f) * 9.0f;
            width = w;
        }

        // If the frame is taller than the view, it becomes 80% of h high with a 16:9 width, which
        // may then exceed w.
        if (height > h) {
            height = h * 0.8f;
            width = (height / 9.0f) * 16.0f;
        }

        // Centred vertically on the visible height when the view is taller than wide. With w=1080
        // and visible=1800, height is 607.5 and top is 596.25.
        int vy = h > w ? rect.height() : h;
        float left = (w - width) / 2.0f;
        float top  = (vy / 2.0f) - (height / 2.0f);
        dst.set(left, top, left + width, top + height);
    }

    /**
     * 正方形の切り抜き領域を設定する。<br />
     * <br />
     * @param w 画面幅
     * @param h 画面高さ
     * @param dst 切り抜き領域
     */
    private void setSquareRect(int w, int h, RectF dst) {

        Rect rect = new Rect();
        this.getWindowVisibleDisplayFrame(rect);
        // vy is half the visible height and becomes the square's vertical centre.
        float vy = (w < h ? rect.height() : h) / 2.0f;
        float leng;
        if (this.orientation) { // landscape
            // The side is the space below the centre, times 1.2 in landscape or 2 in portrait, and
            // is capped at the view width.
            leng = ((float)h - vy) * 1.2f;
        } else { // portrait
            leng = ((float)h - vy) * 2.0f;
        }

        if (leng >= (float)w) {
            // Example: w=1080, h=1600, visible=1800 gives vy=900 and side 1400, which is capped to
            // 1080, so left is 0 and top is 360.
            leng = (float)w;
        }

        float left = ((float)w - leng) / 2.0f;
        float top  = vy - (leng / 2.0f);

        dst.set(left, top, left + leng, top + leng);
    }

    /**
     * 切り抜きのボタン。<br />
     * <br />
     * 選択されたモードに対応したボタン画像を設定する。<br />
     */
    private void setButton() {

        final int DISMISS = 0;

        // The buttons are looked up by id under the parent, so nothing changes while the view is
        // not attached.
        View contents = (View)this.getParent();
        if (contents == null) {
            return;
        }

        int targetBtn = R.id.trimLandscapeButton;
        // All three buttons get their normal images first, so only the active one shows the
        // highlighted image afterwards.
        UiHelper.safeSetImageResource(contents, targetBtn, R.mipmap.trimming_oblong_btn);
        targetBtn = R.id.trimSquareButton;
        UiHelper.safeSetImageResource(contents, targetBtn, R.mipmap.trimming_square_btn);
        targetBtn = R.id.trimPortraitButton;
        UiHelper.safeSetImageResource(contents, targetBtn, R.mipmap.trimming_vertical_btn);

        int newBtnRes = DISMISS;
        int resId = DISMISS;
        switch(this.mode) {
        case LANDSCAPE:
            resId = R.id.trimLandscapeButton;
            newBtnRes = R.mipmap.trimming_oblong_btn_on;
            break;
        case PORTRAIT:
            resId = R.id.trimPortraitButton;
            newBtnRes = R.mipmap.trimming_vertical_btn_on;
            break;
        case SQUARE:
            resId = R.id.trimSquareButton;
            newBtnRes = R.mipmap.trimming_square_btn_on;
            break;
        default:
            break;
        }

        targetBtn = resId;
        UiHelper.safeSetImageResource(contents, targetBtn, newBtnRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The gray fill comes first, then CLEAR erases the trim rectangle so the content beneath
        // shows through.
        canvas.drawRect(this.disp, this.gray);
        canvas.drawRect(this.trim, this.tran);
    }

}
