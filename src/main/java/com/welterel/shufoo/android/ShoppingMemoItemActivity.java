/*
 * Screen for adding items to the shopping memo. The user picks rows from a list or types text,
 * then saves them as memos, with a limit on how many memos can exist. When the search field is
 * empty, the list shows stored favorites, or CSV recommendations fetched from the API if no
 * favorite exists yet; typed text instead searches the item master. Row taps collect entries in
 * mSelectedItem, which the save button's state, the count limit and addMemo all read. Closing by
 * save, the close icon or the back key applies the queued favorite changes, then finishes with a
 * slide-down transition.
 */
package com.welterel.shufoo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welterel.shufoo.android.api.APIMetaCSV;
import com.welterel.shufoo.android.dao.T_ShoppingMemoFavoriteDao;
import com.welterel.shufoo.android.dao.impl.M_ShoppingMemoItemImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoFavoriteImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoFavoriteEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoItemForm;
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoMasterEntity;
import com.welterel.shufoo.android.fragments.ShoppingMemoTopFragment;
import com.welterel.shufoo.android.viewparts.ShoppingMemoItemCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener for the field-clear icon, the save button and the
 * title-bar close icon; list rows get their own listeners from the inner adapter.
 */
public class ShoppingMemoItemActivity extends ShufooBaseActivity implements View.OnClickListener {

