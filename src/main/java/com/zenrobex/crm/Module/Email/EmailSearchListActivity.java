/*
 * Shows a searchable, paged list of emails fetched from the web service and opens the tapped one
 * in EmailDetailsActivity. The search box, swipe-to-refresh and any returning activity result call
 * selectFromServer(true), which asks for page 0 and replaces the list. Scrolling near the end
 * calls selectFromServer(false), which appends the next page. mEmails is the one list the adapter
 * reads: a null entry renders a loading row, and an item with ID 0 renders the empty-search row.
 * The scroll listener and the response callbacks share mIsLoading, mCompleteLoadData and the
 * mRefreshId generation counter, which stop overlapping loads and drop responses from superseded
 * refreshes.
 */
package com.zenrobex.crm.Module.Email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailSearchListActivity extends AppCompatActivity {
	private Activity mActivity;
	private Context mContext;
	private EmailAdaptor mPpostsAdapter;
	private FrameLayout btnSearch;
	/**
	 * Static so the adapter's constructor can attach its scroll listener to it. onCreate assigns
	 * it before building the adapter, and onDestroy sets it back to null.
	 */
	public static RecyclerView mRecyclerView;
	private FloatingActionButton mFab;
	private DrawerLayout mNavigation;
	SwipeRefreshLayout mSwipeRefreshLayout;
	private WebService mWebService;
	private ArrayList<EmailItem> mEmails = new ArrayList<>();
	/**
	 * Rows per request, also used to turn the current list length into the next page number.
	 */
	private int mPageSize = 10;
	/**
	 * Values of EmailItem.toStatus, mapped to an icon and color by the adapter's getIcon and
	 * getColor.
	 */
	private final int STATUS_DRAFT = 1;
	private final int STATUS_READY = 2;
	private final int STATUS_SENT = 3;
	private final int STATUS_END_SEND = 4;
	private final int STATUS_UNFINISHED = 5;
	/**
	 * Values of EmailItem.toEndStatus, consulted only when toStatus is STATUS_END_SEND.
	 */
	private final int END_STATUS_PENDING = 1;
	private final int END_STATUS_RECEIVED = 2;
	private final int END_STATUS_NOTSEND = 3;
	private EditText txtSearch;
	/**
	 * Search term sent as the "serch" parameter; it is the empty string until three characters are
	 * typed and again after the box is cleared.
	 */
	private String mSerchItem;
	/**
	 * Request code whose results get a sent or not-sent snackbar in onActivityResult.
	 */
	private int REQUEST_SEND_EMAIL = 110;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.changeLanguage(this);
		setContentView(R.layout.activity_email_serch_list);

		this.mActivity = this;
		this.mContext = getBaseContext();
		Utility.changeStatusColor(this.mActivity, R.color.colorGray);

		AnalyticsUtility.setActivity(this.mActivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Removes the toolbar's own navigation icon and hides its title, so btnClose below is the
		// only back control.
		toolbar.setNavigationIcon(null);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
		ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
		btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(icon -> {
			icon.setColorList(ColorStateList.valueOf(Color.WHITE));
			icon.setSizeXPx(56);
			icon.setSizeYPx(56);
			return null;
		}));
		Utility.localizeImageView(mContext, btnCloseImg);
		btnClose.setOnClickListener(view -> {
			finish();
		});


		mSerchItem = "";
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		FontFace.instance.setFont(txtSearch);

		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				// Only three or more characters, or an empty box, start a refresh; typing one or
				// two characters leaves the previous term and results in place. Each qualifying
				// keystroke sends a new request, and the generation check keeps only the newest
				// response.
				if (text.length() >= 3) {
					mSerchItem = text;
					selectFromServer(true);
				} else if (text.length() == 0) {
					mSerchItem = "";
					selectFromServer(true);
				}

			}
		});

		ImageView btnSearchImg = (ImageView) findViewById(R.id.btnSearchImg);
		btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(icon -> {
			icon.setColorList(ColorStateList.valueOf(Color.GRAY));
			icon.setSizeXPx(56);
			icon.setSizeYPx(56);
			return null;
		}));

		this.btnSearch = (FrameLayout) findViewById(R.id.btnSearch);

		// Must be assigned before the adapter is constructed on the next line, because the
		// adapter's constructor registers its scroll listener on this field.
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mPpostsAdapter = new EmailAdaptor(this);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		mRecyclerView.setAdapter(mPpostsAdapter);
		// Starts as loading so the scroll listener cannot request a second page before the first
		// response arrives and calls setLoaded(false).
		this.mIsLoading = true;
		this.mCompleteLoadData = false;

		this.mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mPpostsAdapter.setOnLoadMoreListener(() -> selectFromServer(false));
		mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

		AnalyticsUtility.setEvent(mActivity,"Email","Search List  Email");
		// A null entry makes the adapter show a loading row until the first refresh clears the
		// list.
		mEmails.add(null);
		selectFromServer(true);
	}

	public void selectFromServer(boolean isRefresh) {
		// Computed before a loading null is appended, so the placeholder is not counted: with 10
		// emails and mPageSize 10, pagenum is 10 / 10 = 1, the second page.
		int pagenum = mEmails.size() / mPageSize;
		if (isRefresh) {
			pagenum = 0;
			mCompleteLoadData = false;
			mIsLoading = true;
		} else {
			mEmails.add(null);
			mPpostsAdapter.notifyItemInserted(mEmails.size() - 1);
		}

		// A refresh bumps mRefreshId, and a load-more reuses it. Any response whose captured
		// generation no longer matches, such as an older search after a newer one, is ignored in
		// both callbacks.
		final int generation = isRefresh ? ++mRefreshId : mRefreshId;
		mWebService = GetEmail(this.mActivity, pagenum, mPageSize,mSerchItem,"", new EmailSearchListActivity.getEmailslistCallback() {
			@Override
			public void success(int count, EmailItem[] items, Boolean auth) {
				mActivity.runOnUiThread(() -> {
					if (generation != mRefreshId)
						return;
					// On a failed access check, a non-cancelable dialog closes the activity when
					// dismissed; the list below is still updated meanwhile.
					if (!auth){
						new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section)
								.setCancelable(false)
								.setPositiveButton(R.string.abc_ok, (dialog, which) -> {
									mActivity.finish();
								}).show();
					}
					// A refresh drops everything, including the initial loading null. A load-more
					// drops only the trailing null that was appended before its request.
					if (isRefresh) {
						mEmails.clear();
					} else {
						mEmails.remove(mEmails.size() - 1);
					}
					mSwipeRefreshLayout.setRefreshing(false);
					mEmails.addAll(Arrays.asList(items));
					mPpostsAdapter.notifyDataSetChanged();
					// Clearing the loading flag lets the scroll listener request the next page.
					mPpostsAdapter.setLoaded(false);
					// With count 23 and mPageSize 10, the third page brings the list to 23 rows,
					// so no more pages are requested until a refresh resets this flag.
					if (mEmails.size() >= count)
						mCompleteLoadData = true;
				});
			}

			@Override
			public void error(String message) {
				// Every error removes a trailing loading row and stops the spinner. After "end" no
				// further page is requested; any other error is shown and lets paging continue.
				mActivity.runOnUiThread(() -> {
					if (generation != mRefreshId)
						return;
					mSwipeRefreshLayout.setRefreshing(false);
					if (!mEmails.isEmpty() && mEmails.get(mEmails.size() - 1) == null) {
						mEmails.remove(mEmails.size() - 1);
						mPpostsAdapter.notifyItemRemoved(mEmails.size());
					}
					if (!"end".equals(message)) {
						mPpostsAdapter.setLoaded(false);
						Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
					}
				});
			}
		});
	}

	/**
	 * Builds and posts the list request at once, then returns the WebService so the caller can
	 * cancel it. The callback's success receives the total count, the parsed items and the access
	 * flag.
	 */
	public static WebService GetEmail(final Activity activity, int pagenum, int pageSize,String serch,String type,
									  final EmailSearchListActivity.getEmailslistCallback callback) {
		return WebService.newInstance(activity)
				.setAction("RVCRM_08_10")
				.setParam("pageNum", pagenum)
				.setParam("pageSize", pageSize)
				.setParam("serch", serch)
				.setParam("type", type)
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject data) {
						try {
							JSONArray array = data.getJSONArray("Data");
							// The response is expected to carry the total count as a string in
							// "Message", the access flag as a Boolean at Data[1], and the item
							// JSON array at Data[0][1]. Only a JSONException is routed to
							// callback.error.
							String count = (String) data.get("Message");
							Boolean auth = (Boolean) array.get(1);

							// When the count is zero or less, the item array is not read at all,
							// and an empty array is passed on.
							if (Integer.parseInt(count) > 0) {
								Gson gson = new Gson();
								Object js = array.getJSONArray(0).get(1);
								// Gson fills EmailItem fields by matching JSON keys to field
								// names.
								EmailItem[] items = gson.fromJson(js.toString(), EmailItem[].class);
								callback.success(Integer.parseInt(count), items,auth);
							} else {
								EmailItem[] items = new EmailItem[0];
								callback.success(Integer.parseInt(count), items,auth);
							}
						} catch (JSONException error) {
							callback.error(error.getMessage());
						}

					}

					@Override
					public void error(String error) {
						callback.error(error);
					}
				}).post();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SEND_EMAIL) {
			if (resultCode == Activity.RESULT_OK) {
				// The snackbar is delayed 500 ms through Utility.setTimeOut before it is shown on
				// the swipe layout.
				Utility.setTimeOut(mActivity, 500, () -> {
					Utility.showSnackBar(mSwipeRefreshLayout, this.getString(R.string.abc_send_success_email), 3000);
				});
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				Utility.setTimeOut(mActivity, 500, () -> {
					Utility.showSnackBar(mSwipeRefreshLayout, this.getString(R.string.abc_dont_send_email), 3000);
				});

			}
		}

		// Runs for every result, whatever the request code, so the list is reloaded from page 0
		// after returning from any started activity.
		selectFromServer(true);

	}


	/**
	 * Inner class, so it reads the activity's mEmails, mIsLoading and mCompleteLoadData directly
	 * instead of keeping its own copies.
	 */
	class EmailAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private OnLoadMoreListener mOnLoadMoreListener;
		private int totalItemCount;
		private int lastVisibleItem;
		private final int VIEW_TYPE_ITEM = 0;
		private final int VIEW_TYPE_LOADING = 1;
		private final int VIEW_TYPE_EMPTY = 2;
		private Context context;
		private View view;

		class PostsViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout layout;
			public TextView txtTitle;
			public TextView txtFrom;
			public TextView txtDateTime;
			public ImageView imgIcon;
			/**
			 * Adapter position captured at bind time and used by the click handler to look up the
			 * email.
			 */
			private int position;

			public PostsViewHolder(final View v) {
				super(v);
				this.layout = (RelativeLayout) v.findViewById(R.id.layout);
				this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
				this.txtFrom = (TextView) v.findViewById(R.id.txtFrom);
				this.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
				this.imgIcon = (ImageView) v.findViewById(R.id.imgIcon);

				RelativeLayout mLayout = (RelativeLayout) v.findViewById(R.id.layout);
				mLayout.setOnClickListener(v1 -> {
					// Opens the detail screen with the email's ID and subject as the "id" and
					// "subject" extras.
					EmailItem email = mEmails.get(this.position);

					Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
					intent.putExtra("id", email.ID);
					intent.putExtra("subject",email.subject);
					startActivity(intent);

					AnalyticsUtility.setEvent(mActivity,"Email","View Details Email");
				});
			}
		}

		class LoadingViewHolder extends RecyclerView.ViewHolder {
			public ProgressWheel progressBar;

			public LoadingViewHolder(View view) {
				super(view);
				progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
			}
		}

		class EmptyViewHolder extends RecyclerView.ViewHolder {
			public TextView txtTitle;
			public ImageView imgIcon;


			public EmptyViewHolder(View v) {
				super(v);
				this.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
				this.imgIcon = (ImageView) v.findViewById(R.id.imgIcon);

			}

			/**
			 * Shows a search icon and the no-results message in the empty row.
			 */
			void setupUi() {
				this.imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(icon -> {
					icon.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
					return null;
				}));
				FontFace.instance.setFont(this.txtTitle, getString(R.string.abc_no_exsists_email_serch));
			}

		}

		/**
		 * Writes the activity's mIsLoading, which the scroll listener checks.
		 */
		public void setLoaded(boolean loaded) {
			mIsLoading = loaded;
		}

		public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
			this.mOnLoadMoreListener = onLoadMoreListener;
		}


		public EmailAdaptor(Context context) {
			this.context = context;
			// Needs the static mRecyclerView to be set already; the listener is attached once per
			// adapter instance.
			mRecyclerView
					.addOnScrollListener(new RecyclerView.OnScrollListener() {
						@Override
						public void onScrolled(RecyclerView recyclerView,
											   int dx, int dy) {
							super.onScrolled(recyclerView, dx, dy);
							LinearLayoutManager lInearLayoutManager = (LinearLayoutManager) recyclerView
									.getLayoutManager();
							totalItemCount = lInearLayoutManager.getItemCount();
							lastVisibleItem = lInearLayoutManager
									.findLastVisibleItemPosition();

							// With 10 rows and the last visible position at 5, 10 <= 5 + 5 holds,
							// so the next page is requested five rows before the end.
							if (!mIsLoading && !mCompleteLoadData &&
									totalItemCount <= (lastVisibleItem + visibleThreshold)) {
								if (mOnLoadMoreListener != null) {
									mOnLoadMoreListener.onLoadMore();
								}
								// selectFromServer(false) does not set this flag itself, so it is
								// set here to block repeat triggers until the response calls
								// setLoaded(false).
								mIsLoading = true;
							}

						}
					});
		}

		@Override
		public int getItemViewType(int position) {
			// null means a loading row, an item with ID 0 means the empty row, and any other item
			// is a normal email row.
			if (mEmails.get(position) == null)
				return VIEW_TYPE_LOADING;
			else if (mEmails.get(position).ID == 0)
				return VIEW_TYPE_EMPTY;
			else
				return VIEW_TYPE_ITEM;
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == VIEW_TYPE_ITEM) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_email_item, parent, false);
				return new PostsViewHolder(v);
			} else if (viewType == VIEW_TYPE_LOADING) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
				return new LoadingViewHolder(v);
			} else if (viewType == VIEW_TYPE_EMPTY) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
				return new EmptyViewHolder(v);
			}

			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof PostsViewHolder) {
				// Uses the holder's current adapter position to fetch the email from mEmails.
				int pos = holder.getAdapterPosition();
				EmailItem email = mEmails.get(pos);


				// A blank or whitespace-only subject shows a localized placeholder title.
				if (email.subject.trim().isEmpty()) {
					FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
				} else
					FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, email.subject);



				// A nonzero customerid shows the customer name; otherwise the recipient field to_
				// is shown.
				if (email.customerid != 0)
					FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, email.customerName);
				else
					FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, email.to_);

				FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime, email.create_date + " " + email.create_time);



				((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(email.toEndStatus, email.toStatus)).apply(icon -> {
					icon.setColorList(ColorStateList.valueOf(getColor(email.toEndStatus, email.toStatus)));
					icon.setBackgroundColorList(ColorStateList.valueOf(Color.WHITE));
					icon.setSizeXPx(40);
					icon.setSizeYPx(40);
					icon.setPaddingPx(10);
					icon.setRoundedCornerRyPx(20);
					icon.setRoundedCornerRxPx(20);
					return null;
				}));

				((PostsViewHolder) holder).position = holder.getAdapterPosition();
			} else if (holder instanceof EmptyViewHolder) {
				int pos = holder.getAdapterPosition();
				EmailItem item = mEmails.get(pos);
				if (item.ID == 0) {
					((EmptyViewHolder) holder).setupUi();
				}

			}
		}

		/**
		 * An ended send shows a close icon only when not sent; any other end status shows a check.
		 * Unknown statuses fall back to the plain email icon.
		 */
		private IIcon getIcon(int endStatus, int status) {
			switch (status) {
				case STATUS_DRAFT:
					return GoogleMaterial.Icon.gmd_drafts;
				case STATUS_READY:
					return GoogleMaterial.Icon.gmd_email;
				case STATUS_SENT:
					return CommunityMaterial.Icon3.cmd_rocket;
				case STATUS_END_SEND:
					if (endStatus == END_STATUS_NOTSEND)
						return GoogleMaterial.Icon.gmd_close;
					else
						return GoogleMaterial.Icon.gmd_check;
				case STATUS_UNFINISHED:
					return GoogleMaterial.Icon.gmd_close;
				default:
					return GoogleMaterial.Icon.gmd_email;
			}
		}

		/**
		 * Ready and sent share one color. An ended send has one color per end status, and not-sent
		 * or unknown end statuses share the unfinished color. Unknown statuses give white.
		 */
		private int getColor(int endStatus, int status) {
			switch (status) {
				case STATUS_DRAFT:
					return Color.parseColor("#c0c04f");
				case STATUS_READY:
				case STATUS_SENT:
					return Color.parseColor("#4f9cc0");
				case STATUS_END_SEND:
					if (endStatus == END_STATUS_NOTSEND)
						return Color.parseColor("#c73333");
					else if (endStatus == END_STATUS_PENDING)
						return Color.parseColor("#ffeb3b");
					else if (endStatus == END_STATUS_RECEIVED)
						return Color.parseColor("#4CAF50");
					else
						return Color.parseColor("#c73333");
				case STATUS_UNFINISHED:
					return Color.parseColor("#c73333");
				default:
					return Color.WHITE;
			}
		}

		@Override
		public int getItemCount() {
			// Any exception while reading the list size yields 0 rows.
			try {
				return mEmails.size();
			} catch (Exception ignored) {
			}
			return 0;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only the most recent request, since mWebService is overwritten on each call to
		// selectFromServer.
		if (mWebService != null)
			mWebService.cancel();
		mRecyclerView = null;
	}

	/**
	 * Read by the scroll listener; true while a page request is outstanding.
	 */
	boolean mIsLoading;
	/**
	 * Set once the list length reaches the server's total count, which stops further page requests
	 * until a refresh.
	 */
	boolean mCompleteLoadData;
	/**
	 * Generation counter bumped on each refresh and compared in the response callbacks.
	 */
	private int mRefreshId;
	/**
	 * How many rows before the end a scroll must reach to trigger the next page.
	 */
	private int visibleThreshold = 5;

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/**
	 * One email row parsed from JSON by Gson; field names must match the response keys. An ID of 0
	 * marks the empty-search row.
	 */
	public static class EmailItem {
		public String subject;
		public int ID;
		public int customerid;
		public String customerName;
		public String from;
		public String from_name;
		public String to_;
		public String cc;
		public String user;
		public String create_date;
		public String create_time;
		public int email_To_id;
		public String send_type;
		public int toStatus;
		public int toEndStatus;
	}

	public class emaildetils {
		int id;
		String to_;
		int status;
		int end_status;
	}

	/**
	 * The activity's implementations switch to the UI thread with runOnUiThread before touching
	 * views or mEmails.
	 */
	public interface getEmailslistCallback {
		public void success(int count, EmailItem[] items, Boolean auth);

		public void error(String error);
	}

}
