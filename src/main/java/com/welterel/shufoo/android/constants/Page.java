package com.welterel.shufoo.android.constants;

/**
 * Pages of the main shell. The first five are the footer tabs, in footer order.
 */
public enum Page {
    Home(0),
    Favorite(1),
    SearchShop(2),
    Curations(3),
    Point(4),
    Memo(5),
    Chirashi(6),
    SearchRecipe(7),
    /** The page opened when no known page is asked for: the home tab. */
    DefaultLaunch(0);

    private final int mPageNumber;

    Page(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public int pageNumber() {
        return mPageNumber;
    }

    /** The page of the number; DefaultLaunch for a number no page has (such as -1). */
    public static Page getPage(int pageNumber) {
        for (Page page : values()) {
            if (page.mPageNumber == pageNumber) {
                return page;
            }
        }
        return DefaultLaunch;
    }
}
