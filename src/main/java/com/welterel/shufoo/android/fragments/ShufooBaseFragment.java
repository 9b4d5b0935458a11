/*
 * Base fragment that gives subclasses the host's app bar handler and a hierarchy level string. The
 * host is kept in onAttach only if it implements AppBarHolder and is released in onDetach.
 * onCreate calls the abstract setHierarchy, so every subclass sets its level before its views are
 * built.
 */
package com.welterel.shufoo.android.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHolder;

public abstract class ShufooBaseFragment extends Fragment {

    protected interface HIERARCHY  {
        String FIRST = "first_";
        String SECOND = "second_";
        String THIRD = "third_";
    }

    private AppBarHolder mAppBarHolder;
    protected String hierarchy;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppBarHolder) mAppBarHolder = (AppBarHolder)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAppBarHolder = null;
    }

    public final AppBarHandler getAppBarHandler() {
        // Null before attach, after detach, or when the host is not an AppBarHolder.
        return (mAppBarHolder == null) ? null : mAppBarHolder.getAppBarHandler();
    }

    public void setupAppBar(final AppBarHandler appBarHandler) { }

    public final String getHierarchy() {
        return hierarchy;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHierarchy();
    }

    protected abstract void setHierarchy();
}
