/*
 * A shopping-memo row that shows the memo text and gives subclasses helpers to set or clear an
 * icon on an ImageView.
 */
package com.welterel.shufoo.android.viewparts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.entities.ShoppingMemoItemForm;

/**
 * お買い物メモ項目クラス
 *  お買い物メモ一覧やお買い物メモ詳細の項目表示に使用する
 *  お買い物メモ候補等で画像が表示される場所もココで対応
 */
public class ShoppingMemoItemCell extends LinearLayout {

    private TextView mItemNameTv;

    public ShoppingMemoItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up once after inflation; bindView depends on it being set.
        mItemNameTv = findViewById(R.id.memoItemNameTv);
    }

    public void bindView(ShoppingMemoItemForm shoppingMemoItemForm) {
        mItemNameTv.setText(shoppingMemoItemForm.getMemoData());
    }

    /**
     * Works on whatever ImageView is passed in rather than one held by this row, and gives it the
     * fixed add-search icon.
     */
    protected void setCandidatImage(ImageView imageView) {
        imageView.setImageBitmap(null);
        imageView.setImageResource(R.drawable.memo_add_search);
    }

    protected void clearIconImage(ImageView imageView) {
        imageView.setImageBitmap(null);
    }

}