    /**
     * It is a public static nested class so the fragment manager can recreate it after a
     * configuration change. It shows the memo-limit message with a single dismiss button.
     */
    public static class ShoppingMemoLimitOverDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // EDIT_LENGTH_FILTER (50) is filled into the message as the memo limit, the same
            // number checkShoppingMemoCount tests against.
            builder.setMessage(
                    String.format(getResources().getString(R.string.dialog_message_memo_add_over), EDIT_LENGTH_FILTER))
                    .setNegativeButton(getResources().getString(R.string.dialog_positive_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // ok
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Raw CSV strings from the API, kept so that clearing the search field can rebuild the
     * recommendation rows without another API call; null until the API calls back.
     */
    private ArrayList<String> mRecommends;
    /**
     * Rows currently shown. It is replaced by createMemoItemList or callCSV before each
     * createItemList call and handed to the adapter as its backing list.
     */
    private ArrayList<ShoppingMemoItemForm> mItemList;
    private ShoppingMemoItemAdapter mAdapter;

    /**
     * Section ids stored on each row. They pick the header text, and the adapter uses them to
     * refuse selection of the no-candidate row and to turn on animation for favorites.
     */
    private static final int SECTION_CANDIDATE_ZERO = 0;
    private static final int SECTION_CANDIDATE = 1;
    private static final int SECTION_FAVORITE = 2;
    private static final int SECTION_RECOMMEND = 3;

    private ImageView mMemoItemAdd;
    private ListView mListView;
    private EditText mMemoSearchEdit;
    private ImageView mEditDeleteBtn;

    /**
     * This one value caps both the characters typed in the search field and the number of memos
     * that may exist after a save.
     */
    private static final int EDIT_LENGTH_FILTER = 50;

    /*
     * お気に入り追加/削除を予約
     */
    private Map<String, ShoppingMemoItemForm> mFavDeleteItem = new HashMap<String, ShoppingMemoItemForm>();
    /**
     * Both maps are keyed by string and hold favorite removals and additions. checkFavoriteItems
     * applies them to the database only when the screen closes, removals first.
     */
    private Map<String, ShoppingMemoItemForm> mFavAddItem = new HashMap<String, ShoppingMemoItemForm>();
    /*
     * キーボードEnter押下時
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the key-down Enter event is consumed, so Enter closes the soft keyboard and
            // puts nothing into the field; every other key event, including Enter's key-up, is
            // left to the default handling.
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                closeSoftKeyBoard();
                return true;
            }
            return false;
        }
    };


    /**
     * Rows the user has tapped, shared by the adapter, the save-button check, the count check and
     * addMemo. Every text change clears it, because the rows it points to are rebuilt.
     */
    private ArrayList<ShoppingMemoItemForm> mSelectedItem = new ArrayList<ShoppingMemoItemForm>();;

    /**
     * The edit text must exist before createSaveButton runs, because checkSaveButton reads its
     * text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_memo_item_add);
        createMemoHeaderLayout();
        createEditText();

        // With no favorites stored, the list is filled only when the CSV API calls back. Otherwise
        // the favorites are listed at once with animation.
        if (selectShoppingMemoFavTbl().size() == 0) {
            // API call
            callCSV();
        } else {
            createMemoItemList("");
            createItemList(true);
        }
        createSaveButton();
    }

    /**
     * Fetches the recommendation CSV asynchronously. The callback turns the strings into recommend
     * rows and shows them; the error argument is not examined.
     */
    private void callCSV() {
        // CSV API
        APIMetaCSV csv = new APIMetaCSV();
        csv.start(new APIMetaCSV.APIMetaCSVListener() {
            @Override
            public void endAPI(final ArrayList<String> api_item_list, Exception e) {
                // here call back.
                mItemList = createCSVItemList(api_item_list);
                // mItemList was already replaced above, so clearing the previous adapter inside
                // createItemList cannot empty the new rows.
                createItemList(true);
                mRecommends = api_item_list;
            }
        });
    }

    /**
     * referenced by callCSV, createMemoItemList.
     * @param list list from csv.
     * @return with memo form data
     */
    private ArrayList<ShoppingMemoItemForm> createCSVItemList(ArrayList<String> list) {
        // Each string becomes a recommend row with a newly generated memo id and favorite id.
        // addMemo keeps an existing memo id, so a recommendation saved as a memo keeps the id made
        // here.
        final ArrayList<ShoppingMemoItemForm> form = new ArrayList<ShoppingMemoItemForm>(list.size());
        for (String date : list) {
            ShoppingMemoItemForm row = new ShoppingMemoItemForm();
            row.setSectionId(SECTION_RECOMMEND);
            row.setMemoData(date);
            row.setMemoId(createMemoId());
            row.setFavoriteId(new T_ShoppingMemoFavoriteImpl().createFavoriteId());
            form.add(row);
        }

        return form;
    }

    /**
     * The back arrow is hidden and the close icon is shown in its place, so this screen is left
     * through the close icon, the back key or the save button.
     */
    private void createMemoHeaderLayout() {
        /* ImageViews */
        ImageView backImage = findViewById(R.id.titleBarBack);
        backImage.setVisibility(View.INVISIBLE);

        /* Titlebar */
        TextView titleBar = findViewById(R.id.titleBarWeb);
        titleBar.setText(getResources().getString(R.string.memoItemTitleStr));
        ImageView closeImage = findViewById(R.id.titleBarClose);
        closeImage.setVisibility(View.VISIBLE);
        closeImage.setOnClickListener(this);
        closeImage.setImageResource(R.drawable.category_post_modal_close_selector);
    }

    /**
     * Hides the soft keyboard that belongs to the search field's window; called on Enter and on
     * every row tap.
     */
    private void closeSoftKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mMemoSearchEdit.getWindowToken(), 0);
    }

