/*
 * Sends one flyer-viewer action log entry as an HTTP GET while the caller carries on. The
 * constructor gathers a hashed device ID, the flyer's shop and content IDs, the member ID when
 * there is one, the app version name, the page and the favorite flag. It formats them into a query
 * string and starts a thread that issues the request.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welterel.shufoo.android.dao.DeviceIDDao;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class APIChirashiViewerActionLog {
	
	private URL url;
	
	/**
	 * コンストラクタ
	 * サーバーにチラシビューンアクションログを送信する
	 * 
	 * Notice：内部でスレッドを立ち上げるのでレスポンスを待たずに呼び出し元処理続行する
	 * 
	 * @param context 呼び出しActivity
	 * @param chirashi チラシ
	 * @param page 参照ページ
	 * @param favorite お気に入りボタン押下有無
	 */
	public APIChirashiViewerActionLog(Context context, Chirashi chirashi, int page, boolean favorite){
		
		// デバイスID(MD5)
		DeviceIDDao deviceIDDao = new DeviceIDDao();
		String deviceIdText = deviceIDDao.getDeviceId(context);
		MessageDigest messageDigestMD5 = null;
		try {
			messageDigestMD5 = MessageDigest.getInstance("MD5");
			messageDigestMD5.update(deviceIdText.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		// Hex-encodes the MD5 digest with two digits per byte, so the 16 bytes always give 32
		// characters; a byte of 0x0A becomes "a" and is padded to "0a".
		final byte[] resultByte = messageDigestMD5.digest();
		final StringBuffer strHexString = new StringBuffer();
		for (int i = 0; i < resultByte.length; i++) {
			String hexString = Integer.toHexString(0xFF & resultByte[i]);
			while (hexString.length() < 2)
				hexString = "0" + hexString;
			strHexString.append(hexString);
		}
		final String md5 = strHexString.toString();
		
		// ID,SUID作成
		final String id_ = String.format("%s%d", md5, Calendar.getInstance().getTimeInMillis());
		final String suid_ = String.format("%s0000000000000", md5);
	
		// 店舗ID取得
		final String shop_ = chirashi.shopId_;
		// コンテンツID
		final String chirashi_ = chirashi.contentId_;
		// 会員ID
		MyPageLogic myPageLogic = new MyPageLogic(context);
		final String member_ = myPageLogic.getMemberID();
		// Without a member ID, the mid parameter is left out entirely.
		final String memberParam = (member_ == null)? "" : "&mid=" + member_;
		
		// If the package lookup fails, the version stays null and the widget id ends in the text
		// null.
		String appVersionStr = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			appVersionStr = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// url作成		
		final String urlStr = String.format("https://act.shop-flyers.example/log/u.gif?id=%s&suid=%s&dev=Android&shopid=%s&type=chirashivieweraction&cid=%s%s&serviceid=shufoo&widgetid=shufooapp_Android_%s&fav=%s&page=%s", 
				id_, suid_, shop_, chirashi_, memberParam, appVersionStr, (favorite? "1" : "0"), page);
		try {
			Log.d("APIChirashiViewerActionLog", "send u.gif:" + urlStr);
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			// When the URL fails to parse, no log is sent and no error reaches the caller.
			return;
		}
		
		// Fire-and-forget: the caller continues at once and the response is ignored. The
		// connection manager is shut down after each request, whether or not execute succeeds.
		new Thread() {
			public void run(){
				HttpGet httpGet = HttpUtil.getGzipedHttpGet(url.toString());
				DefaultHttpClient httpClient = HttpUtil.getDefaultClient(null, null, HttpUtil.getShufooUserAgent());
				try {
					httpClient.execute(httpGet);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}
