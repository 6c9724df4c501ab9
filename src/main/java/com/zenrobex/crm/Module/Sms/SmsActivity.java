/*
 * Composes and sends an SMS. Receivers are collected as chips in a ChipsAutoComplateView and the
 * body in a text field, then both go to SmsSender.sendSms, and the screen finishes with a result
 * code. onCreate checks access and restores a saved default sender and title from MyPreferences.
 * It prefills receivers from an smsto: URI or the extras, or loads an existing message to
 * duplicate when an id is passed. A tap on send calls sendSms directly when a sender is known, or
 * otherwise opens a sender dialog that can store its choice as the new default. A template dialog
 * fills the body from a template list fetched in onCreate, and onDestroy cancels pending web calls
 * and dismisses the dialogs.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmsActivity extends AppCompatActivity {
    private Context mContext;
    private Activity mActivity;

    private TextView toolbar_title;
    private ChipsAutoComplateView chipsViewSmsTo;
    private TextView txtSmsTextTitle, txtsmsText;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;

    private android.widget.FrameLayout btnSend;
    private android.widget.ImageView btnSendImg;


    private FrameLayout btnSetting;
    private ImageView btnSettingImg, imgTo, imgSmsText;

    /**
     * Preferences key for the default title. onCreate reads it, and the sender dialog writes it
     * next to the "SmsSenderDefault" key (which holds the sender as JSON) when its default box is
     * checked.
     */
    public static final String SMS_TITEL_SET_BY_DEFAULT = "SmsTitelDefault";

    /**
     * Sender used for sending. An idSender of -1 means none is chosen, which routes a tap on send
     * through the sender dialog instead of sending at once.
     */
    private DefultSmsSender mSmsSender;
    /**
     * Title sent with the message. It starts as this literal and is replaced by a saved default,
     * by the "subject" extra of a duplicated message, or by the caption typed in the sender
     * dialog.
     */
    private String mSmsTitel = "اپلیکیشن";
    /**
     * Body of the template last fetched in the template dialog. The dialog's select button copies
     * it into the message field.
     */
    private String templatesListContent_Selected;
    private String templatesListContent_SelectedDefult;
    /**
     * Empty for a new message and "duplicate" when an id extra was passed. It only decides which
     * analytics event sendSms logs.
     */
    private String operation;
    /**
     * Template rows as String arrays. Index 0 is the id parsed by the picker and index 1 the name
     * shown after a pick. The row added first on load is a placeholder whose id is -1.
     */
    private List<String[]> templatesList = new LinkedList<>();
    /**
     * Id of the row chosen in the template picker. It is reset to -1 each time the picker opens,
     * and -1 also marks the placeholder row.
     */
    private int templatesListId_selected;


    /**
     * Template list request from onCreate, kept so onDestroy can cancel it.
     */
    private WebService mWebserviseTemplate;
    /**
     * Sender dialog from the latest showSelectSenderSms call. Each call replaces it with a new
     * dialog.
     */
    private Dialog dialog;
    /**
     * Template dialog from the latest showSelectTemplateSms call. It is kept only for onDestroy to
     * dismiss.
     */
    private Dialog templateDialog;

    /**
     * Holds the access check call from onCreate and is reassigned to the send call by sendSms, so
     * onDestroy cancels whichever of the two was started last.
     */
    private WebService smsSenderWebService;

    /**
     * Request that loads a message for duplication; both the loading dialog's cancel action and
     * onDestroy cancel it.
     */
    private WebService smsWebServiseDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms);

        // mContext is the base context, used for the icon drawables. mActivity is the activity
        // itself, used for dialogs, UI-thread posts and web calls.
        mContext = getBaseContext();
        mActivity = this;

        Utility.changeStatusColor(SmsActivity.this, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        // Access check. An inactive result shows a non-cancelable alert whose only button finishes
        // the screen, so the user cannot stay without access. The alert is posted with
        // runOnUiThread so it is built on the UI thread. An error from the check is ignored and
        // leaves the screen usable.
        smsSenderWebService = SmsSender.checkAccess(mActivity, new SmsSender.accessSendsms() {
            @Override
            public void success(Boolean isActive) {
                if (!isActive) {
                    mActivity.runOnUiThread(() -> new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.abc_access_invalid_section)
                            .setCancelable(false)
                            .setPositiveButton(R.string.abc_ok, (dialog, which) -> {
                                finish();
                            })
                            .show());
                }
            }

            @Override
            public void error(String errore) {

            }
        });

        // Restores the sender that the sender dialog saved as JSON. An empty value and JSON that
        // Gson fails to parse both fall back to a sender with id -1, so the first send opens the
        // sender dialog.
        String smsSenderTemp = MyPreferences.get("SmsSenderDefault");
        if (!smsSenderTemp.isEmpty()) {
            Gson gson = new Gson();
            try {
                mSmsSender = gson.fromJson(smsSenderTemp, DefultSmsSender.class);
            } catch (Exception e) {
                mSmsSender = new DefultSmsSender();
                mSmsSender.idSender = -1;
            }
        } else {
            mSmsSender = new DefultSmsSender();
            mSmsSender.idSender = -1;
        }
        // A saved default title replaces the built-in literal. An empty saved value keeps the
        // literal.
        String smsTitelTemp = MyPreferences.get(SMS_TITEL_SET_BY_DEFAULT);
        if (!smsTitelTemp.isEmpty()) {
            mSmsTitel = smsTitelTemp;
        }

        btnClose = findViewById(R.id.btnClose);
        btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_close).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.WHITE));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            input.setPaddingPx(3);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        // Closing simply finishes without setting a result.
        btnClose.setOnClickListener(view -> {
            finish();
        });


        btnSendImg = findViewById(R.id.btnSendImg);
        btnSendImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.WHITE));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));
        btnSend = findViewById(R.id.btnSend);
        Utility.localizeImageView(mContext, btnSendImg);
        // Send runs its checks in order: at least one receiver chip, then a non-empty body. A
        // failed check shows a snackbar and stops; a missing receiver also moves focus to the
        // chips view. With no known sender (id -1) the sender dialog opens; otherwise sendSms runs
        // at once with the stored sender and title.
        btnSend.setOnClickListener(view -> {
            if (chipsViewSmsTo.getSelectedItems().size() == 0) {
                chipsViewSmsTo.requestFocus();
                showtost(getString(R.string.abs_select_seceiver_sms));
            } else {
                if (txtsmsText.getText().length() == 0) {
                    showtost(getString(R.string.abs_import_receiver_sms));
                } else {
                    if (mSmsSender.idSender == -1) {
                        // Any exception while building the sender dialog is swallowed and leaves
                        // the screen as it was.
                        try {
                            showSelectSenderSms();
                        } catch (Exception ignored) {
                        }
                    } else {
                        sendSms();
                    }
                }
            }

        });
        // Long press runs the same two checks but always opens the sender dialog, so a saved
        // sender or title can be changed before sending. Returning true consumes the event, so the
        // normal click does not also fire.
        btnSend.setOnLongClickListener(view -> {
            if (chipsViewSmsTo.getSelectedItems().size() == 0) {
                chipsViewSmsTo.requestFocus();
                showtost(getString(R.string.abs_select_seceiver_sms));
            } else {
                if (txtsmsText.getText().length() == 0) {
                    showtost(getString(R.string.abs_import_receiver_sms));
                } else {
                    showSelectSenderSms();
                }
            }
            return true;
        });

        btnSettingImg = findViewById(R.id.btnSettingImg);
        btnSettingImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.WHITE));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnSettingImg);
        btnSetting = findViewById(R.id.btnSetting);
        // Opens the template dialog; its select button writes a template body into the message
        // field.
        btnSetting.setOnClickListener(view -> {
            showSelectTemplateSms();
        });

        toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_sms_send));

        imgTo = findViewById(R.id.imgTo);
        imgTo.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_people).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.parseColor("#999999")));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            input.setPaddingPx(3);
            return null;
        }));

        chipsViewSmsTo = findViewById(R.id.chipsViewSmsTo);
        chipsViewSmsTo.setHint(getString(R.string.abc_resiver_sms));
        chipsViewSmsTo.setActivity(mActivity);
        chipsViewSmsTo.setTypeContent(ChipsAutoComplateView.TypeContent.Sms);
        chipsViewSmsTo.setParentId(R.id.chipsLayout);

        // receiver passed as an "smsto:" uri
        try {
            // getData() returns null when the screen is opened without a URI. The resulting
            // exception is caught below and no chip is added. For a URI such as smsto:12345,
            // splitting on ':' gives {"smsto", "12345"}, and part 1, trimmed, becomes both label
            // and content of a chip built with first argument 1.
            String open = getIntent().getData().toString();
            if (open.contains("smsto:")) {
                String uriParts[] = open.split(":");
                ChipsAutoComplateItem chipsItem = new ChipsAutoComplateItem(1, uriParts[1].trim(), uriParts[1].trim());
                chipsViewSmsTo.addChips(chipsItem);
            }
        } catch (Exception ignored) {
        }


        imgSmsText = findViewById(R.id.imgSmsText);
        FontFace.instance.setFont(imgSmsText);
        imgSmsText.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.parseColor("#999999")));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, imgSmsText);

        txtSmsTextTitle = findViewById(R.id.txtSmsTextTitle);
        FontFace.instance.setFont(txtSmsTextTitle, getString(R.string.abc_content_sms));
        // The floating title stays hidden while the body is empty, and the watcher below shows or
        // hides it on every text change.
        txtSmsTextTitle.setVisibility(View.INVISIBLE);

        txtsmsText = findViewById(R.id.txtSmsText);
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

        // Loads the template list once. On success the -1 placeholder row is added first and the
        // server rows follow it, so index 0 of the picker is the no-template entry. An error adds
        // nothing, and the list stays empty.
        mActivity.runOnUiThread(() -> {
            mWebserviseTemplate = SmsSender.getSmsTemplate(mActivity, new SmsSender.selectTemplateFromServerCallback() {
                @Override
                public void success(List<String[]> response) {
                    String res[] = new String[]{"-1", getString(R.string.abc_email_select_template), "-1"};
                    templatesList.add(res);
                    templatesList.addAll(response);
                }

                @Override
                public void error(String error) {
                }
            });
        });

        Utility.setTimeOut(mActivity, 500, () -> {
        });

        // The extras decide the starting state. A non-zero int "id" loads that message for
        // duplication; otherwise an "smsto" string, when present, becomes a receiver chip. Without
        // extras only a URI receiver, if any, is prefilled.
        Bundle bundle = getIntent().getExtras();

        operation = "";
        if (bundle != null) {
            int smsId = bundle.getInt("id", 0);

            // open dublic sms
            if (smsId != 0) {
                // Set before the details arrive and again on success, so a send always logs the
                // duplicate event in this branch.
                operation = "duplicate";

                mSmsTitel = bundle.getString("subject");
                // The loading dialog is created with true and given a cancel action. Cancelling
                // finishes the screen and cancels the details request.
                DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
                dialogLoading.setOnCancel(() -> {
                    finish();
                    smsWebServiseDetails.cancel();
                });
                dialogLoading.show(getSupportFragmentManager(), "");
                // On success the body is filled and each PhoneList entry becomes a chip, built
                // from its customer_code as first argument and its Tel as both label and content.
                // Both branches build the same chip. An empty PhoneList adds no chips.
                smsWebServiseDetails = SmsSender.GetSmsContent(mActivity, smsId, new SmsSender.getSmsDetilsCallback() {
                    @Override
                    public void success(SmsDetails response) {
                        mActivity.runOnUiThread(() -> {
                            operation = "duplicate";
                            txtsmsText.setText(response.SMSBody);

                            for (int i = 0; i < response.PhoneList.length; i++) {
                                if (response.PhoneList[i].customer_code == 0) {
                                    ChipsAutoComplateItem chipsAutoComplateItem = new ChipsAutoComplateItem(response.PhoneList[i].customer_code, response.PhoneList[i].Tel, response.PhoneList[i].Tel);
                                    chipsViewSmsTo.addChips(chipsAutoComplateItem);

                                } else {
                                    ChipsAutoComplateItem chipsAutoComplateItem = new ChipsAutoComplateItem(response.PhoneList[i].customer_code, response.PhoneList[i].Tel, response.PhoneList[i].Tel);
                                    chipsViewSmsTo.addChips(chipsAutoComplateItem);
                                }
                            }
                            dialogLoading.dismissAllowingStateLoss();
                        });
                    }

                    @Override
                    public void error(String error) {
                        // If loading the copy fails, the screen closes. A toast stays visible after
                        // the screen is gone.
                        mActivity.runOnUiThread(() -> {
                            dialogLoading.dismissAllowingStateLoss();
                            Utility.showToast(getApplicationContext(), error, 3000);
                            finish();
                        });
                    }
                });
            } else {
                // open contact
                String smsTo = bundle.getString("smsto");
                if (smsTo != null) {
                    ChipsAutoComplateItem chipsItem = new ChipsAutoComplateItem(1, smsTo.trim(), smsTo.trim());
                    chipsViewSmsTo.addChips(chipsItem);
                }

            }
        }
    }

    /**
     * Builds a fresh template dialog on each call. Tapping the template field resets the choice
     * and opens a picker over templatesList. A real template shows its name and fetches its body
     * into the content field and templatesListContent_Selected; the placeholder clears both
     * fields. The select button copies templatesListContent_Selected into the message body and
     * closes the dialog.
     */
    private void showSelectTemplateSms() {
        final Dialog dialog = new Dialog(mActivity);
        templateDialog = dialog;
        Utility.changeLanguage(dialog.getContext());
        dialog.setContentView(R.layout.dialog_sms_setting);

        TextView toolbar_title = dialog.findViewById(R.id.toolbar_title);
        toolbar_title.setTextColor(Color.WHITE);
        FontFace.instance.setFont(toolbar_title);

        TextView txtTemplateTitle2 = dialog.findViewById(R.id.txtTemplateTitle);
        FontFace.instance.setFont(txtTemplateTitle2, getString(R.string.abc_sms_template));
        txtTemplateTitle2.setVisibility(View.INVISIBLE);

        TextView txtTemplate2 = dialog.findViewById(R.id.txtTemplate);
        // Like the other floating titles, the template title follows whether its field is empty,
        // checked on each text change.
        txtTemplate2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtTemplate2.getText().length() == 0)
                    txtTemplateTitle2.setVisibility(View.INVISIBLE);
                else
                    txtTemplateTitle2.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        FontFace.instance.setFont(txtTemplate2);

        ImageView imgContent2 = dialog.findViewById(R.id.imgContentSms);
        imgContent2.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_textsms).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.parseColor("#999999")));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, imgContent2);

        TextView txtContent2 = dialog.findViewById(R.id.txtContent);
        FontFace.instance.setFont(txtContent2);

        TextView txtSmsTitle2 = dialog.findViewById(R.id.txtSmsTitle);
        FontFace.instance.setFont(txtSmsTitle2, getString(R.string.abc_sms_content_template));
        txtSmsTitle2.setVisibility(View.INVISIBLE);
        txtContent2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtContent2.getText().length() == 0)
                    txtSmsTitle2.setVisibility(View.INVISIBLE);
                else
                    txtSmsTitle2.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ImageView imgTemplate2 = dialog.findViewById(R.id.imgTemplateSms);
        imgTemplate2.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_vector_arrange_below).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.parseColor("#999999")));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, imgTemplate2);

        TextView txtSelect = dialog.findViewById(R.id.txtSelect);
        FontFace.instance.setFont(txtSelect);
        txtSelect.setOnClickListener(view -> {
            txtsmsText.setText(templatesListContent_Selected);
            dialog.dismiss();
        });

        txtTemplate2.setOnClickListener(view -> {
            templatesListId_selected = -1;
            templatesListContent_Selected = "";
            Utility.createDialog(mActivity, templatesList, (dialog2, which) -> {
                // Column 0 of the picked row is parsed as the id. For example, picking the
                // placeholder at index 0 gives -1 and takes the else branch. In that case
                // templatesListContent_Selected keeps the empty string set above, so tapping
                // select afterwards empties the message body.
                templatesListId_selected = Integer.parseInt(templatesList.get(which)[0]);
                if (templatesListId_selected != -1) {
                    String templateName = templatesList.get(which)[1];
                    txtTemplate2.setText(templateName);
                    mActivity.runOnUiThread(() -> {
                        SmsSender.getSmsTemplateSerch(mActivity, templatesListId_selected, new SmsSender.selectTemplateContentFromServerCallback() {
                            @Override
                            public void success(List<String> response) {
                                // Element 1 of the fetched list is taken as the body. The field is
                                // assigned first, and then the content view is updated on the UI
                                // thread.
                                templatesListContent_Selected = response.get(1);
                                SmsActivity.this.runOnUiThread(() -> txtContent2.setText(templatesListContent_Selected));
                            }

                            @Override
                            public void error(String error) {

                            }
                        });
                    });
                } else {
                    txtTemplate2.setText("");
                    txtContent2.setText("");
                }
            });
        });
        dialog.show();
    }

    /**
     * Builds a new sender dialog each time and keeps it in dialog. The sender field opens
     * SmsSenderSelectDialog, whose pick replaces mSmsSender with the picked id and name. The
     * caption starts as the current title. The send button decides between reopening the picker,
     * saving defaults and calling sendSms.
     */
    private void showSelectSenderSms() {

        dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_sms_send_setting);
        Utility.changeLanguage(dialog.getContext());

        TextView toolbar_title = dialog.findViewById(R.id.toolbar_title);
        toolbar_title.setTextColor(Color.WHITE);
        FontFace.instance.setFont(toolbar_title);

        TextView txtSender = dialog.findViewById(R.id.txtSender);
        FontFace.instance.setFont(txtSender);

        TextView txtSenderTitle = dialog.findViewById(R.id.txtSenderTitle);
        FontFace.instance.setFont(txtSenderTitle, getString(R.string.abc_sender));
        txtSenderTitle.setVisibility(View.INVISIBLE);

        // This watcher toggles the floating title in afterTextChanged, not onTextChanged. Either
        // way it follows whether the sender field is empty.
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

        txtSender.setOnClickListener(view -> {
            SmsSenderSelectDialog smsSenderSelectDialog = SmsSenderSelectDialog.newInstance().setListener(item -> {
                // Each pick builds a new DefultSmsSender. positionList is never assigned here and
                // stays at its default of 0.
                mSmsSender = new DefultSmsSender();
                mSmsSender.idSender = item.Id;
                mSmsSender.nameSender = item.NameSender;
                FontFace.instance.setFont(txtSender, item.NameSender);
            });
            smsSenderSelectDialog.show(getSupportFragmentManager(), "");
        });

        ImageView imgCaption = dialog.findViewById(R.id.imgCaption);
        imgCaption.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_check_circle).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.parseColor("#999999")));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));

        TextView txtCaptionTitle = dialog.findViewById(R.id.txtCaptionTitle);
        FontFace.instance.setFont(txtCaptionTitle, getString(R.string.abc__efault_title));

        EditText txtCaption = dialog.findViewById(R.id.txtCaption);
        // Prefills the caption with the current title, which is either the built-in literal, a
        // saved default, a duplicated subject or an earlier caption.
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

        CheckBox cbDefultSelect = dialog.findViewById(R.id.cbDefultSelect);
        FontFace.instance.setFont(cbDefultSelect);

        TextView txtsend = dialog.findViewById(R.id.txtsend);
        FontFace.instance.setFont(txtsend);
        txtsend.setOnClickListener(view -> {
            // While no sender is chosen, send reopens the sender picker and goes no further.
            if (mSmsSender.idSender == -1) {
                txtSender.performClick();
                return;
            }
            // The caption is read at send time, so an emptied caption is sent, and possibly saved,
            // as an empty title.
            mSmsTitel = txtCaption.getText().toString();
            // Both values are stored as defaults only when the box is checked. Otherwise the
            // choice lives only in this activity's fields until it closes.
            if (cbDefultSelect.isChecked()) {
                MyPreferences.set("SmsSenderDefault", new Gson().toJson(mSmsSender));
                MyPreferences.set(SmsActivity.SMS_TITEL_SET_BY_DEFAULT, mSmsTitel);
            }
            sendSms();
        });

        ImageView imgSenderSms = dialog.findViewById(R.id.imgSenderSms);
        imgSenderSms.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.parseColor("#999999")));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));
        // A sender that is already known, saved or picked earlier, is shown in the field. With id
        // -1 the field stays empty.
        if (mSmsSender.idSender != -1) {
            FontFace.instance.setFont(txtSender, mSmsSender.nameSender);
        }

        dialog.show();
    }

    /**
     * Packs the body, the title, the sender id and one receiver string per chip into
     * SmsTemplateSend, then posts it through SmsSender.sendSms while a loading dialog shows. Each
     * receiver is the chip's content, then ':', then its id_customer; content 12345 with id 0
     * gives "12345:0". Both outcomes dismiss the loader, set a result code with an empty intent
     * and finish.
     */
    private void sendSms() {

        SmsTemplateSend smsTemplateSend = new SmsTemplateSend();
        smsTemplateSend.text = txtsmsText.getText().toString();
        smsTemplateSend.title = mSmsTitel;
        smsTemplateSend.receiver = new ArrayList<>();
        for (int i = 0; i < chipsViewSmsTo.getSelectedItems().size(); i++) {
            int id_customer = chipsViewSmsTo.getSelectedItems().get(i).id_customer;
            String mobile = chipsViewSmsTo.getSelectedItems().get(i).content;
            smsTemplateSend.receiver.add(chipsViewSmsTo.getSelectedItems().get(i).content + ":" + chipsViewSmsTo.getSelectedItems().get(i).id_customer);
        }
        smsTemplateSend.senderId = mSmsSender.idSender;
        Intent returnIntent = new Intent();

        DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
        dialogLoading.show(getSupportFragmentManager(), "");

        smsSenderWebService = SmsSender.sendSms(mActivity, smsTemplateSend, new SmsSender.sendListener() {
            @Override
            public void success(String response) {
                dialogLoading.dismissAllowingStateLoss();
                setResult(SmsListActivity.REQUEST_SEND, returnIntent);
                // An empty operation means a fresh message, and "duplicate" picks the other event
                // label.
                if (operation.isEmpty())
                    AnalyticsUtility.setEvent(mActivity, "Sms", "Send sms");
                else
                    AnalyticsUtility.setEvent(mActivity, "Sms", "Duplicate and Send sms");
                finish();
            }

            @Override
            public void error(String errore) {
                dialogLoading.dismissAllowingStateLoss();

                // On failure the same empty intent goes back under the failure code, so the
                // starting screen can report the failure after this one closes.
                setResult(SmsListActivity.REQUEST_FAILD_SEND_SMS, returnIntent);
                AnalyticsUtility.setEvent(mActivity, "sms", "Send Sms Failed");
                finish();
            }
        });
    }

    /**
     * Shape that Gson saves under "SmsSenderDefault". Field names are the JSON keys, so saved JSON
     * missing a key loads that field as 0 or null.
     */
    protected static class DefultSmsSender {
        public int idSender;
        public int positionList;
        public String nameSender;
    }

    /**
     * Request passed to SmsSender.sendSms. receiver holds the "content:id_customer" strings built
     * in sendSms, and senderId is the chosen sender's id.
     */
    class SmsTemplateSend {
        public String title;
        public String text;
        public List<String> receiver;
        public int senderId;
    }

    /**
     * Shows the text as a snackbar on the scroll view, for 3000, after a Utility.setTimeOut delay
     * of 500.
     */
    private void showtost(String showText) {
        Utility.setTimeOut(mActivity, 500, () -> {
            Utility.showSnackBar(findViewById(R.id.scrolview), showText, 3000);
        });
    }


    @Override
    protected void onDestroy() {
        // Cancels each web call still referenced. A field that was never assigned is null and is
        // skipped.
        super.onDestroy();

        if (mWebserviseTemplate != null)
            mWebserviseTemplate.cancel();
        if (smsSenderWebService != null)
            smsSenderWebService.cancel();
        if (smsWebServiseDetails != null)
            smsWebServiseDetails.cancel();

        // Dismisses the sender and template dialogs if they were ever created, so they are not left
        // attached to a destroyed activity.
        if (dialog != null)
            dialog.dismiss();
        if (templateDialog != null)
            templateDialog.dismiss();
    }
}
