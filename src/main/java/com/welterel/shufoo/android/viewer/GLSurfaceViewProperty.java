/*
 * Holds the tiling and zoom state for a GL view that draws a book as 250-pixel square tiles.
 * initProperty reads an APIContents and works out the tile counts, a table of power-of-two scale
 * factors, the texture sizes and a slot array for per-tile texture records, and it resets
 * position, alpha and scale. initMatrix reads those fields, so initProperty must run first. For
 * every scale and tile, initMatrix precomputes the indices of the tiles in a window around that
 * tile. destruct drops the arrays, and the nested beans carry a texture id and path and, for
 * downloads, a URL with a prepared GET request.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.util.HttpUtil;

import java.lang.reflect.Array;

import javax.microedition.khronos.opengles.GL10;

import org.apache.http.client.methods.HttpGet;

public class GLSurfaceViewProperty extends GLSurfaceView {

	// 1本の本は250px単位で分割される。
	protected int mTextureSize = 2; // 大きいとメモリを圧迫する。
	protected int mThumbTextureSize = 2; // 2のn乗で表す
	protected int mPagesPerView = 1; // 1画面に表示するページ数
	protected float mX = 0;
	protected float mY = -0.15f;
	protected float mAlpha = 1.0f; // 透過度 > 0 && <= 1
	protected float mScale = 1.0f; // 拡大率
	protected float mMinScale = 1.0f; // mScaleに対しての最小値。
	protected float mInitialScale = 1.0f;
	protected int mCurrentThumbScale = 1;;
	protected int mCurrentScaleOffset = 0; // スケールインデックス

	protected Context mContext;
	protected int[][][][] mMatrix;
	protected int mPage;
	protected int mWnum, mHnum, mSliceW, mSliceH;
	protected int mBookW, mBookH;
	protected int mScaleSizes;
	protected int[] mScaleOffsetTable;
	protected int mScreenW, mScreenH;

	/**
	 * Starts as an empty array so that its length is zero until initProperty(contents, page) sizes
	 * it. The no-contents initProperty leaves it empty.
	 */
	protected TexturePNGBean[] mCheck = new TexturePNGBean[0];
	protected boolean mTouching;
	protected boolean mInit;
	protected GL10 mGl;

	public GLSurfaceViewProperty(Context context) {
		super(context);
		mContext = context;
	}

	public GLSurfaceViewProperty(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public GLSurfaceViewProperty(Context context, APIContents contents) {
		super(context);
		mContext = context;
		if (null == contents) {
			this.initProperty();
		} else {
			this.initProperty(contents, 0);
		}
	}

	public void setAPIContents(APIContents contents) {
		if (null == contents) {
			this.initProperty();
		} else {
			this.initProperty(contents, 0);
		}
	}

	/**
	 * Fallback when there is no contents: one scale level with factor 1 and 1-pixel slices. mInit
	 * is not set, and the other fields keep their defaults.
	 */
	protected void initProperty() {
		this.mScaleSizes = 1;
		this.mSliceH = 1;
		this.mSliceW = 1;
		this.mScaleOffsetTable = new int[] { 1 };
	}

	protected void initProperty(APIContents contents, int page) {
		int bookW = contents.getBookW();
		int bookH = contents.getBookH();
		int pagesInContainer = contents.pagesInContainer(page);

		// Ceiling division into 250-pixel slices. For example, bookW 600 gives 2 full slices with
		// a remainder of 100, so wSlice becomes 3.
		int wMod = bookW % 250;
		int hMod = bookH % 250;
		int wSlice = bookW / 250;
		int hSlice = bookH / 250;

		if (wMod != 0) {
			wSlice++;
		}
		if (hMod != 0) {
			hSlice++;
		}

		int usePages = pagesInContainer;
		int scaleSizes = contents.getScaleSizes();
		// Counts the tiles at zoom factor 8. For a 600x700 book that is 19*22 = 418, which is at
		// least 400, so the levels are capped at three (factors 1, 2 and 4). For a 250x250 book
		// the count is 8*8 = 64, so the level count is kept.
		if (4 <= scaleSizes && 400 <= (bookW * 8 / 250) * (bookH * 8 / 250)) {
			// 大きすぎる場合はスケール段数を制限する。
			scaleSizes = 3;
		}

		// offsetTable[i] is 2^i, so three levels give {1, 2, 4}. scaleSizes must be at least 1
		// because the next step reads the last entry.
		int[] offsetTable = new int[scaleSizes];
		for (int i = 0; i < scaleSizes; i++) {
			offsetTable[i] = (int) Math.pow(2, i);
		}

		// Tile counts at the largest scale, with one added as a margin instead of a ceiling. For
		// example, bookW 600 at factor 4 gives 2400/250 = 9, plus 1 = 10.
		int fakeWidthSlice = bookW * offsetTable[scaleSizes - 1] / 250 + 1;
		int fakeHeightSlice = bookH * offsetTable[scaleSizes - 1] / 250 + 1;

		// Counts at scale 1 only. Pages sit side by side, so only the width is multiplied by the
		// page count.
		int useWsize = wSlice * usePages;
		int useHsize = hSlice;

		// 1枚のドキュメントのスケールごとのデータバッファを持っている。
		this.mCheck = new TexturePNGBean[fakeWidthSlice * usePages * (fakeHeightSlice)];

		// A 250-pixel tile always fits a 256 texture.
		this.mTextureSize = calcTextureSize(250, 250);
		if (!Common.isTablet(mContext)) {
			// The whole-book texture is capped at 1024 on phones and 4096 on tablets.
			this.mThumbTextureSize = Math.min(calcTextureSize(bookW, bookH), 512 * 2);
		} else {
			this.mThumbTextureSize = Math.min(calcTextureSize(bookW, bookH), 512 * 8);
		}

		this.mX = 0.0f;
		this.mY = -0.0f;
		this.mAlpha = 1.0f;
		this.mScale = 1.0f;
		this.mCurrentThumbScale = 1;
		this.mCurrentScaleOffset = 0;
		this.mPage = page;
		this.mPagesPerView = usePages;
		this.mScaleSizes = scaleSizes;
		this.mWnum = useWsize;
		this.mHnum = useHsize;
		// From here on, slices are 250 pixels, unlike the 1 set by the no-contents path.
		this.mSliceW = this.mSliceH = 250;
		this.mBookW = bookW;
		this.mBookH = bookH;
		this.mScaleOffsetTable = offsetTable;
		this.mInit = true;
	}

	/**
	 * Returns the smallest power of two, starting at 256, that is strictly greater than the larger
	 * side. A side of 250 gives 256, 256 gives 512, and 600 gives 1024.
	 */
	private int calcTextureSize(int bookW, int bookH) {
		int base = 256;
		int max = Math.max(bookH, bookW);
		int texSize = base;

		while (texSize <= max) {
			texSize *= 2;
		}
		return texSize;
	}

	/**
	 * Width and height are the screen size in pixels. The result is indexed [scale][tile column
	 * across all pages][tile row] and gives the list of tile indices to keep around that tile.
	 */
	protected int[][][][] initMatrix(int width, int height) {

		int bookW = this.mBookW;
		int bookH = this.mBookH;
		int scaleSizes = this.mScaleSizes;
		int sliceW = this.mSliceW;
		int sliceH = this.mSliceH;
		int pagesPerView = this.mPagesPerView;
		int[] offset = this.mScaleOffsetTable;

		int widthAnchors[][][][] = new int[scaleSizes][][][];
		// Ceiling count of the slices the screen spans. For example, a width of 720 gives 719/250
		// + 1 = 3.
		int screenWSize = (width - 1) / sliceW + 1; // slide window for full screen queue.
		int screenHSize = (height - 1) / sliceH + 1; // slide window for full screen queue.
		for (int i = 0; i < scaleSizes; i++) {
			// Ceiling tiles per page at this scale. For example, bookW 600 at factor 2 gives
			// 1199/250 + 1 = 5.
			int bw = (bookW * offset[i] - 1) / sliceW + 1;
			int bh = (bookH * offset[i] - 1) / sliceH + 1;

			widthAnchors[i] = new int[bw * pagesPerView][bh][];

			// screen slide window for all pre calc
			int softWSize = Math.min(screenWSize + 2, bw * pagesPerView);
			int softHSize = Math.min(screenHSize + 2, bh);

			for (int y = 0; y < bh; y++) {
				for (int x = 0; x < bw * pagesPerView; x++) {
					int x1 = x - 1;
					int y1 = y - 1;
					int wSize = softWSize;
					int hSize = softHSize;

					// At the first column the window starts at 0 with only one margin column. Near
					// the end it shrinks so it stops at the last column. With 10 columns and a
					// window of 5, x = 8 gives x1 = 7, and since 5 < 7 the width becomes 3,
					// covering columns 7 to 9.
					if (x == 0) {
						x1 = 0;
						wSize = Math.min(screenWSize + 1, bw * pagesPerView);
					} else if (bw * pagesPerView - softWSize < x1) {
						// final spread.
						wSize = bw * pagesPerView - x1;
					}

					if (y == 0) {
						y1 = 0;
						hSize = Math.min(screenHSize + 1, bh);
					} else if (bh - softHSize < y1) {
						hSize = bh - y1;
					}

					int[] vboVertice = new int[wSize * hSize];

					for (int j = 0; j < hSize; j++) {

						for (int k = 0; k < wSize; k++) {

							// Row-major index over the whole spread: row times total columns, plus
							// column.
							vboVertice[(j * wSize + k)] = (j + y1) * bw * pagesPerView + k + x1;
						}
					}
					widthAnchors[i][x][y] = vboVertice;

				}
			}
		}
		return widthAnchors;
	}

	/**
	 * Afterwards mCheck and mScaleOffsetTable are null, so initProperty must run again before they
	 * are used.
	 */
	protected void destruct() {
		mHnum = 0;
		mWnum = 0;
		mCheck = null;
		mMatrix = null;
		mScaleOffsetTable = null;
	}

	protected static class TexturePNGBean {
		public int textureId;
		public String path;
		public boolean set;
	}

	protected static class ImageBean extends TexturePNGBean {
		private String url;
		private HttpGet get;
		public int threadId;

		/**
		 * Copies only the base fields. The URL and request are set separately with setUrl.
		 */
		public ImageBean(TexturePNGBean bean) {
			textureId = bean.textureId;
			path = bean.path;
			set = bean.set;
		}

		/**
		 * A request is built only for a non-empty URL. Otherwise get keeps its previous value,
		 * which is null on a new bean.
		 */
		public void setUrl(String url) {
			this.url = url;
			if (!TextUtils.isEmpty(url)) {
				get = HttpUtil.getGzipedHttpGet(url);
			}
		}

		public String getUrl() {
			return url;
		}

		public HttpGet getGet() {
			return get;
		}
	}

}
