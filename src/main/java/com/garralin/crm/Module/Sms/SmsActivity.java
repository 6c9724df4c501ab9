/*
 * Composes an SMS and sends it through the server to one or more receivers held as chips. onCreate
 * checks send access and restores the saved default sender and title from preferences. It then
 * wires the toolbar buttons and prefills receivers from an "smsto:" URI, an "smsto" extra, or, in
 * duplicate mode when a nonzero "id" extra is given, from an earlier message fetched by id; it
 * also loads the template list. The send button validates input and either opens the sender dialog
 * or calls sendSms directly. sendSms sets a result code and finishes. The pending web service
 * handles and the two dialogs are kept in fields so onDestroy can cancel or dismiss them.
 */
package com.garralin.crm.Module.Sms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.gson.Gson;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Most state lives in fields shared between onCreate, the two dialogs and sendSms. The sender and
 * title chosen in the sender dialog are read later by sendSms, so both dialogs must write them
 * before the send starts.
 */
public class SmsActivity extends AppCompatActivity {

    private TextView toolbar_title;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;
    private FrameLayout btnSend;
    private ImageView btnSendImg;
    private FrameLayout btnSetting;
    private ImageView btnSettingImg;

    private ImageView imgTo;
    private ChipsAutoComplateView chipsViewSmsTo;

    private ImageView imgSmsText;
    private TextView txtSmsTextTitle;
    private TextView txtsmsText;

    /**
     * Set to "" for a new message and to "duplicate" when the activity is opened with a nonzero
     * "id" extra; sendSms only uses it to pick the analytics event label.
     */
    private String operation;

    /**
     * Preference key for the saved default title. onCreate reads it, and the sender dialog writes
     * it only when its default checkbox is ticked.
     */
    public static final String SMS_TITEL_SET_BY_DEFAULT = "SmsTitelDefault";

    /**
     * Holds the sender stored as JSON under the "SmsSenderDefault" preference through Gson. An
     * idSender of -1 means no sender is chosen, which makes the send button open the sender dialog
     * instead of sending.
     */
    protected static class DefultSmsSender {
        public int idSender;
        public String nameSender;
        public int positionList;
    }

    /**
     * Never null once onCreate has run: it is either restored from preferences or created with
     * idSender -1. The sender picker replaces it with a new object.
     */
    private DefultSmsSender mSmsSender;
    /**
     * Starts as a fixed literal. onCreate overrides it with a non-empty saved title, duplicate
     * mode overrides it with the "subject" extra, and the sender dialog overrides it with the
     * caption before sending.
     */
    private String mSmsTitel = "اپلیکیشن";


    /**
     * Each row is a String array: index 0 is parsed as the template id and index 1 is put into the
     * template field when chosen. The first row is a placeholder with id "-1", added only when the
     * server load succeeds, so the list stays empty until then or if the load fails.
     */
    private List<String[]> templatesList = new LinkedList<>();
    /**
     * Body of the chosen template. It is fetched asynchronously after a template is picked and
     * copied into the message text by the dialog's Select action.
     */
    private String templatesListContent_Selected;
    private String templatesListContent_SelectedDefult;
    /**
     * Id of the row picked in the template list, or -1 for the placeholder or while nothing is
     * picked.
     */
    private int templatesListId_selected;

    private Context mContext;
    private Activity mActivity;
    /**
     * Request handles are kept only so onDestroy can cancel them. smsSenderWebService first holds
     * the access check, and sendSms later overwrites it with the send request.
     */
    private WebService mWebserviseTemplate;
    private WebService smsSenderWebService;
    private WebService smsWebServiseDetails;
    private Dialog dialog;
    /**
     * The template dialog is kept separately from the sender dialog so onDestroy can dismiss
     * whichever one is open.
     */
    private Dialog templateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(SmsActivity.this);
        setContentView(R.layout.activity_sms);

