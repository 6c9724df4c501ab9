/*
 * Lets the user choose a device contact that has at least one phone number and returns it to the
 * caller. onCreate asks for READ_CONTACTS if needed. readContact then queries the contacts
 * provider on a background thread, builds ContactModel objects with phones, emails, the first
 * website and the note, and swaps them into the static mItems that ItemAdapter displays. Because
 * mItems is static and readContact skips the query when it is non-empty, a later instance shows
 * the cached list until the user swipes to refresh. Tapping a row sets RESULT_OK with the contact
 * under EXTRA_SELECTED_CONTACT and finishes.
 */
package com.zenrobex.crm.View.ContactPicker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerActivity extends AppCompatActivity {
    public static final int REQUEST_SELECT_CONTACT = 6874;
    public static final String EXTRA_SELECTED_CONTACT = "selected_contact";
    private Context mContext;
    private AppCompatActivity mActivity;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RelativeLayout layout_progress;
    private CoordinatorLayout mainLayout;
    private ItemAdapter mItemAdapter;
    /**
     * Progress count; it is reset on the loader thread and incremented on the UI thread by each
     * posted update.
     */
    private int mCounter;
    /**
     * Shared by all instances of the activity and read by ItemAdapter on the UI thread; it is
     * replaced as a whole when a background load ends.
     */
    private static List<ContactModel> mItems = new ArrayList<>();
    private TextView txtProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_contact_picker);
        mActivity = this;
        mContext = this.getApplicationContext();

        mainLayout = findViewById(R.id.mainLayout);

        getIntent().getExtras();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        //========== toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView txtToolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_select_from_contacts));

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);

        IconicsDrawable icon = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        });
        btnCloseImg.setImageDrawable(icon);
        Utility.localizeImageView(mContext, btnCloseImg);
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        btnClose.setOnClickListener(v -> finish());

        layout_progress = findViewById(R.id.layout_progress);
        txtProgress = findViewById(R.id.txtProgress);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // Contacts are read once READ_CONTACTS is held; otherwise loading waits for
        // onRequestPermissionsResult.
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        if (!Utility.hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_READ_CONTACTS);
        else
            readContact();

        // Clearing first is required, because readContact only queries when mItems is empty;
        // without it a refresh would show the old list again.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mItems.clear();
            mItemAdapter.notifyDataSetChanged();
            readContact();
        });
    }

    /**
     * Shows the progress overlay. On a new thread it reloads contacts only when mItems is empty,
     * and in either case it then hides the overlay and the refresh spinner on the UI thread.
     */
    private void readContact() {
        layout_progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            if (mItems.size() == 0) {
                List<ContactModel> temp = new ArrayList<>();

                ContentResolver cr = getContentResolver();
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                mCounter = 0;
                if (cur != null) {
                    try {
                        if (cur.getCount() > 0) {
                            final int count = cur.getCount();
                            while (cur.moveToNext()) {
                                // Posts one progress update per contact row. mCounter++ runs
                                // inside the posted task, so with 250 rows the label goes from
                                // 0/250 to 249/250 after the reading text.
                                mActivity.runOnUiThread(() -> FontFace.instance.setFont(txtProgress, getString(R.string.abc_reading_contacts) + mCounter++ + "/" + count));
                                // Contacts whose HAS_PHONE_NUMBER is 0 are skipped, so they never
                                // appear in the list.
                                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                    ContactModel contact = new ContactModel();
                                    contact.id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
                                    contact.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    // Content URI of the contact itself; for id 42 it ends in /42,
                                    // and the list row loads the photo from it.
                                    contact.profilePic = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);

                                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact.id,
                                            null, null);
                                    if (pCur != null) try {
                                        while (pCur.moveToNext()) {
                                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            // A phone row without a number adds nothing.
                                            if (phoneNo == null)
                                                continue;
                                            // Spaces are removed and "+98" becomes "0", so "+98 21
                                            // 555" is stored as "021555". The duplicate checks
                                            // below compare these normalized strings, so both
                                            // spellings collapse into one entry.
                                            phoneNo = phoneNo.replace(" ", "").replace("+98", "0");
                                            int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                            // Only TYPE_MOBILE goes to mobile; home, work and
                                            // every other type go to telephone.
                                            switch (type) {
                                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                                    if (!contact.mobile.contains(phoneNo))
                                                        contact.mobile.add(phoneNo);
                                                    break;
                                                default:
                                                    if (!contact.telephone.contains(phoneNo))
                                                        contact.telephone.add(phoneNo);
                                                    break;
                                            }
                                        }
                                    } finally {
                                        pCur.close();
                                    }

                                    Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact.id,
                                            null, null);
                                    if (emailCur != null) try {
                                        while (emailCur.moveToNext()) {
                                            // Emails are added one per row, with no duplicate
                                            // check.
                                            contact.email.add(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                                        }
                                    } finally {
                                        emailCur.close();
                                    }

                                    Cursor websiteCur = cr.query(ContactsContract.Data.CONTENT_URI,
                                            null,
                                            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                            new String[]{String.valueOf(contact.id), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
                                            null);
                                    if (websiteCur != null) try {
                                        // Only the first website row is kept.
                                        if (websiteCur.moveToFirst()) {
                                            contact.website.add(websiteCur.getString(websiteCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)));
                                        }
                                    } finally {
                                        websiteCur.close();
                                    }

                                    Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI,
                                            null,
                                            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                            new String[]{String.valueOf(contact.id), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                                            null);
                                    if (noteCur != null) try {
                                        // Only the first note row is used; a contact without a
                                        // note keeps the empty default.
                                        if (noteCur.moveToFirst()) {
                                            contact.note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                                        }
                                    } finally {
                                        noteCur.close();
                                    }

                                    temp.add(contact);

                                }
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        cur.close();
                    }
                }

                // An exception while reading ends the loop early, but the contacts gathered up to
                // that point are still published here.
                mItems = temp;
            }
            // Runs even when the query was skipped, so the overlay and the spinner close in both
            // cases.
            mActivity.runOnUiThread(() -> {
                mItemAdapter.notifyDataSetChanged();
                layout_progress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            });
        }).start();
    }

    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    /**
     * A refused permission closes the picker without a result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // Checks the permissions actually held rather than grantResults.
            if (Utility.hasPermissions(this, permissions))
                readContact();
            else
                mActivity.finish();
        }
    }

    /**
     * Uses one view type; each row shows the name, the first mobile number and the photo.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtDetail;
            public ImageView imgProfile;

            public ItemViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                txtName = view.findViewById(R.id.txtName);
                txtDetail = view.findViewById(R.id.txtDetail);
                imgProfile = view.findViewById(R.id.imgProfile);
            }

            /**
             * The row shows the first mobile number only, so a contact with only non-mobile
             * numbers gets an empty detail line.
             */
            void setupUi(int position, final ContactModel model) {
                FontFace.instance.setFont(txtName, model.name);
                if (model.mobile.size() > 0)
                    FontFace.instance.setFont(txtDetail, model.mobile.get(0));
                else
                    txtDetail.setText("");
                Utility.getImageLoader(itemView.getContext())
                        .load(model.profilePic)
                        .placeholder(R.drawable.nouser)
                        .error(R.drawable.nouser)
                        .into(imgProfile);

                // The whole ContactModel is parceled into the result, and the caller reads it back
                // through CREATOR.
                layout.setOnClickListener(view -> {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_SELECTED_CONTACT, model);
                    mActivity.setResult(RESULT_OK, result);
                    mActivity.finish();
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_customer_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Reads the static list, so the count is whatever the latest load published.
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ContactModel model = mItems.get(position);

            // The cast holds because onCreateViewHolder only creates ItemViewHolder.
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.setupUi(position, model);
        }
    }
}
