/*
 * Builds an invite form as a RecyclerView of UserField rows, lets the user fill it by hand or from
 * a picked contact, and sends the invite through UserCurrent.inviteUser. The rows read and write
 * the shared mItems list directly. Each bound holder writes typed or chosen text back into its
 * UserField, and saveUser later reads those same objects to validate them and collect the prefix
 * code, name, mobile and email. Prefix rows use a tap-to-choose layout and every other mode an
 * editable text row. The pending web request is kept in mWebService so onDestroy can cancel it,
 * and on success the activity returns RESULT_OK to its caller.
 */
package com.garralin.crm.Module.User;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ContactPicker.ContactModel;
import com.garralin.crm.View.ContactPicker.ContactPickerActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UserInviteActivity extends AppCompatActivity {
    public static final int REQUEST_INSERT_USER=248;

    private AppCompatActivity mActivity;
    private Context mContext;
    private WebService mWebService;
    /**
     * Field models shown by the adapter. getFields replaces this list wholesale, so the adapter
     * reads this field each time instead of keeping its own copy.
     */
    private  List<UserField> mItems=new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(com.garralin.crm.R.layout.activity_user_invite);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mActivity = this;
        mContext = this.getApplicationContext();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        Utility.changeStatusColor(mActivity, com.garralin.crm.R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed, and btnClose below provides the back
        // action.
        toolbar.setNavigationIcon(null);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView main_title = (TextView) findViewById(R.id.toolbar_title);

        FontFace.instance.setFont(main_title, getString(R.string.abc_add_employer));

        TextView btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser();
            }
        });


        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Detail banner with a shortcut to the contact picker. Closing it only hides it for this
        // screen instance.
        final RelativeLayout layoutDetail=(RelativeLayout) findViewById(R.id.layoutDetail);
        final  TextView  txtDetail=(TextView) findViewById(R.id.txtDetail);
        final  TextView  btnCloseDetail=(TextView) findViewById(R.id.btnCloseDetail);
        final  TextView  btnOpenContact=(TextView) findViewById(R.id.btnOpenContact);

        FontFace.instance.setFontRange(txtDetail
                ,btnCloseDetail
                ,btnOpenContact);

        btnCloseDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutDetail.setVisibility(View.GONE);
            }
        });

        btnOpenContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickContactIntent = new Intent(mActivity, ContactPickerActivity.class);
                // 6874 is the request code that onActivityResult matches to read the picked
                // contact.
                startActivityForResult(pickContactIntent, 6874);
            }
        });

        // Runs last so the adapter already exists when getFields notifies it of the new list.
        getFields();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns without touching the form.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case 6874:

                    // obtain the contact model from returned intent
                    ContactModel contact = data.getParcelableExtra("selected_contact");

                    // The name is always overwritten. Mobile and email are replaced only when the
                    // contact has at least one, taking the first entry, so a contact with no email
                    // leaves any typed email as it is.
                    UserField field=getFieldByMode(UserField.fieldMode.name);
                    field.value=contact.name;
                    if (contact.mobile.size()>0) {
                        field = getFieldByMode(UserField.fieldMode.mobile);
                        field.value = contact.mobile.get(0);
                    }
                    if (contact.email.size()>0) {
                        field = getFieldByMode(UserField.fieldMode.email);
                        field.value = contact.email.get(0);
                    }

                    // Rows are rebound so their views show the new values. setupView detaches the
                    // old watcher before writing text, so this refresh does not echo back into the
                    // fields.
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
                    break;

            }


        }
    }

    @Override
    public void onResume() {
        // Keeps the keyboard closed when returning to the screen, matching the mode set in
        // onCreate.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onResume();

    }
    /**
     * Validates every row, then collects values by mode and sends the invite. For example, if rows
     * 1 and 3 are required and empty, both are marked touched and redrawn in error colors, but the
     * list scrolls only to row 1, because isValid is still true only at the first failure.
     */
    private void saveUser(){
        String valueUserTitle="";
        String valueName="";
        String valueMobile="";
        String valueEmail="";
        int viewPosition=0;
        boolean isValid=true;
        for(UserField field : mItems){
            if (field.required && field.value.equals("")) {
                field.touched = true;
                mItemAdapter.notifyItemChanged(viewPosition);
                if(isValid)
                    mRecyclerView.scrollToPosition(viewPosition);
                isValid=false;
            }

            // Incremented after the required check so that viewPosition equals the adapter index
            // of the field just checked.
            viewPosition+=1;

            if(field.mode == UserField.fieldMode.prefix){
                // The prefix row sends the code chosen in its dialog, not the label shown on
                // screen.
                valueUserTitle=field.valueCode;
            }
            else if(field.mode == UserField.fieldMode.name){
                valueName=field.value;
            }else if(field.mode == UserField.fieldMode.mobile){
                valueMobile=field.value;
            }
            else if(field.mode == UserField.fieldMode.email){
                valueEmail=field.value;
            }

        }
        // Nothing is sent while any required field is empty; the redrawn rows show the errors.
        if(!isValid)
            return;

        // Optional mobile and email are format-checked only when filled. The first failing check
        // stops the send with a toast.
        if(!valueMobile.equals("") && !Utility.isValidMobile(valueMobile)){
            Utility.showToast(mContext,getString(com.garralin.crm.R.string.abc_mobile_not_valid), 2000);
            return;
        }

        if(!valueEmail.equals("") && !Utility.isValidEmail(valueEmail)){
            Utility.showToast(mContext,getString(com.garralin.crm.R.string.abc_email_not_valid), 2000);
            return;
        }

        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(com.garralin.crm.R.string.abc_waiting), true);
        dialogLoading.show(getFragmentManager(), "");

        // The returned request is kept so onDestroy can cancel it if the screen closes first.
        mWebService= UserCurrent.inviteUser(mActivity
                , valueUserTitle
                , valueName
                , valueEmail
                , valueMobile
                , new UserCurrent.InviteUserListener() {
            @Override
            public void success() {
                dialogLoading.dismiss();
                // RESULT_OK tells the starting activity that an invite was sent.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
                AnalyticsUtility.setEvent(mActivity,"user","Invite");
            }

            @Override
            public void error(String message) {
                // Only the loading dialog is closed; the form stays filled so the user can try
                // again.
                Utility.showToastInThread(mActivity,message,3500);
                dialogLoading.dismiss();
            }
        });
    }

    /**
     * Replaces mItems with a fresh field list from UserField, so any values entered earlier are
     * discarded.
     */
    private void getFields() {
        mItems=new UserField().getFields();

        mItemAdapter.notifyDataSetChanged();
    }


    /**
     * Returns the first field with the given mode, or null when none has it.
     */
    private UserField getFieldByMode(UserField.fieldMode mode){
        for (UserField field : mItems){
            if(field.mode==mode){
                return  field;
            }
        }
        return  null;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a request that is still pending when the screen is destroyed.
        if(mWebService!=null){
            mWebService.cancel();
        }
    }


    /**
     * A common binding entry, so onBindViewHolder can hand any row its field without knowing the
     * holder class.
     */
    interface  UserFieldHolder
    {
        void setupView(UserField field,int index);
    }


    /**
     * Callback from MyTextWatcher that carries the whole current text.
     */
    interface  ChangeTextListener {
        void change(String text);
    }


    /**
     * Maps each UserField in mItems to a row: prefix fields get a tap-to-choose view, and all
     * other modes get an editable text view.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_TEXT = 1;
        private final int VIEW_TYPE_LINK = 2;

        /**
         * COLOR_ICON also colors the underline when no error shows. COLOR_ERROR colors the icon
         * and underline of a required field left empty.
         */
        private int COLOR_ICON=Color.parseColor("#666666");
        private int COLOR_UN_ACTIVE=Color.parseColor("#bbbbbb");
        private int COLOR_ACTION=Color.parseColor("#bbbbbb");
        private int COLOR_INACTIVE=Color.parseColor("#bbbbbb");
        private int COLOR_ERROR=Color.parseColor("#f44336");
        private int COLOR_TEXT_TITLE=Color.parseColor("#999999");

        /**
         * Vertical padding for every row: 16dp converted to pixels once per adapter.
         */
        private int MARGIN_FIELD= (int) Utility.convertDpToPixel(16,mContext);
        /**
         * Appended to the titles and hints of required fields.
         */
        private String REQUIRED_TEXT="(*)";

        ItemAdapter() {

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }


        @Override
        public int getItemViewType(int position) {
            // Only the prefix mode uses the link layout; every other mode falls back to the text
            // layout.
            if (mItems.get(position).mode == UserField.fieldMode.prefix) {
                return VIEW_TYPE_LINK;
            }

            return VIEW_TYPE_TEXT;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view;
            if (viewType == VIEW_TYPE_TEXT) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_field_edittext, parent, false);
                viewHolder = new ItemViewHolder_text(view);
            } else if (viewType == VIEW_TYPE_LINK) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_field_textview, parent, false);
                viewHolder = new ItemViewHolder_link(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both holder classes implement UserFieldHolder, so the cast holds for every view type
            // produced here.
            UserField field = mItems.get(position);
            ((UserFieldHolder)holder).setupView(field,position);

        }

        /**
         * A null icon clears the image, so a recycled row does not keep the previous field's icon.
         */
        private void setIconField(ImageView imageView,UserField field,int color) {
            if(field.icon==null){
                imageView.setImageResource(android.R.color.transparent);
            }else{
                imageView.setImageDrawable(new IconicsDrawable(mContext,field.icon).color(color));
            }
        }

        /**
         * Overload with the default color, used when no error is shown.
         */
        private void setIconField(ImageView imageView,UserField field) {
          setIconField(imageView,field,COLOR_ICON);
        }

        /**
         * Editable row. Its EditText writes each change back to field.value through myTextWatcher
         * and updates the title, the clear button and the error look as the text changes.
         */
        class ItemViewHolder_text extends RecyclerView.ViewHolder  implements UserFieldHolder
        {
            public  RelativeLayout layout;
            public  EditText editText;
            public  ImageView imgIcon;
            public  ImageView btnAction;
            public  TextView txtTitle;
            public  TextView btnAdd;
            public  View line1;
            /**
             * Replaced on each bind, and kept as a field so the old watcher can be removed first.
             */
            public MyTextWatcher myTextWatcher;

            public ItemViewHolder_text(View itemView) {
                super(itemView);
                layout=(RelativeLayout) itemView.findViewById(R.id.layout);
                editText=(EditText) itemView.findViewById(R.id.editText);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                btnAction= (ImageView) itemView.findViewById(R.id.btnAction);
                txtTitle= (TextView)itemView.findViewById(R.id.txtTitle);
                btnAdd= (TextView)itemView.findViewById(R.id.btnAdd);
                line1= (View) itemView.findViewById(R.id.line1);
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
            }

            @Override
            public void setupView(final UserField field, int position) {
                // The watcher from an earlier bind is removed before the text is set. Otherwise
                // writing this field's value would fire it and copy the text into the field this
                // recycled view showed before.
                editText.removeTextChangedListener(myTextWatcher);
                // setInputType below installs a key listener again for the chosen input type, so
                // the row stays editable.
                editText.setKeyListener(null);
                editText.setHint(getString(field.titleRes) + ( field.required?REQUIRED_TEXT :""));
                FontFace.instance.setFont(txtTitle, getString(field.titleRes) + (field.required?REQUIRED_TEXT:""));
                FontFace.instance.setFont(editText, field.value);
                // The new watcher is attached after the text is set, so only user edits and later
                // setText calls reach its listener.
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
                myTextWatcher.setListener(new ChangeTextListener() {
                    @Override
                    public void change(String text) {
                        field.value=text;
                        setActive(field);
                        setError(field);
                    }
                });
                // A tap marks the field touched, so setError can flag it once it is empty.
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        field.touched=true;
                    }
                });
                // Input type and filters are reset to defaults on every bind, because a recycled
                // view may still carry the mobile row's phone type and 14-character limit.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);
                editText.setFilters(new InputFilter[]{});
                if(field.mode== UserField.fieldMode.name){
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                }else if(field.mode== UserField.fieldMode.email){
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if(field.mode== UserField.fieldMode.mobile){
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Mobile input is capped at 14 characters.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                }

                layout.setPadding(0,MARGIN_FIELD,0,MARGIN_FIELD);
                btnAction.setImageDrawable(new IconicsDrawable(mContext,GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));

                setIconField(imgIcon,field);
                setActive(field);
                setError(field);

                btnAdd.setVisibility(View.INVISIBLE);

                // Clearing does nothing on a field that is already empty. Otherwise it marks the
                // field touched, so a required field shows its error at once.
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!field.value.equals("")){
                            field.touched=true;
                            field.value="";
                            // setText also fires the watcher, which writes the same empty value
                            // again.
                            editText.setText(field.value);
                            setActive(field);
                            setError(field);
                        }
                    }
                });

            }

            /**
             * The floating title and the clear button appear only once the field has text; while
             * it is empty the hint shows the title instead.
             */
            private void setActive(UserField field){
                if(field.value.equals("")){
                    txtTitle.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.GONE);
                }else{
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }

            }

            private void setError(UserField field){
                // An error shows only for a required field the user has touched that is still
                // empty. For example, required, touched and value "" gives a red icon and
                // underline, while an untouched, empty required field stays grey.
                boolean showError = (field.required && field.touched) ? field.value.equals("") : false;
                if(showError) {
                    setIconField(imgIcon,field,COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else{
                    setIconField(imgIcon,field);
                    line1.setBackgroundColor(COLOR_ICON);
                    editText.setHintTextColor(COLOR_UN_ACTIVE);
                }

            }

        }

        /**
         * Read-only row whose value is chosen from a dialog. Here it serves the prefix mode,
         * storing a code in valueCode and its label in value.
         */
        class ItemViewHolder_link extends RecyclerView.ViewHolder  implements UserFieldHolder
        {
            public  RelativeLayout layout;
            public  ImageView imgIcon;
            public  ImageView btnAction;
            public  TextView txtTitle;
            public  TextView txtValue;
            public  TextView btnAdd;
            public  View line1;

            public ItemViewHolder_link(View itemView) {
                super(itemView);
                layout=(RelativeLayout) itemView.findViewById(R.id.layout);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                btnAction= (ImageView) itemView.findViewById(R.id.btnAction);
                txtTitle= (TextView)itemView.findViewById(R.id.txtTitle);
                txtValue= (TextView)itemView.findViewById(R.id.txtValue);
                btnAdd= (TextView)itemView.findViewById(R.id.btnAdd);
                line1= (View) itemView.findViewById(R.id.line1);
            }

            @Override
            public void setupView(final UserField field, final int position) {
                setIconField(imgIcon,field);
                btnAction.setImageDrawable(new IconicsDrawable(mContext,GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));
                FontFace.instance.setFont(txtTitle, getString(field.titleRes) + (field.required?REQUIRED_TEXT:""));

                setActive(field);
                setError(field);

                layout.setPadding(0,MARGIN_FIELD,0,MARGIN_FIELD);


                btnAdd.setVisibility(View.INVISIBLE);

                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing resets both the label and the code that saveUser sends.
                        if(!field.value.equals("")){
                            field.touched=true;
                            field.value="";
                            field.valueCode="";
                            setActive(field);
                            setError(field);
                        }
                    }
                });

                txtValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        field.touched=true;
                        // Only prefix has a choice list; for other modes a tap just marks the
                        // field touched.
                        if (field.mode == UserField.fieldMode.prefix) {
                            // Each entry is {code, label}. The code goes to valueCode and the
                            // label to value, so choosing the second item stores code "2".
                            final List<String[]> genderList=new LinkedList<>();
                            genderList.add(new String[]{"1",getString(R.string.abc_male)});
                            genderList.add(new String[]{"2",getString(R.string.abc_female)});
                            Utility.createDialog(mActivity, genderList, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    field.valueCode=genderList.get(i)[0];
                                    field.value=genderList.get(i)[1];
                                    setActive(field);
                                    setError(field);
                                }
                            });
                        }
                    }
                });

            }

            /**
             * With no value, the title and required marker fill txtValue in the inactive color as
             * a placeholder.
             */
            private void setActive(UserField field){
                if(field.value.equals("")) {
                    FontFace.instance.setFont(txtValue,getString(field.titleRes) + ( field.required?REQUIRED_TEXT :""));
                    txtValue.setTextColor(COLOR_INACTIVE);
                    txtTitle.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.GONE);
                }else{
                    FontFace.instance.setFont(txtValue, field.value);
                    txtValue.setTextColor(Color.BLACK);
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            }

            private void setError(UserField field){
                boolean showError = (field.required && field.touched) ? field.value.equals("") : false;
                if(showError) {
                    setIconField(imgIcon,field,COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else{
                    setIconField(imgIcon,field);
                    line1.setBackgroundColor(COLOR_ICON);
                    // Without an error, the text color is set again from whether a value is
                    // present, matching the color setActive chose.
                    if(field.value.equals(""))
                        txtValue.setTextColor(COLOR_UN_ACTIVE);
                    else
                        txtValue.setTextColor(Color.BLACK);
                }

            }
        }

    }
    /**
     * Forwards each text change to the listener as a full string. A watcher with no listener
     * ignores changes.
     */
    private class MyTextWatcher implements TextWatcher {

        private ChangeTextListener listener;

        public void setListener(ChangeTextListener listener) {
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int number, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // The listener is set just after the watcher is attached, so this check covers the gap
            // in between.
            if (listener != null) {
                listener.change(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }




}
