/*
 * Shows the device's contacts that have a phone number as a list and returns the tapped one to the
 * caller as an activity result. onCreate builds the toolbar and the list, then either asks for
 * contact-read permission or starts readContact; the permission callback then starts reading or
 * closes the screen. readContact queries the contacts provider on a background thread and fills
 * ContactModel objects with phones, emails, the first website and the first note. It then swaps
 * them into the static mItems and refreshes the adapter on the UI thread. Pull-to-refresh clears
 * mItems so that a fresh query runs, and tapping a row sets RESULT_OK with that contact and
 * finishes.
 */
package com.garralin.crm.View.ContactPicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerActivity extends AppCompatActivity {
    private AppCompatActivity mActivity;
    private Context mContext;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CoordinatorLayout mainLayout;

    /**
     * Static, so loaded contacts outlive this activity instance for as long as the process lives.
     * readContact only queries when this list is empty, so reopening the picker shows the earlier
     * list until the user pulls to refresh. The adapter reads it on the UI thread, and the loader
     * thread replaces it whole.
     */
    private static List<ContactModel> mItems = new ArrayList<>();
    /**
     * Key under which the picked ContactModel is put in the result Intent.
     */
    public static final String EXTRA_SELECTED_CONTACT = "selected_contact";
    /**
     * Public request code for starting this picker for a result; nothing in this class reads it.
     */
    public static final int REQUEST_SELECT_CONTACT = 6874;

    private RelativeLayout layout_progress;
    private TextView txtProgress;

    /**
     * Rows processed so far, shown in the progress text. It is reset at the start of each query
     * and bumped by each progress update posted to the UI thread.
     */
    private int mCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_contact_picker);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        getIntent().getExtras();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The default navigation icon is removed and the built-in title is turned off, because the
        // custom btnClose acts as back and toolbar_title carries the title.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_select_from_contacts));

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView imgClose = (ImageView) findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, imgClose);

        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layout_progress = (RelativeLayout) findViewById(R.id.layout_progress);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};

        // The query can't run without READ_CONTACTS, so loading waits for
        // onRequestPermissionsResult; when the permission is already granted, loading starts at
        // once.
        if (!Utility.hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_READ_CONTACTS);
        else
            readContact();


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first is what makes readContact query again, since it skips the query
                // while mItems holds contacts. Notifying empties the visible list in the meantime.
                mItems.clear();
                mItemAdapter.notifyDataSetChanged();

                readContact();
            }
        });
    }

    /**
     * Shows the progress overlay, then runs all provider queries off the UI thread, and every view
     * change made from the worker goes through runOnUiThread. It makes one contacts query, plus
     * four more (phones, emails, website, note) for each contact that has a phone number.
     */
    private void readContact() {
        layout_progress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Contacts cached from an earlier load are kept, and the thread then only runs the
                // final UI update.
                if (mItems.size() == 0) {
                    List<ContactModel> list = new ArrayList<>();
                    ContentResolver cr = getContentResolver();
                    // Requests all columns, sorted by display name ascending, so the list comes
                    // out alphabetical.
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

                    mCounter = 0;

                    try {
                        // A null cursor counts as zero rows, so nothing is read and an empty list
                        // is published.
                        if ((cur != null ? cur.getCount() : 0) > 0) {
                            final int itemsCount = cur.getCount();

                            while (cur != null && cur.moveToNext()) {
                                // Posts one progress update per contact row, and these run in
                                // posting order. With itemsCount 120, the text steps through
                                // 0/120, 1/120, and so on up to 119/120.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FontFace.instance.setFont(txtProgress, getString(R.string.abc_reading_contacts) + mCounter++ + "/" + itemsCount);
                                    }
                                });

                                // HAS_PHONE_NUMBER is read as a string and parsed. Contacts whose
                                // value is not above 0 are skipped entirely, including their
                                // email, website and note.
                                int hasPhoneNumber = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                                if (hasPhoneNumber > 0) {
                                    ContactModel item = new ContactModel();
                                    item.id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
                                    item.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    // Contact content URI built from the id; the adapter hands it
                                    // to Picasso as the photo source.
                                    item.profilePic = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.id);

                                    // Read phone numbers of the contact
                                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + item.id, null, null);
                                    // Each sub-cursor is closed in its own finally block, so a
                                    // failure inside its loop still releases it.
                                    if (pCur != null) try {
                                        while (pCur.moveToNext()) {
                                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            // A phone row without a number adds nothing.
                                            if (phoneNo == null)
                                                continue;
                                            // Strips spaces and swaps "+98" for "0", so the same
                                            // number stored in both forms compares equal in the
                                            // contains checks below. For example, "+98 912 111"
                                            // becomes "0912111". replace acts on every occurrence,
                                            // not only a leading one.
                                            phoneNo = phoneNo.replace(" ", "").replace("+98", "0");

                                            int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                            // TYPE_MOBILE rows go to mobile and every other type
                                            // goes to telephone. The contains checks keep each
                                            // list free of repeats after normalization.
                                            switch (phoneType) {
                                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                                    if (!item.mobile.contains(phoneNo))
                                                        item.mobile.add(phoneNo);
                                                    break;

                                                default:
                                                    if (!item.telephone.contains(phoneNo))
                                                        item.telephone.add(phoneNo);
                                                    break;
                                            }

                                        }
                                    } finally {
                                        pCur.close();
                                    }

                                    // Read Email
                                    Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + item.id, null, null);
                                    if (emailCur != null) try {
                                        while (emailCur.moveToNext()) {
                                            // Each email row is appended as read, with no contains
                                            // check like the phone lists have.
                                            String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                            item.email.add(email);
                                        }
                                    } finally {
                                        emailCur.close();
                                    }

                                    // Read Web site
                                    Cursor webCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
                                            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                            new String[]{String.valueOf(item.id), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);
                                    if (webCur != null) try {
                                        // Only the first website row is kept, even if the contact
                                        // has several.
                                        if (webCur.moveToFirst()) {
                                            String website = webCur.getString(webCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA1));
                                            item.website.add(website);
                                        }
                                    } finally {
                                        webCur.close();
                                    }

                                    // Get Notes
                                    Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
                                            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                            new String[]{String.valueOf(item.id), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);
                                    if (noteCur != null) try {
                                        // Likewise only the first note is kept, and note is left
                                        // untouched when the contact has none.
                                        if (noteCur.moveToFirst()) {
                                            String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                                            item.note = note;
                                        }
                                    } finally {
                                        noteCur.close();
                                    }

                                    list.add(item);
                                }
                            }
                        }
                    } catch (final Exception e) {
                    } finally {
                        if (cur != null)
                            cur.close();
                    }

                    // Assigned after the try block, so contacts gathered before any exception are
                    // still published. The list is swapped whole rather than filled in place.
                    mItems = list;
                }

                // Runs whether or not a query happened, so the adapter, the progress overlay and
                // the refresh spinner always settle once readContact finishes.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mItemAdapter.notifyDataSetChanged();
                        layout_progress.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                });
            }
        }).start();
    }

    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions are rechecked instead of reading grantResults. A denial closes the
        // picker, since the list can't be built without it.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (Utility.hasPermissions(this, permissions))
                readContact();
            else
                mActivity.finish();
        }
    }

    /**
     * Reads the static mItems on every call, so it only sees a new list once notifyDataSetChanged
     * runs after the swap.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;

        public ItemAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_customer_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ContactModel item = mItems.get(position);

            ((ItemViewHolder) holder).setupUi(position, item);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtDetail;
            public CircularImageView imgProfile;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
                imgProfile = (CircularImageView) itemView.findViewById(R.id.imgProfile);
            }

            /**
             * The detail line shows only the first mobile number, so telephone numbers never
             * appear here. The else branch clears text left over from a recycled row.
             */
            void setupUi(final int position, final ContactModel contact) {
                FontFace.instance.setFont(txtName, contact.name);

                if (contact.mobile.size() > 0) {
                    FontFace.instance.setFont(txtDetail, contact.mobile.get(0));
                } else {
                    txtDetail.setText("");
                }

                // Loads the contact's photo from its URI, with nouser shown while loading and when
                // no photo can be loaded.
                Picasso.with(itemView.getContext())
                        .load(contact.profilePic)
                        .placeholder(R.drawable.nouser)
                        .error(R.drawable.nouser)
                        .into(imgProfile);

                // Tapping returns the whole ContactModel under EXTRA_SELECTED_CONTACT with
                // RESULT_OK and closes the picker.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra(EXTRA_SELECTED_CONTACT, contact);
                        mActivity.setResult(Activity.RESULT_OK, data);
                        mActivity.finish();
                    }
                });
            }
        }
    }

}
