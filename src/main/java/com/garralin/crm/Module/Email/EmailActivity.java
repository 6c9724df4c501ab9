/*
 * Composes and sends one email from an Android screen through the app's server-side email
 * services, and returns a send, fail or cancel result to the caller. onCreate wires every view and
 * starts the background work: an access check, loading the saved default sender from preferences,
 * and fetching the template and text lists. Depending on the launching intent, it also fills a
 * recipient from a mailto URI or loads an existing email's recipients and body to duplicate. The
 * template and text pickers share selected-id and HTML fields, and the text picker merges its HTML
 * into the chosen template. Send checks the subject and recipients, then either calls sendEmail
 * directly when a sender id is known or opens the sender dialog; sendEmail builds an Email,
 * uploads the single attachment if there is one, sets the activity result and finishes, and
 * onDestroy cancels any request still open.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.TutorialSequence;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsAutoComplateView.ChipsAutoComplateItem;
import com.garralin.crm.View.ChipsAutoComplateView.ChipsAutoComplateView;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.garralin.crm.View.FilePicker.FilePicker;
import com.google.gson.Gson;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all state lives in fields because the anonymous listeners created in onCreate and the
 * sender dialog read and write it long after onCreate returns.
 */
public class EmailActivity extends AppCompatActivity {
    private Activity mActivity;
    private ImageView btnCloseImg, btnSendImg, btnAttachmentImg, imgTemplateList, imgTextList;
    private FrameLayout btnSend, btnClose, btnAttachment;
    private Context mContext;
    private RelativeLayout atachmentLayout, templateListLaout, textListLayout, templateSelectedLayout, emailTextLayout;
    private ImageView imgAtachFile, imgTo, imgCaption, imgTemplate_Selected, imgEmailText, imgUsetemplate;
    private EditText txtCaption, txtEmailText;
    private CheckBox chkUsetemplate;
    /**
     * notFromMailto starts true and becomes false only for a mailto launch, and enablWebview
     * records whether the template WebView has already been added to the layout.
     */
    private Boolean use_template, notFromMailto, enablWebview;
    private TextView txtCaptionTitle, txtTemplateListTitle, txtTextListTitle, txtEmailTextTitle, txtTemplate_SelectedTitle, txtTemplateList, txtTextList;
    /**
     * Each request handle is kept only so onDestroy can cancel it if the screen closes before the
     * server answers.
     */
    private WebService mWebService, mWebserviseTemplate, mWebserviseText, mWebserviseCheckAccess, emailWebServiseDetails;
    /**
     * Rows are String arrays whose index 0 is a numeric id parsed with Integer.parseInt and whose
     * index 1 is the label shown in the picker dialog; after loading, a first row with id "-1" is
     * put in front of the server rows.
     */
    private List<String[]> templatesList = new LinkedList<>(), templatesText = new LinkedList<>();
    /**
     * A value of -1 means no template is chosen, and sendEmail then sends an empty template field.
     */
    private int templatesListId_selected = -1;
    /**
     * The first field holds the HTML currently shown in the WebView, and the second keeps the
     * untouched HTML of the chosen template so that each text choice is merged into a fresh copy.
     */
    private String templatesListContent_Selected = "", templatesListContent_SelectedDefult = "";
    /**
     * A value of -1 means no text block is chosen; when both this and the template id are -1,
     * sendEmail takes the body from the plain text field instead.
     */
    private int templatesTextId_selected = -1;
    private String templatesTextContent_Selected = "";
    private WebView wvEmailTemplate;
    private ChipsAutoComplateView chipsViewTo;
    private ChipsView chipsViewAtachFile;
    private FilePicker filePicker;
    /**
     * The sender settings dialog is kept in a field so onDestroy can dismiss it if it is still
     * showing.
     */
    AlertDialog dialog;
    /**
     * An idSender of -1 means no sender is known yet, which makes a tap on Send open the sender
     * dialog instead of sending.
     */
    private DefultEmailSender emailSender;
    private TextView mTitleActivity;
    private ScrollView mScrollView;
    /**
     * Holds "" for a normal new email, "mailto" for a mailto launch or "duplicate" when copying an
     * existing email; sendEmail's analytics labels treat any non-empty value as the duplicate
     * case.
     */
    private String operation;

    /**
     * Plain holder that Gson writes to and reads from the "MailSenderDefault" preference, so its
     * field names are the JSON keys of the stored value.
     */
    class DefultEmailSender {
        public String nameSender;
        public int idSender;
        public int positionList;
    }

