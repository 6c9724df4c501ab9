/*
 * Shows the submitted values of one form for one customer code as a paged list that loads more
 * rows as the user nears the end and reloads on a swipe. selectFromServer is the single data path:
 * it asks FormValue.select for a page, and its callbacks, run through runOnUiThread, edit the
 * shared mItems list that ItemAdapter renders. The adapter's scroll listener calls back into
 * selectFromServer through OnLoadMoreListener, gated by its isLoading flag and the fragment's
 * completeLoadData. Each row's popup menu opens view, edit and event screens or starts share and
 * delete requests held in mActionService.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Event.EventInsertActivity;
import com.garralin.crm.Module.Form.Models.FormAccessModel;
import com.garralin.crm.Module.Form.Models.FormValueModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

public class FormListFragment extends Fragment {

	AppCompatActivity mActivity;
	Context mContext;
	/**
	 * mWebService holds the current page request, which each new load cancels. mActionService
	 * holds only the most recent delete or share request, since each one replaces the reference,
	 * and onDestroy cancels whatever both still hold.
	 */
	WebService mWebService;
	WebService mActionService;
	String mCurrentUserCode;

	SwipeRefreshLayout mSwipeRefreshLayout;
	RecyclerView mRecyclerView;
	ItemAdapter mItemAdapter;

	static final String ARG_FORM_ID = "formId";
	static final String ARG_CUST_CODE = "custCode";

	int mFormId;
	int mCustCode;

	/**
	 * Rows shown by the adapter. While a page loads, its last entry is null. When a load finds
	 * nothing at all, it holds one default model as its only row.
	 */
	ArrayList<FormValueModel> mItems = new ArrayList<>();
	int pageSize = 20;
	/**
	 * Set once the rows held reach the server's total. The scroll listener then stops asking for
	 * pages until a refresh clears it.
	 */
	boolean completeLoadData = false;
	/**
	 * Edit and delete rights from the latest successful load, read by each row's menu when it is
	 * bound.
	 */
	FormAccessModel mFormAccess = new FormAccessModel();

	public FormListFragment() {
	}

	/**
	 * Both ids go into the argument bundle, which the framework keeps across recreation, so
	 * onCreate can read them back.
	 */
	public static FormListFragment newInstance(int formId,int custCode) {
		FormListFragment fragment = new FormListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FORM_ID,formId);
		args.putInt(ARG_CUST_CODE,custCode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, both ids stay 0.
		if (getArguments() != null) {
			mFormId = getArguments().getInt(ARG_FORM_ID);
			mCustCode = getArguments().getInt(ARG_CUST_CODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_value_list, container, false);

		mActivity = (AppCompatActivity) getActivity();
		mContext = view.getContext();
		mCurrentUserCode = UserCurrent.getInstance().usercode;
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
		// The layout manager must be set before ItemAdapter is built, because its constructor
		// reads it back from mRecyclerView to track scrolling.
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		mItemAdapter = new ItemAdapter();
		mRecyclerView.setAdapter(mItemAdapter);
		mItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// A page load during a refresh is skipped, since the refresh will replace the
				// whole list.
				if (!mSwipeRefreshLayout.isRefreshing())
					selectFromServer(false);
			}
		});
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				selectFromServer(true);
			}
		});

		// The first load takes the page path, so the loading footer shows until the first page
		// arrives.
		selectFromServer(false);

		return view;
	}

	private void selectFromServer(boolean reload) {
		// Page index comes from rows already held, so it is computed before the loading footer is
		// appended. For example, 40 rows with a page size of 20 asks for page 2. With 39 rows, after
		// a delete, page 1 comes again and its first 19 rows, already held, are skipped.
		int pageIndex = mItems.size() / pageSize;
		final int skip = reload ? 0 : mItems.size() % pageSize;
		// A reload starts again from page 0 and clears the end flag. The old rows stay visible
		// until the new ones replace them.
		if (reload) {
			completeLoadData = false;
			pageIndex = 0;
		} else {
			// The null entry shows as the loading footer and is removed when the request ends,
			// whether it succeeds or fails.
			mItems.add(null);
			mItemAdapter.notifyItemInserted(mItems.size() - 1);
		}

		// Only the latest page request is kept. Delete and share store theirs separately, so a
		// new page load leaves them running.
		if (mWebService != null)
			mWebService.cancel();

		mWebService = FormValue.select(mActivity, mFormId, 0, pageIndex, pageSize,mCustCode, new FormValue.selectFromServerListener() {
			@Override
			public void success(FormAccessModel formAccess,final ArrayList<FormValueModel> items, final int totalRows) {
				// Assigned before the UI update is posted, so rows bound from these items see the
				// matching rights.
				mFormAccess = formAccess;

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (reload) {
							mSwipeRefreshLayout.setRefreshing(false);
							mItems.clear();
						} else {
							// The page path drops its footer before adding rows, so the end check
							// below counts only real rows.
							mItems.remove(mItems.size() - 1);
							mItemAdapter.notifyItemRemoved(mItems.size());
						}
						// Only when nothing is held and nothing came back is a default model added
						// as the single empty row. With totalRows 0, the end flag is then set as
						// well.
						if (mItems.size() == 0 && items.size() == 0)
							items.add(new FormValueModel());
						// Rows already held from a partly filled page are cut off the front.
						// Math.min keeps the sub-list valid when the server returns fewer rows
						// than skip.
						mItems.addAll(items.subList(Math.min(skip, items.size()), items.size()));
						// For example, with totalRows 45 and pages of 20, the third page brings
						// the count to 45, so further scrolling loads nothing.
						if(mItems.size() >= totalRows)
							completeLoadData = true;

						mItemAdapter.notifyDataSetChanged();
						// Clearing isLoading here lets the scroll listener ask for the next page.
						mItemAdapter.setLoaded();
					}
				});

				AnalyticsUtility.setEvent(mActivity, "Form", "View List Value");
			}

			@Override
			public void error(final String message) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utility.showToast(mActivity, message, 2000);
						// A failed refresh hides the spinner and drops the footer of a page load it
						// cancelled.
						if (reload) {
							mSwipeRefreshLayout.setRefreshing(false);
							if (mItems.size() > 0 && mItems.get(mItems.size() - 1) == null) {
								mItems.remove(mItems.size() - 1);
								mItemAdapter.notifyItemRemoved(mItems.size());
							}
							mItemAdapter.setLoaded();
						} else {
							// A failed page load removes its own footer, and isLoading is cleared
							// so that scrolling can try again.
							mItems.remove(mItems.size() - 1);
							mItemAdapter.notifyItemRemoved(mItems.size());
							mItemAdapter.notifyDataSetChanged();
							mItemAdapter.setLoaded();
						}
					}
				});
			}
		});
	}

	private void showSnackBar(String message) {
		Utility.showSnackBar(mActivity, message, 3000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebService != null)
			mWebService.cancel();
		if (mActionService != null)
			mActionService.cancel();
	}

	class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final int VIEW_TYPE_ITEM = 0;
		private final int VIEW_TYPE_LOADING = 1;
		private final int VIEW_TYPE_EMPTY = 2;

		private OnLoadMoreListener mOnLoadMoreListener;
		/**
		 * Starts true, so scrolling cannot request a page before the first load calls setLoaded.
		 */
		private boolean isLoading = true;
		/**
		 * The next page is requested once the last visible row is within this many rows of the
		 * end.
		 */
		private int visibleThreshold = 5;
		private int lastVisibleItem, totalItemCount;

		public ItemAdapter() {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					totalItemCount = linearLayoutManager.getItemCount();
					lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
					// For example, with 20 rows and row 15 last visible, 20 <= 15 + 5, so the next
					// page is requested. isLoading then blocks repeat requests until setLoaded.
					if (!isLoading && !completeLoadData && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
						if (mOnLoadMoreListener != null) {
							mOnLoadMoreListener.onLoadMore();
						}
						isLoading = true;
					}
				}
			});
		}

		public void setLoaded() {
			isLoading = false;
		}

		public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
			this.mOnLoadMoreListener = onLoadMoreListener;
		}

		@Override
		public int getItemViewType(int position) {
			// a null item is the loading footer, an item with id 0 is the empty placeholder
			if (mItems.get(position) == null)
				return VIEW_TYPE_LOADING;
			if (mItems.get(position).id == 0)
				return VIEW_TYPE_EMPTY;
			return VIEW_TYPE_ITEM;
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == VIEW_TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_value_item, parent, false);
				return new ItemViewHolder(view);
			} else if (viewType == VIEW_TYPE_LOADING) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
				return new LoadingViewHolder(view);
			} else if (viewType == VIEW_TYPE_EMPTY) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
				return new EmptyViewHolder(view);
			}
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof ItemViewHolder) {
				ItemViewHolder itemHolder = (ItemViewHolder) holder;
				itemHolder.setupUi(position);
			} else if (holder instanceof LoadingViewHolder) {
				LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
			} else if (holder instanceof EmptyViewHolder) {
				EmptyViewHolder itemHolder = (EmptyViewHolder) holder;
				itemHolder.setupUi();
			}
		}

		class EmptyViewHolder extends RecyclerView.ViewHolder {
			public TextView txtTitle;
			public ImageView imgIcon;

			public EmptyViewHolder(View itemView) {
				super(itemView);
				txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
				imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
			}

			void setupUi() {
				imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).color(Color.parseColor("#eeeeee")));
				FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_submission));
			}
		}

		class LoadingViewHolder extends RecyclerView.ViewHolder {
			public ProgressWheel progressBar;

			public LoadingViewHolder(View itemView) {
				super(itemView);
				progressBar = (ProgressWheel) itemView.findViewById(R.id.progressBar1);
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			public FormValueView layout;
			public ImageView imgIcon;

			public ItemViewHolder(View view) {
				super(view);
				layout = (FormValueView) view.findViewById(R.id.layout);
				imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			}

			/**
			 * Runs on every bind, so the popup and its listeners are rebuilt for whichever row now
			 * sits at this position.
			 */
			public void setupUi(final int position) {
				final FormValueModel formValue = mItems.get(position);
				layout.setFormId(mFormId).setFormValueModel(mActivity, formValue);

				// Menu ids 1 to 5 select the action in the switch below. View, share and set-event
				// are offered on every row.
				final PopupMenu popup = new PopupMenu(mActivity, imgIcon);
				popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_view)));
				popup.getMenu().add(5, 5, 5, FontFace.instance.getSpannable(getString(R.string.abc_share)));
				popup.getMenu().add(4, 4, 4, FontFace.instance.getSpannable(getString(R.string.abc_set_event)));
				// Edit needs the form-wide right, or the own-rows right when the row's creator is
				// the current user. Delete follows the same rule with the remove rights.
				if(mFormAccess.edit || (mFormAccess.edit_person && formValue.creatorId.equals(mCurrentUserCode)))
					popup.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_edit)));
				if (mFormAccess.remove || (mFormAccess.remove_person && formValue.creatorId.equals(mCurrentUserCode)))
					popup.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_delete)));

				imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).color(Color.GRAY));
				imgIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						popup.show();
					}
				});
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
							case 1:
								Intent f = new Intent(mActivity, FormViewActivity.class);
								f.putExtra("formId", mFormId);
								f.putExtra("formValueId", formValue.id);
								mActivity.startActivity(f);
								break;
							case 2:
								Intent i = new Intent(mActivity, FormInsertActivity.class);
								i.putExtra("formId", mFormId);
								i.putExtra("formValueId", formValue.id);
								// Started on the activity, so the result goes to the hosting
								// activity's onActivityResult, not to this fragment.
								mActivity.startActivityForResult(i, FormInsertActivity.REQUEST_SAVE_FORM);
								break;
							case 3:
								// Held in mActionService so onDestroy can cancel it. This replaces
								// any earlier delete or share reference.
								mActionService = FormValue.delete(mActivity, formValue.id, new FormValue.deleteListener() {
									@Override
									public void callback(final String message) {
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Removal looks up the row's current position.
												// The range change rebinds the following rows so
												// their captured positions shift down by one.
												int index = mItems.indexOf(formValue);
												// When the row is no longer in the list, nothing is
												// removed, but the message still shows.
												if (index >= 0) {
													mItems.remove(index);
													notifyItemRemoved(index);
													notifyItemRangeChanged(index, mItems.size());
												}
												Utility.setTimeOut(mActivity, 1000, new Utility.setTimeOutCallback() {
													@Override
													public void callback() {
														showSnackBar(message);
													}
												});
											}
										});
										AnalyticsUtility.setEvent(mActivity, "Form", "Delete");
									}
								});
								break;
							case 4:
								Intent eventIntent = new Intent(mActivity, EventInsertActivity.class);
								eventIntent.putExtra("formValueId", formValue.id);
								mActivity.startActivityForResult(eventIntent, 278);
								break;
							case 5:
								// Share has no callback here. Keeping the request lets onDestroy
								// cancel it.
								mActionService = FormValue.shareFormValue(mActivity,mFormId,formValue.id);
								break;
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * Called by ItemAdapter when scrolling nears the end. The fragment answers with a page load
	 * unless a refresh is running.
	 */
	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
