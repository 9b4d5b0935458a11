/*
 * Shows the user's favorite shops so they can be reordered by dragging and deleted through a
 * button revealed by sliding a row open. When logged in, the list comes from the server through
 * APIFavoriteShopList; otherwise it is read from the local FavoriteTable. If the arguments carry a
 * "shopid", that shop is first fetched with APIShop, checked and inserted, and only then is the
 * list built. The app-bar edit toggle flips isEditing, and the adapter reads it on every bind to
 * show or hide the row buttons and switch the list's sort and edit modes. Deletions and drag
 * reorders go to the server or to the local table, depending on login state.
 */
package com.welterel.shufoo.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIFavoriteShopOrder;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.FavoriteTableBean;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.AALogger;
import com.welterel.shufoo.android.util.StringUtils;
import com.welterel.shufoo.android.viewparts.DragnDropListView;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.FavoriteEditingHeader;

import java.net.MalformedURLException;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class FavoriteEditingFragment extends ShufooBaseFragment {
	private final static int DEFAULT_BG_COLOR = Color.argb(0xff, 0xff, 0xff, 0xff);
	private final static int SELECTED_BG_COLOR = Color.argb(0xff, 0xff, 0xff, 0xff);
	/**
	 * Light gray background for the row a drag is currently hovering over.
	 */
	private final static int HOVER_BG_COLOR = Color.argb(0xff, 0xd1, 0xcf, 0xcc);
	/**
	 * Closed and replaced on every getFavorite call, and closed again in onDestroy.
	 */
	private Cursor mCursor;
	private Activity activity;
	private ImageView mShopDelBtn;
	private Context context;
	private ProgressDialog mProgressDialog;
	private FavoriteListAdapter mFavoriteListAdapter = null;
	/**
	 * The same list object the adapter wraps, because the adapter constructor assigns it here, so
	 * removing an item and calling notifyDataSetChanged updates the visible rows.
	 */
	private ArrayList<FavoriteTableBean> favoriteTableBeanList;
	private View mView;
	private DragnDropListView mDragnDropListView;
	private APIShop mApiShop;
	private SQLiteDatabase db;
	private float mDisplayWidth;

	public final String SQL_UPDATE_FAVORITE_CONDITION_KEY = "_id = ?";
	private FavoriteEditingHeader mHeader;
	/**
	 * Starts equal to fromSetting, is flipped by mOnEdit, and is read by getView and
	 * ShopNameTouchListener.
	 */
	private boolean isEditing = false;
	/**
	 * The row content view currently slid open to show its delete button, or null when no row is
	 * open.
	 */
	private View mAnimatedObject = null;
	/**
	 * Shop whose delete icon was tapped last; an empty string means none, and DeleteButtonListener
	 * deletes only when its row's id matches this value.
	 */
	private String selectedShopId = "";
	private boolean fromSetting = false;

	@Override
	public void setupAppBar(AppBarHandler aHandler) {
		super.setupAppBar(aHandler);
		if (aHandler != null) {
			// mHeader is set only here, so favHeaderEditTextState has no effect until the app bar
			// has been set up.
			mHeader = aHandler.setupFavoriteEditingAppBar("お気に入り店舗の管理", null, mOnEdit);
			TextView editBtn = (TextView) mHeader.findViewById(R.id.favSettingEdit);
			// Opened from settings, the screen starts in edit mode, so the button reads "done"
			// from the start.
			if (fromSetting) {
				editBtn.setText(getResources().getString(R.string.done));
			} else {
				editBtn.setText(getResources().getString(R.string.edit));
			}
		}
	}

	private Function1<View, Unit> mOnEdit = new Function1<View, Unit>() {
		@Override
		public Unit invoke(View view) {
			isEditing = !isEditing;
			// Rebinding the visible rows makes getView reapply the list modes and the button
			// visibility for the new isEditing value.
			if (mFavoriteListAdapter != null) mFavoriteListAdapter.notifyDataSetChanged();
			if (isEditing) {
				//エディットモード
				((TextView) view).setText(getResources().getString(R.string.done));
				//ＡＡ（編集モードタップ）
				AALogger.openFavoriteEditingEdit();

			} else {
				//編集完了モード
				if (mAnimatedObject != null) {
					hideDelete(mAnimatedObject);
					mAnimatedObject = null;
				}
				selectedShopId = "";
				// When opened from settings, finishing the edit leaves the screen instead of
				// returning to the plain list view.
				if (fromSetting) {
					if (getActivity() == null) return null;
					getActivity().getSupportFragmentManager().popBackStack();
					return null;
				}

				((TextView) view).setText(getResources().getString(R.string.edit));
				//ＡＡ（編集完了タップ）
				AALogger.openFavoriteEditingList();
			}
			// Function1 must return Unit, and the app bar ignores the value, so null is returned.
			return null;
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			fromSetting = args.getBoolean("key_from_setting", false);
			// Launching from settings opens directly in edit mode.
			isEditing = fromSetting;
		}
	}

	@Override
	public void setHierarchy() {

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);
		mView = inflater.inflate(R.layout.favorite_editing, parent, false);
		return mView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application context feeds the adapter and MyPageLogic, while the activity is kept
		// for dialogs.
		context = getActivity().getApplicationContext();
		this.activity = getActivity();
		// Screen width in pixels, used as the slide distance when a deleted row is animated away.
		mDisplayWidth = getDisplaySize(activity);
		Bundle arguments = getArguments();
		// A "shopid" argument means this shop must be added before the list is shown; without it
		// the list is built straight away.
		if (arguments != null && arguments.getString("shopid") != null) {
			mProgressDialog = Common.showProgressDialog(activity);
			String shopid = arguments.getString("shopid");
			mApiShop = new APIShop(activity, new APIShop.APIShopHolder() {
				@Override
				public void endAPIShop(APIShop aAPIShop, Exception aError) {
					// The dialog is dismissed before the detach check, so it never stays on screen
					// after the fragment has gone.
					mProgressDialog = Common.endProgressDialog(mProgressDialog);
					if (getActivity() == null) {
						return;
					}
					if (aError != null) {
						// Retry shows the progress dialog again and restarts the same APIShop,
						// whose holder is this same callback.
						Common.showRetry(activity, false, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									mProgressDialog = Common.showProgressDialog(activity);
									mApiShop.start();
								} catch (MalformedURLException exception) {
								}
							}
						});
					} else {
						// An empty shop name counts as "not found", and the existing list is still
						// shown.
						if (TextUtils.isEmpty(mApiShop.shopName_)) {
							Common.showErrorNoTitle(activity, activity.getString(R.string.error_data_not_found), false);
							setupDragDropListView();
							return;
						} else if (!Favorite.canInsert(mApiShop.shopId_)) {
							AlertDialog.Builder bld = new AlertDialog.Builder(activity);
							bld.setTitle("すでに追加されています。");
							bld.setPositiveButton("はい", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setupDragDropListView();
								}
							}).create().show();
						} else if (Favorite.count() > 99) {
							AlertDialog.Builder bld = new AlertDialog.Builder(activity);
							bld.setMessage("登録上限の100件を超えました。この店舗を登録するためには、[お気に入り店舗の管理]で、他の店舗を解除してください");
							bld.setPositiveButton("はい", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setupDragDropListView();
								}
							}).create().show();
						} else {
							// The list is built in saveFavorite's callback, so it already contains
							// the new shop.
							saveFavorite();
						}
					}
				}
			}, shopid, 6);
			try {
				mApiShop.start();
			} catch (MalformedURLException e) {
				// If the first start fails to build its URL, the dialog is closed and an error is
				// shown without a retry.
				mProgressDialog = Common.endProgressDialog(mProgressDialog);
				Common.showError(context, getString(R.string.error_data), true);
			}
		} else {
			setupDragDropListView();
		}
	}

    private void setupDragDropListView() {
        // When logged in, the list comes from the server; otherwise it is read from the local
        // table.
        if (isLogin()) {
            getServerFavoriteList();
        } else {
            mCursor = getFavorite();
            // Cleared so that an empty table does not leave an older list in use.
            favoriteTableBeanList = null;
            if (mCursor.getCount() == 0) {
                favEditDispChange();
            } else {
                favoriteTableBeanList = new ArrayList<FavoriteTableBean>();
                if (mCursor.moveToFirst()) {
                    do {
                        FavoriteTableBean favoriteTableBean = new FavoriteTableBean();
                        // Columns are read by position, so the order of Favorite.ALL must match
                        // these five setters; column 0 is the row id that reordering later uses as
                        // its update key.
                        favoriteTableBean.setAndroidId(mCursor.getString(0));
                        favoriteTableBean.setShopId(mCursor.getString(1));
                        favoriteTableBean.setShopName(mCursor.getString(2));
                        favoriteTableBean.setAddress(mCursor.getString(3));
                        favoriteTableBean.setIndex(mCursor.getString(4));
                        favoriteTableBeanList.add(favoriteTableBean);
                    } while (mCursor.moveToNext());
                }
                setDragDropListView();
            }
        }
    }

    private void setDragDropListView() {
        // Without a list, no adapter is built, and the calls below rely on mDragnDropListView
        // having been assigned by an earlier call.
        if (favoriteTableBeanList != null) {
            mFavoriteListAdapter = new FavoriteListAdapter(context, favoriteTableBeanList);
            mDragnDropListView = (DragnDropListView) mView.findViewById(android.R.id.list);
            mDragnDropListView.setAdapter(mFavoriteListAdapter);
        }
        // The list starts with sorting and editing off; the adapter's getView then sets both from
        // isEditing.
        mDragnDropListView.setSortMode(false);
        mDragnDropListView.setEditMode(false);
        // Any touch on the list closes an open row, turns dragging back on and clears the
        // selection, so a delete button tapped afterwards does not match.
        mDragnDropListView.setOnTouchListener(new DragnDropListView.OnTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                if (mAnimatedObject != null) {
                    hideDelete(mAnimatedObject);
                    mAnimatedObject = null;
                    //削除状態の場合のみ入れ替え可能にする
                    mDragnDropListView.setSortMode(true);
                    mDragnDropListView.setEditMode(true);
                }
                selectedShopId = "";
            }
        });
        // The edit button is enabled now that there are rows to edit.
        favHeaderEditTextState(true);
        AALogger.openFavoriteEditingList();
    }

    // サーバから取得
    private final void getServerFavoriteList() {
        mProgressDialog = Common.showUnCancelableProgressDialog(activity, null, "読み込み中", null);
        APIFavoriteShopList api = new APIFavoriteShopList(getActivity(),
                new APIFavoriteShopList.APIFavoriteShopListListener() {
                    public void endAPIFavoriteShopListListener(APIFavoriteShopList aQuery,
                                                               Exception aError) {
                        mProgressDialog = Common.endProgressDialog(mProgressDialog);
                        if (getActivity() == null) {
                            return;
                        }
                        if (aError != null) {
                            // The edit button stays disabled while loading fails, and retry simply
                            // runs this method again with a new dialog.
                            favHeaderEditTextState(false);
                            Common.showRetry(
                                    activity,
                                    "情報の取得ができませんでした",
                                    false,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface aDialog,
                                                            int aWhich) {
                                            getServerFavoriteList();
                                        }
                                    });
                        } else {
                            // Server beans carry only the id and the name; the index and row id
                            // are left unset, and only the logged-out reorder path reads them.
                            favoriteTableBeanList = new ArrayList<>();
                            for (APIFavoriteShopList.ShopListBean bean : aQuery.shopList) {
                                FavoriteTableBean favoriteTableBean = new FavoriteTableBean();
                                favoriteTableBean.setShopId(bean.shopId);
                                favoriteTableBean.setShopName(bean.shopName);
                                favoriteTableBeanList.add(favoriteTableBean);
                            }
                            if (favoriteTableBeanList.isEmpty()) {
                                favEditDispChange();
                            } else {
                                setDragDropListView();
                            }
                        }
                    }
                });
        api.start("shop");
    }

    private void saveFavorite() {
        try{
            // After the insert, the callback rebuilds the list so the new shop appears, unless the
            // fragment has been detached.
            Favorite favorite = new Favorite(new Favorite.FavoriteHolder() {
				@Override
				public void endFavorite(Exception aError, boolean aLogIn) {
					if (getActivity() == null) return;
					setupDragDropListView();
				}
			}, "お気に入り店舗の管理");
			// The saved favorite copies its id, name and category from the APIShop response.
			favorite.shopId_ = mApiShop.shopId_;
			favorite.shopName_ = mApiShop.shopName_;
			favorite.categoryId_ = mApiShop.categoryId_;
			favorite.insert(activity);

        }catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * Swaps the list for the empty view, disables the edit button and logs the empty state.
     */
    private void favEditDispChange(){
        LinearLayout layout = (LinearLayout)mView.findViewById(R.id.favoriteList);
        layout.setVisibility(View.GONE);
        ScrollView emptyView = (ScrollView)mView.findViewById(R.id.favoriteEditEmpty);
        emptyView.setVisibility(View.VISIBLE);
        favHeaderEditTextState(false);
        AALogger.openFavoriteEditingNoList();
    }
    private void favHeaderEditTextState(boolean bool){
        if(mHeader != null) {
            // From settings, the button stays enabled even with an empty list, because it is the
            // way back off this screen.
            if (fromSetting) {
            	bool = true;
			}

            TextView favEdit = (TextView) mHeader.findViewById(R.id.favSettingEdit);
            favEdit.setEnabled(bool);
            if (bool) {
                favEdit.setTextColor(getResources().getColor(R.color.black));
            } else {
                favEdit.setTextColor(getResources().getColor(R.color.no_edit));
            }
        }
    }

    /**
     * Deletes locally; the row animation runs only when the holder reports no error, and the
     * cursor is re-queried once deleteMulti returns.
     */
    public void deleteFavoritesNonLogin(ArrayList<String> aShopIdList, final int beanPosition) {
        try {
            Favorite.FavoriteHolder vHolder = new Favorite.FavoriteHolder() {
                @Override
                public void endFavorite(Exception aError, boolean aStatus) {
                    if(aError != null){
                        return;
                    } else {
                        animateAfterDelete(beanPosition);
                    }
                }
            };
			Favorite favorite = new Favorite(vHolder, "お気に入り店舗の管理");
			favorite.deleteMulti(activity, aShopIdList);
        } catch (Exception e) {
            e.getStackTrace();
        }
        mCursor = getFavorite();
    }

    /**
     * Deletes through the server path; the row is animated away only when there is no error and
     * the status is true.
     */
    public void deleteFavorites(ArrayList<String> aShopIdList, final int beanPosition) {
        try {
            Favorite favorite = new Favorite(new Favorite.FavoriteListener2() {
                @Override
                public void endFavorite(Exception aError, boolean aStatus) {
                    if(aError != null || !aStatus){
                        return;
                    } else {
                        animateAfterDelete(beanPosition);
                    }
                }
            });
            favorite.deleteMulti2(activity, aShopIdList);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

	private void animateAfterDelete(final int beanPosition) {
		// beanPosition is the index found by DeleteButtonListener in this same list, so removing
		// it here drops the tapped shop.
		favoriteTableBeanList.remove(beanPosition);
		// With a row open, the adapter is refreshed only when the slide-out finishes; otherwise it
		// is refreshed at once.
		if (mAnimatedObject != null) {
			animateDeleteFav(mAnimatedObject);
		} else {
			mFavoriteListAdapter.notifyDataSetChanged();
		}
		// Dragging is turned back on because DeleteIconListener turned it off while the row was
		// open.
		mDragnDropListView.setSortMode(true);
		mDragnDropListView.setEditMode(true);
		// Shows the empty view if this deletion removed the last favorite.
		reloadDataForDelete();
	}

    private Cursor getFavorite(){
		// The previous cursor is closed before it is replaced, so only one stays open.
		if (null != mCursor) {
			mCursor.close();
		}
		db = ShufooDBAccessor.getReadableDatabase();
        // Rows are sorted by index_ in descending order, matching the reorder code, which numbers
        // rows from the list size down to 1 from top to bottom.
        mCursor = db.query(
                "FavoriteTable",
                Favorite.ALL,
                null,
                null,
                null,
                null,
                "index_ DESC"
        );
        return mCursor;
    }
     private void reloadDataForDelete() {
        // When logged in, emptiness is judged from the in-memory list; otherwise the table is
        // re-queried and its rows counted.
        if (isLogin()) {
            if (favoriteTableBeanList == null || favoriteTableBeanList.isEmpty()) {
                favEditDispChange();
            }else{
            	return;
            }
        }else {
            mCursor = getFavorite();
            if(mCursor.getCount() == 0)
                favEditDispChange();
            else
                return;
        }
     }

	/**
	 * Slides the row's parent left by the full screen width over 300 ms, and a listener squashes
	 * its height meanwhile. The row is reset afterwards so the recycled view looks normal for the
	 * next bean bound to it.
	 */
	private void animateDeleteFav(View animatedObject) {
		View animatedParent = (View)animatedObject.getParent();
		ObjectAnimator right = ObjectAnimator.ofFloat(animatedParent, "translationX", 0, -mDisplayWidth);
		ObjectAnimator left = ObjectAnimator.ofFloat(animatedParent, "translationX", 0, 0);
		// Resets the content view's own offset, which showDelete had moved left by
		// fav_animation_width.
		ObjectAnimator upChange = ObjectAnimator.ofFloat(animatedObject, "translationX", 0, 0);
		ObjectAnimator crush = ObjectAnimator.ofFloat(animatedParent, "scaleY", 1, 0);
		ObjectAnimator downChange = ObjectAnimator.ofFloat(animatedParent, "scaleY", 0, 1);
		addUpdateList(right, left, upChange, crush, downChange);
		right.setDuration(300);
		right.start();
	}

	/**
	 * Slides the row content left by fav_animation_width to uncover the delete button behind it.
	 */
	private void showDelete(View animatedObject) {
		ObjectAnimator expand = ObjectAnimator.ofFloat(animatedObject, "translationX", 0,
				- animatedObject.getResources().getDimensionPixelSize(R.dimen.fav_animation_width));
		expand.setDuration(300);
		expand.start();
	}

	/**
	 * Reverses showDelete over 300 ms and flags the list as deleting while it runs; the flag is
	 * cleared when the animation ends or is cancelled.
	 */
	private void hideDelete(View animatedObject) {
		ObjectAnimator collapse = ObjectAnimator.ofFloat(animatedObject, "translationX",
				- animatedObject.getResources().getDimensionPixelSize(R.dimen.fav_animation_width), 0);
		collapse.setDuration(300);
		collapse.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mDragnDropListView.setDeleting(true);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mDragnDropListView.setDeleting(false);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mDragnDropListView.setDeleting(false);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		collapse.start();
	}

	private float getDisplaySize(Activity activity) {
		Display disp = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		// Width in pixels of the default display.
		return size.x;
	}

	private boolean isLogin() {
		// Login state is read fresh on every call, so each branch follows the current session.
		MyPageLogic logic = new MyPageLogic(context);
		return logic.isLogin();
	}

	// 行の縮小を開始し、終了後に行の位置と大きさを元に戻す
	private void addUpdateList(ObjectAnimator right, final ObjectAnimator left, final ObjectAnimator upChange,
			final ObjectAnimator crush, final ObjectAnimator downChange) {
		// The squash starts together with the slide and runs for 200 ms, so the row has already
		// collapsed when the 300 ms slide ends.
		right.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				crush.setDuration(200);
				crush.start();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The adapter is refreshed only after the slide, so the removed bean's row
				// disappears once it is off screen.
				mFavoriteListAdapter.notifyDataSetChanged();
				// These 1 ms animations restore the scale to 1 and the offsets to 0 on the
				// recycled views.
				downChange.setDuration(1);
				downChange.start();
				upChange.setDuration(1);
				upChange.start();
				left.setDuration(1);
				left.start();
				// No row is open anymore, so the next icon tap has nothing to close.
				mAnimatedObject = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}

    class FavoriteListAdapter extends ArrayAdapter<FavoriteTableBean>
            implements DragnDropListView.SortableAdapter {
        /**
         * Set by DragnDropListView through SortableAdapter; -1 means no row.
         */
        private int selectedPosition = -1;
        private int hoverPosition = -1;
        private LayoutInflater inflater;

        public FavoriteListAdapter(Context context, ArrayList<FavoriteTableBean> favoriteBean) {
            super(context, R.layout.favorite_item, favoriteBean);
            // The fragment field is pointed at the wrapped list, so the fragment and the adapter
            // share one list.
            favoriteTableBeanList = favoriteBean;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteTableBean bean = favoriteTableBeanList.get(position);

            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.favorite_item, parent, false);
                holder = new ViewHolder();
                holder.shopId = (TextView) convertView.findViewById(R.id.valueFavoriteShopId);
                holder.shopName = (TextView) convertView
                        .findViewById(R.id.textViewFavoriteShopName);
                holder.deleteButton = (TextView) convertView.findViewById(R.id.favDelete);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iconFavoriteDelete);
                holder.moveButton = (DragnDropListView) convertView
                        .findViewById(R.id.buttonFavoriteMove);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            View background = convertView.findViewById(R.id.favBackground);
            // When both positions are equal (both -1, or a drag held over its own row), only that
            // row, if any, gets the hover color. Otherwise the selected row and the hover row get
            // their own colors, and every other row gets the default.
            if (selectedPosition == hoverPosition) {
                if (position == selectedPosition) {
                    background.setBackgroundColor(HOVER_BG_COLOR);
                } else {
                    background.setBackgroundColor(DEFAULT_BG_COLOR);
                }
            } else {
                if (position == selectedPosition) {
                    background.setBackgroundColor(SELECTED_BG_COLOR);
                } else if (position == hoverPosition) {
                    background.setBackgroundColor(HOVER_BG_COLOR);
                } else {
                    background.setBackgroundColor(DEFAULT_BG_COLOR);
                }
            }
            // Every bind sets the list modes from isEditing, which is why mOnEdit rebinds the rows
            // after toggling it.
            if (isEditing) {
                mDragnDropListView.setSortMode(true);
                mDragnDropListView.setEditMode(true);
                UiHelper.safeSetVisibility(convertView, R.id.layoutFavoriteLeftButton, View.VISIBLE);
                UiHelper.safeSetVisibility(convertView, R.id.layoutFavoriteRightButton, View.VISIBLE);
            } else {
                mDragnDropListView.setSortMode(false);
                mDragnDropListView.setEditMode(false);
                UiHelper.safeSetVisibility(convertView, R.id.layoutFavoriteLeftButton, View.GONE);
                UiHelper.safeSetVisibility(convertView, R.id.layoutFavoriteRightButton, View.GONE);
            }

            String shopId = bean.getShopId();
            holder.shopId.setText(shopId);
            holder.shopName.setText(bean.getShopName());
            // Listeners are created on each bind because convertView is recycled, and each one
            // must capture the shop id of the row it now shows.
            holder.shopName.setOnClickListener(new ShopNameClickListener(shopId));
            holder.shopName.setOnTouchListener(new ShopNameTouchListener());
            // The id is read back from the text just set, so it equals shopId.
            holder.deleteButton.setOnClickListener(new DeleteButtonListener(holder.shopId.getText().toString()));
            holder.deleteIcon.setOnClickListener(new DeleteIconListener(shopId));

            return convertView;
        }

        @Override
        public void setSelectedPosition(int position) {
            // Rebinds only on a real change, so repeated calls with the same position cost
            // nothing.
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public void setHoverPosition(int position) {
            if (hoverPosition != position) {
                hoverPosition = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public void update(final int to, final int from) {
            // Runs only when the list reports a finished drag; to is the row's new position and
            // from its old one.
            if (mDragnDropListView.isDragFlag()) {
                if (isLogin()) {
                    // Sends the moved shop and the shop now below it, or null when it moved to the
                    // end. For example, with 4 rows, to = 1 sends row 2's id and to = 3 sends
                    // null.
                    if (to > -1 && to != from) {
                        String orderBaseShopId = favoriteTableBeanList.get(to).getShopId();
                        String orderNextShopId = to == (favoriteTableBeanList.size() - 1) ? null
                                : favoriteTableBeanList.get(to + 1).getShopId();
                        MyPageLogic logic = new MyPageLogic(context);
                        String ppntAuth = logic.makePntAuthForAPI();
                        final ProgressDialog pdLoad = Common.showUnCancelableProgressDialog(
                                activity, null, "設定中です", null);
                        APIFavoriteShopOrder.APIFavoriteShopOrderListener Listener = new APIFavoriteShopOrder.APIFavoriteShopOrderListener() {
                            public void endAPIFavoriteShopListener(Exception exception,
                                                                   boolean successFlg) {
                                Common.dismissProgressDialog(pdLoad);
                                if (exception != null || !successFlg) {
                                    // On failure, the list reverts its own reordering so the
                                    // screen matches the server again.
                                    mDragnDropListView.undoSort(to, from);
                                    Common.showErrorNoTitle(activity, "設定できませんでした", false);
                                }
                            }
                        };
                        new APIFavoriteShopOrder(Listener).start(ppntAuth, orderBaseShopId,
                                orderNextShopId);
                    }
                } else {
                    // ログイン状態でない場合はDBの順序を更新
                    int vIndex = favoriteTableBeanList.size();
                    // Writes the list's current order into index_, from the list size down to 1,
                    // keyed by each row's _id. With 3 rows, top to bottom get "3", "2" and "1",
                    // and getFavorite's descending sort reads them back in that order.
                    for (int i = 0; i < favoriteTableBeanList.size(); i++) {
                        favoriteTableBeanList.get(i).setIndex((String.valueOf(vIndex)));
                        ContentValues values = new ContentValues();
                        values.put("index_", favoriteTableBeanList.get(i).getIndex());
                        Favorite.update(context, values, SQL_UPDATE_FAVORITE_CONDITION_KEY, new String[]{favoriteTableBeanList.get(i).getAndroidId()});
                        vIndex--;
                    }
                }
            }
        }
    }

    /**
     * Cached on each row view's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView shopId;
        TextView shopName;
        TextView deleteButton;
        ImageView deleteIcon;
        DragnDropListView moveButton;
    }

	private class ShopNameTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While editing, the touch is consumed so a tap on a shop name cannot open the shop;
			// outside edit mode, returning false lets the click listener run.
			if (isEditing) {
				return true;
			}
			return false;
		}
	}

    private class ShopNameClickListener implements View.OnClickListener {
		private String shopId;
		public ShopNameClickListener(String shopId) {
			this.shopId = shopId;
		}
		@Override
		public void onClick(View view) {
			if (shopId == null) {
				return;
			}
			if (getActivity() == null) {
				return;
			}
			// Passes the chosen shop through the activity's intent, pops back to before the first
			// back stack entry, then opens the favorites screen; this expects at least one back
			// stack entry.
			getActivity().getIntent().putExtra("key_selected_shop_id", shopId);
			FragmentManager manager = getFragmentManager();
			FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(0);
			manager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			((BaseFragmentActivity)getActivity()).goFavorite();
		}
    }

    private class DeleteButtonListener implements View.OnClickListener {
        private String buttonShopId;
        public DeleteButtonListener(String buttonShopId) {
            this.buttonShopId = buttonShopId;
        }
        @Override
        public void onClick(View view) {
            // 　削除処理
            if (!StringUtils.isEmpty(selectedShopId)) {
				if (selectedShopId.equals(buttonShopId)) {
					int positionInList = 0;
					// The position is the first bean whose id matches, which is the index
					// animateAfterDelete removes.
					for (FavoriteTableBean bean : favoriteTableBeanList) {
						if (bean.getShopId().equals(selectedShopId)) {
							ArrayList<String> targetList = new ArrayList<String>();
							targetList.add(selectedShopId);
							if (isLogin()) {
								deleteFavorites(targetList, positionInList);
							} else {
								deleteFavoritesNonLogin(targetList, positionInList);
							}
							break;
						}
						positionInList++;
					}
				}
            }
            // The selection is cleared after any button tap, whether or not it deleted anything.
            selectedShopId = "";
        }

    }

    private class DeleteIconListener implements View.OnClickListener {
    	private String shopId_;
    	public DeleteIconListener(String shopId_) {
    		super();
    		this.shopId_ = shopId_;
    	}
    	@Override
    	public void onClick(View view) {
    		// 　多重展開の場合は閉じる
    		selectedShopId = shopId_;
    		// Only one row stays open at a time, so an open row is closed before this one slides.
    		if (mAnimatedObject != null) {
    			hideDelete(mAnimatedObject);
    		}
    		//　展開
    		View animatedObject = (View)view.getParent().getParent();
    		showDelete(animatedObject);
    		mAnimatedObject = animatedObject;
    		// Dragging is turned off while a row is open; touching the list turns it back on.
    		mDragnDropListView.setSortMode(false);
    		mDragnDropListView.setEditMode(false);
    	}
    }
}