    /**
     * The language is changed before setContentView, so any locale it applies is already in place
     * when the layout is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email);
        mContext = getBaseContext();
        mActivity = this;
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        // When the server says access is denied, a dialog that cannot be cancelled appears, and
        // its OK button leaves the screen through onBackPressed; the error callback is empty, so a
        // failed check leaves the screen usable.
        mWebserviseCheckAccess = EmailSender.checkAccess(mActivity, new EmailSender.accessSendEmail() {
            @Override
            public void success(Boolean result) {
                if (result == false) {
                    // The dialog is built on the UI thread because the callback may arrive on
                    // another thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.abc_access_invalid_section)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onBackPressed();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }

            @Override
            public void error(String message) {

            }
        });
        // An empty preference or JSON that Gson cannot parse both fall back to a sender with id -1
        // and an empty name, so the user must pick a sender before anything is sent.
        String s = MyPreferences.get("MailSenderDefault");
        if (!s.equals("")) {
            Gson gson = new Gson();
            try {
                emailSender = gson.fromJson(s, DefultEmailSender.class);
            } catch (Exception e) {
                emailSender = new DefultEmailSender();
                emailSender.nameSender = "";
                emailSender.idSender = -1;
            }
        } else {
            emailSender = new DefultEmailSender();
            emailSender.nameSender = "";
            emailSender.idSender = -1;
        }
        // Stays true unless the intent data holds a mailto URI, which the intent parsing near the
        // end of onCreate checks.
        notFromMailto = true;
        mTitleActivity = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_new_email));
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's navigation icon and built-in title are removed because the screen shows
        // its own title view and close button.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        btnClose = findViewById(R.id.btnClose);
        btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).actionBar().paddingDp(3).color(Color.WHITE));
        // Closing reports REQUEST_CANCELE to the calling activity and finishes without sending.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setResult(EmailListActivity.REQUEST_CANCELE);
                finish();

            }
        });
        //**********    Atachment ******************
        btnAttachmentImg = findViewById(R.id.btnAttachmentImg);
        btnAttachmentImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_attach_file).actionBar().color(Color.WHITE));
        btnAttachment = findViewById(R.id.btnAttachment);

        // A new FilePicker is built on every tap and kept in a field so onActivityResult can pass
        // the picked file back to it.
        btnAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filePicker = new FilePicker(mActivity)
                        .setAllowSelectFile()
                        .setListener(new FilePicker.Listener() {
                            @Override
                            public void selectFile(Uri uri, String filePath) {
                                // Only one attachment is allowed, so a second pick shows an error
                                // snackbar after 500 ms instead of adding a chip.
                                if (chipsViewAtachFile.getSelectedItems().size() == 0) {
                                    // The chip label is the last path segment cut to 20 characters
                                    // plus "...", so "/sdcard/Download/quarterly_report_final.pdf"
                                    // shows as "quarterly_report_fin...".
                                    String[] arr = filePath.split("/");
                                    String displayText = arr[arr.length - 1];
                                    if (displayText.length() > 20) {
                                        displayText = displayText.substring(0, 20) + "...";
                                    }
                                    // The full file path goes in as the last constructor argument,
                                    // and the Send handlers read the chip's Extra as the path to
                                    // upload.
                                    ChipsViewItem newItem = new ChipsViewItem("0", displayText, "", filePath);
                                    chipsViewAtachFile.setShowPicture(false);
                                    chipsViewAtachFile.addChips(newItem);
                                } else {
                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                        @Override
                                        public void callback() {
                                            Utility.showSnackBar(atachmentLayout, getString(R.string.abc_erorr_one_selectfile), 3000);

                                        }
                                    });

                                }
                            }

                            @Override
                            public void error(String error) {
                                Utility.showSnackBar(atachmentLayout, error, 3000);
                            }
                        });
                filePicker.build();
            }
        });

        // Assigned after the attachment listener above because that listener only reads this field
        // when a file is picked, later.
        chipsViewAtachFile = findViewById(R.id.chipsViewAtachFile);
        //************ Send ***********************************
        btnSendImg = findViewById(R.id.btnSendImg);
        btnSend = findViewById(R.id.btnSend);
        btnSendImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnSendImg);

        // The checks run in order: subject, then at least one recipient, then a known sender. Only
        // then is the email sent, with the single attachment's path or "" when there is none.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtCaption.getText().length() == 0) {
                    showtost(getString(R.string.abc_selected_titel_email));
                } else if (chipsViewTo.getSelectedItems().size() == 0) {
                    chipsViewTo.requestFocus();
                    showtost(getString(R.string.abc_email_select_receiver));
                } else if (emailSender.idSender == -1) {
                    showSelectSenderEmail();
                } else {
                    if (chipsViewAtachFile.getSelectedItems().size() == 1) {
                        sendEmail(chipsViewAtachFile.getSelectedItems().get(0).Extra);
                    } else {
                        sendEmail("");
                    }
                }
            }
        });
        // A long press runs the same subject and recipient checks but then always opens the sender
        // dialog, so a default sender can be changed before sending.
        btnSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
               if (txtCaption.getText().length() == 0) {
                   showtost(getString(R.string.abc_selected_titel_email));
               }
                else if (chipsViewTo.getSelectedItems().size() == 0) {
                   chipsViewTo.requestFocus();
                   showtost(getString(R.string.abc_email_select_receiver));
               } else {
                    showSelectSenderEmail();
                }
                return true;
            }

        });


        // The attachment row starts hidden and the chip listener below shows it on add and hides
        // it on remove; showtost and the other snackbars anchor on this row.
        atachmentLayout = findViewById(R.id.RLAtachment);
        imgAtachFile = findViewById(R.id.imgatach);
        imgAtachFile.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_attach_file).actionBar().color(Color.parseColor("#999999")));
        atachmentLayout.setVisibility(View.GONE);

        chipsViewAtachFile.setListener(new ChipsView.Listener() {
            @Override
            public void add(ChipsViewItem item) {
                atachmentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void remove(ChipsViewItem item) {
                atachmentLayout.setVisibility(View.GONE);
            }
        });



        // Called from onCreate on the UI thread, so the Runnable runs at once and only starts the
        // request; the lists stay empty until the server answers, and an error leaves them empty.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebserviseTemplate = EmailSender.getEmailTemplate(mActivity, new EmailSender.selectTemplateFromServerCallback() {
                    @Override
                    public void success(List<String[]> result) {
                        // The leading "-1" row is the picker's "no template" choice, which the
                        // template row's dialog handler treats as clearing the selection.
                        templatesList.add(new String[]{"-1", getString(R.string.abc_email_select_template), "-1"});
                        templatesList.addAll(result);
                    }

                    @Override
                    public void error(String error) {

                    }
                });
            }
        });

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebserviseText = EmailSender.getEmailTemplateText(mActivity, new EmailSender.selectTemplateFromServerCallback() {
                    @Override
                    public void success(List<String[]> result) {
                        // This list gets its own "-1" row, which the text row's dialog handler
                        // treats as removing the text from the template.
                        templatesText.add(new String[]{"-1", getString(R.string.abc_email_select_template), "-1"});
                        templatesText.addAll(result);
                    }

                    @Override
                    public void error(String error) {

                    }
                });
            }
        });

        //*********** to  **********************************
        imgTo = (ImageView) findViewById(R.id.imgTo);
        imgTo.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_group).actionBar().color(Color.parseColor("#999999")));
        // The recipient field is set to email content, and each chip's content and idcostomer are
        // what sendEmail turns into the address list.
        chipsViewTo = findViewById(R.id.chipsViewEmailTo);
        chipsViewTo.setHint(getString(R.string.abc_resiver_email));
        chipsViewTo.setActivity(mActivity);
        chipsViewTo.setParentId(R.id.chipsLayout);
        chipsViewTo.setTypeContent(ChipsAutoComplateView.TypeContent.Email);

        //*********** caption ******************************
        imgCaption = (ImageView) findViewById(R.id.imgCaption);
        txtCaptionTitle = (TextView) findViewById(R.id.txtCaptionTitle);
        txtCaption = (EditText) findViewById(R.id.txtCaption);
        FontFace.instance.setFont(txtCaption);
        FontFace.instance.setFont(txtCaptionTitle);
        imgCaption.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_check_circle).actionBar().color(Color.parseColor("#999999")));
        // The small title over the subject field carries text only while the field has text,
        // working as a floating label.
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
        // The picker row's title is hidden while no template name is shown and appears once a name
        // is set.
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

        //****** template Selected **********************************
        templateSelectedLayout = (RelativeLayout) findViewById(R.id.RLTemplate_Selected);
        txtTemplate_SelectedTitle = (TextView) findViewById(R.id.txtTemplate_SelectedTitle);
        FontFace.instance.setFont(txtTemplate_SelectedTitle, getString(R.string.abc_Template_Selected));
        // This title stays hidden until a template or text has been loaded into the WebView.
        txtTemplate_SelectedTitle.setVisibility(View.INVISIBLE);

        // The selected id and both HTML copies are reset before the dialog opens, so choosing a
        // new template always starts from an empty state.
        txtTemplateList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                templatesListId_selected = -1;
                templatesListContent_Selected = "";
                templatesListContent_SelectedDefult = "";
                Utility.createDialog(mActivity, templatesList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // which indexes templatesList directly, so index 0 is the "-1" row put in
                        // front when the list loaded.
                        templatesListId_selected = Integer.parseInt(templatesList.get(which)[0]);
                        // The WebView is looked up by id because the checkbox listener creates it
                        // at run time, and these rows become visible only when that checkbox is
                        // checked.
                        wvEmailTemplate = (WebView) findViewById(R.id.webView);
                        if (templatesListId_selected != -1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Fetches the chosen template, and element 1 of the result is
                                    // used as its HTML.
                                    EmailSender.getEmailTemplateSerch(mActivity, templatesListId_selected, new EmailSender.selectTemplateContentFromServerCallback() {
                                        @Override
                                        public void success(List<String> result) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txtTemplateList = (TextView) findViewById(R.id.txtTemplateList);
                                                    txtTemplateList.setText(templatesList.get(which)[1]);
                                                    templatesListContent_Selected = result.get(1);
                                                    // Keeps an untouched copy so that a later text
                                                    // choice can replace the placeholder in fresh HTML.
                                                    templatesListContent_SelectedDefult = templatesListContent_Selected;
                                                    txtTemplate_SelectedTitle.setVisibility(View.VISIBLE);
                                                    // The asset base URL lets relative references in the
                                                    // HTML, such as font files, resolve from the app's
                                                    // assets.
                                                    wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", templatesListContent_Selected, "text/html", "UTF-8", "");
                                                    // Posting the scroll lets the layout grow to fit the
                                                    // new page before the view scrolls to the bottom.
                                                    mScrollView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mScrollView.fullScroll(View.FOCUS_DOWN);
                                                        }
                                                    });
                                                }
                                            });
                                        }

                                        @Override
                                        public void error(String error) {

                                        }
                                    });
                                }
                            });

                        } else {
                            // Choosing the "-1" row clears the label and the HTML and loads an
                            // empty page; clearing the label text also makes its watcher hide the
                            // title again.
                            txtTemplateListTitle.setVisibility(View.VISIBLE);
                            txtTemplateList.setText("");
                            templatesListContent_Selected = "";
                            wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", templatesListContent_Selected, "text/html", "UTF-8", "");
                            mScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }
                        // Any template choice blanks the text row's label, and its watcher then
                        // hides the text title.
                        txtTextList.setText("");
                    }
                });

            }
        });
//****** Text List **********************************
        textListLayout = (RelativeLayout) findViewById(R.id.RLTextList);
        imgTextList = (ImageView) findViewById(R.id.imgTextList);
        txtTextListTitle = (TextView) findViewById(R.id.txtTextListTitle);
        txtTextList = (TextView) findViewById(R.id.txtTextList);
        FontFace.instance.setFont(txtTextListTitle, getString(R.string.abc_email_TextList));
        FontFace.instance.setFont(txtTextList);
        txtTextListTitle.setVisibility(View.INVISIBLE);

        txtTextList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the template row, the text selection is reset before its dialog opens.
                templatesTextId_selected = -1;
                templatesTextContent_Selected = "";

                Utility.createDialog(mActivity, templatesText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // which indexes templatesText, whose index 0 is the "-1" row added when
                        // the list loaded.
                        templatesTextId_selected = Integer.parseInt(templatesText.get(which)[0]);
                        wvEmailTemplate = (WebView) findViewById(R.id.webView);
                        if (templatesTextId_selected != -1) {
                            txtTextList.setText(templatesText.get(which)[1]);
                            FontFace.instance.setFont(txtTextList);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Text blocks are fetched through the same call as templates,
                                    // and element 1 of the result is again the HTML.
                                    EmailSender.getEmailTemplateSerch(mActivity, templatesTextId_selected, new EmailSender.selectTemplateContentFromServerCallback() {
                                        @Override
                                        public void success(List<String> result) {
                                            templatesTextContent_Selected = result.get(1);
                                            // The merge always starts from the untouched template
                                            // copy, so with a template "<p>#email_text#</p>"
                                            // choosing "Hi" shows "<p>Hi</p>", and choosing "Bye"
                                            // afterwards shows "<p>Bye</p>" rather than keeping
                                            // "Hi".
                                            if (templatesListId_selected != -1) {
                                                // Put the chosen text into the template's placeholder
                                                templatesListContent_Selected = templatesListContent_SelectedDefult.replace("#email_text#", templatesTextContent_Selected);

                                            } else {
                                                // With no template chosen, the text block's HTML is
                                                // shown on its own.
                                                templatesListContent_Selected = templatesTextContent_Selected;
                                            }
                                            txtTemplate_SelectedTitle.setVisibility(View.VISIBLE);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", templatesListContent_Selected, "text/html", "UTF-8", "");
                                                    mScrollView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mScrollView.fullScroll(View.FOCUS_DOWN);
                                                        }
                                                    });
                                                }
                                            });

                                        }

                                        @Override
                                        public void error(String error) {

                                        }
                                    });
                                }
                            });
                        } else {
                            // Removing the text reloads the untouched template HTML, which is
                            // empty when no template is chosen.
                            txtTextList.setText("");
                            templatesTextContent_Selected = "";
                            wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", templatesListContent_SelectedDefult, "text/html", "UTF-8", "");
                            mScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }

                    }
                });

            }
        });
        // The text row's title follows its label the same way the template row's title does.
        txtTextList.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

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


        // The three template rows start hidden; only the "use template" checkbox reveals them.
        templateListLaout.setVisibility(View.GONE);
        textListLayout.setVisibility(View.GONE);
        templateSelectedLayout.setVisibility(View.GONE);

        //***********EmailText ********************************
        emailTextLayout = (RelativeLayout) findViewById(R.id.RLEmailText);
        imgEmailText = (ImageView) findViewById(R.id.imgEmailText);
        txtEmailTextTitle = (TextView) findViewById(R.id.txtEmailTextTitle);
        txtEmailText = (EditText) findViewById(R.id.txtEmailText);
        FontFace.instance.setFont(txtEmailText);
        FontFace.instance.setFont(txtEmailTextTitle, getString(R.string.abc_text_email));
        txtEmailTextTitle.setVisibility(View.INVISIBLE);
        txtEmailTextTitle.setVisibility(View.INVISIBLE);
        imgEmailText.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_email).actionBar().color(Color.parseColor("#999999")));
        // The body field's title is shown only while the body has text.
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

//************** UseTemplate ************************************
        enablWebview = false;
        imgUsetemplate = (ImageView) findViewById(R.id.imgUsetemplate);
        chkUsetemplate = (CheckBox) findViewById(R.id.chkUsetemplate);
        // Follows the checkbox state through its listener.
        use_template = false;
        FontFace.instance.setFont(chkUsetemplate, getString(R.string.abc_usetemplateemail));
        imgUsetemplate.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_vector_arrange_below).actionBar().color(Color.parseColor("#999999")));

        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        // The checkbox switches between the plain body field and the template rows, and sendEmail
        // picks the body source from the selected ids.
        chkUsetemplate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                use_template = isChecked;
                if (isChecked) {
                    templateListLaout.setVisibility(View.VISIBLE);
                    textListLayout.setVisibility(View.VISIBLE);
                    templateSelectedLayout.setVisibility(View.VISIBLE);
                    emailTextLayout.setVisibility(View.GONE);
                    RelativeLayout webLayout = (RelativeLayout) findViewById(R.id.RLWebview);
                    // The WebView is created once, on first use of a template
                    if (enablWebview == false) {
                        // The view gets R.id.webView so the handlers that call
                        // findViewById(R.id.webView) can find it after it is added.
                        WebView webView = new WebView(getBaseContext());
                        webView.setTag("wvEmailTemplate");
                        webView.setId(R.id.webView);
                        webLayout.addView(webView);
                        enablWebview = true;
                    }
                } else {
                    emailTextLayout.setVisibility(View.VISIBLE);
                    templateListLaout.setVisibility(View.GONE);
                    textListLayout.setVisibility(View.GONE);
                    templateSelectedLayout.setVisibility(View.GONE);
                }
                // Scrolls to the bottom after the layout change so the newly shown rows are in
                // view.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });


        // A null intent URI makes toString throw, and the empty catch then leaves operation as ""
        // for a normal or duplicate launch.
        operation = "";
        try {
            String data = getIntent().getData().toString();

            if (data.contains("mailto:")) {
                // notFromMailto is turned off only for emails started from a mailto link.
                notFromMailto = false;
                // For data "mailto:<address>" the split gives the address as element 1, which
                // becomes both the label and the content of the first recipient chip.
                String[] arr = data.split(":");

                ChipsAutoComplateItem newItem = new ChipsAutoComplateItem(1, arr[1].trim(), arr[1].trim());
                chipsViewTo.addChips(newItem);

                operation = "mailto";
            }
        } catch (Exception ignore) {
        }


        // The == test works only because operation still holds the "" literal assigned above;
        // after a mailto launch it holds "mailto" and the extras are skipped.
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null && operation == "") {
            // The extras carry the id of the email to copy and its subject, which is put straight
            // into the subject field.
            int id = mBundle.getInt("id");
            operation = "duplicate";
            String subject = mBundle.getString("subject");
            FontFace.instance.setFont(txtCaption, subject);

            {
                // The loading dialog is created with true, while sendEmail's uses false, and it is
                // dismissed in both callbacks.
                final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
                dialogLoading.show(getFragmentManager(), "");

                // Posts the email id to the named server action and expects the body in "Message"
                // and the recipients in the "Data" array.
                emailWebServiseDetails = WebService.newInstance(mActivity).setAction("RVCRM_08_11")
                        .setParam("id", id)
                        .setCallback(new WebService.Callback() {
                            @Override
                            public void success(JSONObject json) {
                                dialogLoading.dismiss();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject x = json;
                                        try {
                                            String body = x.getString("Message");
                                            // Gson maps each element of the Data array to one
                                            // emaildetils record.
                                            EmailListActivity.emaildetils[] details = new Gson().fromJson(x.getJSONArray("Data").toString(), EmailListActivity.emaildetils[].class);
                                            List<EmailListActivity.emaildetils> emaildetilsList = new ArrayList<>();

                                            // Checking the box runs its listener, which shows the
                                            // template rows and creates the WebView that the page
                                            // is loaded into below.
                                            chkUsetemplate.setChecked(true);

                                            emaildetilsList.clear();
                                            emaildetilsList.addAll(Arrays.asList(details));

                                            ChipsAutoComplateItem newItem = null;
                                            // A recipient linked to a customer (customer_Id not 0)
                                            // gets the customer's name as its label; otherwise the
                                            // address is the label. In both cases to_ is the
                                            // content that sendEmail sends.
                                            for (int i = 0; i < emaildetilsList.size(); i++) {
                                                if (emaildetilsList.get(i).customer_Id != 0) {
                                                    newItem = new ChipsAutoComplateItem(emaildetilsList.get(i).customer_Id, emaildetilsList.get(i).customer_name, emaildetilsList.get(i).to_);
                                                    chipsViewTo.addChips(newItem);
                                                } else {
                                                    newItem = new ChipsAutoComplateItem(emaildetilsList.get(i).customer_Id, emaildetilsList.get(i).to_, emaildetilsList.get(i).to_);
                                                    chipsViewTo.addChips(newItem);
                                                }
                                            }


                                            // Wraps the copied body in a full HTML page that loads
                                            // the app's default font from the assets and sets the
                                            // text direction from a string resource.
                                            final String html="<!DOCTYPE html>" +
                                                    "<html>" +
                                                    "<head>" +
                                                    "<meta charset=\"utf-8\" />" +
                                                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" +
                                                    "<style>" +
                                                    "@font-face {font-family:'tahoma';" +
                                                    "src:local('\u263a')," +
                                                    "url('file:///android_asset/font/"+FontFace.getFontStr(FontFace.DEFAULT_FONT)+".ttf') format('truetype');" +
                                                    "} * { font-family:tahoma !important}" +
                                                    "</style>" +
                                                    "</head>" +
                                                    "<body><div style=\"font-family:tahoma;direction:"+getString(R.string.direction)+";text-align:justify;text-align-last: right;font-size: 12px;line-height: 2;margin: 5px 10px;\">"+body+"</div></body>" +
                                                    "</html>";

                                            // Loads the wrapped page into the WebView that
                                            // setChecked(true) has just created.
                                            EmailActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    wvEmailTemplate = (WebView) findViewById(R.id.webView);
                                                    wvEmailTemplate.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
                                                    txtTemplate_SelectedTitle.setVisibility(View.VISIBLE);

                                                    mScrollView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mScrollView.fullScroll(View.FOCUS_DOWN);
                                                        }
                                                    });
                                                }
                                            });

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }


                            @Override
                            public void error(final String error) {
                                // On failure, the loading dialog closes, an error snackbar is
                                // scheduled for 500 ms later, and the activity finishes.
                                dialogLoading.dismiss();
                                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                    @Override
                                    public void callback() {
                                        Utility.showSnackBar(atachmentLayout, error, 3000);
                                    }
                                });
                                finish();
                            }

                        })
                        .post();
            }

        }

        // The send tutorial is started 500 ms after onCreate and points at the Send button, with a
        // help text about choosing a sender.
        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
            @Override
            public void callback() {
                TutorialSequence ts = TutorialSequence.newInstance("send_email", mActivity)
                        .add(TutorialSequence.createTutorial(btnSend, getString(R.string.abc_select_sender), getString(R.string.abc_select_sender_help_email), getString(R.string.abc_ok), "", 1, 3));
                ts.show();
            }
        });
    }


    /**
     * Builds the request from the current screen state, shows a loading dialog, and uses the plain
     * send call when path is "" and the file upload call otherwise; both set the activity result
     * and finish.
     */
    private void sendEmail(String path) {
        //************* Send Email ******************************************
        Email mEmail = new Email();
        mEmail.attach = "";
        mEmail.sender = "" + emailSender.idSender;
        mEmail.senderName = emailSender.nameSender;
        mEmail.subject = txtCaption.getText().toString();
        // v1 and v2 become true when no template or no text is chosen, and only when both are true
        // is the body taken from the plain text field.
        Boolean v1 = false;
        Boolean v2 = false;
        if (templatesListId_selected == -1) {
            mEmail.template = "";
            v1 = true;
        } else mEmail.template = "" + templatesListId_selected;

        if (templatesTextId_selected == -1) {
            mEmail.templateText = "";
            v2 = true;
        } else mEmail.templateText = "" + templatesTextId_selected;

        // With a template or text chosen, the body is sent empty with editorChange false, and the
        // selected ids carry the content instead.
        if ((v1 == true) && (v2 == true)) {
            mEmail.body = txtEmailText.getText().toString();
            mEmail.editorChange = true;
        } else {
            mEmail.body = "";
            mEmail.editorChange = false;
        }
        // Each recipient becomes a pair of its content (the address) and its customer id as a
        // string.
        List<String[]> emails = new ArrayList<>();
        List<ChipsAutoComplateItem> selectedItems = chipsViewTo.getSelectedItems();
        for (int i = 0; i < selectedItems.size(); i++) {
            emails.add(new String[]{selectedItems.get(i).content, "" + selectedItems.get(i).idcostomer});
        }
        mEmail.emails = emails;
        mEmail.groupSender = "";

        // The remaining fields are fixed, so every email from this screen is sent at once, to "to"
        // recipients, with no signature, schedule or confirmation.
        mEmail.confirm = false;
        mEmail.type = "to";
        mEmail.signature = "";
        mEmail.send_time = "now";
        mEmail.schedule = "";
        mEmail.saveSend = "send";
        mEmail.flowForms = "";
        mEmail.response = false;

        final Intent returnIntent = new Intent();
        // Created with false, unlike the loading dialog used for duplication in onCreate.
        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
        dialogLoading.show(getFragmentManager(), "");
        // The == test holds because the callers pass the "" literal when there is no attachment;
        // an attachment path is a different, non-empty string.
        if (path == "") {
            mWebService = EmailSender.sendEmail(mActivity, mEmail, new EmailSender.sendListener() {
                @Override
                public void success(String result) {
                    dialogLoading.dismiss();
                    // Both branches set the same result, so a mailto launch and a normal launch
                    // report success alike.
                    if (notFromMailto) {
                        setResult(EmailListActivity.REQUEST_SEND, new Intent());
                    } else {
                        setResult(EmailListActivity.REQUEST_SEND, new Intent());
                    }
                    if (operation.equals(""))
                        AnalyticsUtility.setEvent(mActivity, "email", "Send Email by file");
                    else
                        AnalyticsUtility.setEvent(mActivity, "email", "Duplicate and Send Email by file");

                    finish();
                }

                @Override
                public void error(String error) {
                    dialogLoading.dismiss();
                    // A plain send failure reports REQUEST_FAILD without extras, unlike the upload
                    // failure below.
                    setResult(EmailListActivity.REQUEST_FAILD, new Intent());
                    if (operation.equals(""))
                        AnalyticsUtility.setEvent(mActivity, "email", "Send Email Failed");
                    else
                        AnalyticsUtility.setEvent(mActivity, "email", "Duplicate and Send Email Failed");
                    finish();
                }
            });
        } else {
            // Uploads the attachment at path together with the email in a single call.
            mWebService = EmailSender.sendEmailByFile(mActivity, mEmail, path, new EmailSender.uploadListener() {
                @Override
                public void success(String success) {
                    dialogLoading.dismiss();

                    setResult(EmailListActivity.REQUEST_SEND, new Intent());
                    if (operation.equals(""))
                        AnalyticsUtility.setEvent(mActivity, "email", "Send Email");
                    else
                        AnalyticsUtility.setEvent(mActivity, "email", "Duplicate and Send Email");

                    finish();
                }

                @Override
                public void error(String error) {
                    dialogLoading.dismiss();
                    // The failure result carries an "error" extra for the caller.
                    returnIntent.putExtra("error", "Send Email Failed");
                    setResult(EmailListActivity.REQUEST_FAILD, returnIntent);
                    if (operation.equals(""))
                        AnalyticsUtility.setEvent(mActivity, "email", "Send Email Failed");
                    else
                        AnalyticsUtility.setEvent(mActivity, "email", "Duplicate and Send Email Failed");

                    finish();

                }
            });
        }

    }

