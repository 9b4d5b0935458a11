/*
 * Wraps a failed API response mapper as a checked exception whose message is the mapper's message
 * field.
 */
package com.welterel.shufoo.android.api.exception;

import com.welterel.shufoo.android.api.mapper.MapperBase;

/**
 * API通信でエラー発生した場合に使用するException.
 */
public class InvalidApiResponseException extends Exception {

    public InvalidApiResponseException(MapperBase error) {
        super(error.message);
    }
}
