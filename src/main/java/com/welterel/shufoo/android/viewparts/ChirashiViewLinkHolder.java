/*
 * Callback for a finished link load, carrying any exception and the caller's argument.
 */
package com.welterel.shufoo.android.viewparts;

public interface ChirashiViewLinkHolder {

    void linkDidLoad(Exception e, Object argument);
}
