package com.welterel.shufoo.android.api;

import com.welterel.shufoo.android.constants.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the server's clock (servertime.php answers "yyyy/MM/dd HH:mm:ss"), so that publish
 * periods are compared with the server's time rather than the device's.
 */
public class APIServerTime extends APIBase3 {

    public interface ServerTimeHolder {
        /** On the main thread; date is null when exception is set. */
        void serverTimeDidLoad(Exception exception, Date serverTime);
    }

    private static final String FORMAT = "yyyy/MM/dd HH:mm:ss";

    public static void getServerTime(final ServerTimeHolder holder) {
        new APIServerTime().callGETBody(Constants.URL_NOTICE_DATE, new BodyListener() {
            @Override
            public void onResponse(String body, Exception exception) {
                Date date = null;
                if (exception == null) {
                    try {
                        date = new SimpleDateFormat(FORMAT, Locale.JAPANESE).parse(body.trim());
                    } catch (ParseException e) {
                        exception = e;
                    }
                }
                holder.serverTimeDidLoad(exception, date);
            }
        });
    }

    public static String formatServerTime(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.JAPANESE).format(date);
    }
}
