/*
 * Screen for composing and sending one e-mail: a subject, recipient chips, at most one attached
 * file, and a body that is either typed or built from server templates (a "format" plus a "text")
 * and previewed in a WebView. onCreate checks send access, restores the default sender from
 * preferences, wires every view, fetches both template lists, and then fills the form from a
 * mailto: URI or from extras that ask to duplicate an existing e-mail. The send button checks
 * subject, recipients and sender before calling sendEmail, which turns the shared selection state
 * (template ids, sender, duplicateBody, operation) into an Email. sendEmail then sends it with or
 * without the file, sets a result code for the caller and finishes. onDestroy cancels the kept
 * request handles.
 */
package com.zenrobex.crm.Module.Email;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ChipsAutoComplateView.ChipsAutoComplateItem;
import com.zenrobex.crm.View.ChipsAutoComplateView.ChipsAutoComplateView;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;
import com.zenrobex.crm.View.FilePicker.FilePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailActivity extends AppCompatActivity {

    /**
     * Same object as this, set in onCreate; used inside anonymous callbacks and lambdas, where
     * this would mean the inner object.
     */
    private AppCompatActivity mActivity;
    private Context mContext;

    /**
     * Format rows from the server, each with the id at index 0 and the display name at index 1. A
     * local row whose id is "-1" is put first so that choosing it clears the format.
     */
    private List<String[]> templatesList =new LinkedList<>();
    /**
     * -1 means no format is chosen; sendEmail then sends an empty template field.
     */
    private int templatesListId_selected = -1;
    /**
     * HTML currently shown in the preview; once a text is chosen it holds the format with that
     * text substituted in.
     */
    private String templatesListContent_Selected="";
    /**
     * Unmodified format HTML. Each new text choice substitutes into this copy, so the placeholder
     * is still present after an earlier substitution.
     */
    private String templatesListContent_SelectedDefult="";

    /**
     * Text rows with the same shape as templatesList, including the leading "-1" row added on
     * success.
     */
    private List<String[]> templatesText =new LinkedList<>();
    /**
     * -1 means no text is chosen.
     */
    private int templatesTextId_selected = -1;
    private String templatesTextContent_Selected="";

    /**
     * Mirrors the template checkbox; written by its listener only.
     */
    private Boolean use_template;

    /**
     * Stored as JSON under the preference "MailSenderDefault" and read back with Gson, which maps
     * by field name. Renaming these fields stops earlier saved values from being read. idSender -1
     * means no sender is set.
     */
    class DefultEmailSender {
        public int idSender;
        public String nameSender;
        public  int positionList;
    }

    private RelativeLayout atachmentLayout;
    private RelativeLayout emailTextLayout;

    private RelativeLayout templateListLaout;
    private RelativeLayout templateSelectedLayout;
    private RelativeLayout textListLayout;

    private TextView mTitleActivity;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;
    private FrameLayout btnAttachment;
    private ImageView btnAttachmentImg;
    private FrameLayout btnSend;
    private ImageView btnSendImg;

    private ImageView imgTo;
    private ChipsAutoComplateView chipsViewTo;

    private ImageView imgCaption;
    private TextView txtCaptionTitle;
    private EditText txtCaption;

    private ImageView imgTemplateList;
    private TextView txtTemplateListTitle;
    private TextView txtTemplateList;

    private TextView txtTemplate_SelectedTitle;

    private ImageView imgTextList;
    private TextView txtTextListTitle;
    private TextView txtTextList;

    private ImageView imgEmailText;
    private TextView txtEmailTextTitle;
    private EditText txtEmailText;

    private ImageView imgUsetemplate;
    private CheckBox chkUsetemplate;

    /**
     * Becomes true once the preview WebView has been created and added, so checking the box again
     * does not add a second one.
     */
    private Boolean enablWebview;
    /**
     * Looked up by R.id.webView at each use, because the view is created only when the template
     * checkbox is first checked.
     */
    private WebView wvEmailTemplate;

    /**
     * Replaced on every tap of the attachment button; onActivityResult forwards results to the
     * latest one.
     */
    private FilePicker filePicker;
    private ImageView imgAtachFile;
    private ChipsView chipsViewAtachFile;

    /**
     * Handle of the send request, kept so onDestroy can cancel it; the three handles below serve
     * the same purpose for their own requests.
     */
    private WebService mWebService;
    private WebService mWebserviseTemplate;
    private WebService mWebserviseText;
    private WebService mWebserviseCheckAccess;
    private ScrollView mScrollView;

    /**
     * Set for the whole life of the screen once onCreate has run; an idSender of -1 makes the send
     * button open the sender dialog instead of sending.
     */
    private DefultEmailSender emailSender;
    /**
     * Cleared only when the activity is started with a mailto: URI.
     */
    private Boolean notFromMailto;

    /**
     * The sender settings dialog from showSelectSenderEmail, dismissed in onDestroy.
     */
    AlertDialog dialog;

    /**
     * "" for a new e-mail, "mailto" or "duplicate". sendEmail only checks whether it is empty, so
     * a mailto send is logged under the "Duplicate and ..." event names.
     */
    private  String operation ;

    /**
     * Request that loads the e-mail being duplicated; cancelled in onDestroy.
     */
    private WebService emailWebServiseDetails;
    /** The HTML body of the e-mail being duplicated, sent when nothing else was chosen or typed. */
    private String duplicateBody = "";

    /**
     * Builds the whole form. The language is changed before setContentView, so the layout is
     * inflated after that change. After the access check and the sender setup, views are wired in
     * screen order, the two template lists are requested, and then the intent is read. A mailto:
     * URI takes precedence, and extras count as a duplicate request only when no mailto was found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email);

        mContext = getBaseContext();
        mActivity = this;

        Utility.changeStatusColor(this , R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        // Access check: a false result shows a dialog that can't be cancelled and whose OK button
        // finishes the activity. An error is ignored, so the form stays usable.
        mWebserviseCheckAccess = EmailSender.checkAccess(mActivity ,new EmailSender.accessSendEmail(){
            @Override
            public void success(Boolean state){
                if(!state){
                    mActivity.runOnUiThread(()->{
                        new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section).setCancelable(false).setPositiveButton(R.string.abc_ok, (dialog, which) -> finish()).show();
                    });
                }
            }

            @Override
            public void error(String errorMessage) {
            }
        });

        // Restores the default sender. An empty preference or JSON that Gson can't parse both give
        // a blank sender with id -1, which later forces the sender dialog to open on send.
        String defSender = MyPreferences.get("MailSenderDefault");
        if (!defSender.isEmpty()) {
            Gson gson = new Gson();
            try {
                emailSender = gson.fromJson(defSender, DefultEmailSender.class);
            } catch (Exception ex) {
                emailSender = new DefultEmailSender();
                emailSender.nameSender = "";
                emailSender.idSender = -1;
            }
        } else {
            emailSender = new DefultEmailSender();
            emailSender.nameSender = "";
            emailSender.idSender = -1;
        }
        notFromMailto = true;
        mTitleActivity = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_new_email));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon and the built-in title are removed; toolbar_title and the close
        // button stand in for them.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.WHITE));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            iid.setPaddingPx(3);
            return null;
        }));
        // Closing returns REQUEST_CANCELE to the caller, which the list screen can tell apart from
        // a send or a failure.
        btnClose.setOnClickListener(view -> {
            setResult(EmailListActivity.REQUEST_CANCELE);
            finish();
        });

        btnAttachmentImg = (ImageView) findViewById(R.id.btnAttachmentImg);
        btnAttachmentImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_attach_file).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.WHITE));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));
        btnAttachment = (FrameLayout) findViewById(R.id.btnAttachment);
        // Only one attachment is allowed: a second pick while a chip exists shows a snackbar after
        // a 500 ms delay and adds nothing.
        btnAttachment.setOnClickListener(view -> {
            filePicker = new FilePicker(mActivity).setAllowSelectFile().setListener(new FilePicker.Listener() {
                @Override
                public void selectFile(Uri uri, String path) {
                    if (chipsViewAtachFile.getSelectedItems().isEmpty()) {
                        // The chip label is the last path segment, cut to 20 characters plus
                        // "...". For example, ".../quarterly_report_final_v2.pdf" (29 characters)
                        // becomes "quarterly_report_fin...".
                        String[] pathParts = path.split("/");
                        String shotFileName = pathParts[pathParts.length -1];
                        if(shotFileName.length()>20){
                            shotFileName = shotFileName.substring(0,20) + "...";
                        }
                        // The full path goes into the chip as well; send reads the chip's Extra
                        // and passes it to sendEmailByFile as the file path.
                        ChipsViewItem item = new ChipsViewItem("0", shotFileName, "", path);
                        chipsViewAtachFile.setShowPicture(false);
                        chipsViewAtachFile.addChips(item);
                    } else {
                        Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(atachmentLayout, getString(R.string.abc_erorr_one_selectfile), 3000));
                    }
                }

                @Override
                public void error(String error) {
                    Utility.showSnackBar(atachmentLayout, error, 3000);
                }
            }).build();
        });
        chipsViewAtachFile =  (ChipsView) findViewById(R.id.chipsViewAtachFile);

        btnSendImg = (ImageView) findViewById(R.id.btnSendImg);
        btnSend = (FrameLayout) findViewById(R.id.btnSend);
        btnSendImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.WHITE));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnSendImg);
        // Checks run in a fixed order: subject, then recipients, then sender. With no sender, the
        // settings dialog opens instead of sending. Exactly one attachment chip sends its path;
        // any other count sends "" and takes the no-file route.
        btnSend.setOnClickListener(view -> {
            if (txtCaption.getText().length() == 0) {
                showtost(getString(R.string.abc_selected_titel_email));
            }else if(chipsViewTo.getSelectedItems().isEmpty()){
                chipsViewTo.requestFocus();
                showtost(getString(R.string.abc_email_select_receiver));

            }else if(emailSender.idSender==-1){
                showSelectSenderEmail();
            }else {
                if (chipsViewAtachFile.getSelectedItems().size() == 1) {
                    sendEmail(chipsViewAtachFile.getSelectedItems().get(0).Extra);
                } else {
                    sendEmail("");
                }
            }
        });
        // A long press always opens the sender dialog once subject and recipients pass, so a saved
        // default sender can be changed. Returning true consumes the press, so the click listener
        // does not also fire.
        btnSend.setOnLongClickListener(view -> {
            if (txtCaption.getText().length() == 0) {
                showtost(getString(R.string.abc_selected_titel_email));
            }else if(chipsViewTo.getSelectedItems().isEmpty()){
                chipsViewTo.requestFocus();
                showtost(getString(R.string.abc_email_select_receiver));
            }else {
                showSelectSenderEmail();
            }
            return true;
        });


        atachmentLayout = (RelativeLayout) findViewById(R.id.RLAtachment);
        imgAtachFile = (ImageView) findViewById(R.id.imgatach);
        imgAtachFile.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_attach_file).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.GRAY));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));
        // The attachment row stays hidden until a chip exists. Since only one file is allowed,
        // removing a chip always leaves none, and the remove callback hides the row again.
        atachmentLayout.setVisibility(View.GONE);
        chipsViewAtachFile.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem selectedChip) {
                atachmentLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void remove(ChipsViewItem selectedChip) {
                atachmentLayout.setVisibility(View.GONE);
            }
        });

        // Both template lists are requested at start and filled in their callbacks. The "-1"
        // prompt row is added only on success, so after a failed request the picker dialog shows
        // an empty list.
        mActivity.runOnUiThread(() -> {
            mWebserviseTemplate = EmailSender.getEmailTemplate(mActivity, new EmailSender.selectTemplateFromServerCallback() {
                @Override
                public void success(List<String[]> template) {
                    templatesList.add(new String[] {"-1", getString(R.string.abc_email_select_template) , "-1"});
                    templatesList.addAll(template);
                }

                @Override
                public void error(String error) {

                }
            });
        });

        mActivity.runOnUiThread(() -> {
            mWebserviseText = EmailSender.getEmailTemplateText(mActivity, new EmailSender.selectTemplateFromServerCallback() {
                @Override
                public void success(List<String[]> template) {
                    templatesText.add(new String[] {"-1", getString(R.string.abc_email_select_template) , "-1"});
                    templatesText.addAll(template);
                }

                @Override
                public void error(String error) {
                }
            });
        });

        imgTo = (ImageView) findViewById(R.id.imgTo);
        imgTo.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_group).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.GRAY));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));
        chipsViewTo = findViewById(R.id.chipsViewEmailTo);
        chipsViewTo.setHint(getString(R.string.abc_resiver_email));
        chipsViewTo.setActivity(mActivity);
        chipsViewTo.setParentId(R.id.chipsLayout);
        // Recipient chips carry a customer id and an address; sendEmail reads both from each
        // selected item.
        chipsViewTo.setTypeContent(ChipsAutoComplateView.TypeContent.Email);

        imgCaption = (ImageView) findViewById(R.id.imgCaption);
        txtCaptionTitle = (TextView) findViewById(R.id.txtCaptionTitle);
        txtCaption = (EditText) findViewById(R.id.txtCaption);
        FontFace.instance.setFont(txtCaption);
        FontFace.instance.setFont(txtCaptionTitle);

        imgCaption.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_check_circle).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.GRAY));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));
        // The floating title above the subject is shown only while the subject is non-empty.
        txtCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txtCaption.getText().length() == 0) {
                    txtCaptionTitle.setText("");
                } else {
                    txtCaptionTitle.setText(R.string.abc_title);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        templateListLaout = (RelativeLayout) findViewById(R.id.RLTemplateList);
        imgTemplateList = (ImageView) findViewById(R.id.imgTemplateList);
        txtTemplateListTitle = (TextView) findViewById(R.id.txtTemplateListTitle);
        txtTemplateList = (TextView) findViewById(R.id.txtTemplateList);
        FontFace.instance.setFont(txtTemplateList);
        FontFace.instance.setFont(txtTemplateListTitle, getString(R.string.abc_email_FormatList));
        txtTemplateListTitle.setVisibility(View.INVISIBLE);
        // The format title is visible only while a format name is shown in txtTemplateList.
        txtTemplateList.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txtTemplateList.getText().length() == 0) {
                    txtTemplateListTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtTemplateListTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        templateSelectedLayout = (RelativeLayout) findViewById(R.id.RLTemplate_Selected);
        txtTemplate_SelectedTitle = (TextView) findViewById(R.id.txtTemplate_SelectedTitle);
        FontFace.instance.setFont(txtTemplate_SelectedTitle, getString(R.string.abc_Template_Selected));
        txtTemplate_SelectedTitle.setVisibility(View.INVISIBLE);

        // Opening the format picker first clears the current format. On a pick, the id at index 0
        // decides the branch: a real id fetches its content, and -1 clears the label and empties
        // the preview. Either way the text choice is reset, because any text was substituted into
        // the old format.
        txtTemplateList.setOnClickListener(view -> {
            templatesListId_selected = -1;
            templatesListContent_Selected = "";
            templatesListContent_SelectedDefult = "";
            Utility.createDialog(mActivity , templatesList , ((dialog, i) -> {
                templatesListId_selected = Integer.parseInt(templatesList.get(i)[0]);
                // Looked up here because the WebView exists only after the checkbox has been
                // checked.
                EmailActivity.this.wvEmailTemplate = (WebView) findViewById(R.id.webView);

                if(templatesListId_selected != -1){
                    mActivity.runOnUiThread(()->{
                        EmailSender.getEmailTemplateSerch(mActivity,templatesListId_selected, new EmailSender.selectTemplateContentFromServerCallback() {
                            @Override
                            public void success(List<String> templateContent) {
                                // The label, the stored HTML and the preview are updated together,
                                // and only once the content has arrived.
                                EmailActivity.this.runOnUiThread(()->{
                                    txtTemplateList = (TextView) findViewById(R.id.txtTemplateList);
                                    txtTemplateList.setText(templatesList.get(i)[1]);
                                    // Index 1 of the returned list is used as the format HTML. It
                                    // is stored twice: once for display and once as the untouched
                                    // copy for later substitution.
                                    templatesListContent_Selected = templateContent.get(1);
                                    templatesListContent_SelectedDefult = templatesListContent_Selected;

                                    txtTemplate_SelectedTitle.setVisibility(View.VISIBLE);
                                    wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", templatesListContent_Selected, "text/html", "UTF-8", "");
                                    mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                                });
                            }
                            @Override
                            public void error(String error) {
                            }
                        });
                    });
                }else{
                    // setText("") below triggers the watcher on txtTemplateList, which hides this
                    // title again because the text is empty.
                    txtTemplateListTitle.setVisibility(View.VISIBLE);
                    txtTemplateList.setText("");
                    templatesListContent_Selected = "";
                    wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "UTF-8", "");
                    mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                }

                // Clears the text choice; its content was combined with the previous format.
                txtTextList.setText("");
                templatesTextId_selected = -1;
                templatesTextContent_Selected = "";
            }));

        });

        textListLayout = (RelativeLayout) findViewById(R.id.RLTextList);
        imgTextList = (ImageView) findViewById(R.id.imgTextList);
        txtTextListTitle = (TextView) findViewById(R.id.txtTextListTitle);
        txtTextList = (TextView) findViewById(R.id.txtTextList);
        FontFace.instance.setFont(txtTextListTitle, getString(R.string.abc_email_TextList));
        FontFace.instance.setFont(txtTextList);
        txtTextListTitle.setVisibility(View.INVISIBLE);
        // Picking a text shows its name at once and then fetches its content. With a format
        // chosen, the text replaces #email_text# in the untouched format copy; for example,
        // "<p>Hi</p>#email_text#" with "<p>Offer</p>" gives "<p>Hi</p><p>Offer</p>". Without a
        // format, the text alone is previewed. Choosing -1 puts the format copy back on its own.
        txtTextList.setOnClickListener(view -> {
            templatesTextId_selected = -1;
            templatesTextContent_Selected = "";
            Utility.createDialog(mActivity , templatesText , ((dialog, i) -> {
                templatesTextId_selected = Integer.parseInt(templatesText.get(i)[0]);
                EmailActivity.this.wvEmailTemplate = (WebView) findViewById(R.id.webView);

                if(templatesTextId_selected != -1){
                    txtTextList.setText(templatesText.get(i)[1]);
                    FontFace.instance.setFont(txtTextList);
                    mActivity.runOnUiThread(()->{
                        EmailSender.getEmailTemplateSerch(mActivity,templatesTextId_selected, new EmailSender.selectTemplateContentFromServerCallback() {
                            @Override
                            public void success(List<String> templateContent) {
                                // Index 1 of the returned list is the text HTML, the same layout
                                // as for formats.
                                templatesTextContent_Selected = templateContent.get(1);

                                // the selected format holds a #email_text# placeholder for the text body
                                if(templatesListId_selected != -1){
                                    templatesListContent_Selected = templatesListContent_SelectedDefult.replace("#email_text#",templatesTextContent_Selected);
                                }else{
                                    templatesListContent_Selected = templatesTextContent_Selected;
                                }

                                txtTemplate_SelectedTitle.setVisibility(View.VISIBLE);
                                EmailActivity.this.runOnUiThread(() -> {
                                    // The WebView is loaded inside runOnUiThread, so the preview
                                    // is updated on the main thread.
                                    wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/",templatesListContent_Selected, "text/html", "UTF-8", "");
                                    mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                                });
                            }

                            @Override
                            public void error(String error) {
                            }
                        });
                    });
                }else{
                    txtTextList.setText("");
                    templatesTextContent_Selected = "";
                    // With no text chosen, the preview shows only the untouched format, or nothing
                    // if no format was picked either.
                    wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/",templatesListContent_SelectedDefult, "text/html", "UTF-8", "");
                    mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                }
            }));

        });
        // The text title is visible only while a text name is shown.
        txtTextList.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txtTextList.getText().length() == 0) {
                    txtTextListTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtTextListTitle.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The template rows stay hidden until the checkbox is checked; the typed-body row is shown
        // by default.
        templateListLaout.setVisibility(View.GONE);
        textListLayout.setVisibility(View.GONE);
        templateSelectedLayout.setVisibility(View.GONE);

        emailTextLayout = (RelativeLayout) findViewById(R.id.RLEmailText);
        imgEmailText = (ImageView) findViewById(R.id.imgEmailText);
        txtEmailTextTitle = (TextView) findViewById(R.id.txtEmailTextTitle);
        txtEmailText = (EditText) findViewById(R.id.txtEmailText);
        FontFace.instance.setFont(txtEmailText);
        FontFace.instance.setFont(txtEmailTextTitle, getString(R.string.abc_text_email));
        txtEmailTextTitle.setVisibility(View.INVISIBLE);
        txtEmailTextTitle.setVisibility(View.INVISIBLE);
        imgEmailText.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_email).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.GRAY));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));
        txtEmailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txtEmailText.getText().length() == 0) {
                    txtEmailTextTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtEmailTextTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // No preview WebView exists yet; the checkbox listener creates it.
        enablWebview = false;
        imgUsetemplate = (ImageView) findViewById(R.id.imgUsetemplate);
        chkUsetemplate = (CheckBox) findViewById(R.id.chkUsetemplate);
        use_template = false;
        FontFace.instance.setFont(chkUsetemplate, getString(R.string.abc_usetemplateemail));

        imgUsetemplate.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_vector_arrange_below).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.GRAY));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        // Checking swaps the typed-body row for the three template rows. Unchecking swaps them
        // back but keeps all template selections, and sendEmail still sends those ids.
        chkUsetemplate.setOnCheckedChangeListener((compoundButton, b) -> {
            use_template = b;
            if (b) {
                templateListLaout.setVisibility(View.VISIBLE);
                textListLayout.setVisibility(View.VISIBLE);
                templateSelectedLayout.setVisibility(View.VISIBLE);
                emailTextLayout.setVisibility(View.GONE);

                // the preview WebView is created once, on first use of templates
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.RLWebview);
                if (!enablWebview) {
                    // The WebView is given the id R.id.webView so that every
                    // findViewById(R.id.webView) in this class finds it once it has been added to
                    // RLWebview.
                    WebView mEmailTemplat = new WebView(getBaseContext());
                    mEmailTemplat.setTag("wvEmailTemplate");
                    mEmailTemplat.setId(R.id.webView);
                    layout.addView(mEmailTemplat);
                    enablWebview = true;
                }

            } else {
                emailTextLayout.setVisibility(View.VISIBLE);
                templateListLaout.setVisibility(View.GONE);
                textListLayout.setVisibility(View.GONE);
                templateSelectedLayout.setVisibility(View.GONE);
            }

            // The scroll is posted so it runs after the visibility changes have been laid out,
            // scrolling to the new bottom.
            mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
        });

        operation = "";

        try{
            Uri data = getIntent().getData();
            String uriText = data == null ? "" :  data.toString();

            if(uriText.contains("mailto:")){
                notFromMailto = false;
                String[] dt = uriText.split(":");

                ChipsAutoComplateItem item = new ChipsAutoComplateItem(1,dt[1].trim(),dt[1].trim());
                chipsViewTo.addChips(item);

                operation = "mailto";
            }
        }catch (Exception ex){

        }

        // Duplicate mode: the id comes from the extras (getInt gives 0 if it is missing) and the
        // subject is prefilled at once. The rest arrives from the request: its "Message" becomes
        // the body and its "Data" array becomes the recipients. On an error a snackbar is
        // scheduled and the activity finishes.
        Bundle extras = getIntent().getExtras();
        if (extras != null && operation.isEmpty()) {
            int id= extras.getInt("id");
            operation = "duplicate";
            String title= extras.getString("subject");

            FontFace.instance.setFont(txtCaption, title);

            final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
            dialogLoading.show(getSupportFragmentManager(), "");

            emailWebServiseDetails = WebService.newInstance(mActivity).setAction("RVCRM_08_11").setParam("id", id).setCallback(new WebService.Callback() {
                @Override
                public void success(JSONObject response) {
                    dialogLoading.dismiss();
                    mActivity.runOnUiThread(() -> {
                        try {
                            String messages = response.getString("Message");
                            // Kept so that sendEmail can send this HTML when no template is chosen
                            // and nothing is typed.
                            duplicateBody = messages;
                            Gson gson = new Gson();
                            EmailListActivity.emaildetils[] itemList = gson.fromJson(response.getJSONArray("Data").toString(), EmailListActivity.emaildetils[].class);
                            List<EmailListActivity.emaildetils> emailDetils = new ArrayList<EmailListActivity.emaildetils>();
                            // Checking the box runs its listener synchronously, which creates the
                            // WebView, so the lookup below finds it. The box starts unchecked, so
                            // the listener does fire here.
                            chkUsetemplate.setChecked(true);
                            emailDetils.clear();
                            emailDetils.addAll(Arrays.asList(itemList));

                            // A recipient with a non-zero customer_Id shows the customer name. Id
                            // 0 means a plain address, so the address serves as both label and
                            // content.
                            for(int i=0;i< emailDetils.size();i++){
                                if(emailDetils.get(i).customer_Id != 0) {
                                    ChipsAutoComplateItem item = new ChipsAutoComplateItem(emailDetils.get(i).customer_Id, emailDetils.get(i).customer_name, emailDetils.get(i).to_);
                                    chipsViewTo.addChips(item);
                                }else{
                                    ChipsAutoComplateItem item = new ChipsAutoComplateItem(emailDetils.get(i).customer_Id, emailDetils.get(i).to_, emailDetils.get(i).to_);
                                    chipsViewTo.addChips(item);
                                }
                            }

                            // Wraps the copied message in a full HTML page that uses the app's
                            // default font from the assets folder and the text direction from
                            // resources.
                            String htmlStr = "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" /><style>@font-face {font-family:'tahoma';src:local('\u263a'),url('file:///android_asset/font/"+ FontFace.getFontStr(FontFace.DEFAULT_FONT) +".ttf') format('truetype');} * { font-family:tahoma !important}</style></head><body><div style=\"font-family:tahoma;direction:"+getString(R.string.direction)+";text-align:justify;text-align-last: right;font-size: 12px;line-height: 2;margin: 5px 10px;\">"+messages+"</div></body></html>";
                            EmailActivity.this.runOnUiThread(() -> {
                                wvEmailTemplate = (WebView) findViewById(R.id.webView);
                                wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", htmlStr, "text/html", "UTF-8", "");
                                txtTemplate_SelectedTitle.setVisibility(View.VISIBLE);
                                mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                            });

                        } catch (JSONException e) {
                        }
                    });
                }

                @Override
                public void error(String error) {
                    dialogLoading.dismiss();
                    // The snackbar is scheduled for 500 ms later, while finish() runs immediately.
                    Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(atachmentLayout, error, 3000));
                    finish();
                }
            }).post();
        }
    }

    /**
     * url is the attachment path or "". Template ids go as strings, and "" stands for none. For
     * example, format 7 with no text gives template "7", templateText "" and an empty body. The
     * remaining fields get fixed values for an immediate send. The empty or non-empty url chooses
     * between sendEmail and sendEmailByFile. Every outcome sets a result code and finishes the
     * activity.
     */
    private void sendEmail(String url) {
        boolean empty_template = false;
        boolean empty_text = false;
        Email email = new Email();

        email.attach = "";
        email.sender = String.valueOf( emailSender.idSender);
        email.senderName = emailSender.nameSender ;
        email.subject = txtCaption.getText().toString();

        if(templatesListId_selected == -1){
            email.template ="";
            empty_template = true;
        }else{
            email.template=  String.valueOf(templatesListId_selected);
        }
        if(templatesTextId_selected == -1){
            email.templateText ="";
            empty_text = true;
        }else{
            email.templateText =  String.valueOf(templatesTextId_selected);
        }
        // The typed body is sent only when neither a format nor a text is chosen; editorChange
        // marks that case. A duplicate with nothing typed sends the copied HTML body instead.
        // Otherwise the body goes empty and only the template ids are sent. The checkbox state
        // itself is not consulted here.
        if(empty_template && empty_text){
            email.body = txtEmailText.getText().toString();
            email.editorChange = true;
            if (email.body.isEmpty() && !duplicateBody.isEmpty()) {
                email.body = duplicateBody;
                email.editorChange = false;
            }
        }else{
            email.body = "";
            email.editorChange = false;
        }

        // Each recipient becomes a pair of {address or content, customer id as a string}; chips
        // typed without a customer give "0" when their id is 0.
        List<String[]> emailT = new ArrayList<>();
        List<ChipsAutoComplateItem> selectedItem = chipsViewTo.getSelectedItems();
        for(int i=0;i<selectedItem.size();i++){
            emailT.add(new String[]{selectedItem.get(i).content, selectedItem.get(i).id_customer + ""});
        }
        email.emails = emailT;
        email.groupSender = "";
        email.confirm= false;
        email.type = "to";
        email.signature = "";
        email.send_time = "now";
        email.schedule = "";
        email.saveSend ="send";
        email.flowForms = "";
        email.response= false;
        // Used only by the file-upload error path, which adds an "error" extra; the other paths
        // return a new, empty Intent.
        Intent returnIntent = new Intent();

        // The loading dialog stays up until one of the callbacks below dismisses it.
        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
        dialogLoading.show(getSupportFragmentManager(), "");
        if(url.isEmpty()) {
            // In this no-file route, the event labels on success contain "by file". The label
            // depends on the branch and on whether operation is empty.
            mWebService = EmailSender.sendEmail(mActivity, email, new EmailSender.sendListener() {
                @Override
                public void success(String message) {
                    dialogLoading.dismiss();
                    if (notFromMailto) {
                        setResult(EmailListActivity.REQUEST_SEND, new Intent());
                    } else {
                        setResult(EmailListActivity.REQUEST_SEND, new Intent());
                    }

                    if(operation.isEmpty()){
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Send Email by file");
                    }else{
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Duplicate and Send Email by file");
                    }
                    finish();
                }

                @Override
                public void error(String errorMessage) {
                    dialogLoading.dismiss();
                    // A failure still finishes the screen; the caller learns of it only through
                    // REQUEST_FAILD.
                    setResult(EmailListActivity.REQUEST_FAILD, new Intent());

                    if(operation.isEmpty()){
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Send Email Failed");
                    }else{
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Duplicate and Send Email Failed");
                    }
                    finish();
                }
            });
        }else{
            // The file route uploads the path from the attachment chip together with the same
            // Email fields.
            mWebService = EmailSender.sendEmailByFile(mActivity, email, url, new EmailSender.uploadListener() {
                @Override
                public void success(String message) {
                    dialogLoading.dismiss();
                    setResult(EmailListActivity.REQUEST_SEND, new Intent());
                    if(operation.isEmpty()){
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Send Email");
                    }else{
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Duplicate and Send Email");
                    }
                    finish();
                }

                @Override
                public void error(String errorMessage) {
                    dialogLoading.dismiss();
                    returnIntent.putExtra("error", "Send Email Failed");
                    setResult(EmailListActivity.REQUEST_FAILD, returnIntent);
                    if(operation.isEmpty()){
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Send Email Failed");
                    }else{
                        AnalyticsUtility.setEvent(mActivity, "email" ,  "Duplicate and Send Email Failed");
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Sender settings dialog. Picking a sender replaces emailSender at once, so the choice stays
     * in effect even if the dialog is closed without sending. Its send button opens the picker
     * while no sender is set, saves the sender as the default when the checkbox is ticked, and
     * then sends with the same attachment rule as the main button. The language is applied to both
     * the builder's context and the dialog's context.
     */
    private void showSelectSenderEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(R.layout.dialog_email_send_setting);
        Utility.changeLanguage(builder.getContext());
        dialog = builder.show();
        Utility.changeLanguage(dialog.getContext());

        TextView mTitleActivity = (TextView) dialog.findViewById(R.id.toolbar_title);
        mTitleActivity.setTextColor(Color.WHITE);
        FontFace.instance.setFont(mTitleActivity);

        TextView txtSender = (TextView) dialog.findViewById(R.id.txtSender);
        FontFace.instance.setFont(txtSender);
        TextView txtSenderTitle = (TextView) dialog.findViewById(R.id.txtSenderTitle);
        FontFace.instance.setFont(txtSenderTitle);

        TextView txtsend = (TextView) dialog.findViewById(R.id.txtsend);
        FontFace.instance.setFont(txtsend);
        ImageView imgSenderSms = (ImageView) dialog.findViewById(R.id.imgSenderSms);
        imgSenderSms.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(iid -> {
            iid.setColorList(ColorStateList.valueOf(Color.GRAY));
            iid.setSizeXPx(56);
            iid.setSizeYPx(56);
            return null;
        }));

        CheckBox cbDefultSelect = (CheckBox) dialog.findViewById(R.id.cbDefultSelect);
        FontFace.instance.setFont(cbDefultSelect);

        FontFace.instance.setFont(txtSenderTitle, getString(R.string.abc_sender));
        txtSenderTitle.setVisibility(View.INVISIBLE);

        // The sender title is shown only while a sender name is shown; setFont with a name changes
        // the text and so runs this watcher.
        txtSender.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (txtSender.getText().length() == 0) {
                    txtSenderTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtSenderTitle.setVisibility(View.VISIBLE);
                }
            }
        });

        txtSender.setOnClickListener(view -> {
            // Each pick creates a new sender object; positionList is left at its default of 0.
            EmailSenderSelectDialog.newInstance().setListener(sender -> {
                emailSender = new DefultEmailSender();
                emailSender.idSender = sender.Id;
                emailSender.nameSender = sender.NameSender;
                FontFace.instance.setFont(txtSender, sender.NameSender);
            }).show(getSupportFragmentManager(), "");
        });
        txtsend.setOnClickListener(view -> {
            if (emailSender.idSender == -1) {
                txtSender.performClick();
                return;
            }
            if (cbDefultSelect.isChecked()) {
                // Serialized with Gson into the same preference key that onCreate reads the
                // default sender from.
                String json = new Gson().toJson(emailSender);
                MyPreferences.set("MailSenderDefault", json);
            }

            if (chipsViewAtachFile.getSelectedItems().size() == 1) {
                sendEmail(chipsViewAtachFile.getSelectedItems().get(0).Extra);
            } else {
                sendEmail("");
            }

        });
        // Shows the current sender, from preferences or an earlier pick, when the dialog opens.
        if(emailSender.idSender != -1){
            FontFace.instance.setFont(txtSender, emailSender.nameSender);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // filePicker is assigned only after the attachment button has been tapped; other results
        // (the sender dialog's "+") come here too.
        if (filePicker != null)
            filePicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the message as a 3-second snackbar after a 500 ms delay, anchored on the attachment
     * row.
     */
    private void showtost(String message) {
        Utility.setTimeOut(mActivity, 500,  () -> Utility.showSnackBar(atachmentLayout, message, 3000));
    }

    /**
     * Cancels every request handle that was stored and closes the sender dialog, so pending
     * requests are stopped when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mWebService != null) mWebService.cancel();
        if (mWebserviseTemplate != null) mWebserviseTemplate.cancel();
        if (mWebserviseText != null) mWebserviseText.cancel();
        if (mWebserviseCheckAccess != null) mWebserviseCheckAccess.cancel();
        if (emailWebServiseDetails != null) emailWebServiseDetails.cancel();
        if (dialog != null) dialog.dismiss();

    }
}