    /**
     * The dialog's views are looked up only after builder.show(), because the dialog creates its
     * content view when it is shown.
     */
    private void showSelectSenderEmail() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_email_send_setting);
        // The language is applied to both the builder's context and the shown dialog's context.
        Utility.changeLanguage(builder.getContext());
        dialog = builder.show();
        Utility.changeLanguage(dialog.getContext());

        {
            TextView titleTxt = dialog.findViewById(R.id.toolbar_title);
            titleTxt.setTextColor(Color.WHITE);
            FontFace.instance.setFont(titleTxt);
        }

        final TextView txtSender = dialog.findViewById(R.id.txtSender);
        FontFace.instance.setFont(txtSender);

        final TextView txtSenderTitle = dialog.findViewById(R.id.txtSenderTitle);
        FontFace.instance.setFont(txtSenderTitle);

        final TextView btnSend = dialog.findViewById(R.id.txtsend);
        FontFace.instance.setFont(btnSend);

        // The image id reads imgSenderSms, but here it shows the sender row's server icon.
        ImageView imgSender_sms = (ImageView) dialog.findViewById(R.id.imgSenderSms);
        imgSender_sms.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server).actionBar().color(Color.parseColor("#999999")));

        final CheckBox btnSelectDefault = (CheckBox) dialog.findViewById(R.id.cbDefultSelect);
        FontFace.instance.setFont(btnSelectDefault);

        // The sender title stays hidden until the sender label has text, checked in
        // afterTextChanged.
        FontFace.instance.setFont(txtSenderTitle, getString(R.string.abc_sender));
        txtSenderTitle.setVisibility(View.INVISIBLE);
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
        txtSender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a sender replaces the activity's emailSender with a new holder built
                // from the chosen sender's id and name, then shows the name.
                EmailSenderSelectDialog.newInstance().setListener(new EmailSenderSelectDialog.Listener() {
                    @Override
                    public void select(EmailSender emailSender) {
                        // The qualified name is needed because the select parameter hides the
                        // emailSender field.
                        EmailActivity.this.emailSender = new DefultEmailSender();
                        EmailActivity.this.emailSender.idSender = emailSender.Id;
                        EmailActivity.this.emailSender.nameSender = emailSender.NameSender;
                        FontFace.instance.setFont(txtSender, emailSender.NameSender);
                    }
                }).show(getFragmentManager(), "");
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a sender, this opens the sender picker instead of sending.
                if (emailSender.idSender == -1) {
                    txtSender.performClick();
                    return;
                }
                // Only when the box is checked is the current sender saved under the key that
                // onCreate reads, making it the default for later emails.
                if (btnSelectDefault.isChecked()) {
                    MyPreferences.set("MailSenderDefault", new Gson().toJson(emailSender));
                }
                // Same attachment rule as the main Send button; the dialog stays open here and
                // onDestroy dismisses it after sendEmail finishes the activity.
                if (chipsViewAtachFile.getSelectedItems().size() == 1) {
                    sendEmail(chipsViewAtachFile.getSelectedItems().get(0).Extra);
                } else {
                    sendEmail("");
                }


            }
        });

        // A sender already known from preferences or an earlier choice is shown at once.
        if (emailSender.idSender != -1) FontFace.instance.setFont(txtSender, emailSender.nameSender);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the file chooser to the picker created by the attachment button,
        // which then calls its selectFile or error listener.
        filePicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The message appears after 500 ms as a 3-second snackbar anchored on the attachment row.
     */
    private void showtost(final String Content) {
        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
            @Override
            public void callback() {
                Utility.showSnackBar(atachmentLayout, Content, 3000);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Every request started on this screen is cancelled so that none of their callbacks touch
        // views after the activity is gone.
        super.onDestroy();
        if (mWebService != null) mWebService.cancel();
        if (mWebserviseTemplate != null) mWebserviseTemplate.cancel();
        if (mWebserviseText != null) mWebserviseText.cancel();
        if (mWebserviseCheckAccess != null) mWebserviseCheckAccess.cancel();
        if (emailWebServiseDetails != null) emailWebServiseDetails.cancel();
        // Dismissing the sender dialog stops a dialog from outliving its activity's window.
        if (dialog != null) dialog.dismiss();
    }

}