    /**
     * Connects the search field: a watcher that rebuilds the list on each edit, the Enter handler,
     * a 50-character length filter, and the clear icon.
     */
    private void createEditText() {
        mMemoSearchEdit = findViewById(R.id.memoItemEdit);
        mMemoSearchEdit.setOnKeyListener(mOnKeyListener);
        mMemoSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An UnderlineSpan marks text the input method is still composing. While it is
                // present the list is still rebuilt, but createItemList gets false and the new
                // rows do not animate.
                Object[] spans = s.getSpans(0, s.length(), Object.class);
                //アンダーラインが引かれているときは、まだ確定していないので、データ更新しない
                boolean wasNoUnderline = true;
                if (spans != null) {
                    for (Object span : spans) {
                        if (span instanceof UnderlineSpan) {
                            wasNoUnderline = false;
                        }
                    }
                }

                // The save button is enabled if the field has text; the selection is cleared only
                // below, so at this moment it still counts.
                checkSaveButton();

                if (!TextUtils.isEmpty(s.toString())) {
                    switchEditDelBtn(true);
                } else {
                    switchEditDelBtn(false);
                }
                //アイテム選択状態リセットし、クリア
                mSelectedItem.clear();
                // For example, typing "mi" searches the master for "mi"; deleting back to "" lists
                // favorites or recommendations again.
                createMemoItemList(s.toString());
                createItemList(wasNoUnderline);
            }
        });
        //入力可能文字数フィルタ設定
        InputFilter[] filtes = new InputFilter[1];
        // Input longer than 50 characters, whether typed or pasted, is cut by the framework filter
        // before the watcher sees it.
        filtes[0] = new InputFilter.LengthFilter(EDIT_LENGTH_FILTER);
        mMemoSearchEdit.setFilters(filtes);

        mEditDeleteBtn = findViewById(R.id.memoItemEditDel);
        mEditDeleteBtn.setOnClickListener(this);
    }

    /**
     * setOnClickListener makes the view clickable, so checkSaveButton has to run after it, or a
     * disabled button would become tappable again.
     */
    private void createSaveButton() {
        mMemoItemAdd = findViewById(R.id.memoItemAdd);
        mMemoItemAdd.setOnClickListener(this);
        checkSaveButton();
    }

    /**
     * Enabled when the field has any text or at least one row is selected; otherwise disabled.
     */
    private void checkSaveButton() {
        if (!TextUtils.isEmpty(mMemoSearchEdit.getText()) || (mSelectedItem != null && mSelectedItem.size() != 0)) {
            switchSaveButtn(true);
        } else {
            switchSaveButtn(false);
        }
    }


    /**
     * ボタン制御.
     * @param isSave booleanB表示ボタン
     */
    private void switchSaveButtn(boolean isSave) {
        // A disabled button gets a translucent white tint and stops taking clicks; enabling it
        // removes the tint.
        if (isSave) {
            mMemoItemAdd.clearColorFilter();
        } else {
            mMemoItemAdd.setColorFilter(0x66FFFFFF);
        }
        mMemoItemAdd.setClickable(isSave);
    }

    /**
     * The clear icon stays in the layout while invisible, so the field's position does not shift
     * when it appears.
     */
    private void switchEditDelBtn(boolean isDel) {
        if (isDel) {
            mEditDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            mEditDeleteBtn.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * list作成
     */
    private void createMemoItemList(String findWord) {

        // The list is always a new object, so the adapter being cleared in removeListView never
        // holds these rows.
        mItemList = new ArrayList<ShoppingMemoItemForm>();

        // 一覧を作成する(fav or CSV or マスタ)
        if (TextUtils.isEmpty(findWord)) {
            // お気に入りから”取得”しよう(fav or CSV)

            // favのテーブルがないか
            ArrayList<ShoppingMemoFavoriteEntity> favorites = selectShoppingMemoFavTbl();
            // With no favorites and recommendations not loaded yet, the list stays empty and the
            // empty view is shown.
            if ((favorites == null) || (favorites.size() == 0)){
                // まだお気に入りをしていない時
                if (mRecommends != null) {
                    mItemList = createCSVItemList(mRecommends);
                }
            } else {
                for (ShoppingMemoFavoriteEntity favorite : favorites) {
                    ShoppingMemoItemForm form = new ShoppingMemoItemForm();
                    form.setSectionId(SECTION_FAVORITE);
                    form.setMemoId(favorite.getMemoId());
                    form.setFavoriteId(favorite.getFavoriteId());
                    form.setMemoData(favorite.getFavoriteData());
                    mItemList.add(form);
                }
            }

        } else {
            // データマスタから”検索”しよう
            ArrayList<ShoppingMemoMasterEntity> masters = selectShoppingMemoItemMst(findWord);
            // A search with no hits produces a single row with only a section id and no memo data.
            // The adapter refuses to select it, and its section id selects the candidate header.
            if ((masters == null) || (masters.size() == 0)) {
                // 候補がない場合は候補なし用を出す
                ShoppingMemoItemForm form = new ShoppingMemoItemForm();
                form.setSectionId(SECTION_CANDIDATE_ZERO);
                mItemList.add(form);
            } else {
                for (ShoppingMemoMasterEntity master : masters) {
                    ShoppingMemoItemForm form = new ShoppingMemoItemForm();
                    form.setSectionId(SECTION_CANDIDATE);
                    form.setMemoData(master.getItemName());
                    mItemList.add(form);
                }
            }
        }
    }

    /*
     * listview作成 adapter を作って、
     */
    private void createItemList(boolean isAnim) {

        /* リストビュー作成 */
        removeListView(); //clear adapter and listview

        // isAnim is passed on to every row: true plays the fade animation on each cell.
        mAdapter = this.new ShoppingMemoItemAdapter(this, R.layout.shopping_memo_list_item,
                mItemList, isAnim);

        mListView = findViewById(R.id.memoItemListView);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.memoItemEmpty));

        /* ヘッダー作成 */
        createListHeader(SECTION_FAVORITE);
        // The favorite header text is taken first; if there are rows, the header for the first
        // row's section replaces it.
        if (mItemList != null && mItemList.size() != 0) {
            ShoppingMemoItemForm item = mItemList.get(0);
            createListHeader(item.getSectionId());
        }
    }

    /*
     * ListView削除
     */
    private void removeListView() {
        // clear() on an ArrayAdapter empties the list it was built with, here the previous
        // mItemList, which has already been replaced.
        if (mAdapter != null) {
            mAdapter.clear();
        }

        if (mListView != null) {
            mListView.removeAllViewsInLayout();
        }
    }

    /*
     * ヘッダー作成
     */
    private void createListHeader(int headerId) {

        // Chooses the header text for a section id: the two candidate sections share one text,
        // recommend has its own, and favorite or any other id keeps the favorite text.
        Resources r = getResources();
        String headerTxt = r.getString(R.string.memoItemSectionFavoriteStr);
        switch (headerId) {
            case SECTION_CANDIDATE:
            case SECTION_CANDIDATE_ZERO:
                headerTxt = r.getString(R.string.memoItemSectionCandidateStr);
                break;
            case SECTION_RECOMMEND:
                headerTxt = r.getString(R.string.memoItemSectionRecommendStr);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true while stored memos plus selected rows stay under 50. For example, 48 stored + 1
     * selected = 49 returns true; 49 + 1 = 50 returns false.
     */
    private boolean checkShoppingMemoCount() {

        long count = selectShoppingMemoCount();

        int selectCount = mSelectedItem.size();
        count += selectCount;

        if (EDIT_LENGTH_FILTER > count) {
            return true;
        }

        return false;
    }

    /**
     * The fragment manager shows the dialog, so it survives rotation; the tag is this activity's
     * simple class name.
     */
    private void showShoppingMemoDialog() {
        ShoppingMemoLimitOverDialogFragment dialog = new ShoppingMemoLimitOverDialogFragment();
        dialog.show(getSupportFragmentManager(), getClass().getSimpleName());
    }

    private int insertShoppingMemoTbl(ArrayList<ShoppingMemoEntity> memos) {

        // A log row is written only when the insert reports at least one inserted row. Each memo
        // gets one type-1 log with status "N" and its own memo id as both memo and base id.
        int insertMemoCount = new T_ShoppingMemoImpl().insert(memos);
        if (insertMemoCount > 0) {
            ArrayList<ShoppingMemoLogEntity> entities = new ArrayList<ShoppingMemoLogEntity>();
            for (ShoppingMemoEntity memo : memos) {
                ShoppingMemoLogEntity entity = new ShoppingMemoLogEntity();
                entity.setType(1);
                entity.setMemoId(memo.getMemoId());
                entity.setBaseId(memo.getMemoId());
                entity.setMemoData(memo.getMemoData());
                entity.setStatus("N");
                entity.setDate();
                entities.add(entity);
            }
            insertShoppingMemoLogTbl(entities);
        }

        return insertMemoCount;
    }

    /*
     * メモ追加
     *
     * The selected rows become memos; with none selected, the typed text does, within the limit a
     * row tap checks. Returns false when the limit dialog is shown instead.
     */
    private boolean addMemo() {
        // With nothing selected, the typed text becomes the only memo. Selected rows already
        // passed the limit check when they were tapped, so only this path checks here.
        if (mSelectedItem.size() == 0) {
            if (!checkShoppingMemoCount()) {
                showShoppingMemoDialog();
                return false;
            }
            ShoppingMemoItemForm form = new ShoppingMemoItemForm();
            form.setSectionId(SECTION_CANDIDATE);
            form.setMemoData(mMemoSearchEdit.getText().toString());
            mSelectedItem.add(form);
        }

        // Each saved memo also sends one analytics event that carries its text.
        ArrayList<ShoppingMemoEntity> memos = new ArrayList<ShoppingMemoEntity>(mSelectedItem.size());
        for (ShoppingMemoItemForm item : mSelectedItem) {
            ShoppingMemoEntity memo = new ShoppingMemoEntity();
            // Favorite and recommendation rows carry their memo id; candidates and typed text get
            // one here.
            memo.setMemoId(TextUtils.isEmpty(item.getMemoId()) ? createMemoId() : item.getMemoId());
            memo.setFavoriteId(item.getFavoriteId());
            memo.setMemoData(item.getMemoData());
            memo.setStatus("N");
            memos.add(memo);
            deliverSiteCatalystLogAction(memo.getMemoData());
        }
        insertShoppingMemoTbl(memos);
        return true;
    }

    /**
     * Every helper below creates a new DAO instance on each call; no DAO is kept between calls.
     */
    private String createMemoId() {
        return new T_ShoppingMemoImpl().createMemoId();
    }

    private long selectShoppingMemoCount() {
        return new T_ShoppingMemoImpl().count();
    }

    private ShoppingMemoFavoriteEntity selectShoppingMemoFavTbl(String listId) {
        return new T_ShoppingMemoFavoriteImpl().select(listId);
    }

    private ArrayList<ShoppingMemoFavoriteEntity> selectShoppingMemoFavTbl() {
        return new T_ShoppingMemoFavoriteImpl().select();
    }

    /**
     * checkFavoriteItems passes an empty favorite id to detach a memo from a favorite that was
     * just deleted.
     */
    private int updateShoppingMemoTblFavId(String memoId, String favoriteId) {

        return new T_ShoppingMemoImpl().updateFavoriteId(memoId, favoriteId);
    }

    private int deleteShoppingMemoFavTbl(ShoppingMemoItemForm form) {
        // Deleting by favorite id writes a type-2 log with status "D" when a row went away; the
        // log's memo id is the favorite id and its base id is the memo id.
        int deleteCount = new T_ShoppingMemoFavoriteImpl().delete(form.getFavoriteId());
        if (deleteCount > 0) {
            ShoppingMemoLogEntity entity = new ShoppingMemoLogEntity();
            entity.setType(2);
            entity.setMemoId(form.getFavoriteId());
            entity.setBaseId(form.getMemoId());
            entity.setMemoData(form.getMemoData());
            entity.setStatus("D");
            entity.setDate();
            insertShoppingMemoLogTbl(entity);
        }

        return deleteCount;
    }

    private int insertShoppingMemoFavTbl(ShoppingMemoFavoriteEntity form) {
        T_ShoppingMemoFavoriteDao favDao = new T_ShoppingMemoFavoriteImpl();
        int ret = 0;
        long count = favDao.count();
        // The favorite table is capped at 100 rows. At or above 100, a dialog shows the limit and
        // nothing is inserted, so callers get 0.
        if (100 <= count) {
            Resources r = getResources();
            String message =
                    String.format(r.getString(R.string.dialog_message_memo_favorite_add_over), 100);
            new ShoppingMemoTopFragment.ShoppingMemoLimitOverDialogFragment().newInstance(message)
                    .show(getSupportFragmentManager(), getClass().getSimpleName());

            return 0;
        } else {
            // Favorites with the same text are skipped: a lookup by favorite text that returns an
            // entry with a non-empty memo id counts as a duplicate and returns 0.
            ShoppingMemoFavoriteEntity select = favDao.select(form.getFavoriteData());
            if (!TextUtils.isEmpty(select.getMemoId())) {
                return 0;
            }
            ret = favDao.insert(form);
            if (ret > 0) {
                ShoppingMemoLogEntity entity = new ShoppingMemoLogEntity();
                entity.setType(2);
                entity.setMemoId(form.getFavoriteId());
                entity.setBaseId(form.getMemoId());
                entity.setMemoData(form.getFavoriteData());
                entity.setStatus("N");
                entity.setDate();
                insertShoppingMemoLogTbl(entity);
            }

            return ret;
        }
    }

    // 候補を”検索”しよう(mst)
    private ArrayList<ShoppingMemoMasterEntity> selectShoppingMemoItemMst(String searchWord) {
        // The activity is passed as the context the master lookup needs.
        return new M_ShoppingMemoItemImpl().select(this, searchWord);
    }

    private long insertShoppingMemoLogTbl(ShoppingMemoLogEntity form) {
        return new T_ShoppingMemoLogImpl().insert(form);
    }

    private long insertShoppingMemoLogTbl(ArrayList<ShoppingMemoLogEntity> forms) {
        return new T_ShoppingMemoLogImpl().insert(forms);
    }

    @Override
    public void onClick(View v) {

        // Clearing the field's text fires the watcher, which hides the clear icon, clears the
        // selection and lists favorites or recommendations again.
        switch (v.getId()) {

            case R.id.memoItemEditDel:
                mMemoSearchEdit.getText().clear();
                break;
            // Favorite changes are applied and the screen is closed only when addMemo saved
            // something; if the limit dialog appeared, the screen stays open with its selection
            // intact.
            case R.id.memoItemAdd:
                // メモ追加(上限のダイアログを出したときは閉じない)
                if (addMemo()) {
                    // 追加アクション(insert or delete)
                    checkFavoriteItems();

                    // 閉じる
                    activityFinish();
                }
                break;
            // The close icon saves no memo but still applies the queued favorite changes.
            case R.id.titleBarClose:
                // 追加アクション(insert or delete)
                checkFavoriteItems();

                // 閉じる
                activityFinish();
                break;
            default:
                ;
        }
    }

    /*
     * お気に入りの更新
     *
     * mFavDeleteItem, mFavAddItem
     */
    private void checkFavoriteItems() {
        // Removals run before additions, so rows freed here count toward the 100-favorite cap that
        // insertShoppingMemoFavTbl checks. A memo is detached only when its favorite row was
        // actually deleted.
        if (mFavDeleteItem.size() != 0) {
            for (Map.Entry<String, ShoppingMemoItemForm> item : mFavDeleteItem.entrySet()) {
                int resultCount = deleteShoppingMemoFavTbl(item.getValue());
                if (resultCount > 0) {

                    // お気に入り除外
                    updateShoppingMemoTblFavId(item.getValue().getMemoId(), "");
                }
            }
        }

        // Additions that hit the cap or duplicate an existing favorite's text return 0 and are
        // dropped without retry.
        if (mFavAddItem.size() != 0) {
            for (Map.Entry<String, ShoppingMemoItemForm> item : mFavAddItem.entrySet()) {
                ShoppingMemoFavoriteEntity entity = new ShoppingMemoFavoriteEntity();
                entity.setFavoriteId(item.getValue().getFavoriteId());
                entity.setMemoId(item.getValue().getMemoId());
                entity.setFavoriteData(item.getValue().getMemoData());
                insertShoppingMemoFavTbl(entity);
            }
        }
    }

    /*
     * ActivityFinish
     */
    private void activityFinish() {
        finish();
        // The transition override has to come right after finish() to replace the default closing
        // animation with the slide-down pair.
        overridePendingTransition(R.anim.act_slide_out_down_enter, R.anim.act_slide_out_down_exit);
    }

    /*
     * SC トラッキング
     */
    private void deliverSiteCatalystLogPage() {
        // Sends the page-view tracking call for this screen; onResume calls it each time the
        // screen becomes visible.
        Common.trackPageName("アイテムを追加",
                "マイページ");
    }

    /*
     * SC SC属性
     */
    private void deliverSiteCatalystLogAction(String value) {
        // Builds the analytics context data for one added memo, with the memo text as a variable
        // value, and sends it as a custom link event.
        Hashtable<String, Object> contextData = new Hashtable<String, Object>();
        contextData.put("events", "event18");
        contextData.put("eVar25", value);
        contextData.put("prop25", "D=c25");
        Common.trackLinkCustom(null, "o", "メモ追加", contextData);
    }

    /*
     * ハードウェアキーが押下されたときに呼ばれる
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, favorites are applied and finish is called, then the event still goes on to the
        // base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 追加アクション(insert or delete)
                checkFavoriteItems();

                // 閉じる
                activityFinish();
                break;
            default:
                ;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // トラッキング送信
        deliverSiteCatalystLogPage();
    }


    @Override
    protected void onDestroy() {
        // After the base teardown, the root view is handed to Common.cleanupView.
        super.onDestroy();

        // Activity内のViewをすべてRecycle
        Common.cleanupView(findViewById(R.id.memoItemAddRoot));
    }


    // Adapterクラスの定義
    public class ShoppingMemoItemAdapter extends ArrayAdapter<ShoppingMemoItemForm> {

        /**
         * mAnimStatus starts as the isAnim passed in; getView can switch it on, after which it
         * stays on for this adapter.
         */
        private LayoutInflater mFactory;
        private int mItemLayoutResource;
        private boolean mAnimStatus;

        /**
         * The list is stored by ArrayAdapter as given, so clear() on this adapter empties that
         * same list.
         */
        ShoppingMemoItemAdapter(Context context, int itemLayoutResource,
                                List<ShoppingMemoItemForm> list, boolean aniStatus) {

            super(context, itemLayoutResource, list);

            // インスタンス化
            mFactory = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemLayoutResource = itemLayoutResource;
            mAnimStatus = aniStatus;
        }

        /**
         * Cells are ShoppingMemoItemCell views; a recycled convertView is reused and fully
         * rebound, covering divider, data, background, listener and animation, so nothing from an
         * earlier row remains.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            /* Recycle convertView */
            ShoppingMemoItemCell cell;
            if (convertView == null) {
                // 新しくセルを作る
                cell = (ShoppingMemoItemCell) mFactory.inflate(mItemLayoutResource, null);
            } else {
                // 再利用する
                cell = (ShoppingMemoItemCell) convertView;
            }
            // The divider is always hidden for rows from this adapter.
            cell.findViewById(R.id.memoDivider).setVisibility(View.GONE); // show only header list cell.

            /* Set data to itemCell */
            final ShoppingMemoItemForm item = getItem(position);
            cell.bindView(item);
            // Showing a favorite row turns animation on for it and for every row this adapter
            // draws later.
            if (SECTION_FAVORITE == item.getSectionId()) {
                mFavDeleteItem.containsKey(item.getFavoriteId());
                mAnimStatus = true;
            }

            // Background follows membership in mSelectedItem, so a recycled cell does not keep
            // another row's highlight.
            if (mSelectedItem.contains(item)) {
                cell.setBackgroundColor(Color.parseColor("#DAF2EC"));
            } else {
                cell.setBackgroundColor(Color.WHITE);
            }

            // A new listener is bound on every getView, capturing this position's row.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //選択状況を切り替え
                    closeSoftKeyBoard();
                    // Tapping a selected row deselects it without a limit check. Tapping another
                    // row adds it only when it is not the no-candidate row and the count check
                    // passes; otherwise the limit dialog appears.
                    if (mSelectedItem.contains(item)) {
                        mSelectedItem.remove(item);
                        v.setBackgroundColor(Color.WHITE);
                    } else {
                        //候補なしの場合は選択させない
                        if (item.getSectionId() != SECTION_CANDIDATE_ZERO) {
                            //追加可能数判定
                            if (checkShoppingMemoCount()) {
                                // The highlight is set on the tapped view directly, so the list is
                                // not redrawn.
                                mSelectedItem.add(item);
                                v.setBackgroundColor(Color.parseColor("#DAF2EC"));
                            } else {
                                showShoppingMemoDialog();
                            }
                        }
                    }

                    //選択状況に伴って保存ボタンの状態を変えるなど
                    checkSaveButton();

                }
            });

            // clearAnimation stops any fade left on a recycled cell from its previous row.
            if (mAnimStatus) {
                // Add animation.
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.cel_alpha_anim);
                cell.startAnimation(anim);
            } else {
                cell.clearAnimation();
            }

            return cell;
        }
    }
}
