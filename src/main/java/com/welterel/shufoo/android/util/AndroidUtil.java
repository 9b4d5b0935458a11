/*
 * Gathers static helpers that screens call directly: hiding the soft keyboard, querying fragments
 * and the back stack, checking network, location, Play Services and version state, shrinking and
 * loading bitmaps, tearing down view trees, switching hardware acceleration and screen brightness,
 * and building URLs and settings intents. The class has no mutable fields. Brightness is the one
 * flow that spans calls: startBrightUp raises it through screenBrightUp, and a main-looper
 * callback later restores it through screenBrightenOff. checkScreenBrightness compares against the
 * same two constants. Many helpers turn null input or a caught exception into a neutral result
 * such as false, null, -1 or Integer.MIN_VALUE instead of throwing.
 */
package com.welterel.shufoo.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.logic.MyAreaLogic;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Android固有のユーティリティクラス
 *
 */
public class AndroidUtil {

	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

	/** screen-bright-down */
	public static final float DEFAULT_SCREEN_BRIGHT = -1f;

	/** screen-bright-up */
	public static final float MAX_SCREEN_BRIGHT = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;

	/**
	 * スクリーンキーボードのコントローラ
	 */
	public interface SoftKeyboardController {
		/**
		 * スクリーンキーボードを非表示にする。
		 * 少量の遅延を起こしてから非表示にする。
		 */
		void delayedHideKeyboard();

		/**
		 * スクリーンキーボード非表示要求をキャンセルする。
		 * 遅延が残っている場合は遅延を解除する。
		 */
		void cancelDelayedHideKeyboard();
	}

	/**
	 * スクリーンキーボードを非表示にする。
	 *
	 * @param activity
	 *            非表示にする対象のActivity
	 */
	public static void hideSoftKeyboard(Activity activity) {
		// Without an activity or a focused view there is no window token to target, so the method
		// returns without doing anything.
		if (activity == null) {
			return;
		}
		View focusedView = activity.getCurrentFocus();
		if (focusedView == null) {
			return;
		}
		// 指定されているActivityからInputMethodServiceを取得
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// フォーカスされているビューから所属するウィンドウのトークンを取得
		inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	}

	/**
	 * 可視状態のフラグメントがあるかを判定する
	 *
	 * @param fragmentManager
	 *            フラグメントマネージャ
	 * @param fragmentClass
	 *            このフラグメントが可視化を判定する
	 */
	public static boolean isVisibleFragment(FragmentManager fragmentManager, Class fragmentClass) {
		// Classes are compared exactly, so a subclass of fragmentClass does not match. Only the
		// first matching fragment's visibility is returned, even if a later instance of the same
		// class is visible.
		if (fragmentManager == null || fragmentClass == null) {
			return false;
		}

		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments == null || fragments.isEmpty()) {
			return false;
		}

