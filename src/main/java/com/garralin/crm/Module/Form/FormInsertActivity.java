/*
 * Hosts a server-built form inside a WebView so the user can fill in a new form or edit a saved
 * one, then sends the answers back through the app. onCreate reads the extras and starts the field
 * fetch, and createWebView loads the server scripts, then calls the page's appCreateInsertForm
 * once loading finishes. The page calls back through the JavaScriptInterface registered as "App":
 * showInput opens native pickers and scanners, and saveForm posts the collected values. Picker
 * results come back either directly from dialog listeners or through onActivityResult, and each is
 * pushed into the page with appCallbackShowInput. mFormAllModel, set once the fetch succeeds, must
 * exist before showInput or saveForm are used.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Customer.Customer;
import com.garralin.crm.Module.Customer.CustomerSearchActivity;
import com.garralin.crm.Module.Customer.CustomerSearchFilterField;
import com.garralin.crm.Module.Form.Models.FormAllModel;
import com.garralin.crm.Module.Form.Models.FormFieldListModel;
import com.garralin.crm.Module.Form.Models.FormFieldModel;
import com.garralin.crm.Module.Form.Models.FormFieldValueParamModel;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.Module.User.UserSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.GPSTracker;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.FilePicker.FilePicker;
import com.garralin.crm.View.ScanBarCodeActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class FormInsertActivity extends AppCompatActivity {
    public static int REQUEST_SAVE_FORM = 575;
    public static final String EXTRA_FORM_ID = "formId";
    public static final String EXTRA_FORM_VALUE_ID = "formValueId";
    public static final String EXTRA_FORM_TITLE = "formTitle";
    public static final String EXTRA_CUST_CODE = "custCode";
    public static final String EXTRA_CUST_NAME = "custName";

    /**
     * Marker put in front of a local file path before it is handed to the page, so saveForm can
     * recognise attachment values: "[FROM#ANDROID]/sdcard/a.jpg" becomes filePath "/sdcard/a.jpg".
     */
    private final String ANDROID_FILE_PATH = "[FROM#ANDROID]";

    private AppCompatActivity mActivity;
    private Context mContext;
    private GPSTracker gpsTracker;
    private WebView webView;
    /**
     * Field and list definitions returned by FormValue.getFields; showInput looks fields up here
     * by id and saveForm reads formId from it, so both depend on the fetch having succeeded.
     */
    private FormAllModel mFormAllModel;
    /**
     * Customer preset from the launching intent; 0 means none, and then the page is not told about
     * a customer.
     */
    private int mCustCode;
    private String mCustName;
    /**
     * Kept as a field because the picker answers through onActivityResult, which must forward
     * results to whichever picker showInput last created.
     */
    private FilePicker filePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_view_html);
        mActivity = this;
        mContext = getApplicationContext();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(this);

        //====== toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.toolbar_title);

        Bundle bundle = getIntent().getExtras();
        // A formValueId of 0 opens an empty form; any other value loads that saved entry for
        // editing and adds the edit prefix to the title.
        int formValueId = bundle.getInt(EXTRA_FORM_VALUE_ID, 0);
        int formId = bundle.getInt(EXTRA_FORM_ID, 0);
        String formTitle = bundle.getString(EXTRA_FORM_TITLE, "");
        mCustCode = bundle.getInt(EXTRA_CUST_CODE, 0);
        mCustName = bundle.getString(EXTRA_CUST_NAME, "");
        if (formValueId == 0) {
            FontFace.instance.setFont(title, formTitle);
        } else {
            FontFace.instance.setFont(title, getString(R.string.abc_edit_form) + " " + formTitle);
        }

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView imgClose = findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, imgClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The WebView is only looked up here; its content is built later in createWebView, after
        // the field data arrives.
        webView = findViewById(R.id.webView);
        getFormData(formId, formValueId);

        // Created in onCreate, and saveForm relies on this instance for the location check.
        gpsTracker = new GPSTracker(mActivity);
        // With the "always" location setting a fix is requested right away, so one may already be
        // available when the user saves.
        if (UserCurrent.getInstance().saveLocation == UserCurrent.SaveLocationType.always) {
            gpsTracker.getLocation();
        }
    }

    /**
     * Shows a loading dialog while FormValue.getFields runs, then keeps the model and builds the
     * page only when the result is true; on failure the dialog just closes and the WebView stays
     * empty.
     */
    private void getFormData(int formId, int formValueId) {
        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        dialogLoading.show(mActivity.getFragmentManager(), "");

        FormValue.getFields(mActivity, formId, formValueId, new FormValue.getFieldsCallback() {
            @Override
            public void callback(boolean result, String formData, String formValueData, FormAllModel formAllModel) {
                dialogLoading.dismiss();
                if (result) {
                    mFormAllModel = formAllModel;
                    createWebView(formData, formValueData);
                }
            }
        });
    }

    /**
     * formData and formValueData are inserted into JavaScript calls as they are, so they must
     * already be valid JavaScript expressions such as JSON text; an empty formValueData means
     * there are no saved values.
     */
    private void createWebView(final String formData, final String formValueData) {
        // WebView methods must run on the UI thread, and this is called from the fetch callback,
        // whose thread is not fixed by this code.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCurrent userCurrent = UserCurrent.getInstance();
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.clearCache(true);
                // Long press is swallowed and haptic feedback turned off, so text selection and
                // the context menu do not appear over the form.
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                webView.setLongClickable(false);
                webView.setHapticFeedbackEnabled(false);

                String imgWaiting = "<div style=\"font-family:IRANSansWeb,Tahoma;text-align:center;\" class=\"app-waiting\">" + getString(R.string.abc_waiting) + "</div>";
                // Session values are written into hidden inputs with fixed ids, so the server
                // scripts can read the domain, user code and time from the page itself.
                String hiddenFields = "<input type=\"hidden\" id=\"HFdomain\" value=\"" + userCurrent.domain + "\"/>"
                        + "<input type=\"hidden\" id=\"HFUserCode\" value=\"" + userCurrent.usercode + "\"/>"
                        + "<input type=\"hidden\" id=\"HFcodeDU\" value=\"" + userCurrent.codding + "\"/>"
                        + "<input type=\"hidden\" id=\"HFtime\" value=\"" + userCurrent.getAppTime() + "\"/>";
                // jQuery, the form-builder resources, CSS and the in-app form script all load from
                // the user's server, so the page can only be built while that server is reachable.
                String scriptFiles = "<script src=\"" + userCurrent.serverURL + "Themes/resources/scripts/jquery-1.5.2.min.js\" type=\"text/javascript\"></script>"
                        + "<script src=\"" + userCurrent.serverURL + "pages/FormBuilder/resource.ashx?domain=local&amp;group=insert&amp;lang=fa\" type=\"text/javascript\"></script>"
                        + "<link href=\"" + userCurrent.serverURL + "pages/FormBuilder/bundle.ashx?f=FormInApp.css\" rel=\"stylesheet\">"
                        + "<script src=\"" + userCurrent.serverURL + "pages/FormBuilder/bundle.ashx?f=FormInApp.js\" type=\"text/javascript\"></script>";

                String htmlData = "<!DOCTYPE html><html><head>" +
                        "\t<meta charset=\"utf-8\" />" +
                        "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" +
                        "</head><body>" +
                        "\t<div>" + imgWaiting +
                        "\t\t" + hiddenFields +
                        "\t\t" + scriptFiles +
                        "\t</div>" +
                        "</body></html>";
                // Using serverURL as the base URL gives the page the server's origin, so relative
                // requests made by the loaded scripts resolve against that server.
                webView.loadDataWithBaseURL(userCurrent.serverURL, htmlData, "text/html", "UTF-8", "");
                // The client is attached in the same UI-thread runnable right after the load
                // starts; its page-finished callback is what triggers building the form.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // appCreateInsertForm is called with one argument for a new form and two
                        // when saved values exist, so the page can prefill an edit.
                        if (formValueData.equals("")) {
                            webView.loadUrl("javascript:appCreateInsertForm(" + formData + ")");
                        } else {
                            webView.loadUrl("javascript:appCreateInsertForm(" + formData + "," + formValueData + ")");
                        }
                        // The customer name is escaped because it sits inside a single-quoted JS
                        // string; the numeric code needs no quoting.
                        if (mCustCode != 0) {
                            webView.loadUrl("javascript:appSetFormValueCustomer(" + mCustCode + ",'" + jsEscape(mCustName) + "')");
                        }
                    }
                });
                // "App" is the name the page scripts use to reach saveForm, showInput and the
                // scanner methods.
                webView.addJavascriptInterface(new JavaScriptInterface(), "App");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the file picker first, so it can finish an attachment selection
        // that showInput started.
        if (filePicker != null) {
            filePicker.onActivityResult(requestCode, resultCode, data);
        }
        // 1269 is the request code that showBarCode and showQrCode use; the scanned text comes
        // back in the "value" extra.
        if (resultCode == RESULT_OK && requestCode == 1269) {
            String extraResult = data.getStringExtra("value");
            extraResult = jsEscape(extraResult);
            webView.loadUrl("javascript:appCallbackShowBarCode('" + extraResult + "')");
        }

        // 487 is the request code the customer case in showInput uses; a customer id of 0 is sent
        // as an empty id, so the page receives "no selection" rather than "0".
        if (resultCode == RESULT_OK && requestCode == 487) {
            String id;
            Customer customer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
            if (customer.id != 0) {
                id = String.valueOf(customer.id);
            } else {
                id = "";
            }
            // In this and the following result branches the first argument is the literal 0 rather
            // than a field id, unlike the callbacks built inside showInput.
            webView.loadUrl("javascript:appCallbackShowInput(" +
                    0
                    + ",'" + jsEscape(id) + "'"
                    + ",'" + jsEscape(customer.name) + "')");
        }

        if (resultCode == RESULT_OK && requestCode == FormSearchFieldActivity.REQUEST_CODE_SELECT) {
            String id = data.getStringExtra(FormSearchFieldActivity.EXTRA_SELECTED_ID);
            String title = data.getStringExtra(FormSearchFieldActivity.EXTRA_SELECTED_TITLE);
            webView.loadUrl("javascript:appCallbackShowInput(" +
                    0
                    + ",'" + jsEscape(id) + "'"
                    + ",'" + jsEscape(title) + "')");
        }

        // Product and factor results carry a third value (number) that is passed to the page after
        // the title.
        if (resultCode == RESULT_OK && requestCode == FormSearchProductActivity.REQUEST_CODE_SELECT) {
            String id = data.getStringExtra(FormSearchProductActivity.EXTRA_SELECTED_ID);
            String title = data.getStringExtra(FormSearchProductActivity.EXTRA_SELECTED_TITLE);
            String number = data.getStringExtra(FormSearchProductActivity.EXTRA_SELECTED_NUMBER);
            webView.loadUrl("javascript:appCallbackShowInput(" +
                    0
                    + ",'" + jsEscape(id) + "'"
                    + ",'" + jsEscape(title) + "'"
                    + ",'" + jsEscape(number) + "')");
        }

        if (resultCode == RESULT_OK && requestCode == FormSearchFactorActivity.REQUEST_CODE_SELECT) {
            String id = data.getStringExtra(FormSearchFactorActivity.EXTRA_SELECTED_ID);
            String title = data.getStringExtra(FormSearchFactorActivity.EXTRA_SELECTED_TITLE);
            String number = data.getStringExtra(FormSearchFactorActivity.EXTRA_SELECTED_NUMBER);
            webView.loadUrl("javascript:appCallbackShowInput(" +
                    0
                    + ",'" + jsEscape(id) + "'"
                    + ",'" + jsEscape(title) + "'"
                    + ",'" + jsEscape(number) + "')");
        }

        // The sale id arrives as an int extra, unlike the string ids above; 0 is mapped to an
        // empty id in the same way as the customer branch.
        if (resultCode == RESULT_OK && requestCode == FormSearchSaleActivity.REQUEST_CODE_SELECT) {
            String id;
            int saleCode = data.getIntExtra(FormSearchSaleActivity.EXTRA_SELECTED_ID, 0);
            String title = data.getStringExtra(FormSearchSaleActivity.EXTRA_SELECTED_TITLE);
            String number = data.getStringExtra(FormSearchSaleActivity.EXTRA_SELECTED_NUMBER);
            if (saleCode != 0) {
                id = String.valueOf(saleCode);
            } else {
                id = "";
            }
            webView.loadUrl("javascript:appCallbackShowInput(" +
                    0
                    + ",'" + jsEscape(id) + "'"
                    + ",'" + jsEscape(title) + "'"
                    + ",'" + jsEscape(number) + "')");
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and the field cleared before super.onDestroy, so later
        // callbacks find null rather than a destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    private static String jsEscape(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    // U+2028 and U+2029 end a line inside a JavaScript string literal, so they are
                    // encoded like the control characters below 0x20.
                    if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Its methods are called from page scripts on a WebView background thread, which is why code
     * that touches views in the replies switches to the UI thread.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void saveForm(final String data, final int formValueId) {
            // The save runs only after the user's location setting has been checked; useLocation
            // says whether a fix must go with the save.
            gpsTracker.checkUserSetting(new GPSTracker.ListenerUserSetting() {
                @Override
                public void callback(boolean useLocation) {
                    final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                    // Everything from showing the dialog to starting the save is inside this try,
                    // so a malformed JSON array ends with the dialog closed and a generic error
                    // snackbar.
                    try {
                        dialogLoading.show(mActivity.getFragmentManager(), "");

                        JSONArray jArray = new JSONArray(data);
                        List<FormFieldValueParamModel> listParam = FormFieldValueParamModel.setProperty(jArray);
                        for (FormFieldValueParamModel fieldValue : listParam) {
                            // Any value carrying the marker is a local attachment; filePath holds
                            // the path with the marker removed, and value keeps the marked text.
                            if (fieldValue.value.contains(ANDROID_FILE_PATH)) {
                                fieldValue.filePath = fieldValue.value.replace(ANDROID_FILE_PATH, "");
                            }
                        }

                        String location = "";
                        if (useLocation) {
                            gpsTracker.getLocation();
                            // When a fix is required but unavailable, the save stops here and the
                            // settings alert is shown, so no value is posted without a location.
                            if (!gpsTracker.canGetLocation()) {
                                dialogLoading.dismiss();
                                gpsTracker.showSettingsAlert();
                                return;
                            }
                            // Formatted as "latitude,longitude", for example 35.7 and 51.4 give
                            // "35.7,51.4".
                            location = String.valueOf(gpsTracker.getLatitude()) + "," + String.valueOf(gpsTracker.getLongitude());
                        }
                        FormValue.saveFormValue(mActivity, mFormAllModel.formId, formValueId, location, listParam, new FormValue.saveListener() {
                            @Override
                            public void callback(WebService.ResultStatus result, final String message, final String jsonError) {
                                dialogLoading.dismiss();
                                if (result == WebService.ResultStatus.success) {
                                    Intent intent = new Intent();
                                    mActivity.setResult(RESULT_OK, intent);
                                    mActivity.finish();
                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A non-empty jsonError is passed to the page's
                                            // appHandlerError so it can mark the failing fields;
                                            // the message has its double quotes replaced with
                                            // single quotes and is then escaped, because it sits
                                            // inside a double-quoted JS string.
                                            if (!jsonError.equals("")) {
                                                webView.loadUrl("javascript:appHandlerError(\"" + jsEscape(message.replace("\"", "'")) + "\"," + jsonError + ")");
                                            } else {
                                                Utility.showSnackBar(mActivity, getString(R.string.abc_error), 2000);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception ex) {
                        dialogLoading.dismiss();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showSnackBar(mActivity, getString(R.string.abc_error), 2000);
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void showBarCode(int fieldId) {
            Intent intent = new Intent(mActivity, ScanBarCodeActivity.class);
            intent.putExtra("format", "barCode");
            mActivity.startActivityForResult(intent, 1269);
        }

        @JavascriptInterface
        public void showQrCode(int fieldId) {
            Intent intent = new Intent(mActivity, ScanBarCodeActivity.class);
            intent.putExtra("format", "qrCode");
            mActivity.startActivityForResult(intent, 1269);
        }

        @JavascriptInterface
        public void showInput(final int fieldId, String value) {
            FormFieldModel field = new FormFieldModel();
            for (int i = 0; i <= mFormAllModel.fields.size() - 1; i++) {
                // Field ids are stored as strings, so each one is parsed to compare with the int
                // from the page; an id that is not numeric throws NumberFormatException.
                if (Integer.parseInt(mFormAllModel.fields.get(i).id) == fieldId) {
                    field = mFormAllModel.fields.get(i);
                    break;
                }
            }
            // If no field matches, field keeps the freshly built FormFieldModel, and an id of "0"
            // makes the method return without opening a picker.
            if (field.id.equals("0")) return;
            switch (field.type) {
                case "date":
                    // The field's "lang" property selects the calendar used to read the current
                    // value and to show the picker; the chosen date goes back in short form.
                    String selectedLang = field.property.get("lang");
                    DateTimeUtility.DateTimeObj dateTimeObj = DateTimeUtility.getDateTry(mActivity, selectedLang, value);
                    DateTimeUtility.showDatePicker(mActivity, dateTimeObj, new DateTimeUtility.OnDateTimeSetListener() {
                        @Override
                        public void onDateTimeSet(DateTimeUtility.DateTimeObj selectedDateTimeObj) {
                            webView.loadUrl("javascript:appCallbackShowInput(" +
                                    fieldId
                                    + ",'" + selectedDateTimeObj.getShortDate() + "')");
                        }
                    });
                    break;

                case "time":
                    DateTimeUtility.DateTimeObj timeObj = DateTimeUtility.getTimeTry(mActivity, value);
                    // The time picker uses the current user's language instead of a field
                    // property.
                    timeObj.setLanguage(UserCurrent.getInstance().language);
                    DateTimeUtility.showTimePicker(mActivity, timeObj, new DateTimeUtility.OnDateTimeSetListener() {
                        @Override
                        public void onDateTimeSet(DateTimeUtility.DateTimeObj selectedTimeObj) {
                            webView.loadUrl("javascript:appCallbackShowInput(" +
                                    fieldId
                                    + ",'" + selectedTimeObj.getShortTime() + "')");
                        }
                    });
                    break;

                case "list":
                    // "listIds" must hold a single numeric list id; if it matches no list,
                    // formList stays a new empty model and only the please-select row is offered.
                    int listId = Integer.parseInt(field.property.get("listIds"));
                    FormFieldListModel formList = new FormFieldListModel();
                    for (int i = 0; i <= mFormAllModel.lists.size() - 1; i++) {
                        if (mFormAllModel.lists.get(i).id == listId) {
                            formList = mFormAllModel.lists.get(i);
                            break;
                        }
                    }

                    final List<String[]> list = new ArrayList<>();
                    // Row 0 is the please-select entry with an empty id, so picking it clears the
                    // field. With items 5 and 9 the rows are ["", please select], ["5", …], ["9",
                    // …], and tapping row 2 sends '9'.
                    list.add(new String[] { "", getString(R.string.abc_please_select) });

                    for (int i = 0; i <= formList.items.size() - 1; i++) {
                        list.add(new String[] { String.valueOf(formList.items.get(i).id), formList.items.get(i).title });
                    }

                    Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String customID = list.get(which)[0];
                                    webView.loadUrl("javascript:appCallbackShowInput(" +
                                            fieldId
                                            + ",'" + customID + "')");
                                }
                            });
                        }
                    });
                    break;

                case "user":
                    // Single selection mode, so only the first user in the returned list is sent:
                    // user code as the value and name as the display text.
                    UserSelectDialog userSelectDialog = UserSelectDialog.newInstance(UserSelectDialog.selectMode.single, true);
                    userSelectDialog.setListener(new UserSelectDialog.Listener() {
                        @Override
                        public void select(List<User> list) {
                            webView.loadUrl("javascript:appCallbackShowInput(" +
                                    fieldId
                                    + ",'" + jsEscape(list.get(0).user_code) + "'"
                                    + ",'" + jsEscape(list.get(0).name) + "')");
                        }
                    });
                    userSelectDialog.show(getFragmentManager(), "");
                    break;

                case "customer":
                    Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                    // A non-empty "customerGroup" property limits the customer search to that
                    // group through a single group filter field; otherwise the search is
                    // unfiltered.
                    if (field.property.containsKey("customerGroup") && !field.property.get("customerGroup").equals("")) {
                        List<CustomerSearchFilterField> filterFields = new ArrayList<>();
                        CustomerSearchFilterField filterField = new CustomerSearchFilterField();
                        filterField.mode = CustomerSearchFilterField.fieldMode.group;
                        filterField.list.add(new String[]{field.property.get("customerGroup"), getString(R.string.abc_id) + ": " + field.property.get("customerGroup")});
                        filterField.titleRes = R.string.abc_group;
                        filterFields.add(filterField);
                        intent.putExtra("filterField", (ArrayList) filterFields);
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("showPleaseSelect", true);
                    // The result comes back in onActivityResult under 487, which sends 0 as the
                    // field id.
                    mActivity.startActivityForResult(intent, 487);
                    break;
                case "attachment":
                    // For image fields the picker is limited to images and a base64 preview is
                    // sent with the path; for other types setAllowSelectFile enables general files
                    // and the preview data is left empty.
                    final boolean isImage = field.property.get("fileType").equals("image");
                    filePicker = new FilePicker(mActivity).setListener(new FilePicker.Listener() {
                        @Override
                        public void selectFile(Uri uri, String filePath) {
                            // The size is reported in whole kilobytes by integer division, for
                            // example 2,500 bytes shows as 2kb and anything under 1,024 bytes as
                            // 0kb.
                            long fileLength = (new File(filePath).length() / 1024);
                            Utility.showToastInThread(mActivity ,getString(R.string.abc_file_length_is) + " " + fileLength + "kb", 6000);

                            String content = "";
                            if (isImage) {
                                content = Utility.getBase64Image(mActivity, uri);
                            }
                            // The path is sent with the ANDROID_FILE_PATH marker in front, so
                            // saveForm can later turn it back into a file path.
                            webView.loadUrl("javascript:appCallbackShowInput(" +
                                    fieldId
                                    + ",'" + jsEscape(ANDROID_FILE_PATH + filePath) + "'"
                                    + ",'data:image/png;base64, " + content + "')");
                        }

                        @Override
                        public void error(String message) {
                            Utility.showSnackBar(mActivity, message, 3000);
                        }
                    });
                    if (!isImage) {
                        filePicker.setAllowSelectFile();
                    }
                    filePicker.build();
                    break;
                case "formfield":
                    Intent fieldIntent = new Intent(mActivity, FormSearchFieldActivity.class);
                    fieldIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // "fieldId" and "formId" must be numeric, since both are parsed with
                    // Integer.parseInt before the search screen starts.
                    fieldIntent.putExtra(FormSearchFieldActivity.EXTRA_FIELD_ID, Integer.parseInt(field.property.get("fieldId")));
                    fieldIntent.putExtra(FormSearchFieldActivity.EXTRA_FORM_ID, Integer.parseInt(field.property.get("formId")));
                    fieldIntent.putExtra(FormSearchFieldActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(fieldIntent, FormSearchFieldActivity.REQUEST_CODE_SELECT);
                    break;

                case "product":
                    String productGroup = field.property.get("productGroup");
                    // An empty product group becomes 0 so it can be parsed; a missing property
                    // would make productGroup null here.
                    if (productGroup.equals("")) {
                        productGroup = "0";
                    }
                    Intent productIntent = new Intent(mActivity, FormSearchProductActivity.class);
                    productIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    productIntent.putExtra(FormSearchProductActivity.EXTRA_GROUP, Integer.parseInt(productGroup));
                    productIntent.putExtra(FormSearchProductActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(productIntent, FormSearchProductActivity.REQUEST_CODE_SELECT);
                    break;

                // The factor and sales searches take no field properties; their results are
                // handled in onActivityResult by each screen's REQUEST_CODE_SELECT.
                case "factor":
                    Intent factorIntent = new Intent(mActivity, FormSearchFactorActivity.class);
                    factorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    factorIntent.putExtra(FormSearchFactorActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(factorIntent, FormSearchFactorActivity.REQUEST_CODE_SELECT);
                    break;

                case "sales":
                    Intent saleIntent = new Intent(mActivity, FormSearchSaleActivity.class);
                    saleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    saleIntent.putExtra(FormSearchSaleActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(saleIntent, FormSearchSaleActivity.REQUEST_CODE_SELECT);
                    break;
            }
        }
    }
}
