/*
 * Static helpers that issue one HTTP GET per call through a fresh AndroidHttpClient, closed in
 * finally, and return either a decoded Bitmap or the body text. Any status other than 200, a
 * missing entity or a failure yields null. Only getBitmap rethrows UnknownHostException, after
 * aborting the request, which lets callers tell a lookup failure apart. The one-argument forms
 * send the user agent "Android".
 */
package jp.co.belralor.android.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public final class HttpClient {
	
	private HttpClient(){
	}

	/**
	 * One options object is shared by every decode; inPurgeable lets the platform reclaim decoded
	 * pixel memory.
	 */
	private static BitmapFactory.Options sBitmapFactoryOption = new BitmapFactory.Options();
	static {
		sBitmapFactoryOption.inPurgeable = true;
	}

	public static Bitmap getBitmap(String _url) throws UnknownHostException {
		return getBitmap(_url, "Android");
	}

	public static Bitmap getBitmap(String _url, String _ua)
			throws UnknownHostException {

		AndroidHttpClient client = AndroidHttpClient.newInstance(_ua);

		HttpGet get = new HttpGet(_url);
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);
		get.addHeader("Connection", "keep-alive");
		try {
			HttpResponse response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream is = null;
					try {
						is = entity.getContent();
						return BitmapFactory
								.decodeStream(is, null, sBitmapFactoryOption);
					} finally {
						if (is != null) {
							is.close();
						}
						// Releases the entity's content even when decoding throws.
						entity.consumeContent();
					}
				}
			}
		} catch (UnknownHostException e) {
			// Aborting before rethrowing stops the request; the finally block still closes the
			// client.
			get.abort();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			get.abort();
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}

	public static String getBody(String url) {
		return getBody(url, "Android");
	}

	public static String getBody(String _url, String _ua) {

		AndroidHttpClient client = AndroidHttpClient.newInstance(_ua);
		HttpGet get = new HttpGet(_url);

		try {
			HttpResponse response = client.execute(get);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));

						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = br.readLine()) != null) {
							// Lines are joined without separators and blank lines are skipped, so
							// a body of a, an empty line, then b returns "ab"; text is read as
							// UTF-8 whatever the response declares.
							if (!"".equals(line)) {
								sb.append(line);
							}
						}
						return sb.toString();
					} finally {
						if (br != null) {
							br.close();
						}
						entity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			get.abort();
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}
}
