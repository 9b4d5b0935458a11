/*
 * Base of the response mappers, holding the HTTP-style code, title and message shared by
 * subclasses.
 */
package com.welterel.shufoo.android.api.mapper;

import java.net.HttpURLConnection;

/**
 * APIのResponse用のMapperのベースクラス.
 *
 *
 */

public class MapperBase {

    public int code;
    public String title;
    public String message;

    /**
     * True for any code except 200 and 201, including the default 0 when no code was set.
     */
    public boolean isFailed() {
        return (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED);
    }

}
