/*
 * Screen for adding shopping memos by typing or by tapping a suggested row. Each text change
 * rebuilds the list: an empty query shows the saved history, and any other query that passes the
 * suggest check shows matches from the item master table. Confirming with Enter or tapping a row
 * runs addMemo, which inserts the chosen memos and their log rows, moves them to the front of the
 * history, broadcasts an Intent, and pops the back stack. The history is kept as one comma-joined
 * string in local storage, with at most ten entries, newest first.
 */
package com.welterel.shufoo.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.impl.M_ShoppingMemoItemImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoItemForm;
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoMasterEntity;
import com.welterel.shufoo.android.helper.SearchHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.util.ModelUtil;
import com.welterel.shufoo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * キーボード入力でメモを追加するための画面です。
 */
public class AddFreewordMemoFragment extends ShufooBaseFragment implements View.OnClickListener {
    private interface KEY {
        /**
         * Storage key for the comma-joined history string; it is read in setHistory and written in
         * saveHistory.
         */
        String HISTORY = AddFreewordMemoFragment.class.getSimpleName() + "_history_";
    }
    /**
     * Maximum number of characters the edit field accepts; the limit-over dialog also formats its
     * message with this value.
     */
    private static final int EDIT_LENGTH_FILTER = 50;
    /**
     * Section id for typed text and master-table matches; addMemo fills entities only for this id
     * or SECTION_RECOMMEND.
     */
    private static final int SECTION_CANDIDATE = 1;
    /**
     * Section id for rows built from history entries.
     */
    private static final int SECTION_RECOMMEND = 3;
    @Nullable private EditText mMemoSearchEdit;
    /**
     * Rows chosen for adding; cleared on every text change so a choice never carries over to a new
     * list.
     */
    @Nullable private ArrayList<ShoppingMemoItemForm> mSelectedItem = new ArrayList<>();
    @Nullable private ListView mListView;
    @Nullable private ShoppingMemoItemAdapter mAdapter;
    /**
     * History entries with the newest at index 0; saveHistory trims this list to ten entries.
     */
    @Nullable private ArrayList<String> mHistory = new ArrayList<>();
    /**
     * Backing list of the current adapter; createMemoItemList and setHistory replace it with a new
     * list before createItemList binds it.
     */
    @Nullable private ArrayList<ShoppingMemoItemForm> mItemList;

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shopping_memo_item_add, container, false);
        createEditText(view);

        setHistory(view);
        return view;
    }

    /**
     * Rebuilds the history list from storage and shows it. It runs on view creation and after
     * history entries are deleted, so the list always matches what saveHistory last wrote.
     */
    private void setHistory(View rootView) {
        // ローカルに保持した履歴を読み込む
        String historyString = ModelUtil.readString(getActivity(), KEY.HISTORY, "");
        // Entries are split on raw commas, and commas inside an entry come back from the "%2C"
        // form that saveHistory writes. Example: "milk,a%2Cb" gives milk and "a,b". An empty
        // stored string yields one empty piece, which the isEmpty check skips.
        String[] historyArray = historyString.split(",");
        mHistory.clear();
        for (String item : historyArray) {
            if (!TextUtils.isEmpty(item)) mHistory.add(item.replaceAll("%2C", ","));
        }
        mItemList = stringsToItemList(mHistory);
        createItemList(true, rootView);
    }

    @NonNull
    private ArrayList<ShoppingMemoItemForm> stringsToItemList(@NonNull ArrayList<String> stringArrayList) {
        ArrayList<ShoppingMemoItemForm> list = new ArrayList<>(stringArrayList.size());
        for (String item : stringArrayList) {
            ShoppingMemoItemForm memoItemForm = new ShoppingMemoItemForm();
            memoItemForm.setSectionId(SECTION_RECOMMEND);
            memoItemForm.setMemoData(item);
            memoItemForm.setMemoId(createMemoId());
            list.add(memoItemForm);
        }
        return list;
    }

    /**
     * キーボードを閉じる。
     */
    private void closeSoftKeyBoard() {
        // Called from key, tap and delete-button handlers, so mMemoSearchEdit must already be
        // bound by createEditText.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMemoSearchEdit.getWindowToken(), 0);
    }

    @Nullable
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

        // Only the ACTION_DOWN event of Enter adds a memo, so one key press adds once. Returning
        // true consumes it; other keys return false and reach the field normally.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // エンターキーに反応する
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                closeSoftKeyBoard();
                addMemo();
                return true;
            }
            return false;
        }
    };

    /**
     * EditTextオブジェクトを生成する。
     */
    private void createEditText(View rootView) {
        // EditText
        mMemoSearchEdit = (EditText) rootView.findViewById(R.id.memoItemEdit);
        mMemoSearchEdit.setOnKeyListener(mOnKeyListener);
        mMemoSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no op
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = StringUtils.trim(s.toString());
                // サジェストを表示すべきでない場合は終了する
                if (!SearchHelper.isCorrectQueryBySuggest(query)) {
                    removeListView();
                    return;
                }

                // キーボード入力制御(予測変換の制御)
                Object[] obj = s.getSpans(0, s.length(), Object.class);

                // 予測変換中以外
                boolean isAnim = true;
                if (obj != null) {
                    for (Object object : obj) {
                        if (object instanceof UnderlineSpan) {
                            isAnim = false;
                            break;
                        }
                    }
                }

                // 前回タップ状態の初期化
                mSelectedItem.clear();

                // メモ候補リスト生成
                createMemoItemList(query);
                // リストにバインド
                createItemList(isAnim, getView());
            }
        });
        mMemoSearchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(EDIT_LENGTH_FILTER)});

        // 文字削除ボタン
        ImageView imageView = (ImageView) rootView.findViewById(R.id.memoItemEditDel);
        imageView.setOnClickListener(this);
    }

    /**
     * メモ候補リストを創り出す。
     *
     * @param query 検索語
     */
    private void createMemoItemList(@Nullable String query) {
        mItemList = new ArrayList<>();
        // 文字が未入力
        if (TextUtils.isEmpty(query)) {
            if (mHistory != null) {
                // リストにセット
                mItemList = stringsToItemList(mHistory);
            }
        } else {
            // リスト取得
            ArrayList<ShoppingMemoMasterEntity> shoppingMemoList = selectShoppingMemoItemMst(query);

            // リストが0件なら終了
            if (shoppingMemoList.size() == 0) return;

            for (ShoppingMemoMasterEntity master : shoppingMemoList) {
                ShoppingMemoItemForm memoItemForm = new ShoppingMemoItemForm();
                memoItemForm.setSectionId(SECTION_CANDIDATE);
                memoItemForm.setMemoData(master.getItemName());

                mItemList.add(memoItemForm);
            }
        }
    }

    /**
     * Replaces the adapter and sets the footer by input state. With text present, the
     * delete-history footer is removed through the HeaderViewListAdapter that ListView wraps
     * around an adapter once a footer exists. With no text, the footer is added only when none
     * exists yet and the history is not empty.
     */
    private void createItemList(boolean isAnim, @NonNull View rootView) {

        // リスト削除
        removeListView();

        // リストにバインド
        mAdapter = new ShoppingMemoItemAdapter(getContext(), R.layout.view_memo_add_list_item, mItemList, isAnim);
        mListView = (ListView) rootView.findViewById(R.id.memoItemListView);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(rootView.findViewById(R.id.memoItemEmpty));
        if (mMemoSearchEdit.getText().length() != 0) {
            ListAdapter la = mListView.getAdapter();
            if (la instanceof HeaderViewListAdapter) {
                ((HeaderViewListAdapter) la).removeFooter(rootView.findViewById(R.id.deleteHistoryButton));
            }
        } else {
            if (mListView.getFooterViewsCount() == 0 && mHistory.size() != 0) {
                // rootView now refers to the inflated footer, and the footer's button routes
                // clicks to onClick.
                rootView = View.inflate(getActivity(), R.layout.view_delete_history_button, null);
                rootView.findViewById(R.id.deleteHistoryButton).setOnClickListener(this);
                mListView.addFooterView(rootView);
            }
        }
    }

    /**
     * リスト削除
     */
    private void removeListView() {
        if (mAdapter != null) mAdapter.clear();
        if (mListView != null) mListView.removeAllViewsInLayout();
    }

    /**
     * メモ追加
     */
    private void addMemo() {
        if (mSelectedItem.size() == 0) {
            // 入力された文字列を取得する
            String inputText = mMemoSearchEdit.getText().toString();

            // 入力がある場合のみ追加する
            if (!TextUtils.isEmpty(inputText)) {
                // メモ発生制限
                if (!checkShoppingMemoCount()) {
                    // 上限に達したのでダイアログを表示する
                    showShoppingMemoDialog();
                    return;
                }

                // リストに追加する
                ShoppingMemoItemForm memoItemForm = new ShoppingMemoItemForm();
                memoItemForm.setSectionId(SECTION_CANDIDATE);
                memoItemForm.setMemoData(inputText);

                mSelectedItem.add(memoItemForm);
            }
        }

        // 選択がある場合
        if (mSelectedItem.size() != 0) {

            // One entity per selected row. Rows of other sections stay default entities and are
            // still added to the list and logged.
            ArrayList<ShoppingMemoEntity> entityList = new ArrayList<>(mSelectedItem.size());
            for (ShoppingMemoItemForm memoItemForm : mSelectedItem) {

                ShoppingMemoEntity entity = new ShoppingMemoEntity();
                // 検索候補・レコメンドの場合

                if (SECTION_CANDIDATE == memoItemForm.getSectionId()
                        || SECTION_RECOMMEND == memoItemForm.getSectionId()) {
                    // History rows reuse the ID made in stringsToItemList; candidates and typed
                    // text get a new one here.
                    entity.setMemoId(TextUtils.isEmpty(memoItemForm.getMemoId()) ? createMemoId() : memoItemForm.getMemoId());
                    entity.setFavoriteId(memoItemForm.getFavoriteId());
                    entity.setMemoData(memoItemForm.getMemoData());
                    entity.setSectionId(memoItemForm.getSectionId());
                    entity.setStatus("N");
                }
                entityList.add(entity);
                deliverSiteCatalystLogAction(entity.getMemoData());
            }
            insertShoppingMemoTbl(entityList);

        }
        // 履歴を更新する
        for (int i = mSelectedItem.size() - 1; i >= 0; i--) {
            ShoppingMemoItemForm itemForm = mSelectedItem.get(i);
            String data = itemForm.getMemoData();
            for (String history : mHistory) {
                if (history.equals(data)) {
                    mHistory.remove(history);
                    break;
                }
            }
            mHistory.add(0, data);
        }
        saveHistory();

        // The broadcast action is this class's simple name, so any receiver registered for that
        // string learns that memos changed.
        getActivity().sendBroadcast(new Intent(getClass().getSimpleName()));

        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Writes the history as entries joined by commas, each inner comma stored as "%2C". Example:
     * [milk, "a,b"] becomes "milk,a%2Cb," and then "milk,a%2Cb" after the trailing comma is
     * dropped. An empty history saves "". Entries beyond the tenth are removed first, so the
     * oldest ones are lost.
     */
    private void saveHistory() {
        StringBuilder sb = new StringBuilder();

        // 履歴は最大10件まで保持する
        while (mHistory.size() > 10) mHistory.remove(10);

        for (String history : mHistory) {
            sb.append(history.replace(",", "%2C")).append(",");
        }
        if (sb.length() > 1) sb.deleteCharAt(sb.length() - 1);

        // 履歴をローカルに保持する
        ModelUtil.saveString(getActivity(), KEY.HISTORY, sb.toString());
    }

    /**
     * お買い物メモのメモ数をチェックする。
     *
     * @return 制限内であればtrue
     */
    private boolean checkShoppingMemoCount() {
        // Returns true only while stored memos plus current selections stay below 50. Example: 49
        // stored and 0 selected gives 50 > 49, true. 49 stored and 1 selected gives 50 > 50,
        // false.
        int SHOPPING_MEMO_MAX = 50;
        return SHOPPING_MEMO_MAX > (int) new T_ShoppingMemoImpl().count() + mSelectedItem.size();
    }

    // お買い物メモ件数制限オーバダイアログを表示します。
    private void showShoppingMemoDialog() {

        DialogFragment dialog = new ShoppingMemoLimitOverDialogFragment();
        // The dialog is shown with the child fragment manager, so it belongs to this fragment.
        dialog.show(getChildFragmentManager(), getClass().getSimpleName());
    }

    /**
     * お買い物メモテーブルにインサートする。
     *
     * @param entityList エンティティリスト
     * @return インサートした件数
     */
    private int insertShoppingMemoTbl(ArrayList<ShoppingMemoEntity> entityList) {
        // Returns the insert count. Log rows are written only when that count is above zero, and
        // then one log row is written for each entity passed in.
        int ret;
        // お買い物メモへ登録
        T_ShoppingMemoImpl impl = new T_ShoppingMemoImpl();
        ret = impl.insert(entityList);
        if (ret > 0) {
            ArrayList<ShoppingMemoLogEntity> shoppingMemoLogList = new ArrayList<>();

            for (ShoppingMemoEntity shoppingMemoEntity : entityList) {
                ShoppingMemoLogEntity entity = new ShoppingMemoLogEntity();

                // Each log row is type 1 with its base ID equal to the memo ID, so the log entry
                // points back to the memo just inserted.
                entity.setType(1);
                entity.setMemoId(shoppingMemoEntity.getMemoId());
                entity.setBaseId(shoppingMemoEntity.getMemoId());
                entity.setMemoData(shoppingMemoEntity.getMemoData());
                entity.setStatus("N");
                entity.setDate();
                shoppingMemoLogList.add(entity);
            }
            T_ShoppingMemoLogImpl logImpl = new T_ShoppingMemoLogImpl();
            logImpl.insert(shoppingMemoLogList);
        }

        return ret;
    }

    /**
     * メモIDを生成する。
     *
     * @return メモID
     */
    private String createMemoId() {
        // IDs come from the shopping memo table's own generator.
        T_ShoppingMemoImpl impl = new T_ShoppingMemoImpl();
        String memoId = impl.createMemoId();

        return memoId;
    }

    /**
     * 商品のデータベース情報を取得する。
     *
     * @param key 取得文字
     * @return マスターエンティティ
     */
    @NonNull
    private ArrayList<ShoppingMemoMasterEntity> selectShoppingMemoItemMst(@NonNull String key) {

        // Master-table lookup by the typed key. Callers read size() on the result, so it is
        // expected to be non-null.
        M_ShoppingMemoItemImpl impl = new M_ShoppingMemoItemImpl();

        return impl.select(getContext(), key);
    }


    /**
     * 文字削除・履歴削除ボタンのクリック処理
     */
    @Override
    public void onClick(View v) {
        // The delete-history footer button wipes every history entry, saves the empty string and
        // redraws the empty list. The clear button clears the text or closes the screen.
        switch (v.getId()) {
            case R.id.deleteHistoryButton:
                mHistory.clear();
                saveHistory();
                setHistory(getView());
                break;

            case R.id.memoItemEditDel:
                clearOrFinish();
                break;
        }
    }

    private void clearOrFinish() {
        // A first tap on the clear button empties the field, and afterTextChanged then rebuilds
        // the list for empty input. A tap on an already empty field hides the keyboard and leaves
        // the screen.
        if (mMemoSearchEdit.getText().length() == 0) {
            // キーボードを閉じる
            closeSoftKeyBoard();

            // 戻る
            getFragmentManager().popBackStackImmediate();
        } else {
            // EditText削除
            mMemoSearchEdit.getText().clear();
        }
    }


    // ======================================================
    // リストクラス
    // ======================================================

    private class ShoppingMemoItemAdapter extends ArrayAdapter<ShoppingMemoItemForm> {
        /**
         * Inflater used for rows that have no recycled view.
         */
        private LayoutInflater mFactory;
        private int mItemLayoutResource;
        /**
         * Set once per adapter by createItemList; when true, each bound row fades in.
         */
        private boolean mAnimStatus;

        ShoppingMemoItemAdapter(Context context, int textViewResourceId, List<ShoppingMemoItemForm> objects, boolean animStatus) {
            super(context, textViewResourceId, objects);
            mFactory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemLayoutResource = textViewResourceId;
            mAnimStatus = animStatus;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mFactory.inflate(mItemLayoutResource, null);
            }

            convertView.findViewById(R.id.memoDivider).setVisibility(View.GONE);

            final ShoppingMemoItemForm item = getItem(position);

            // メモ名
            UiHelper.safeSetText(convertView, R.id.memoItemNameTv, item.getMemoData());

            // Selected rows get a light highlight; all others are reset to white, because a
            // recycled view may still carry an old color.
            if (mSelectedItem.contains(item)) {
                convertView.setBackgroundColor(Color.parseColor("#DAF2EC"));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }

            // タップ処理
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a selected row deselects it. Tapping any other row adds it right
                    // away through addMemo if the limit check passes, which leaves the screen, so
                    // at most one row is selected by tapping before the screen closes.
                    closeSoftKeyBoard();

                    //メモ追加
                    if (mSelectedItem.contains(item)) {
                        mSelectedItem.remove(item);
                        v.setBackgroundColor(Color.WHITE);
                    } else {
                        // メモ発生制限
                        if (checkShoppingMemoCount()) {
                            mSelectedItem.add(item);
                            addMemo();
                        } else {
                            // 上限に達したのでダイアログを表示する
                            showShoppingMemoDialog();
                        }
                    }
                }
            });

            if (mAnimStatus) {
                convertView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cel_alpha_anim));
            } else {
                convertView.clearAnimation();
            }

            // 履歴削除ボタン
            if (mMemoSearchEdit.getText().length() != 0) {
                convertView.findViewById(R.id.memoHistoryDeleteButton).setVisibility(View.GONE);
                return convertView;
            }
            final View itemView = convertView;
            convertView.findViewById(R.id.memoHistoryDeleteButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The entry to delete is found by the row's visible text, not by position, so
                    // the right entry is removed even if the view was recycled.
                    String key = ((TextView) itemView.findViewById(R.id.memoItemNameTv)).getText().toString();
                    if (mHistory.contains(key)) {
                        mHistory.remove(key);
                        saveHistory();
                        setHistory(AddFreewordMemoFragment.this.getView());
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * お買い物メモ件数制限オーバ時に表示するダイアログです。
     */
    public static class ShoppingMemoLimitOverDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message format string receives EDIT_LENGTH_FILTER (50), and the one button only
            // dismisses the dialog.
            builder.setMessage(String.format(getResources().getString(R.string.dialog_message_memo_add_over), EDIT_LENGTH_FILTER))
                    .setNegativeButton(getResources().getString(R.string.dialog_positive_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OKを押下した際に静かに消えるようにします。何も処理を記述しません。
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * サイトカタリストログアクションを送信
     *
     * @param keyword キーワード
     */
    private void deliverSiteCatalystLogAction(final String keyword) {
        // SiteCatalystのログを送信

        Hashtable<String, Object> data = new Hashtable<>();

        // イベントをセット
        data.put("events", "event18");

        // 追加したメモをセット
        data.put("prop25", keyword);
        // The event, prop25 memo text and eVar25 value are passed to Common.trackLinkCustom
        // unchanged; one call is made for each added memo.
        data.put("eVar25", "D=c25");

        // ログアクション送信
        Common.trackLinkCustom(null, "o", "メモ追加", data);
    }

    @Override
    public void onResume() {
        // Each time the screen comes back, a page view is sent and the keyboard is shown on the
        // memo field.
        super.onResume();
        deliverSiteCatalystLogPage();
        UiHelper.showSoftwareKeyboard(getContext(), getView(), R.id.memoItemEdit);
    }

    /**
     * サイトカタリストログページを送信。
     */
    private void deliverSiteCatalystLogPage() {
        // SiteCatalystのログを送信
        Common.trackPageName("アイテムを追加", "マイページ");
    }
}
