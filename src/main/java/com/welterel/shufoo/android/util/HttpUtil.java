/*
 * Builds Apache HttpClient instances for the app, prepares requests that ask the server for gzip
 * bodies, and reads responses back as streams or strings. Request objects come from
 * getGzipedHttpGet or getGzipedHttpPost, which both set Accept-Encoding through gzipMessage. A
 * response is read by readResponseAsString, which goes through readResponseAsInputStream and
 * isGzipedResponse to unwrap gzip content. The app's own user agent is built once and cached in a
 * static field shared by all callers, and createHttpClient registers the nested SSLSocketFactory
 * subclass for https.
 */
package com.welterel.shufoo.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.ShufooApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * ネットワーク関係の各種ユーティリティ集。
 */
public class HttpUtil {

    /** 自動リトライ回数のデフォルト値 */
    private static final int DEFAULT_MAX_RETRIES = 1;

    /** プロトコルのパラメータ名：ユーザエージェント */
    public static final String PARAM_HTTP_USERAGENT = "http.useragent";

    /** リクエストヘッダのキー：Accept-Encoding */
    public static final String HEADER_KEY_ACCEPT_ENCODING = "Accept-Encoding";

    /** リクエストヘッダの値：gzip, deflate */
    public static final String HEADER_VAL_ACCEPT_ENCODING_GZIP = "gzip, deflate";

    /** サーバレスポンス時のヘッダの値：gzip */
    public static final String HEADER_VAL_CONTENT_ENCODING_GZIP = "gzip";

    /** ユーザーエージェント。取得後これらはstaticに保持。　 */
    private static String sShufooUserAgent;

    private static final String TAG = "HttpUtil";

    /**
     * サーバー側でユーザー集計を行うため利用されるシュフーアプリ独自のユーザーエージェントを取得する。<br />
     * <br />
     * 形式: Shufoo_Android/[バージョン名] [OSバージョン] [機種名]
     */
    public static String getShufooUserAgent() {
        // Built on the first successful call and then reused; if the package lookup throws, an
        // empty string is returned and nothing is cached, so the next call tries again.
        if (sShufooUserAgent == null) {
            PackageInfo packageInfo;
            StringBuilder sb = new StringBuilder();
            try {
                packageInfo = ShufooApp.getInstance().getPackageManager().getPackageInfo("com.welterel.shufoo.android", PackageManager.GET_META_DATA);
                sb.append("Shufoo_Android/").append(packageInfo.versionName).append(" ").append(Build.VERSION.RELEASE).append(" ").append(Build.MODEL);
                sShufooUserAgent = sb.toString();
            } catch (Exception e) {
                return "";
            }
        }
        return sShufooUserAgent;
    }

    /**
     * タイムアウトとユーザーエージェントを設定したHttpClientオブジェクトを生成する。
     * @param connectTimeout
     *            接続の際のタイムアウト（ミリ秒）
     * @param socketTimeout
     *            ソケットタイムアウト（ミリ秒）
     * @param userAgent
     *            ユーザーエージェント
     * @return 必要なパラメータを設定された新規HttpClientオブジェクト
     */
    public static DefaultHttpClient getDefaultClient(Integer connectTimeout, Integer socketTimeout, String userAgent) {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        HttpParams parm = defaultHttpClient.getParams();
        // A null argument leaves the library default for that parameter; timeouts are in
        // milliseconds and apply to every request the client runs.
        if (connectTimeout != null) {
            HttpConnectionParams.setConnectionTimeout(parm, connectTimeout);
        }
        if (socketTimeout != null) {
            HttpConnectionParams.setSoTimeout(parm, socketTimeout);
        }
        if (userAgent != null) {
            parm.setParameter(PARAM_HTTP_USERAGENT, userAgent);
        }
        return defaultHttpClient;
    }

    /**
     * HTTP/HTTPS両方使えるHttpClientオブジェクト生成
     * @return 必要なパラメータを設定された新規HttpClientオブジェクト
     */
    public static HttpClient createHttpClient() {
        // Shared by the connection manager and the client: HTTP/1.1, ISO-8859-1 as the default
        // content charset, and Expect: 100-continue for requests with bodies.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        SSLSocketFactory sf = null;
        try {
            // load(null, null) initialises an empty key store without reading any data; it only
            // satisfies the superclass constructor, since the sockets themselves come from the
            // context built in MySSLSocketFactory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
        }
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", sf, 443));
        // The thread-safe manager pools connections so the returned client can be shared between
        // threads; 80 and 443 are the ports used when a URL names none.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * レスポンスのBodyを指定した文字コードでStringにして返す。
     * @param response
     *            レスポンス
     * @param encoding
     *            文字コード
     * @return レスポンスのBodyの内容
     */
    public static String readResponseAsString(HttpResponse response, String encoding) throws IOException {
        // readLine drops line terminators, so a body "a\nb" comes back as "ab". An unsupported
        // encoding name throws UnsupportedEncodingException, which is an IOException, and the
        // finally block closes the stream even when reading fails.
        InputStream is = readResponseAsInputStream(response);
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
            String decodeRes;
            while ((decodeRes = br.readLine()) != null) {
                sb.append(decodeRes);
            }
            br.close();
            return sb.toString();
        } finally {
            is.close();
        }
    }

