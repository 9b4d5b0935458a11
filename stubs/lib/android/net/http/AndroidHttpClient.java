/*
 * Stand-in for android.net.http.AndroidHttpClient of the Android SDK's org.apache.http.legacy
 * library, which no registry serves. Only the members the map library calls: the request is made
 * with HttpURLConnection and answered as an Apache HttpCore response (org.apache.httpcomponents),
 * the library's types.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {

    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // HttpURLConnection follows redirects by default, while the real client has redirect
        // handling turned off.
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", userAgent);
        for (Header header : request.getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        int code = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, connection.getResponseMessage());
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (body != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(body);
            entity.setContentLength(connection.getContentLengthLong());
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
        }
        return response;
    }

    /**
     * This does nothing, while the real client shuts down its connection manager and can't be used
     * afterwards.
     */
    public void close() {
    }
}
