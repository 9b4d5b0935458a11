/*
 * Callbacks for loaded contents or an exception, with a caller argument, plus a time-over notice.
 */
package com.welterel.shufoo.android.viewparts;

public interface ChirashiViewHolder {

    void contentsDidLoad(Object contents, Exception exception, Object argument);

    void onChirashiTimeOver();
}