    /**
     * レスポンスのBodyをInputStreamとして返す。gzip圧縮されている場合は展開する。
     * @param response
     *            レスポンス
     * @return レスポンスのBodyのInputStream
     */
    public static InputStream readResponseAsInputStream(HttpResponse response) throws IOException {
        InputStream is;
        is = response.getEntity().getContent();
        // GZIPInputStream reads the gzip header in its constructor, so a body labelled gzip but
        // not actually compressed throws IOException here; the caller owns the returned stream and
        // must close it.
        if (isGzipedResponse(response)) {
            is = new GZIPInputStream(is);
        }

        return is;
    }

    /**
     * gzip圧縮されたレスポンスかをチェック
     * @param response
     *            チェック対象のレスポンス
     * @return true ⇒ gzip圧縮されたレスポンス、false ⇒ gzip圧縮されていないレスポンス
     */
    public static boolean isGzipedResponse(HttpResponse response) {
        // A missing header or an empty value means uncompressed. The check is a case-sensitive
        // substring match, so "x-gzip" counts and "GZIP" does not.
        Header ceHeader = response.getEntity().getContentEncoding();
        if (ceHeader == null)
            return false;
        String ce = ceHeader.getValue();

        if (TextUtils.isEmpty(ce))
            return false;
        if (ce.contains("gzip")) {
            return true;
        }
        return false;
    }

    /**
     * サーバー側でgzip圧縮できるようにHttpGetを取得する<br />
     * <br />
     * HeaderにAccept-Encodingを設定する。
     * @return Accept-Encodingが設定されたHttpGet
     */
    public static HttpGet getGzipedHttpGet(String urlString) {
        HttpGet httpGet = new HttpGet(urlString);
        gzipMessage(httpGet);
        return httpGet;
    }

    /**
     * サーバー側でgzip圧縮できるようにHttpPostを取得する<br />
     * <br />
     * HeaderにAccept-Encodingを設定する。
     * @return Accept-Encodingが設定されたHttpPost
     */
    public static HttpPost getGzipedHttpPost(String urlString) {
        HttpPost httpPost = new HttpPost(urlString);
        gzipMessage(httpPost);
        return httpPost;
    }

    /**
     * setHeader replaces any existing Accept-Encoding header instead of adding a second one.
     */
    public static void gzipMessage(HttpMessage message) {
        message.setHeader(HEADER_KEY_ACCEPT_ENCODING, HEADER_VAL_ACCEPT_ENCODING_GZIP);
    }

    /**
     * HTTP更新処理の実行前にデバイス全体のネットワーク状況をチェックする。
     * @return true ⇒ 正常系、false ⇒ 異常系
     */
    public static boolean checkDeviceNetWork(Context context, int c) {
        // Starting from c = 0 with DEFAULT_MAX_RETRIES of 1, a set flag leads to one nested check
        // with c = 1, which logs "retry over" plus Logger.className() if the flag is still set
        // there. The returned value comes from this first check alone: false when the flag was
        // set, true otherwise.
        if (AndroidUtil.getNoServiceFlag(context)) {
            if (DEFAULT_MAX_RETRIES > c) {
                checkDeviceNetWork(context, c + 1);
            } else {
                Log.d(TAG, "retry over - " + Logger.className());
            }
            return false;
        }
        return true;
    }

    /**
     * URLエンコードされた文字列を復元する。
     * @param encodeTxt
     *            復元処理の対象
     * @return 復元後の文字列（復元処理は失敗した場合は元の文字列そのものを返す。）
     */
    public static String decodeURLEncodingText(String encodeTxt) {
        // Decodes as UTF-8, so "+" becomes a space and "%41" becomes "A". Only
        // UnsupportedEncodingException falls back to the input; a malformed escape such as "%zz"
        // throws IllegalArgumentException out of this method.
        String decodeTxt = encodeTxt;
        try {
            decodeTxt = URLDecoder.decode(encodeTxt, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        return decodeTxt;
    }

    /**
     * システム標準の信頼済み証明書で検証するTLSソケットを生成するSSLSocketFactory。
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * Field initialisers run after super(keyStore) returns and before the constructor body, so
         * the context exists when init is called; a failing getInstance surfaces as the
         * constructor's NoSuchAlgorithmException.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(keyStore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // those trust managers, with no key managers and the default SecureRandom, initialise
            // the TLS context.
            tmf.init((KeyStore) null);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        /**
         * Both overrides take sockets from sslContext rather than from the superclass factory;
         * this layered form wraps an already connected socket in TLS for the given host and port.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
