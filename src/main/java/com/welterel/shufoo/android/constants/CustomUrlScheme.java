/*
 * Enumerates the app's custom URL scheme; each constant holds its scheme string, which value()
 * returns.
 */
package com.welterel.shufoo.android.constants;

/**
 * shufooのカスタムスキームを格納する列挙型です。
 */
public enum CustomUrlScheme {
    ShufooRakutoku("shufoorakutoku");

    private String value;

    CustomUrlScheme(String inValue) {
        value = inValue;
    }
    public String value() {
        return value;
    }
}