		for (Fragment fragment : fragments) {
			if (fragment != null) {
				if ( fragment.getClass() == fragmentClass) {
					return fragment.isVisible();
				}
			}
		}
		return false;
	}

	/**
	 * 指定したIDのフラグメントが存在するかを判断します
	 *
	 * @param fragmentManager
	 *            フラグメントマネージャ
	 * @param paramContainerId フラグメントタグのID可能性のあるリソースIDを指定
	 * @param paramClass 判定対象のフラグメントクラス
	 * @return 指定クラスのフラグメントが存在する場合true
	 */
	public static boolean isFragmentExist( FragmentManager fragmentManager, int paramContainerId, Class<? extends Fragment> paramClass ) {
		if (fragmentManager == null) {
			return false;
		}
		// The fragment currently held under this id counts only if its runtime class is exactly
		// paramClass; a subclass gives false.
		Fragment checkFragment = fragmentManager.findFragmentById(paramContainerId);
		return checkFragment != null && checkFragment.getClass() == paramClass ? true : false;
	}

	/**
	 * 通信可否のチェック。
	 *
	 * @return 通信可能な場合false、そうでない場合true
	 */
	public static boolean getNoServiceFlag(Context context) {
		// The sense is inverted: true means no active network. Any non-null NetworkInfo yields
		// false without checking its connected state.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null)
			return true;
		return false;
	}

	// GPS事前チェック
	// OKの場合はtrue、NGの場合はfalse
	public static boolean checkGpsSettings(Context context) {

		// LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list. A substring match on
		// either "gps" or "network" is enough, so the network provider alone gives true.
		boolean checkGps = false;

		// GPS Check.
		String provider_str = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (0 <= provider_str.indexOf("gps", 0)
				|| 0 <= provider_str.indexOf("network", 0)) {
			checkGps = true;
		}

		return checkGps;
	}

	/**
	 * ビットマップを指定幅以下に縮小する。
	 * 縮小に成功した場合はctl_bitmapを解放する。
	 *
	 * @param ctl_bitmap
	 *            ビットマップから生成された生ビットマップ
	 * @param width
	 *            縮小後の幅の上限
	 */
	public static Bitmap resizedBitmap( Bitmap ctl_bitmap, int width ) {

		// Returns null when the bounds cannot be read or the second decode fails. In that case the
		// caller still owns ctl_bitmap, because it is recycled only after a successful decode.
		Bitmap	resize_bitmap = null;
		BitmapFactory.Options		option = new BitmapFactory.Options();

		option.inJustDecodeBounds = true;

		// 画像サイズ確認
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is written out as lossless PNG so BitmapFactory can read its dimensions from
		// bytes. inJustDecodeBounds keeps this first decode from allocating pixels.
		ctl_bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		BitmapFactory.decodeByteArray( out.toByteArray(), 0, out.toByteArray().length, option );
		if( option.outHeight > 0 && option.outWidth > 0 ) {
			option.inJustDecodeBounds = false;

			// Starting at 2 makes the first divisor tested by the loop equal to 1.
			option.inSampleSize = 2;
			// The loop tests the divisor one below the counter, so after stepping back the decode
			// uses the first divisor that brings the width to or under the limit. For example,
			// outWidth 1000 and width 300 decode with 4 (250). If the full width is already within
			// the limit, the divisor ends as 1 and the full size is decoded.
			while( option.outWidth / ( option.inSampleSize - 1 ) > width ) {
				option.inSampleSize++;
			}
			option.inSampleSize--;

			option.inPurgeable = true;
			// RGB_565 uses two bytes per pixel and has no alpha channel, so transparent areas of
			// the source do not survive the decode.
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			resize_bitmap = BitmapFactory.decodeByteArray( out.toByteArray(), 0, out.toByteArray().length, option );
			// The input is recycled only once the replacement exists, so a failed decode never
			// leaves the caller with neither bitmap.
			if( resize_bitmap != null ) {
				ctl_bitmap.recycle();
			}
		}

		return resize_bitmap;
	}

	/**
	 * ビットマップを指定高さ以下に縮小する。
	 * 縮小に成功した場合はctl_bitmapを解放する。
	 *
	 * @param ctl_bitmap
	 *            ビットマップから生成された生ビットマップ
	 * @param height
	 *            縮小後の高さの上限
	 */
	public static Bitmap heightResizedBitmap( Bitmap ctl_bitmap,int height ) {

		Bitmap	resize_bitmap = null;
		BitmapFactory.Options		option = new BitmapFactory.Options();

		option.inJustDecodeBounds = true;

		// 画像サイズ確認
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ctl_bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		BitmapFactory.decodeByteArray( out.toByteArray(), 0, out.toByteArray().length, option );
		if( option.outHeight > 0 && option.outWidth > 0 ) {
			option.inJustDecodeBounds = false;

			option.inSampleSize = 2;
			// The height is stepped the same way as the width in resizedBitmap. For example,
			// outHeight 900 and height 400 test divisors 1 (900), 2 (450) and 3 (300), stop with
			// inSampleSize 4, and step back to decode with 3.
			while( option.outHeight / ( option.inSampleSize - 1 ) > height ) {
				option.inSampleSize++;
			}
			option.inSampleSize--;

			option.inPurgeable = true;
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			resize_bitmap = BitmapFactory.decodeByteArray( out.toByteArray(), 0, out.toByteArray().length, option );
			if( resize_bitmap != null ) {
				ctl_bitmap.recycle();
			}
		}

		return resize_bitmap;
	}

	/**
	 * 指定したViewに関して、解放できるものは解放();
	 *
	 * @param view
	 */
	public static void cleanupView(View view) {
		// Tears a tree down depth first. Each ImageView's drawable callback is cleared and the
		// drawable detached, text is blanked, and backgrounds are removed. Children are cleaned
		// before their parent's child list is emptied. Bitmaps are not recycled here, only
		// detached.
		if (view == null) {
			return;
		}

		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			if (imageView.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
				bmpDrawable.setCallback(null);
			}
			imageView.setImageDrawable(null);
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setText("");
		}

		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			// The count is read once before the loop. Recursive calls only empty the children's
			// own child lists, so this group's count stays valid until removeAllViews runs after
			// the loop.
			for (int i = 0; i < count; ++i) {
				View contentView = viewGroup.getChildAt(i);
				cleanupView(contentView);
			}
			// AdapterViewはremoveAllViewsをサポートしない
			if (view instanceof AdapterView) {

			} else {
				viewGroup.removeAllViews();
			}
		}
	}

	/**
	 * 指定したViewに関して、解放できるものは解放();
	 * TextViewのテキストと子Viewは残す。
	 *
	 * @param view
	 */
	public static void cleanupViewV2(View view) {
		if (view == null) {
			return;
		}

		// As in cleanupView, the bitmap is only detached and its callback cleared, never recycled.
		// A bitmap shared with other views stays usable.
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			if (imageView.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
				bmpDrawable.setCallback(null);
			}
			imageView.setImageDrawable(null);
		}

		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			for (int i = 0; i < count; ++i) {
				View contentView = viewGroup.getChildAt(i);
				cleanupViewV2(contentView);
			}
		}
	}

	/**
	 * 指定したViewの子Viewを再帰的に辿る。
	 *
	 * @param view
	 */
	public static void cleanupTile(View view) {
		if (view == null) {
			return;
		}

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			for (int i = 0; i < count; ++i) {
				View contentView = viewGroup.getChildAt(i);
				cleanupTile(contentView);
			}
		}
	}

	/**
	 * 各種メモリ情報をLogCatに出力
	 *
	 * @param context
	 */
	public static void meminfoOutput(Context context){
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// availMem and threshold come from the system-wide memory snapshot filled in by
		// getMemoryInfo, in bytes.
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo( memoryInfo );

		Log.d( "Shufoo", "native 空きメモリ:" + memoryInfo.availMem + ",残有効メモリ" + memoryInfo.threshold );

		/* ヒープメモリ情報を取得 */
		long dalvic_allocated = Debug.getNativeHeapAllocatedSize();
		// Both figures come from Debug's native heap accessors and are logged in bytes.
		long dalvic_size      = Debug.getNativeHeapSize();
		Log.d( "Shufoo", "dalvic size:" + dalvic_size + ",allocated:" + dalvic_allocated );

		// Runs after logging, so the numbers above reflect the state before any collection.
		// System.gc only requests a collection.
		System.gc();
	}

	/**
	 * タスク情報を取得する
	 */
	public static List<ActivityManager.RunningTaskInfo> getRunningTaskList( Context context ) {
		List<ActivityManager.RunningTaskInfo> allRunningTasks = null;
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The list is capped at 20 entries.
		allRunningTasks = activityManager.getRunningTasks(20);
		return allRunningTasks;
	}

	/**
	 * 指定したActivityのRunningTaskInfoを取得する。
	 *
	 * @param allRunningTasks
	 * @param className
	 */
	public static ActivityManager.RunningTaskInfo getRunningTask(
			List<ActivityManager.RunningTaskInfo> allRunningTasks, String className ) {

		// Matching is a substring test on the task's base activity class name, so a short
		// className can match several tasks. The first match in list order wins, and null means
		// none matched.
		for( ActivityManager.RunningTaskInfo aTask : allRunningTasks ) {
			if( aTask.baseActivity.getClassName().indexOf( className ) != -1 ) {
				return aTask;
			}
		}
		return null;
	}

	/**
	 * HoneyComb以上のハードウェアアクセラレーション有効化/無効化をコントロール
	 *
	 * @param activity
	 * @param enable
	 */
	public static void hardwareAccelerationSwitch( Activity activity, boolean enable ) {

		// HoneyCombの場合、ハードウェアアクセラレーションの有効化
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
			// Only acts above GINGERBREAD_MR1, that is from API 11. On older devices both branches
			// are skipped and the window flags stay as they are.
			if( enable ) {
				activity.getWindow().setFlags(
	                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
			}
			// HoneyCombの場合、ハードウェアアクセラレーションの無効化
			else {
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
			}
		}
	}

	/**
	 * 指定したバージョン内の端末について、指定したViewについて
	 * ハードウェアアクセラレーションを無効化します。
	 *
	 * setLayerTypeはリフレクションで呼び出しています。
	 *
	 * @param view
	 * @param filters VersionCodesから無効化対象となるバージョンの下限を指定
	 * @param filterf VersionCodesから無効化対象となるバージョンの上限を指定
	 */
	public static void invalidateHardwareAcceleration( final View view, final int filters, final int filterf ){
		// Both bounds are inclusive. For example, filters 11 and filterf 15 switch the view to a
		// software layer on API 14 but leave it untouched on API 16.
		if( filters <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= filterf ){

			try {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Method method = view.getClass().getMethod( "setLayerType", new Class[]{int.class,Paint.class});
				if (method != null) {
					method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
				}
			} catch (Exception ex) {
				// setLayerTypeが存在しない場合は何もしない
			}
		}
	}

	/**
	 * リソースからビットマップイメージを読み込む。
	 * 読み込めた場合は既にImageViewに入っているイメージのメモリ解放も行う。
	 *
	 * @param context
	 * @param assistanceImageView 処理対象ImageView
	 * @param drawable_id ビットマップイメージリソースID
	 */
	public static Bitmap resizeBitmapImage( Context context, ImageView assistanceImageView, int drawable_id ) {

		BitmapFactory.Options option = new BitmapFactory.Options();
		Bitmap new_Image = null;

		option.inJustDecodeBounds 	= true;
		option.inPurgeable 			= true;
		option.inPreferredConfig 	= Bitmap.Config.RGB_565;
		option.inScaled				= true;
		option.inDither				= true;
        // With inScaled, presetting inDensity to 200 makes the decoder treat the resource as 200
        // dpi. The bitmap is then scaled by the display density over 200, for example by 1.6 on a
        // 320 dpi screen.
        option.inDensity			= 200;
        option.inSampleSize			= 1;

		try {
		    // Reset before the only decode, so the true set above never takes effect and the full
		    // pixels are decoded.
		    option.inJustDecodeBounds 	= false;

	        new_Image = BitmapFactory.decodeResource( context.getResources(), drawable_id, option );
		} catch( Exception e ) {
			// On a caught exception, finalization and a collection are requested, and new_Image,
			// still null, is returned. The ImageView is left untouched.
			System.runFinalization();
			System.gc();
			return new_Image;
		}

		//null check.
		if( new_Image != null ) {

			// 前画像解放
			if(assistanceImageView.getDrawable() instanceof BitmapDrawable) {
				((BitmapDrawable)assistanceImageView.getDrawable()).setCallback(null);
				// The isRecycled check keeps a bitmap that was already recycled elsewhere from
				// being recycled again.
				if( !((BitmapDrawable)assistanceImageView.getDrawable()).getBitmap().isRecycled()) {
					((BitmapDrawable)assistanceImageView.getDrawable()).getBitmap().recycle();
				}
			}
			// The view is left empty. The new bitmap is returned, not set, so the caller must
			// assign it to the view.
			assistanceImageView.setImageDrawable(null);
		}
		return new_Image;
	}

	/**
	 * 画面サイズがXLARGEか
	 * @param context
	 * @return
	 */
	public static boolean setScreenOrientation(Context context) {
		// Returns true only when SDK_INT is at least FROYO and the screen size class is XLARGE.
		// The computation is identical to isHoneycombTablet.
		return isHoneycomb() &&
				(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * 2.2以上か
	 * @return true:2.2以上
	 */
	public static boolean isHoneycomb() {
		// True for API 8 (FROYO) and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * OS 4.0系の特定機種でWebViewのタッチ移動を無効にするか判定
	 *
	 * @return 対象機種の場合true
	 */
	public static boolean isDisabledTouchMoveOnWebView() {
		String os_version = Build.VERSION.RELEASE;
		if (os_version == null) {
			Log.w("Shufoo", "can't get Build.VERSION.RELEASE String");
			return false;
		}
		// indexOf equal to 0 means the release string starts with "4.0.". For example, "4.0.4"
		// passes, while "4.1.2" returns false.
		if (os_version.indexOf("4.0.") != 0) {
			return false;
		}
		String model_str = Build.MODEL;
		if (model_str == null) {
			Log.w("Shufoo", "can't get Build.MODEL String");
			return false;
		}

		// The anchors make find act as a whole-string match, ignoring case. A model such as
		// "sc-02c" or "SCL21" matches, but "XSCL21" does not.
		Pattern pat = Pattern.compile("^(SC-.*|ISW11SC|SCL21)$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pat.matcher(model_str);
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	/**
	 * タブレット(画面サイズXLARGE)判断
	 * @param context
	 * @return
	 */
	public static boolean isHoneycombTablet(Context context) {
		return isHoneycomb() &&
				(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * 現在の端末時刻を取得する。
	 *
	 * @return
	 */
	public static Date getLocalTime() {
		// A fresh GregorianCalendar holds the current time in the default time zone, so this is
		// equivalent to the current instant.
		return new GregorianCalendar().getTime();
	}

	public static final void setText(View view, CharSequence text) {
		// If the view is null or not a TextView, the resulting exception is caught and the call
		// does nothing.
		try {
			((TextView) view).setText(text);
		} catch (Exception e) {
			// 何もせずそのまま処理を抜ける
		}
	}

	public static final URL getURL(String url) {
		// Any exception, including one from null or malformed input, yields null, so callers must
		// null-check the result.
		try {
			return new URL(url);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 緯度経度情報を取得する
	 *
	 * @return 常にnull
	 */
	public static float[] getGps(Context context) {
		return null;
	}

	/**
	 * URLのクエリストリングにマイエリアの位置情報を設定する。
	 *
	 * @param context
	 * @param url url
	 * @return クエリストリング付きのURL
	 */
	public static final String addMyAreaParam(Context context, String url) {
		// The separator is chosen from the parsed query. For example, "/list" becomes
		// "/list?lat=…&lng=…", while "/list?p=1" gets "&lat=…&lng=…". An unparsable URI also gets
		// "?".
		StringBuilder uri = new StringBuilder(url);
		try {
			URI myUri = new URI(uri.toString());
			/*
			 * クエリストリングを解析
			 */
			List<NameValuePair> params = URLEncodedUtils.parse(myUri, "UTF-8");

			// クエリストリングの存在を判定する
			if (params == null || params.size() == 0) {
				uri.append("?");

			} else {
				uri.append("&");

			}
		} catch (URISyntaxException ex) {
			uri.append("?");
		}

		MyArea area = (new MyAreaLogic()).getMyArea(context);
		double lat = area.getLat();
		double lng = area.getLng();

		// The coordinates come from the stored MyArea and are written with Double.toString, for
		// example 35.68 becomes "35.68".
		uri.append("lat=").append(Double.toString(lat)).append("&lng=").append(Double.toString(lng));

		return uri.toString();
	}

	/**
	 * URLのクエリストリングに現在のSUIDを設定する。
	 *
	 * @param context
	 * @param url url
	 * @return クエリストリング付きのURL
	 */
	public static final String addSUIDParam(Context context, String url) {
		// Uses the same separator rule as addMyAreaParam: "?" when there are no parsed parameters
		// or the URI cannot be parsed, "&" otherwise.
		StringBuilder uri = new StringBuilder(url);
		try {
			URI myUri = new URI(uri.toString());
			/*
			 * クエリストリングを解析
			 */
			List<NameValuePair> params = URLEncodedUtils.parse(myUri,
					"UTF-8");

			// クエリストリングの存在を判定する
			if (params == null || params.size() == 0) {
				uri.append("?");
			} else {
				uri.append("&");
			}
		} catch (URISyntaxException ex) {
			uri.append("?");
		}

		// SUID取得
		String suid = Common.getSUID(context);
		// The SUID is appended exactly as returned by Common.getSUID, without encoding.
		uri.append("suid=").append(suid);

		return uri.toString();
	}

	/**
	 * BackStackに指定の名前のEntryが存在するかをチェック
	 *
	 * @param pMan
	 * @param pName
	 * @return true:存在する/false:存在しない
	 */
	public static final boolean checkBackStackEntry(FragmentManager pMan,
			String pName) {
		// Entries are scanned from bottom to top. Entries without a name are skipped, so a null
		// pName never matches.
		if (pMan == null) {
			return false;
		}
		int cnt = pMan.getBackStackEntryCount();
		for (int i = 0; i < cnt; i++) {
			FragmentManager.BackStackEntry entry = pMan.getBackStackEntryAt(i);
			if (entry.getName() != null && entry.getName().equals(pName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * BackStackのトップの名前を取得
	 * @param pMan
	 * @return トップ名/Backstackの中身が空の場合は空文字
	 */
	public static final String getBackStackEntryTopName(FragmentManager pMan) {
		int cnt = pMan.getBackStackEntryCount();
		if (cnt == 0) {
			return "";
		}
		// The top of the back stack is the last index. The result is null when that entry was
		// added without a name.
		FragmentManager.BackStackEntry entry = pMan.getBackStackEntryAt(cnt - 1);
		return entry.getName();
	}

	/**
	 * 通知がONになっているかを判定する
	 *
	 * @param context
	 * @return trueの場合通知設定がONになっている
	 */
	public static final boolean isNotificationEnabled(Context context) {

		// アプリの通知設定を取得
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Bluetooth対応状態、非対応はfalseが返る
	 *
	 * @return trueはBluetooth対応状態
	 *
	 */
	public static final boolean isBluetoothAdapterEnabled() {

		// BluetoothアダプタがOSサービスとして備わっている事が前提
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/**
	 * このアプリのバージョンコード
	 *
	 * @return このアプリのバージョンコード、取得できない場合はInteger.MIN_VALUE
	 */
	public static int getAppVersionCode(Context context) {

		// Integer.MIN_VALUE marks failure, which keeps it apart from any real version code.
		if (context == null) {
			return Integer.MIN_VALUE;
		}

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;

		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// 想定されるエラー: PackageManager.NameNotFoundException
			e.printStackTrace();
			return Integer.MIN_VALUE;
		}

		return pi.versionCode;
	}

	/**
	 * 必要なフレームワークの初期モードの判定
	 *
	 * @return 初期化モードの場合はtrueが返る
	 */
	public static boolean isReInitialized(Context context) {

		// Reads this key from the default shared preferences and returns false when it has never
		// been stored.
		final String KEY_INITIALIZED = "key_initialized_";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// 設定ファイルから必要な初期化を実施したかのフラグを取得する
		return prefs.getBoolean(KEY_INITIALIZED, false);
	}

	/**
	 * 画面明度をあげる
	 *
	 * @param activity
	 */
	public static final void startBrightUp(final Activity activity) {

		// 明るくする
		screenBrightUp(activity);

		// 一定時間後に輝度を戻す
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		// The reset is posted to the main looper, so it runs on the UI thread 15000 ms later
		// whichever thread called. Each call posts its own reset: calls at 0 s and 10 s restore
		// brightness at 15 s and again at 25 s. The runnable holds the activity until it runs.
		mainHandler.postDelayed( new Runnable() {

			@Override
			public void run() {

				try {
					// Exceptions from the delayed reset are swallowed, because the activity may
					// already be gone when it fires.
					screenBrightenOff(activity);

				} catch( Exception e ) {

				}
			}

		}, TimeUnit.SECONDS.toMillis(15) );
	}

	// 明るく
	public static void screenBrightUp(Activity activity) {

		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = MAX_SCREEN_BRIGHT;
		// Changes to the LayoutParams copy take effect only once they are written back with
		// setAttributes.
		activity.getWindow().setAttributes(params);
	}

	// 明るくしない
	public static final void screenBrightenOff(Activity activity) {

		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// A negative screenBrightness removes the override, so the window follows the system
		// brightness setting again.
		params.screenBrightness = DEFAULT_SCREEN_BRIGHT;
		activity.getWindow().setAttributes(params);
	}

	/**
	 * 画面の明るさ状態が正しいかどうかチェック
	 *
	 * @param activity
	 * @param target_bright_value
	 * @return 対象値と一致すればtrue
	 */
	public static boolean checkScreenBrightness(Activity activity, float target_bright_value) {

		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// An exact float comparison works here because the values are set from the same two
		// constants that callers pass in.
		return (params.screenBrightness == target_bright_value);
	}

	/** For Google Play Service */

	/**
	 * Google API がインストール済みかチェックし、利用できない場合はエラーダイアログを表示します。
	 *
	 * @param activity アクティビティオブジェクト
	 */
	public static void checkGoogleApiAndOpenErrorDialog( Activity activity ) {
		if (activity == null) {
			return;
		}
		// A null activity was already handled above, so the -1 result for a null context cannot
		// reach this check.
		int google_play_services_available = AndroidUtil.getGooglePlayServicesAvailableCode( activity );
		if ( isNotGooglePlayServicesAvailable(google_play_services_available) ) {
			// 第三引数はリクエストコード
			AndroidUtil.showGoogleApiErrorDialog( activity, google_play_services_available, 3 );
		}
	}

	/**
	 * Google API エラーダイアログを表示させます。
	 * @param activity
	 * @param errorCode Google API エラーコード
	 * @param requestCode 通常未使用のため任意の値を設定します。
	 */
	public static void showGoogleApiErrorDialog( Activity activity, int errorCode, int requestCode ) {
		if (activity == null) {
			return;
		}
		try {
			// If the dialog fragment cannot be shown, the IllegalStateException is ignored and no
			// dialog appears.
			GoogleApiAvailability.getInstance()
				.showErrorDialogFragment( activity, errorCode, requestCode );

		} catch( IllegalStateException e ) {
		}
	}

	/**
	 * Google Play Service が利用可能か調べます。
	 *
	 * @param context アプリケーションコンテキスト
	 * @return Google Play Serviceの結果コード、contextがnullの場合は-1
	 */
	public static int getGooglePlayServicesAvailableCode( Context context ) {

		// -1 is not SUCCESS, so isNotGooglePlayServicesAvailable treats a null context as
		// unavailable.
		if (context == null) {
			return -1;
		}

		// ResultCodeは予め指定するものでもないのでそのまま値を返す
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}

	private static boolean isGooglePlayServicesAvailable(int googlePlayServicesAvailableCode) {
		// Only SUCCESS counts as available. Every other code, including the -1 returned for a null
		// context, counts as unavailable.
		return (googlePlayServicesAvailableCode == ConnectionResult.SUCCESS) ? true : false;
	}

	public static boolean isNotGooglePlayServicesAvailable(int googlePlayServicesAvailableCode) {
		return !isGooglePlayServicesAvailable(googlePlayServicesAvailableCode);
	}

	/**
	 * アプリ設定画面へ遷移するIntentを発行する
	 *
	 * @param requestCode
	 * @param activity
	 */
	public static void openAppSetting(Activity activity, int requestCode) {
		// The result is delivered to the activity's onActivityResult with requestCode.
		activity.startActivityForResult(appSettingIntent(activity), requestCode);
	}

	/**
	 * アプリ設定画面へ遷移するIntentを発行する
	 *
	 * @param requestCode
	 * @param fragment
	 */
	public static void openAppSetting(Fragment fragment, int requestCode) {

		if (fragment.getActivity() == null) {
			// Activityから切り離されている場合は何もしない
			return;
		}

		// Starting from the fragment routes the result to the fragment's own onActivityResult
		// rather than only to the activity.
		fragment.startActivityForResult(appSettingIntent(fragment.getActivity()), requestCode);
	}

	private static Intent appSettingIntent(Activity activity) {

		// このアプリの詳細設定画面を指定する
		Uri uri = Uri.parse("package:" + activity.getPackageName());
		// ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI opens the system details page
		// for this app's package.
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
	}
}
