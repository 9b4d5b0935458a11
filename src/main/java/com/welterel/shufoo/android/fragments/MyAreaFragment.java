/*
 * Lets the user choose a home area on a map and register it. The search box feeds two searches
 * through the same free-word API. Suggestions are debounced while the user types and capped at 5.
 * A full search runs on the keyboard's search action, keeps up to 100 results and shows them in a
 * child dialog; picking one moves the camera. The location button, and the first map init when no
 * area is saved, go through the location permission flow and then move to the last known or a
 * freshly fetched position. Errors raise MyAreaDialogFragment, whose buttons come back through
 * onPositiveBtnClick and onNegativeBtnClick keyed by a reason code. The setting button takes the
 * map centre and checks it with a prefecture lookup. MyAreaRenewTask then posts the push
 * registration data in the background, saves the area and closes the screen after a short delay.
 * The static mMyArea carries the chosen point from the click handler into that task.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.FirstTourActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIGetPrefName;
import com.welterel.shufoo.android.api.APIBelralorFreeWord;
import com.welterel.shufoo.android.api.mapper.BelralorFreeWordSearchMapper;
import com.welterel.shufoo.android.api.mapper.MyareaPrefMapper;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.BelralorFreewordResult;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.helper.SearchHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.FavoriteShopPushLogic;
import com.welterel.shufoo.android.logic.LocationLogic;
import com.welterel.shufoo.android.logic.MiniChirashiDeliveryLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageInfoPushLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.StringUtils;
import com.welterel.shufoo.android.viewparts.MyAreaMap;
import com.welterel.shufoo.android.viewparts.adapter.ModalSearchResultRecyclerAdapter;
import com.welterel.shufoo.android.viewparts.adapter.MyAreaSuggestSearchResultRecyclerAdapter;
import com.welterel.shufoo.android.viewparts.adapter.NarrowItem;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class MyAreaFragment extends ShufooBaseFragment implements MyAreaSetSearchResultListDialogFragmentListener {

	private final static String KEY_MAP_VIEW = "mapitan";

    private LocationManager mLocationManager = null;

    private AppCompatImageButton mBackButton;

	/**
	 * Request code for the system location settings screen, which is opened by the negative button
	 * of a DIALOG_REASON_2 dialog; onActivityResult matches it to retry the move to the current
	 * location.
	 */
	private static final int REQUEST_LOCATION_CODE = 1;

	/**
	 * Static, so the chosen point is shared by every instance of this fragment. MyAreaManager
	 * writes it and MyAreaRenewTask reads it on a background thread.
	 */
	private static MyArea mMyArea;
    /**
     * Milliseconds that DelayFinishActivity waits after a successful save before it closes the
     * screen.
     */
    private static final int DELAY = 20;

	private Button mSettingButton;

	/**
	 * Holds the search edit's key listener while the edit has no focus; the focus listener puts it
	 * back when focus returns.
	 */
	private KeyListener mKeyListener;
	private EditText mSearchEdit;
	private View mEditClear;
	private RecyclerView mSearchResultList;
	private RecyclerView mModalSearchResultRecyclerView;
	private RelativeLayout mModalSearchResult;
	private MapView mMapView;
	private MyAreaMap mMap;

    private ProgressDialog mProgressDialog;
    private ModalSearchResultRecyclerAdapter mModalSearchResultRecyclerAdapter;
    private MyAreaSuggestSearchResultRecyclerAdapter mSuggestSearchResultRecyclerAdapter;

    /**
     * Results of the last full search, in the same order as the items shown in the result dialog,
     * so the index reported to onSearchResultItemSelected maps straight into it.
     */
    private List<BelralorFreewordResult> mSearchedList;

    private TextView mCopyRight;

	// タッチの制御を行う。↑のmSettingButton
	private boolean mProhibitClick;

	private MyAreaLogic mMyAreaLogic;
	private MyAreaManager mMyAreaManager;
	private LocationLogic mLocationLogic;

    // 検索実行中を制御フラグ
    private boolean mStopSuggest = false;
    /**
     * True only from the moment a debounced suggestion request fires until its response is
     * handled. Any text change or loss of focus clears it, so a late response is dropped.
     */
    private boolean mSearchRunning = false;

    /**
     * Reason codes stored in the dialog arguments: 1 means no location was obtained (retry calls
     * goCurrentLocation), 2 means the provider is off (opens settings), 3 means the full search
     * failed (retry calls editorSearch).
     */
    private static final int DIALOG_REASON_1 = 1;
    private static final int DIALOG_REASON_2 = 2;
    private static final int DIALOG_REASON_3 = 3;
    DialogFragment dialog;
    /**
     * Query of the suggestion request in flight. A response for a different query is ignored, and
     * afterTextChanged skips a new request while the same text is still pending.
     */
    private String mSearchText;

    private RelativeLayout mRootLayout;

    /**
     * Two handlers because of the two-step flow. onRequestPermissionsResult serves the first
     * non-null one and clears it, so a background request started after the foreground grant is
     * answered through this field.
     */
    private LocationPermissionHandler<MyAreaFragment> mSecondReqLocationPermissionHandler;
    private LocationPermissionHandler<MyAreaFragment> mLocationPermissionHandler;

    @Override
    protected void setHierarchy() {
        // not used
    }

    @Override
    public void setupAppBar(AppBarHandler h) {
        super.setupAppBar(h);
        h.setupNoHeader();
    }

    @Override
	public void onStart() {
		super.onStart();
		// Each lifecycle callback in this group is forwarded to MyAreaMap so the underlying
		// MapView follows the fragment's lifecycle.
		mMap.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mMap.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMap.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMap.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// mLocationLogic is only set when doGoCurrentLocation had to fetch a fresh position, so it
		// can be null here.
		if(mLocationLogic != null) {
			mLocationLogic.removeUpdates();
		}
        // Pausing always hides the suggestion list; it comes back only from a new suggestion
        // response.
        if (View.VISIBLE == mSearchResultList.getVisibility()) {
            mSearchResultList.setVisibility(View.GONE);
        }
        mMap.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMap.onLowMemory();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen re-enables the setting button, even if an earlier tap left
		// taps blocked.
		mProhibitClick = false;
		// ↓ソフトキーボードを非表示にする。
        keyboardNonDisp();
        AndroidUtil.checkGoogleApiAndOpenErrorDialog(getActivity());
        AnalyticsLogger.sendSettingMyAreaScreenLog(getActivity());
        mMap.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyAreaMap.Companion.createMap(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_myarea, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // The layout listener reads mRootLayout, which is assigned a few lines below; its callback
        // runs on later layout passes, after this method has finished.
        handleKeyboard(view);

		mMapView = (MapView) view.findViewById(R.id.mapView);
		mRootLayout = (RelativeLayout) view.findViewById(R.id.BelralorMapLayout);
		mEditClear = view.findViewById(R.id.clearSearchEdit);
        mMap = new MyAreaMap(mMapView, getActivity());
		mMyAreaLogic = new MyAreaLogic();
		// Null when no area has been saved yet.
		mMyArea = mMyAreaLogic.getMyArea(getActivity());
		mMyAreaManager = new MyAreaManager(getActivity(), mMyAreaLogic);

		mLocationManager = ((LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE));

		mCopyRight = (TextView)view.findViewById(R.id.copyRight);

		view.findViewById(R.id.back).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

		// Both helpers look views up through getView(), which is already set at this point in
		// onViewCreated.
		initHeader();
		initSearchResult();

		// ↓検索エディットの初期化
		initSearchEdit();

		initMyLocationBtn();

		// Must be found before settingButtonValidity, which attaches mMyAreaManager to this
		// button.
		mSettingButton = (Button) view.findViewById(R.id.settingButtonForMyArea);

		// ↓設定ボタンとマップタッチの設定
        settingButtonValidity();
        // The search edit stays disabled from initSearchEdit until the map reports that it is
        // ready. If no area is stored yet, the camera then starts at the current location, which
        // goes through the permission request first.
        mMap.setOnInitEnded(() -> {
        	mSearchEdit.setEnabled(true);
        	if(new MyAreaLogic().getMyArea(getActivity()) == null) {
			    goCurrentLocation();
            }
            // Java lambdas implementing Kotlin Function types must return a value, so Unit
            // callbacks return null.
            return null;
        });
        mMap.setOnGotCopyRight(s -> {
        	mCopyRight.setText(s);
        	return null;
        });
        mMap.setOnDidFailedMapLoad(() -> {
            if(getActivity() == null) {
                return null;
            }
            // Cancel does nothing, and retry asks the map to initialise again.
            Common.showUncancelableRetry(getActivity(), (dialog, which) -> {}, (dialog, which) -> mMap.retryInit());
        	return null;
        });

		// Runs after all map callbacks above are registered.
		mMap.onCreate(savedInstanceState);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one handler receives each result, and the first-step handler is preferred; clearing
        // it sends the next result to the second handler.
        if (null != mLocationPermissionHandler) {
            mLocationPermissionHandler.permissionResult(requestCode, permissions, grantResults);
            mLocationPermissionHandler = null;
        } else if (null != mSecondReqLocationPermissionHandler) {
            mSecondReqLocationPermissionHandler.permissionResult(requestCode, permissions, grantResults);
            mSecondReqLocationPermissionHandler = null;
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_LOCATION_CODE:
			// Back from the location settings screen, the move is retried only if the normal
			// location permission is now granted.
			if (!LocationPermissionHandler.isNormalLocationPermissionGranted(getActivity())) {
				return;
			}
			doGoCurrentLocation();
			break;
		default :
			break;
		}
	}

    private void runLocationPermission(boolean goCurrent) {
        if (getActivity() == null) {
            return;
        }
        // Runs with a permission string once a request has been answered. If normal location is
        // still not granted, that string is shown as a rationale snackbar; otherwise the camera
        // moves when goCurrent is set.
        Function1<? super String, Unit> onResult = (perm) -> {
            // permResult
            if (!LocationPermissionHandler.isNormalLocationPermissionGranted(getActivity())) {
                showRational(perm);
                return null;
            }
            if (goCurrent) {
                doGoCurrentLocation();
            }
            return null;
        };

        Function0<Unit> onGranted = () -> {
            if (goCurrent) {
                doGoCurrentLocation();
            }
            return null;
        };

        // When background location can be requested directly, one request is made. Otherwise the
        // foreground request comes first, and its grant callback runs onGranted and stores the
        // handler for the follow-up background request.
        if (LocationPermissionHandler.canDirectBgLocationRequest(getActivity())) {
            mLocationPermissionHandler = LocationPermissionHandler.requestBgLocationPermission(this, onGranted, onResult);
        } else {
            mLocationPermissionHandler =
                    LocationPermissionHandler.requestBgLocationPermissionAfterFg(this,
                    (its) -> {
                        onGranted.invoke();
                        mSecondReqLocationPermissionHandler = its;
                        return null;
                    },
                    () -> {
                        return null;
                    },
                    onResult);
        }
        // Applies the map rationale text to whichever handler was created above.
        mLocationPermissionHandler.setRationaleMessageResId(R.string.map_perm_rational);
    }

    private void initSearchResult() {
        mSuggestSearchResultRecyclerAdapter = new MyAreaSuggestSearchResultRecyclerAdapter(getActivity()) {
            protected void onItemClicked(TextView textView, BelralorFreewordResult freewordResult) {
            	// mStopSuggest is raised around the programmatic setText so afterTextChanged does
            	// not start a new suggestion for the chosen title.
            	mStopSuggest = true;
                mSearchEdit.setText(textView.getText().toString());
            	mStopSuggest = false;
            	mSearchEdit.clearFocus();  //サジェストリストのキーボードの状態を直すため
                moveCamera(freewordResult.getLatLng().getLatitude(), freewordResult.getLatLng().getLongitude());
            }

            protected boolean onItemTouched(View view, MotionEvent motionEvent) {
            	if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            		// キーボードを閉じる
            		UiHelper.hideSoftwareKeyboard(MyAreaFragment.this.getActivity(), view);
				}
            	// Returning false lets the touch continue to the item's click handling after the
            	// keyboard is hidden.
            	return false;
            }
        };

        mSearchResultList = (RecyclerView) getView().findViewById(R.id.searchResultList);
        mSearchResultList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSearchResultList.setAdapter(mSuggestSearchResultRecyclerAdapter);
    }


    private void initMyLocationBtn() {
    	((ImageView)mRootLayout.findViewById(R.id.myLocationBtn)).setOnClickListener(v -> {
    		// The move needs only the normal permission. When the move has already run, the
    		// follow-up request passes false, so a grant from it never moves the camera a second time.
    		boolean normalGranted = LocationPermissionHandler.isNormalLocationPermissionGranted(getActivity());
    		if (normalGranted) {
			    doGoCurrentLocation();
            }
			// The background permission is requested whenever it is missing. A move already made
			// for normal permission is not repeated, because goCurrent is then false.
			if (!LocationPermissionHandler.isBackgroundLocationPermissionGranted(getActivity())) {
				runLocationPermission(!normalGranted);
			}
    	});
	}

	/**
	 * 検索結果を指定件数で取り出す。先頭が数字の場合は郵便番号を優先する
	 * @param query 検索文字列
	 * @param mapper mapion検索結果
	 * @param limit 件数
	 * @return 取り出した結果
	 */
    private List<BelralorFreewordResult> createBelralorResultMap(String query, BelralorFreeWordSearchMapper mapper, int limit) {
    	// Precondition: query must have at least one character, or substring throws. editorSearch
    	// checks this with its length test. For example, a query starting with "1" takes the
    	// zip-first path, and "station" takes the plain one.
    	if (TextUtils.isDigitsOnly(query.substring(0, 1))) {
            return SearchHelper.processFreeWordAPIDataPrioritizeZip2(mapper, limit);
		} else {
            return SearchHelper.processFreeWordAPIData2(mapper, limit);
		}
	}

    private void initSearchEdit() {
        //Edit内容
        mSearchEdit = (EditText) mRootLayout.findViewById(R.id.searchEdit);
        //禁じにする
        mSearchEdit.setEnabled(false);
        mSearchEdit.setText("");
        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the saved key listener is restored, and the same text is set
                // again so the watcher fires and suggestions reappear even though the text is
                // unchanged.
                if (v.hasFocus()) {
                    // 今はFocusをとっている
                    if (null == mSearchEdit.getKeyListener()) {
                        mSearchEdit.setKeyListener(mKeyListener);
                        // txtSearchの文字が変わらない場合はサジェスト表示されないため
                        mSearchEdit.setText(mSearchEdit.getText());
                    }
                } else {
                    // On losing focus any pending suggestion is invalidated, and the key listener
                    // is removed so no typing reaches the field.
                    mSearchRunning = false;
                    mSearchText = "";
                    // 今まではFocusを取っていた
                    // KeyListener切る。key入力させないため
                    mKeyListener = mSearchEdit.getKeyListener();
                    mSearchEdit.setKeyListener(null);
                    // サジェスト見えるであるのであれば
                    // 消す
                    hideSuggestView();
                    // キーボード消す
                    UiHelper.hideSoftwareKeyboard(getActivity(), v);
                }
            }
        });

        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView pTextView, int pActionId, KeyEvent pEvent) {

                // Only the search action is handled; returning false leaves other actions to their
                // default handling.
                if (pActionId != EditorInfo.IME_ACTION_SEARCH) {
                	return false;
				}

                if (!mSearchEdit.hasFocus()) {
                    return false;
                }
                // キーボード消す
				UiHelper.hideSoftwareKeyboard(getActivity(), pTextView);
				// 処理を行う。
				editorSearch();
				return true;
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			// One timer per watcher. Each change cancels the previous timer, so only the last
			// change within 400 ms is searched; typing "a" then "ab" quickly sends only "ab".
			Timer suggestSearchTimer;
			public void afterTextChanged(Editable afterTextChanged) {
                // サジェスト処理するフラグを切る
                mSearchRunning = false;
                final String q = StringUtils.trim(afterTextChanged.toString());
                if (q.isEmpty()){
                    mEditClear.setVisibility(View.GONE);
                }else {
                    mEditClear.setVisibility(View.VISIBLE);
                }
				// サジェストの文字を設定するためどうし、
				// サジェストスイッチ切るため
				// ユーザ直接にサジェスト後の処理不要
				if (mStopSuggest) {
					return;
				}

				// サジェスト表示不要
				if (!mSearchEdit.hasFocus()) {
					hideSuggestView();
					return;
				}

				if (!SearchHelper.isCorrectQueryBySuggest(q)) {
					hideSuggestView();
					return;
				}

                if (q.equals(mSearchText)) {
                    return;
                }

				if (suggestSearchTimer != null) {
					suggestSearchTimer.cancel();
				}

				suggestSearchTimer = new Timer();
				//サジェスト検索を400ミリ秒後にメインスレッドで実行
				suggestSearchTimer.schedule(new TimerTask() {
	 				@Override
                    public void run() {
						// TimerTask runs on the timer's own thread, so the work is posted to the
						// main looper before it touches views or shared flags.
						new Handler(Looper.getMainLooper()).post(
		                    new Runnable() {
		                         public void run()
		                         {
                                     mSearchRunning = true;
									 suggestSearch(q);
		                         }
	                    });
					}
	 			}, 400);
			}

			public void beforeTextChanged(CharSequence pCharSequence, int pStart,
					int pBefore, int pCount) {
			}

			public void onTextChanged(CharSequence pCharSequence, int pStart,
					int pBefore, int pCount) {

			    // Clearing the text hides the list at once instead of waiting for afterTextChanged
			    // and the timer.
			    if (pCharSequence.length() == 0) {
			        if (mSearchEdit.hasFocus()) {
                        mSearchRunning = false;
                        hideSuggestView();
                    }
                }
			}
		});
        getView().findViewById(R.id.clearSearchEdit).setOnClickListener( v -> {
            if (mSearchEdit != null) {
	            mSearchEdit.setText("");
	            UiHelper.hideSoftwareKeyboard(getActivity(), getView().findViewById(R.id.searchEdit));
            }
        });
    }

    private void hideSuggestView() {
        if (View.VISIBLE == mSearchResultList.getVisibility()) {
            UiHelper.safeSetVisibility(getActivity(), R.id.searchResultList, View.GONE);
        }
    }

    private void visibleSuggestView() {
        UiHelper.safeSetVisibility(getActivity(), R.id.searchResultList, View.VISIBLE);
    }

    private void editorSearch() {
        final String q = StringUtils.trim(mSearchEdit.getText().toString());
        // An empty trimmed query does nothing. This also keeps createBelralorResultMap from
        // calling substring on an empty string.
        if (q.length() == 0) {
            return;
        }

        // 「検索してオーバーレイ開く（モーダル）」
		mProgressDialog = Common.showProgressDialog(getActivity(), mProgressDialog, "検索しています", null);
		// エンターで検索開始
		startAPI(q, 34, new APIBelralorFreeWord.APIBelralorFreeWordCallback() {
			@Override
			public void endAPI(BelralorFreeWordSearchMapper mapper, Exception exception) {
				// The callback can arrive after the fragment is detached; in that case nothing is
				// shown.
				if (getActivity() == null) {
					return;
				}

				mProgressDialog = Common.endProgressDialog(mProgressDialog);

				// Dismisses any result dialog already open so only one result list is ever shown.
				MyAreaSetSearchResultListDialogFragment fragment = MyAreaSetSearchResultListDialogFragment.find(getChildFragmentManager());
				if (fragment != null) {
				    fragment.dismissAllowingStateLoss();
                }

				if (exception != null) {
					// On failure an empty result list is shown, plus an error dialog whose retry
					// button (reason 3) runs editorSearch again.
					MyAreaSetSearchResultListDialogFragment.Companion.show(getResources().getString(R.string.myarea_search_result_title), new ArrayList<>(), getChildFragmentManager());
                    MyAreaDialogFragment fragmentDialog = MyAreaDialogFragment.newInstance();
                    fragmentDialog.setMessage(R.string.error_data);
                    fragmentDialog.setPositiveButton(R.string.button_name_close);
                    fragmentDialog.setNegativeButton(R.string.retry_button_label);
                    fragmentDialog.setReason(DIALOG_REASON_3);
                    // commitAllowingStateLoss, with IllegalStateException caught, keeps a callback
                    // that arrives after state is saved from crashing.
                    try {
                        getChildFragmentManager().beginTransaction().add(fragmentDialog, MyAreaDialogFragment.TAG).commitAllowingStateLoss();
                    } catch (IllegalStateException ignored) {
                    }
					return;
				}

                mSearchEdit.clearFocus();  //サジェストのキーボードの状態を直すため
                // Kept in a field so a later selection index can be resolved; the NarrowItem list
                // below is built in the same order.
                mSearchedList = createBelralorResultMap(q, mapper, 100);

                List<NarrowItem> list = mSearchedList.stream().map(t ->
                        new NarrowItem(t.getIconResId(), t.getTitle(), false)
                ).collect(Collectors.toList());

                MyAreaSetSearchResultListDialogFragment.Companion.show(getResources().getString(R.string.myarea_search_result_title), new ArrayList<>(list), getChildFragmentManager());
			}
		});
	}

    private void suggestSearch(final String q) {
        mSearchText = q;
		// サジェスト
		startAPI(q, 5, new APIBelralorFreeWord.APIBelralorFreeWordCallback() {
			@Override
			public void endAPI(BelralorFreeWordSearchMapper mapper, Exception exception) {
				// サジェスト処理中ではない
				if (!mSearchRunning || !q.equals(mSearchText)) {
					return;
				}

                mSearchRunning = false;
                //再検索を防止のため
                mSearchText = "";
				// The edit may have been emptied while the request was in flight.
				if (mSearchEdit.length() == 0) {
					hideSuggestView();
					return;
				}

				// At most 5 suggestions; an empty result hides the list instead of showing an
				// empty one.
				List<BelralorFreewordResult> searchResult = createBelralorResultMap(q, mapper, 5);
				mSuggestSearchResultRecyclerAdapter.updateSearchResultData(searchResult);

				if (searchResult.isEmpty()) {
					hideSuggestView();
				} else {
					visibleSuggestView();
				}
			}
		});
	}

	/**
	 * Shared by the full and suggestion searches, which differ only in the limit and the callback;
	 * a new API object is made for each request.
	 */
	private void startAPI(final String q, int limit, APIBelralorFreeWord.APIBelralorFreeWordCallback callback) {
		APIBelralorFreeWord api = new APIBelralorFreeWord();
		api.start("YOUR_BELRALOR_APP_ID", q, limit, callback);
    }

	private void initHeader() {
		final View root = getView();

		if (null == root) {
			return;
		}

        mBackButton = (AppCompatImageButton)root.findViewById(R.id.back);
        mBackButton.setImageResource(R.drawable.abc_ic_ab_back_material);
        mBackButton.getDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.myAreaSettingTextBase, null), PorterDuff.Mode.SRC_ATOP);
		// The first-run title is shown only when the host activity was started for result by
		// FirstTourActivity, as isInitSetting checks.
		if (isInitSetting()) {
			root.findViewById(R.id.normalTitle).setVisibility(View.GONE);
			root.findViewById(R.id.firstProcTitle).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.normalTitle).setVisibility(View.VISIBLE);
            root.findViewById(R.id.firstProcTitle).setVisibility(View.GONE);
        }
	}

	private void moveCamera(double latitude, double longitude) {
		mMap.moveCamera(latitude, longitude, null, true);
	}

	private void softkeybordNonDisplay() {
        UiHelper.hideSoftwareKeyboard(getActivity(), mSearchEdit);
    }

    private void keyboardNonDisp() {
        // With no focused view, the window's soft input mode is set to always hidden; otherwise
        // the keyboard is hidden from the search edit.
        if (null == getActivity().getCurrentFocus()) {
            // フォーカスがない場合はソフトキーボードを常に非表示にする
            getActivity().getWindow().
            	setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            // キーを閉じるの処理を追加
            UiHelper.hideSoftwareKeyboard(getActivity(), getView().findViewById(R.id.searchEdit));
        }
    }

    private void settingButtonValidity() {
		try {
            softkeybordNonDisplay();
            mSettingButton.setClickable(true);
            mSettingButton.setOnClickListener(mMyAreaManager);
            // Touching the map hides the keyboard. Returning false leaves the touch to the map's
            // own gesture handling.
            mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    softkeybordNonDisplay();
                    return false;
                }
            });
		} catch (NullPointerException n) {
		}
    }

	private void goCurrentLocation() {
        runLocationPermission(true);
	}

    private void doGoCurrentLocation() {
        // The map's last known location is used first. Only when it is null is a fresh fetch
        // started, and it is kept in mLocationLogic so onPause can remove its updates.
        Location lastKnown = mMap.lastKnownLocation();
        if (null != lastKnown) {
            Logger.debug("moveCamera lastKnown location!");
            moveCamera(lastKnown.getLatitude(), lastKnown.getLongitude());
        } else {
            mLocationLogic = new LocationLogic();
            mLocationLogic.getCurrentLocation(mLocationManager, new LocationLogic.LocationLogicListener() {
                @Override
                public void onLocationResponse(Location location) {
                    // 位置情報が取得できない場合はダイアログ表示
                    if (location == null) {
                        MyAreaDialogFragment fragment = MyAreaDialogFragment.newInstance();
                        fragment.setMessage(R.string.msg_locate_error);
                        fragment.setPositiveButton(R.string.button_name_close);
                        fragment.setNegativeButton(R.string.retry_button_label);
                        fragment.setReason(DIALOG_REASON_1);
                        try {
                            getChildFragmentManager().beginTransaction().add(fragment, MyAreaDialogFragment.TAG).commitAllowingStateLoss();
                        } catch (IllegalStateException ignored) {
                        }
                        return;
                    }

                    moveCamera(location.getLatitude(), location.getLongitude());
                }

                @Override
                public void onLocationProviderNotEnabled() {
                    MyAreaDialogFragment fragment = MyAreaDialogFragment.newInstance();
                    fragment.setMessage(R.string.locate_prompt);
                    fragment.setPositiveButton(R.string.button_name_close);
                    fragment.setNegativeButton(R.string.msg_enable);
                    fragment.setReason(DIALOG_REASON_2);
                    getChildFragmentManager().beginTransaction().add(fragment, MyAreaDialogFragment.TAG).commitAllowingStateLoss();
                }
            });
        }

        softkeybordNonDisplay();
    }

    private void handleKeyboard(View root) {
    	if (root == null) {
    		return;
		}

    	root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            root.getWindowVisibleDisplayFrame(r);

            // heightDiff is the full root height minus the visible frame. For example, 2000 - 1200
            // = 800 is above 500, so both bottom buttons are hidden while the keyboard covers the
            // screen.
            int heightDiff = root.getRootView().getHeight() - (r.bottom - r.top);
            if (heightDiff > 500) { // if more than 500 pixels, its probably a keyboard...
                mRootLayout.findViewById(R.id.settingButtonForMyArea).setVisibility(View.GONE);
                mRootLayout.findViewById(R.id.myLocationBtn).setVisibility(View.GONE);
            } else {
                mRootLayout.findViewById(R.id.settingButtonForMyArea).setVisibility(View.VISIBLE);
                mRootLayout.findViewById(R.id.myLocationBtn).setVisibility(View.VISIBLE);
            }
        });
	}

	/**
	 * The progress dialog is shown here but dismissed either on the failure path below or by
	 * MyAreaRenewTask. A failed, null, error or isNotJapan lookup goes to the retry dialog instead
	 * of saving.
	 */
	private void confirmAddress(final Context context, double latitude, double longitude) {
		final ProgressDialog progressDialog = Common.createProgressDialog(context);
		progressDialog.setMessage("設定中です");
		progressDialog.show();

		new APIGetPrefName().call(latitude, longitude, (e, data) -> {
			if (e != null || data == null || data.isError() || data.isNotJapan()) {
				Common.dismissProgressDialog(progressDialog);
				showRetry(context, latitude, longitude);
				return null;
			}
			new MyAreaRenewTask(context, progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return null;
		});
	}

	private void showRetry(final Context context, final double lat, final double lng) {
		// Taps are re-enabled at once, so the user can move the map and press the setting button
		// again instead of retrying.
		mProhibitClick = false;
		Common.showRetry(context, "設定できませんでした", false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmAddress(context, lat, lng);
            }
        });
	}

	/**
	 * 初期設定として開かれたかどうか
	 * @return T:初期位置の設定
	 *         F:通常の設定
	 */
	private boolean isInitSetting() {
		// 今位置をOpenするクラス
		ComponentName componentName = getActivity().getCallingActivity();

		// 今位置をOpenするクラス空かどうか
		if (null == componentName) {
			return false;
		}

		// 今位置をOpenするクラス情報
		String className = componentName.getClassName();

		// 開始している画面は初期起動画面かどうか
		if (FirstTourActivity.class.getName().equals(className)) {
			return true;
		}

		// その他の場合
		return false;
	}

	/**
	 * ダイアログ表示後のNegativeボタン押下イベント処理
	 * @param dialog
	 * @param which
	 * @param reason
	 */
	private void onNegativeBtnClick(DialogInterface dialog, int which, int reason) {
		// The negative button is the retry or action button for each reason.
		switch (reason) {
		case DIALOG_REASON_1:
			goCurrentLocation();
			break;
		case DIALOG_REASON_2:
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_CODE);
			break;
        case DIALOG_REASON_3:
            editorSearch();
            break;

		default:
			break;
		}
	}

	/**
	 * ダイアログ表示後のPositiveボタン押下イベント処理
	 * @param dialog
	 * @param which
	 * @param reason
	 */
	private void onPositiveBtnClick(DialogInterface dialog, int which, int reason) {
		// For every known reason the positive button only closes the dialog.
		switch (reason) {
		case DIALOG_REASON_1:
		case DIALOG_REASON_2:
        case DIALOG_REASON_3:
			dialog.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Click handler for the setting button. It turns the current map centre into mMyArea and
	 * starts the address check and registration.
	 */
	private class MyAreaManager implements View.OnClickListener {

		private Context context;
		private MyAreaLogic myAreaLogic;

		MyAreaManager(Context context, MyAreaLogic myAreaLogic) {
			this.context = context;
			this.myAreaLogic = myAreaLogic;
		}

		@Override
		public void onClick(View v) {
            final int conCode = AndroidUtil.getGooglePlayServicesAvailableCode(getActivity());
            // When Google Play services are unavailable, an error dialog is shown and nothing is
            // saved.
            if (AndroidUtil.isNotGooglePlayServicesAvailable(conCode)) {
                AndroidUtil.showGoogleApiErrorDialog(getActivity(), conCode, 3);
                return;
            }

        	// Blocks repeat taps until onResume, showRetry or a failed MyAreaRenewTask clears the
        	// flag again.
        	if(mProhibitClick) {
        		return;
        	}

        	mProhibitClick = true;

            // The chosen point is the map's current centre, not the device position.
            final double lat = mMap.getCurrentLatLng().getLatitude();
            final double lon = mMap.getCurrentLatLng().getLongitude();
            // The stored area is reloaded so its other fields are kept and only the coordinates
            // change; a new MyArea is made when none is stored.
            mMyArea = myAreaLogic.getMyArea(context);
            if (mMyArea == null) {
                mMyArea = new MyArea();
            }
            mMyArea.setLat(lat);
            mMyArea.setLng(lon);
            confirmAddress(context, lat, lon);
            // A separate lookup that, on status 1, saves the zip code, prefecture and address for
            // this point; any failure is ignored without a message.
            new APIGetPrefName().call(mMyArea.getLat(), mMyArea.getLng(), new Function2<Exception, MyareaPrefMapper, Unit>() {
                @Override
                public Unit invoke(Exception e, MyareaPrefMapper data) {
                    if (e != null || data == null || data.status != 1) {
                        return null;
                    }
                    // まいえりあから、住所を保存
                    Common.saveMyAreaAddress(context, data.zipcode, data.prefName, data.address);
                    return null;
                }
            });
        }
	}

    /**
     * Background registration. doInBackground returns the exception it caught, or null on success,
     * and onPostExecute branches on that value on the main thread.
     */
    private class MyAreaRenewTask extends AsyncTask<Void, Void, Exception> {
        private ProgressDialog progressDialog;
        private Context context;

        MyAreaRenewTask(Context context, ProgressDialog progressDialog) {
            this.context = context;
            this.progressDialog = progressDialog;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                String myLat=mMyArea.getLat().toString();
                String myLon = mMyArea.getLng().toString();
                Double lat = Double.valueOf(myLat);
                Double lon = Double.valueOf(myLon);
                // The point sent to the server goes through MapUtil.wgsToTky; mMyArea itself keeps
                // the unconverted coordinates.
                GeoPoint point = MapUtil.wgsToTky(new GeoPoint(lat, lon));
                String strLat = ""+ point.lat;
                String strLon = ""+point.lng;

                //登録ID
                String regId = MyFirebaseMessagingService.getToken(context);
                //バージョン情報
                String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
                //配信時間帯の取得(本日)
                int pushDeliveryType = PushDeliveryTimeDao.getHourTypeToday(context, -2);
                //配信時間帯の取得(翌日)
                int pushDeliveryTypeTomorrow = PushDeliveryTimeDao.getHourTypeTomorrow(context, -2);

                //PHP実行
                PushDeliveryTimeDao.PushParamListForPost params = new PushDeliveryTimeDao.PushParamListForPost();
                params.appVersion = versionName;
                params.registrationID = regId;
                params.lat = strLat;
                params.lng = strLon;
                params.hourTypeToday = -2 == pushDeliveryType ? "" : ""+pushDeliveryType;
                //配信時間帯の取得(翌日)
                params.hourTypeTomorrow = -2 == pushDeliveryTypeTomorrow ? "" : ""+pushDeliveryTypeTomorrow;
                //ﾐﾆﾁﾗｼマイエリア配信設定フラグ
                params.miniMyAreaFlag = MiniChirashiDeliveryLogic.getStringPushMyArea(context);
                //ﾏｲﾌｨｰﾄﾞアイテムお知らせ設定フラグ
                params.miniFavoriteFlag = String.valueOf(FavoriteShopPushLogic.getFavoriteShopPushStatus(context));
                //ﾏｲﾍﾟｰｼﾞお知らせ設定フラグ
                params.infoFlag = ""+MyPageInfoPushLogic.getInfoPushStatus(context);
                //お気に入り店舗とその日別のプッシュタイミング
                params.suid = Common.getSUID(context);
                params.shops = Favorite.getFavoriteShopIDs();
                params.setFavoriteSchedule(FavoriteShopPushLogic.getFavShopDeliveryTimeSchedule(context));

                MyPageLogic myPage = new MyPageLogic(context);
                if(myPage.isLogin()) {
                    params.isLogin = true;
                    params.pntauth = myPage.getPntauthLogin();
                    if(myPage.needAction()) {
                        params.loggingIn = true;
                        params.action = "login";
                    }
                }

                // Reads the stored area before updateMyArea runs, so delAll is set only when no
                // area had been saved yet.
                if (new MyAreaLogic().getMyArea(context) == null) {
                    params.delAll = true;
                }

                // Any status other than 200 is turned into an exception, so the local save below
                // is skipped and onPostExecute offers a retry.
                int code = Common.sendPostRequest("https://push.example/t/app/push/regist_userdata_android.php", params.getList()).getStatusLine().getStatusCode();

                if(HttpURLConnection.HTTP_OK == code) {
                    //正常
                } else {
                    //失敗
                    Log.w("shufoo", ""+code);
                    throw new Exception("通信に失敗しました");
                }

                // The area is saved locally only after the server has accepted it.
                mMyAreaLogic.updateMyArea(context, mMyArea);
                // 設定済みの状態
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // commit writes synchronously, which is acceptable on this background thread. The
                // flag is set and the stored address key is removed in two separate edits.
                prefs.edit().putBoolean("myareaset", true).commit();
                prefs.edit().remove("myareaaddress").commit();
            } catch (Exception e1) {
                e1.printStackTrace();
                return e1;
            }
            return null;
        }

        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);

            // Nothing is shown if the fragment has been detached while the task ran.
            if (getActivity() == null) {
                return;
            }

            Common.dismissProgressDialog(progressDialog);

            if (result != null) {
                // Retry reruns the whole task with the same progress dialog and mMyArea, and taps
                // are re-enabled so the button works again.
                Common.showRetry(context, getString(R.string.error_data), false, (dialog, which) -> new MyAreaRenewTask(context, progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                mProhibitClick = false;
                return;
            }

            MyPageLogic myPage = new MyPageLogic(context);
            if (myPage.isLogin()) {
                // For a logged-in user, local favorites are deleted, and the sync status is set
                // only when that deletion succeeds.
                if (Favorite.deleteAll(context)) {
                    myPage.setFavSyncStatus(true);
                }
            }

            // DelayFinishActivity runs on the Timer's thread after DELAY milliseconds.
            new Timer().schedule(new DelayFinishActivity(), DELAY);
        }
    }


	/**
	 * 設定完了後、少し遅らせて画面を閉じる
	 */
	private class DelayFinishActivity extends TimerTask {

		@Override
		public void run() {
		    if (getActivity() == null) {
		        return;
            }

            // Inside a BaseFragmentActivity only this fragment is popped; no result is set and the
            // activity is not finished.
            if (getActivity() instanceof BaseFragmentActivity) {
                // BaseFragmentActivity上の場合は前の画面に戻るのみ
                getActivity().getSupportFragmentManager().popBackStack();
                return;
            }

			Intent intent = getActivity().getIntent();
			int searchType = intent.getIntExtra("SearchType", 0);

			// For these three SearchType values the caller gets a result intent carrying the
			// navigation flags and the same SearchType; 39 also forwards three extras from the
			// launching intent.
			if (searchType == 20
					|| searchType == 38
					|| searchType == 39) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("poptoroot", true);
				resultIntent.putExtra("movetomyareasearch", true);
				resultIntent.putExtra("SearchType", searchType);

				if (searchType == 39)
				{
					resultIntent.putExtra("Category",
							intent.getStringExtra("Category"));
					resultIntent.putExtra("key_title_",
							intent.getStringExtra("key_title_"));
					resultIntent.putExtra("key_category_name_",
							intent.getStringExtra("key_category_name_"));
				}
				getActivity().setResult(Activity.RESULT_OK, resultIntent);
			}

			// setResult without an intent replaces any result intent set above with plain
			// RESULT_OK.
			if (8 == intent.getIntExtra("Activity", 0)) {
			    getActivity().setResult(Activity.RESULT_OK);
			}


			getActivity().finish();
		}

	}

    /**
     * 「マイエリア設定」画面のダイアログFragment
     *
     */
    public static class MyAreaDialogFragment extends DialogFragment {

        // Fragmentのタグ
        static final String TAG = MyAreaDialogFragment.class.getSimpleName();

        private final static String KEY_TITLE = "key_title";
        private final static String KEY_MESSAGE = "key_message";
        private final static String KEY_POSITIVE_BTN_MESSAGE = "key_positive_btn_message";
        private final static String KEY_NEGATIVE_BTN_MESSAGE = "key_negative_btn_message";
        private final static String KEY_REASON = "key_reason";
        /**
         * Every setter writes into this one bundle and sets it again as the arguments. The
         * fragment is configured this way before the transaction that adds it.
         */
        private Bundle mBundle = new Bundle();

        public MyAreaDialogFragment() {

        }

        public static MyAreaDialogFragment newInstance() {
            return new MyAreaDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle bundle = getArguments();
            // -1 marks a value that was not set, so a dialog built without a title simply has
            // none.
            int titleResId = bundle.getInt(KEY_TITLE, -1);
            int messageResId = bundle.getInt(KEY_MESSAGE, -1);
            int positiveBtnMessageResId = bundle.getInt(KEY_POSITIVE_BTN_MESSAGE, -1);
            int negativeBtnMessageResId = bundle.getInt(KEY_NEGATIVE_BTN_MESSAGE, -1);
            if (titleResId != -1) {
                builder.setTitle(titleResId);
            }

            if (messageResId != -1) {
                builder.setMessage(messageResId);
            }

            if (positiveBtnMessageResId != -1) {
                builder.setPositiveButton(positiveBtnMessageResId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The reason is read from the arguments at click time. The cast requires
                        // the dialog to have been added through MyAreaFragment's child fragment
                        // manager, as every caller here does.
                        int reason = getArguments().getInt(KEY_REASON);
                        MyAreaFragment fragment = (MyAreaFragment)getParentFragment();
                        fragment.onPositiveBtnClick(dialog, which, reason);
                    }
                });
            }

            if (negativeBtnMessageResId != -1) {
                builder.setNegativeButton(negativeBtnMessageResId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int reason = getArguments().getInt(KEY_REASON);
                        MyAreaFragment fragment = (MyAreaFragment)getParentFragment();
                        fragment.onNegativeBtnClick(dialog, which, reason);
                    }
                });
            }
            return builder.create();
        }

        public void setTitle(int titleResId) {
            setIntArgs(KEY_TITLE, titleResId);
        }

        public void setMessage(int messageResId) {
            setIntArgs(KEY_MESSAGE, messageResId);
        }

        public void setPositiveButton(int messageResId) {
            setIntArgs(KEY_POSITIVE_BTN_MESSAGE, messageResId);
        }

        public void setNegativeButton(int messageResId) {
            setIntArgs(KEY_NEGATIVE_BTN_MESSAGE, messageResId);
        }


        /**
         * Despite the parameter name, the value stored is one of the DIALOG_REASON codes.
         */
        public void setReason(int messageResId) {
            setIntArgs(KEY_REASON, messageResId);
        }

        private void setIntArgs(String key, int value) {
            mBundle.putInt(key, value);
            setArguments(mBundle);
        }
    }

    private void showRational(String message) {
        if (null == getView()) {
            return;
        }
        // The snackbar is anchored to the map layout and shows the permission string passed in by
        // the handler's result callback.
        UiHelper.showSnackbarLong(getActivity(),
                getView().findViewById(R.id.BelralorMapLayout), message);
    }

    @Override
    public void onSearchResultItemSelected(int index) {
    	// Ignores selections when no full search has run, or when the index is past the end of the
    	// stored list.
    	if (mSearchedList == null || index > mSearchedList.size() - 1 ) {
    		return;
		}
        BelralorFreewordResult res = mSearchedList.get(index);
        // This setText does not raise mStopSuggest. When the edit has no focus, as editorSearch
        // leaves it, the watcher only hides the suggestion list.
        mSearchEdit.setText(res.getTitle());
        moveCamera(res.getLatLng().getLatitude(), res.getLatLng().getLongitude());
    }

    @Override
    public void onDismissMyAreaSetSearchResultList() {
	    // do nothing.
    }
}
