/*
 * Keeps a process-wide list of weak references to dialogs that have been shown, so any code can
 * close them all with dismissAll without keeping them alive. Entries whose dialog has been garbage
 * collected are pruned as the list is used.
 */
package com.welterel.shufoo.android.logic;

import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** ダイアログロジック. */
public class DialogLogic {
    /** リファレンス. */
    private static ArrayList<WeakReference<Dialog>> sRefList;

    static {
        sRefList = new ArrayList<WeakReference<Dialog>>();
    }

    /**
     * 参照を追加.
     *
     * @param dialog ダイアログ
     */
    public static void addReference(Dialog dialog) {
        sRefList.add(new WeakReference<Dialog>(dialog));
        refreshReference();
    }

    /**
     * 参照をリフレッシュ.
     */
    public static void refreshReference() {
        // Walks backwards so removing an entry by index doesn't skip the entry after it.
        for(int cnt = sRefList.size() - 1; 0 <= cnt; cnt--) {
            Dialog d = sRefList.get(cnt).get();
            if (d == null) {
                sRefList.remove(cnt);
            }
        }
    }

    /** ダイアログを全閉じ. */
    public static void dismissAll() {
        for(int cnt = sRefList.size() - 1; 0 <= cnt; cnt--) {
            Dialog d = sRefList.get(cnt).get();
            if (d == null) {
                sRefList.remove(cnt);
            } else {
                // Only dialogs still on screen are dismissed; their entries stay until collected.
                if (d.isShowing()) {
                    d.dismiss();
                }
            }
        }
    }
}