        // The base context is used only to build icon drawables and localize images. Dialogs and
        // callbacks get mActivity instead.
        mContext = getBaseContext();
        mActivity = SmsActivity.this;

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        // If the server reports no access, a non-cancelable alert appears whose only button backs
        // out of the screen. An error from the check is ignored, so the screen stays usable.
        smsSenderWebService = SmsSender.checkAccess(mActivity, new SmsSender.accessSendsms() {
            @Override
            public void success(Boolean result) {
                if (result == false) {
                    // The alert is built inside runOnUiThread because the access callback is not
                    // assumed to run on the main thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section).setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            }).show();
                        }
                    });
                }
            }

            @Override
            public void error(String message) {
            }
        });

        // An empty string means nothing is saved. In both that case and a Gson parse failure, the
        // sender falls back to the -1 sentinel so the first send asks for a sender.
        String json = MyPreferences.get("SmsSenderDefault");
        if (!json.equals("")) {
            Gson gson = new Gson();
            try {
                mSmsSender = gson.fromJson(json, DefultSmsSender.class);
            } catch (Exception e) {
                mSmsSender = new DefultSmsSender();
                mSmsSender.idSender = -1;
            }
        } else {
            mSmsSender = new DefultSmsSender();
            mSmsSender.idSender = -1;
        }

        // Only a non-empty saved title replaces the built-in default.
        String title = MyPreferences.get(SMS_TITEL_SET_BY_DEFAULT);
        if (!title.equals(""))
            mSmsTitel = title;

        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_close)
                .actionBar()
                .paddingDp(4)
                .color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSendImg = (ImageView) findViewById(R.id.btnSendImg);
        btnSendImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send)
                .actionBar()
                .color(Color.WHITE));
        btnSend = (FrameLayout) findViewById(R.id.btnSend);
        Utility.localizeImageView(mContext, btnSendImg);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: receivers, then message text, then sender. Each failure
                // shows a snackbar and stops the send.
                if (chipsViewSmsTo.getSelectedItems().size() == 0) {
                    chipsViewSmsTo.requestFocus();
                    showtost(getString(R.string.abs_select_seceiver_sms));
                    return;
                }
                if (txtsmsText.getText().length() == 0) {
                    showtost(getString(R.string.abs_import_receiver_sms));
                    return;
                }
                // With a saved sender, a tap sends straight away using the saved sender and title
                // and skips the dialog. Any exception while building the dialog is swallowed.
                if (mSmsSender.idSender == -1) {
                    try {
                        showSelectSenderSms();
                    } catch (Exception ex) {
                    }
                } else {
                    sendSms();
                }
            }
        });
        // A long press runs the same two input checks but always opens the sender dialog, so the
        // user can change a saved sender or title. It returns false when validation fails and true
        // after opening the dialog.
        btnSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (chipsViewSmsTo.getSelectedItems().size() == 0) {
                    chipsViewSmsTo.requestFocus();
                    showtost(getString(R.string.abs_select_seceiver_sms));
                    return false;
                }
                if (txtsmsText.getText().length() == 0) {
                    showtost(getString(R.string.abs_import_receiver_sms));
                    return false;
                }
                showSelectSenderSms();
                return true;
            }
        });
        btnSettingImg = (ImageView) findViewById(R.id.btnSettingImg);
        btnSettingImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms)
                .actionBar()
                .color(Color.WHITE));
        Utility.localizeImageView(mContext, btnSettingImg);

        btnSetting = (FrameLayout) findViewById(R.id.btnSetting);
        // The settings button opens the template dialog. A chosen template's body only replaces
        // the message text when Select is pressed.
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectTemplateSms();
            }
        });

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_sms_send));

        imgTo = (ImageView) findViewById(R.id.imgTo);
        imgTo.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_people)
                .actionBar()
                .color(Color.parseColor("#999999")));

        chipsViewSmsTo = (ChipsAutoComplateView) findViewById(R.id.chipsViewSmsTo);
        chipsViewSmsTo.setHint(getString(R.string.abc_resiver_sms));
        chipsViewSmsTo.setActivity(mActivity);
        chipsViewSmsTo.setTypeContent(ChipsAutoComplateView.TypeContent.Sms);
        chipsViewSmsTo.setParentId(R.id.chipsLayout);

        // Prefill the receiver from an "smsto:" intent URI
        try {
            // getData() may be null for launches without a URI; the resulting exception lands in
            // the empty catch and nothing is prefilled. For example, "smsto:12345" splits into
            // ["smsto", "12345"], and a chip is added with 1 and the trimmed "12345" twice. Only
            // the piece after the first colon is used.
            String text = getIntent().getData().toString();
            if (text.contains("smsto:")) {
                String[] removedText = text.split(":");
                ChipsAutoComplateItem item = new ChipsAutoComplateItem(1, removedText[1].trim(), removedText[1].trim());
                chipsViewSmsTo.addChips(item);
            }
        } catch (Exception ex) {
        }

        imgSmsText = (ImageView) findViewById(R.id.imgSmsText);
        FontFace.instance.setFont(imgSmsText);
        imgSmsText.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms)
                .actionBar()
                .color(Color.parseColor("#999999")));
        Utility.localizeImageView(mContext, imgSmsText);
        txtSmsTextTitle = (TextView) findViewById(R.id.txtSmsTextTitle);
        FontFace.instance.setFont(txtSmsTextTitle, getString(R.string.abc_content_sms));
        // The label stays hidden until the field has text, and the watcher below toggles it on
        // every change. The dialogs repeat this pattern for their own fields.
        txtSmsTextTitle.setVisibility(View.INVISIBLE);
        txtsmsText = (TextView) findViewById(R.id.txtSmsText);
        FontFace.instance.setFont(txtsmsText);
        txtsmsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtsmsText.getText().length() == 0)
                    txtSmsTextTitle.setVisibility(View.INVISIBLE);
                else
                    txtSmsTextTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // onCreate already runs on the UI thread, so this runs in place. The list loads once per
        // activity: on success the placeholder row is added first and the server rows follow, so
        // the placeholder is always at index 0.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebserviseTemplate = SmsSender.getSmsTemplate(mActivity, new SmsSender.selectTemplateFromServerCallback() {
                    @Override
                    public void success(List<String[]> output) {
                        templatesList.add(new String[]{"-1", getString(R.string.abc_email_select_template), "-1"});
                        templatesList.addAll(output);
                    }

                    @Override
                    public void error(String message) {
                    }
                });
            }
        });


        // The tutorial on the send button is scheduled 500 after setup, with the "send_sms" key
        // passed to TutorialSequence.
        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
            @Override
            public void callback() {
                TutorialSequence.newInstance("send_sms", mActivity)
                        .add(TutorialSequence.createTutorial(btnSend, getString(R.string.abc_select_sender), getString(R.string.abc_select_sender_help_sms), getString(R.string.abc_ok), "", 1, 3))
                        .show();
            }
        });

        // A nonzero "id" extra selects duplicate mode. Otherwise only an "smsto" extra is used as
        // a single receiver, and a missing or zero id skips duplicate mode.
        Bundle extras = getIntent().getExtras();
        operation = "";
        if (extras != null) {
            int id = extras.getInt("id", 0);
            if (id != 0) {
                operation = "duplicate";
                // In duplicate mode the earlier message's subject becomes the title, and it
                // replaces any saved default title.
                mSmsTitel = extras.getString("subject");
                // This loader is cancelable. Cancelling it closes the screen and cancels the
                // details request, so no partly filled form is left behind.
                final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
                dialogLoading.setOnCancel(new DialogLoading.listener() {
                    @Override
                    public void onCancel() {
                        finish();
                        smsWebServiseDetails.cancel();
                    }
                });

                dialogLoading.show(getFragmentManager(), "");

                // On success the earlier body goes into the message text and each PhoneList entry
                // becomes a chip built from its customer_code and its Tel twice.
                smsWebServiseDetails = SmsSender.GetSmsContent(mActivity, id, new SmsSender.getSmsDetilsCallback() {
                    @Override
                    public void success(SmsDetails item) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                operation = "duplicate";
                                txtsmsText.setText(item.SMSBody);
                                for (int i = 0; i < item.PhoneList.length; i++) {
                                    if (item.PhoneList[i].customer_code == 0) {
                                        ChipsAutoComplateItem phone = new ChipsAutoComplateItem(item.PhoneList[i].customer_code, item.PhoneList[i].Tel, item.PhoneList[i].Tel);
                                        chipsViewSmsTo.addChips(phone);
                                    } else {
                                        ChipsAutoComplateItem phone = new ChipsAutoComplateItem(item.PhoneList[i].customer_code, item.PhoneList[i].Tel, item.PhoneList[i].Tel);
                                        chipsViewSmsTo.addChips(phone);
                                    }
                                }
                                // dismissAllowingStateLoss is used because the reply can arrive
                                // after the activity state has been saved, where a plain dismiss
                                // would throw.
                                dialogLoading.dismissAllowingStateLoss();
                            }
                        });
                    }

                    @Override
                    public void error(final String message) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A toast stays visible after finish() closes the screen.
                                dialogLoading.dismissAllowingStateLoss();
                                // The application context is used because the activity is finished
                                // right after the toast is shown.
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }
                });
            } else {
                // The "smsto" extra adds one chip built from 1 and the trimmed number, the same
                // way as the URI path.
                String smsTo = extras.getString("smsto");
                if (smsTo != null) {
                    ChipsAutoComplateItem phone = new ChipsAutoComplateItem(1, smsTo.trim(), smsTo.trim());
                    chipsViewSmsTo.addChips(phone);
                }
            }
        }
    }

    /**
     * Builds a new dialog on each call and stores it in templateDialog. The flow is: tap the
     * template field, pick a row from the list, fetch that template's body into txtContent, then
     * press Select to copy it into the message.
     */
    private void showSelectTemplateSms() {
        final Dialog dialog = new Dialog(mActivity);
        templateDialog = dialog;
        Utility.changeLanguage(dialog.getContext());
        dialog.setContentView(R.layout.dialog_sms_setting);

        TextView toolbar = (TextView) dialog.findViewById(R.id.toolbar_title);
        toolbar.setTextColor(Color.WHITE);
        FontFace.instance.setFont(toolbar);

        final TextView txtTemplateTitle = (TextView) dialog.findViewById(R.id.txtTemplateTitle);
        FontFace.instance.setFont(txtTemplateTitle, getString(R.string.abc_sms_template));
        txtTemplateTitle.setVisibility(View.INVISIBLE);

        final TextView txtTemplate = (TextView) dialog.findViewById(R.id.txtTemplate);
        txtTemplate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtTemplate.getText().length() == 0)
                    txtTemplateTitle.setVisibility(View.INVISIBLE);
                else
                    txtTemplateTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        FontFace.instance.setFont(txtTemplate);

        ImageView imgContent = (ImageView) dialog.findViewById(R.id.imgContentSms);
        imgContent.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_textsms)
                .actionBar()
                .color(Color.parseColor("#999999")));
        Utility.localizeImageView(mContext, imgContent);

        final TextView txtContent = (TextView) dialog.findViewById(R.id.txtContent);
        FontFace.instance.setFont(txtContent);
        final TextView txtSmsTitle = (TextView) dialog.findViewById(R.id.txtSmsTitle);
        FontFace.instance.setFont(txtSmsTitle, getString(R.string.abc_sms_content_template));
        txtSmsTitle.setVisibility(View.INVISIBLE);

        txtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtContent.getText().length() == 0)
                    txtSmsTitle.setVisibility(View.INVISIBLE);
                else
                    txtSmsTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView imgTemplate = (ImageView) dialog.findViewById(R.id.imgTemplateSms);
        imgTemplate.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_vector_arrange_below)
                .actionBar()
                .color(Color.parseColor("#999999")));
        Utility.localizeImageView(mContext, imgTemplate);

        TextView txtSelect = (TextView) dialog.findViewById(R.id.txtSelect);
        FontFace.instance.setFont(txtSelect);

        txtSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever body was last fetched. After the placeholder is picked, the
                // field was reset to "", so the message text is cleared. Before any template is
                // tapped, the field is null, which TextView shows as empty.
                txtsmsText.setText(templatesListContent_Selected);
                dialog.dismiss();
            }
        });

        txtTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id and content are reset before the list opens, so a stale body from an
                // earlier pick cannot be copied while a new fetch is still pending.
                templatesListId_selected = -1;
                templatesListContent_Selected = "";
                Utility.createDialog(mActivity, templatesList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 of the chosen row is parsed as the id. For example, the
                        // placeholder row {"-1", …, "-1"} gives -1, which clears both fields
                        // instead of fetching a body.
                        templatesListId_selected = Integer.parseInt(templatesList.get(which)[0]);
                        if (templatesListId_selected != -1) {
                            txtTemplate.setText(templatesList.get(which)[1]);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Index 1 of the server reply is taken as the template body.
                                    // The text view is updated through runOnUiThread because the
                                    // reply may arrive off the main thread.
                                    SmsSender.getSmsTemplateSerch(mActivity, templatesListId_selected, new SmsSender.selectTemplateContentFromServerCallback() {
                                        @Override
                                        public void success(List<String> output) {
                                            templatesListContent_Selected = output.get(1);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txtContent.setText(templatesListContent_Selected);
                                                }
                                            });
                                        }

                                        @Override
                                        public void error(String message) {
                                        }
                                    });
                                }
                            });
                        } else {
                            txtTemplate.setText("");
                            txtContent.setText("");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Lets the user choose a sender and a caption, optionally save both as defaults, and send. The
     * new dialog replaces the one in the field, so only the latest is dismissed by onDestroy.
     */
    private void showSelectSenderSms() {
        // Kept in a field so onDestroy can dismiss it.
        dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_sms_send_setting);
        Utility.changeLanguage(dialog.getContext());

        TextView toolbar = (TextView) dialog.findViewById(R.id.toolbar_title);
        toolbar.setTextColor(Color.WHITE);
        FontFace.instance.setFont(toolbar);


        final TextView txtSender = (TextView) dialog.findViewById(R.id.txtSender);
        FontFace.instance.setFont(txtSender);
        final TextView txtSenderTitle = (TextView) dialog.findViewById(R.id.txtSenderTitle);
        FontFace.instance.setFont(txtSenderTitle, getString(R.string.abc_sender));
        txtSenderTitle.setVisibility(View.INVISIBLE);

        // This field toggles its label in afterTextChanged rather than onTextChanged, which gives
        // the same visible result.
        txtSender.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtSender.getText().length() == 0)
                    txtSenderTitle.setVisibility(View.INVISIBLE);
                else
                    txtSenderTitle.setVisibility(View.VISIBLE);
            }
        });

        txtSender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a sender replaces mSmsSender in memory only. It is written to
                // preferences only if the default box is ticked when Send is pressed.
                SmsSenderSelectDialog.newInstance()
                        .setListener(new SmsSenderSelectDialog.Listener() {
                            @Override
                            public void select(SmsSender item) {
                                mSmsSender = new DefultSmsSender();
                                mSmsSender.idSender = item.Id;
                                mSmsSender.nameSender = item.NameSender;
                                FontFace.instance.setFont(txtSender, item.NameSender);
                            }
                        })
                        .show(getFragmentManager(), "");
            }
        });

        ImageView imgCaption = (ImageView) dialog.findViewById(R.id.imgCaption);
        imgCaption.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_check_circle)
                .actionBar()
                .color(Color.parseColor("#999999")));
        final TextView txtCaptionTitle = (TextView) dialog.findViewById(R.id.txtCaptionTitle);
        FontFace.instance.setFont(txtCaptionTitle, getString(R.string.abc__efault_title));
        final EditText txtCaption = (EditText) dialog.findViewById(R.id.txtCaption);
        // The caption starts with the current title, which is either the saved default, the
        // duplicated subject or the built-in literal.
        FontFace.instance.setFont(txtCaption, mSmsTitel);

        txtCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtCaption.getText().length() == 0)
                    txtCaptionTitle.setVisibility(View.INVISIBLE);
                else
                    txtCaptionTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final CheckBox btnSelectDefault = (CheckBox) dialog.findViewById(R.id.cbDefultSelect);
        FontFace.instance.setFont(btnSelectDefault);

        TextView txtSend = (TextView) dialog.findViewById(R.id.txtsend);
        FontFace.instance.setFont(txtSend);

        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no sender picked yet, the sender picker opens instead of sending.
                if (mSmsSender.idSender == -1) {
                    txtSender.performClick();
                    return;
                }
                // The caption becomes the title for this send.
                mSmsTitel = txtCaption.getText().toString();
                // When the box is ticked, both the sender and the title are saved, so later taps
                // on the send button skip this dialog until the user long-presses to change them.
                if (btnSelectDefault.isChecked()) {
                    MyPreferences.set("SmsSenderDefault", new Gson().toJson(mSmsSender));
                    MyPreferences.set(SMS_TITEL_SET_BY_DEFAULT, mSmsTitel);
                }
                // The dialog is not dismissed here; it closes when the activity finishes and
                // onDestroy dismisses it.
                sendSms();
            }
        });

        ImageView imgSenderSms = (ImageView) dialog.findViewById(R.id.imgSenderSms);
        imgSenderSms.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server)
                .actionBar()
                .color(Color.parseColor("#999999")));

        // A sender that is already known, whether saved or picked earlier, is shown at once so the
        // user can send without opening the picker.
        if (mSmsSender.idSender != -1)
            FontFace.instance.setFont(txtSender, mSmsSender.nameSender);

        dialog.show();
    }

    /**
     * The request body passed to SmsSender.sendSms: the message text, the title, the sender id,
     * and one string per receiver.
     */
    class SmsTemplateSend {
        public String text;
        public String title;
        public int senderId;
        public List<String> receiver;
    }

    /**
     * Each receiver is encoded as its chip content, a colon, and its idcostomer. For example,
     * content "12345" with idcostomer 0 gives "12345:0". The sender id is taken from mSmsSender,
     * so it must not be -1 by this point.
     */
    private void sendSms() {
        SmsTemplateSend item = new SmsTemplateSend();
        item.text = txtsmsText.getText().toString();
        item.title = mSmsTitel;
        item.receiver = new ArrayList<>();
        for (int i = 0; i < chipsViewSmsTo.getSelectedItems().size(); i++) {
            String content = chipsViewSmsTo.getSelectedItems().get(i).idcostomer + "";
            content += chipsViewSmsTo.getSelectedItems().get(i).content + "";

            item.receiver.add(chipsViewSmsTo.getSelectedItems().get(i).content.toString() + ":" + chipsViewSmsTo.getSelectedItems().get(i).idcostomer);
        }
        item.senderId = mSmsSender.idSender;

        final Intent returnIntent = new Intent();
        // This loader is created with false, unlike the duplicate-mode loader, and has no cancel
        // listener, so the user waits for the send to finish or fail.
        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
        dialogLoading.show(getFragmentManager(), "");

        // Both outcomes close the screen. The caller tells them apart by the result code, either
        // REQUEST_SEND or REQUEST_FAILD_SEND_SMS, and the return intent carries no data.
        smsSenderWebService = SmsSender.sendSms(mActivity, item, new SmsSender.sendListener() {
            @Override
            public void success(String Result) {
                dialogLoading.dismissAllowingStateLoss();
                setResult(SmsListActivity.REQUEST_SEND, returnIntent);

                // The analytics label only distinguishes new messages from duplicated ones; the
                // failure path uses its own label.
                if (operation.equals(""))
                    AnalyticsUtility.setEvent(mActivity, "Sms", "Send sms");
                else
                    AnalyticsUtility.setEvent(mActivity, "Sms", "Duplicate and Send sms");

                finish();
            }

            @Override
            public void error(String message) {
                dialogLoading.dismissAllowingStateLoss();
                setResult(SmsListActivity.REQUEST_FAILD_SEND_SMS, returnIntent);
                AnalyticsUtility.setEvent(mActivity, "sms", "Send Sms Failed");
                finish();
            }
        });
    }

    private void showtost(final String Content) {
        // The snackbar is shown inside the scroll view after a delay of 500, with 3000 passed as
        // its duration.
        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
            @Override
            public void callback() {
                Utility.showSnackBar((ScrollView) findViewById(R.id.scrolview), Content, 3000);
            }
        });
    }

    /**
     * Cancels any pending template, access or send, and details requests so their callbacks do not
     * touch a finished activity. Also closes the sender and template dialogs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each handle is checked for null because it exists only on some paths. The details
        // request exists only in duplicate mode, and each dialog exists only once it has been
        // opened.
        if (mWebserviseTemplate != null) {
            mWebserviseTemplate.cancel();
        }
        if (smsSenderWebService != null) {
            smsSenderWebService.cancel();
        }
        if (smsWebServiseDetails != null) {
            smsWebServiseDetails.cancel();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (templateDialog != null) {
            templateDialog.dismiss();
        }
    }
}
