/*
 * Hosts a form built by the server inside a WebView so the user can create or edit one form value,
 * and bridges the page's JavaScript to native pickers and the save request. onCreate reads the
 * form, the value id and an optional customer from the intent extras, and getFormData fetches the
 * field definitions. createWebView then writes a bootstrap page that loads the form scripts from
 * the user's server and, once the page finishes, calls appCreateInsertForm with the fetched JSON.
 * The page calls back through the JavaScriptInterface registered as "App": showInput and the scan
 * methods open native dialogs or activities, whose results return through listeners or
 * onActivityResult and are pushed into the page with appCallbackShowInput or
 * appCallbackShowBarCode. saveForm turns the page's JSON into parameters, optionally adds a GPS
 * fix, and saveFormValue sends them, closing the activity on success; mFormAllModel must be loaded
 * before showInput or saveFormValue can run.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerSearchActivity;
import com.zenrobex.crm.Module.Customer.CustomerSearchFilterField;
import com.zenrobex.crm.Module.Form.Models.FormAllModel;
import com.zenrobex.crm.Module.Form.Models.FormFieldListModel;
import com.zenrobex.crm.Module.Form.Models.FormFieldModel;
import com.zenrobex.crm.Module.Form.Models.FormFieldValueParamModel;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.GPSTracker;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.FilePicker.FilePicker;
import com.zenrobex.crm.View.ScanBarCodeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class FormInsertActivity extends AppCompatActivity {

    public static final String EXTRA_FORM_ID = "formId";
    public static final String EXTRA_FORM_VALUE_ID = "formValueId";
    public static final String EXTRA_FORM_TITLE = "formTitle";
    public static final String EXTRA_CUST_CODE = "custCode";
    public static final String EXTRA_CUST_NAME = "custName";

    /**
     * Marker put in front of a picked file's local path when the path is handed to the page;
     * saveForm strips it again to find which submitted values refer to files chosen in this
     * activity.
     */
    private final String ANDROID_FILE_PATH = "[FROM#ANDROID]";

    public static int REQUEST_SAVE_FORM = 575;

    private AppCompatActivity mActivity;
    private WebView webView;
    /**
     * Field definitions and lists of the current form, set only after FormValue.getFields
     * succeeds; showInput and saveFormValue read it without a null check.
     */
    private FormAllModel mFormAllModel;
    /**
     * Customer passed in by the caller, where 0 means none; a non-zero code is pushed into the
     * page after the form has been built.
     */
    private int mCustCode;
    private String mCustName;

    private GPSTracker gpsTracker;
    private FilePicker filePicker;
    /**
     * Local paths returned by the file picker in this activity; a submitted path is attached as a
     * file only if it appears here. The set is synchronized so adds from the picker listener and
     * reads in saveForm need no further locking.
     */
    private final Set<String> mPickedFiles = Collections.synchronizedSet(new HashSet<>());

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash
        // added for each quote would be doubled as well. Example: it's becomes it\'s and a\b
        // becomes a\\b. Null is returned as null.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_view_html);
        mActivity = this;
        filePicker = new FilePicker(mActivity);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon and the built-in title are turned off; the layout's toolbar_title
        // text and btnClose frame take their place.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        //get data from intent extra
        Bundle extras = getIntent().getExtras();
        // A formValueId of 0 means a new value. Any other id loads that saved value for editing,
        // and the title gets the edit prefix.
        int formValueId = extras.getInt(EXTRA_FORM_VALUE_ID, 0);
        int formId = extras.getInt(EXTRA_FORM_ID, 0);
        String formTitle = extras.getString(EXTRA_FORM_TITLE, "");
        mCustCode = extras.getInt(EXTRA_CUST_CODE, 0);
        mCustName = extras.getString(EXTRA_CUST_NAME, "");
        //set title
        if (formValueId == 0) {
            FontFace.instance.setFont(toolbarTitle, formTitle);
        } else {
            FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_edit_form) + " " + formTitle);
        }

        FrameLayout layout_close = (FrameLayout) findViewById(R.id.btnClose);
        ImageView img_close = (ImageView) findViewById(R.id.btnCloseImg);
        // Draws a white back arrow 56 by 56 pixels; the lambda returns null to satisfy the
        // function type that apply expects.
        img_close.setImageDrawable(new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mActivity, img_close);
        layout_close.setOnClickListener(v -> finish());

        webView = (WebView) findViewById(R.id.webView);
        // The getFields callback uses gpsTracker, which is only assigned below, so the order
        // relies on the fetch completing after onCreate returns.
        getFormData(formId, formValueId);

        gpsTracker = new GPSTracker(mActivity);
    }

    private void getFormData(int formId, int formValueId) {
        // The loading dialog is dismissed first in the callback, whether or not the fetch
        // succeeded; on failure nothing else happens and the page stays blank.
        DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        dialogLoading.show(getSupportFragmentManager(), "");
        FormValue.getFields(mActivity, formId, formValueId, (success, formData, formValueData, formAllModel) -> {
            dialogLoading.dismiss();
            if (success) {
                mFormAllModel = formAllModel;
                createWebView(formData, formValueData);
                // When the user's setting is always, tracking starts as soon as the form loads,
                // separately from the per-save check in saveForm.
                if (UserCurrent.getInstance().saveLocation == UserCurrent.SaveLocationType.always) {
                    gpsTracker.initialize();
                    gpsTracker.startLocationUpdates();
                }
            }
        });
    }

    private void createWebView(String formData, String formValueData) {

        // Posted to the UI thread because the WebView must be driven from that thread, and the
        // getFields callback is not required to run there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCurrent userCurrent = UserCurrent.getInstance();
                // Software rendering, a cleared cache and a consumed long press: the listener
                // returns true, so no selection or context menu appears on long press.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.clearCache(true);
                webView.setOnLongClickListener(v -> true);
                webView.setLongClickable(false);
                webView.setHapticFeedbackEnabled(false);
                // Bootstrap page: visible waiting text, hidden inputs holding the current user's
                // domain, code, name, codding and app time for the form scripts to read, then
                // jQuery, a resource script, and the FormInApp stylesheet and script. Double
                // quotes are removed from the name so its value attribute stays closed. The script
                // URLs are appended straight to serverURL, so it must end with a slash.
                String data = "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "\t<meta charset=\"utf-8\" />" +
                        "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" +
                        "</head>" +
                        "<body>" +
                        "\t<div>" +
                        "<div style=\"font-family:IRANSansWeb,Tahoma;text-align:center;\" class=\"app-waiting\">" + getString(R.string.abc_waiting) + "</div>" +
                        "\t\t<input type=\"hidden\" id=\"HFdomain\" value=\"" + userCurrent.domain + "\"/>" +
                        "\t\t<input type=\"hidden\" id=\"HFUserCode\" value=\"" + userCurrent.usercode + "\"/>" +
                        "\t\t<input type=\"hidden\" id=\"HFUserName\" value=\"" + userCurrent.name.replace("\"", "") + "\"/>" +
                        "\t\t<input type=\"hidden\" id=\"HFcodeDU\" value=\"" + userCurrent.codding + "\"/>" +
                        "\t\t<input type=\"hidden\" id=\"HFtime\" value=\"" + userCurrent.getAppTime() + "\"/>" +
                        "\t\t<script src=\"" + userCurrent.serverURL + "Themes/resources/scripts/jquery-1.5.2.min.js\" type=\"text/javascript\"></script>" +
                        "\t\t<script src=\"" + userCurrent.serverURL + "pages/FormBuilder/resource.ashx?domain=local&amp;group=insert&amp;lang=fa\" type=\"text/javascript\"></script>" +
                        "\t\t<link href=\"" + userCurrent.serverURL + "pages/FormBuilder/bundle.ashx?f=FormInApp.css\" rel=\"stylesheet\">" +
                        "\t\t<script src=\"" + userCurrent.serverURL + "pages/FormBuilder/bundle.ashx?f=FormInApp.js\" type=\"text/javascript\"></script>" +
                        "\t</div>" +
                        "</body>" +
                        "</html>";
                // Using serverURL as the base URL makes it the page's origin, so relative links
                // and the scripts' requests resolve against the server; the last argument is the
                // history URL.
                webView.loadDataWithBaseURL(userCurrent.serverURL, data, "text/html", "UTF-8", "");
                // The client is attached right after the load call; the load runs asynchronously,
                // so onPageFinished still reaches this client.
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // formData and formValueData are JSON text inserted as raw JavaScript
                        // arguments. An empty formValueData means a new value, so only the
                        // definition is passed; otherwise the saved values follow as a second
                        // argument.
                        if (formValueData.isEmpty()) {
                            webView.loadUrl("javascript:appCreateInsertForm(" + formData + ")");
                        } else {
                            webView.loadUrl("javascript:appCreateInsertForm(" + formData + "," + formValueData + ")");
                        }
                        //set customer if has result
                        if (mCustCode != 0) {
                            // Runs after the form is created so the customer field exists.
                            // Example: code 12 and name O'Neil give
                            // appSetFormValueCustomer(12,'O\'Neil').
                            webView.loadUrl("javascript:appSetFormValueCustomer(" + mCustCode + ",'" + escapeJs(mCustName) + "')");
                        }
                    }
                });

                // Exposed to the page as window.App; its annotated methods are called on a WebView
                // background thread, which is why several of them post their UI work with
                // runOnUiThread.
                webView.addJavascriptInterface(new JavaScriptInterface(), "App");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (filePicker != null) {
            // The file picker sees every result first so it can handle its own requests; the
            // remaining branches are matched by request code.
            filePicker.onActivityResult(requestCode, resultCode, data);
        }
        String barCode = "";
        // Barcode and QR scans both use request code 1269, so this one branch serves both, and the
        // scanned text is escaped before it is quoted.
        if (resultCode == Activity.RESULT_OK && requestCode == 1269) {
            barCode = data.getStringExtra("value");
            barCode = escapeJs(barCode);
            webView.loadUrl("javascript:appCallbackShowBarCode('" + barCode + "')");
        }
        String customerId = "";
        // A customer id of 0 is sent as an empty string. Activity-based results always pass 0 as
        // the field id, unlike the dialog-based cases in showInput, which pass the real fieldId.
        if (resultCode == Activity.RESULT_OK && requestCode == CustomerSearchActivity.REQUEST_CODE_SELECT_CUSTOMER) {
            Customer selectedCustomer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
            if (selectedCustomer.id != 0)
                customerId = String.valueOf(selectedCustomer.id);
            webView.loadUrl("javascript:appCallbackShowInput(0,'" + customerId + "','" + escapeJs(selectedCustomer.name) + "')");
        }
        if (resultCode == Activity.RESULT_OK && requestCode == FormSearchFieldActivity.REQUEST_CODE_SELECT) {
            String selectedId = data.getStringExtra(FormSearchFieldActivity.EXTRA_SELECTED_ID);
            String selectedTitle = data.getStringExtra(FormSearchFieldActivity.EXTRA_SELECTED_TITLE);
            // Keeps only the part before the first underscore, for example "37_2" becomes "37";
            // ids without an underscore, and null, pass unchanged.
            if (selectedId != null && selectedId.contains("_"))
                selectedId = selectedId.split("_")[0];
            webView.loadUrl("javascript:appCallbackShowInput(0,'" + escapeJs(selectedId) + "','" + escapeJs(selectedTitle) + "')");
        }
        if (resultCode == Activity.RESULT_OK && requestCode == FormSearchProductActivity.REQUEST_CODE_SELECT) {
            String selectedId = data.getStringExtra(FormSearchProductActivity.EXTRA_SELECTED_ID);
            String selectedTitle = data.getStringExtra(FormSearchProductActivity.EXTRA_SELECTED_TITLE);
            String selectedNumber = data.getStringExtra(FormSearchProductActivity.EXTRA_SELECTED_NUMBER);
            webView.loadUrl("javascript:appCallbackShowInput(0,'" + escapeJs(selectedId) + "','" + escapeJs(selectedTitle) + "','" + escapeJs(selectedNumber) + "')");
        }
        if (resultCode == Activity.RESULT_OK && requestCode == FormSearchFactorActivity.REQUEST_CODE_SELECT) {
            String selectedId = data.getStringExtra(FormSearchFactorActivity.EXTRA_SELECTED_ID);
            String selectedTitle = data.getStringExtra(FormSearchFactorActivity.EXTRA_SELECTED_TITLE);
            String selectedNumber = data.getStringExtra(FormSearchFactorActivity.EXTRA_SELECTED_NUMBER);
            webView.loadUrl("javascript:appCallbackShowInput(0,'" + escapeJs(selectedId) + "','" + escapeJs(selectedTitle) + "','" + escapeJs(selectedNumber) + "')");
        }
        if (resultCode == Activity.RESULT_OK && requestCode == FormSearchSaleActivity.REQUEST_CODE_SELECT) {
            // The sale id arrives as an int; 0 becomes an empty string, and other values are
            // digits only, so they are not escaped.
            int iSelectedId = data.getIntExtra(FormSearchSaleActivity.EXTRA_SELECTED_ID, 0);
            String selectedTitle = data.getStringExtra(FormSearchSaleActivity.EXTRA_SELECTED_TITLE);
            String selectedNumber = data.getStringExtra(FormSearchSaleActivity.EXTRA_SELECTED_NUMBER);
            String selectedId = "";
            if (iSelectedId != 0) selectedId = String.valueOf(iSelectedId);
            webView.loadUrl("javascript:appCallbackShowInput(0,'" + selectedId + "','" + escapeJs(selectedTitle) + "','" + escapeJs(selectedNumber) + "')");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so gpsTracker receives the answers to location permission prompts raised while
        // this activity is shown.
        gpsTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void saveFormValue(int formValueId, String location, List<FormFieldValueParamModel> params, FormValue.saveListener listener) {
        // The listener is called first for every outcome so saveForm can dismiss its loading
        // dialog before the activity finishes or the error is shown.
        FormValue.saveFormValue(mActivity, mFormAllModel.formId, formValueId, location, params, (status, message, info) -> {
            listener.callback(status, message, info);
            if (status == WebService.ResultStatus.success) {
                Intent resultIntent = new Intent();
                // Returns the id that was being saved, which is 0 for a new value, not an id
                // assigned by the server.
                resultIntent.putExtra(EXTRA_FORM_VALUE_ID, formValueId);
                mActivity.setResult(Activity.RESULT_OK, resultIntent);
                mActivity.finish();
            } else {
                mActivity.runOnUiThread(() -> {
                    if (!info.isEmpty()) {
                        // Non-empty info is passed raw as a JavaScript argument to
                        // appHandlerError. The message's double quotes are turned into single
                        // quotes so the double-quoted literal stays closed; empty info falls back
                        // to a generic error snackbar.
                        webView.loadUrl("javascript:appHandlerError(\"" + message.replace("\"", "'") + "\"," + info + ")");
                    } else {
                        Utility.showSnackBar(mActivity, getString(R.string.abc_error), 2000);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is destroyed with the activity and the field cleared; location tracking
            // is stopped afterwards.
            webView.destroy();
            webView = null;
        }
        gpsTracker.stopUsingGPS();
    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void saveForm(String data, int formValueId) {

            // checkUserSetting decides whether a location is needed. The rest runs in its
            // callback: show loading, parse the page's JSON array into parameters, link any picked
            // files, then save with or without a fix.
            mActivity.runOnUiThread(() -> gpsTracker.checkUserSetting(needLocation -> {
                DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                dialogLoading.show(getSupportFragmentManager(), "");
                try {
                    JSONArray array = new JSONArray(data);
                    List<FormFieldValueParamModel> params = FormFieldValueParamModel.setProperty(array);
                    //get file address in android from ANDROID_FILE_PATH key
                    for (FormFieldValueParamModel param : params) {
                        // The marker is matched anywhere in the value, and every occurrence is
                        // removed. Example: "[FROM#ANDROID]/sdcard/a.jpg" gives "/sdcard/a.jpg".
                        // filePath is set only if that path was picked in this activity; otherwise
                        // the value is sent as plain text.
                        if (param.value.contains(ANDROID_FILE_PATH)) {
                            String pickedPath = param.value.replace(ANDROID_FILE_PATH, "");
                            if (mPickedFiles.contains(pickedPath))
                                param.filePath = pickedPath;
                        }
                    }
                    if (needLocation) {
                        gpsTracker.initialize();
                        gpsTracker.getLocation(new GPSTracker.ListenerLocation() {
                            @Override
                            public void success(double latitude, double longitude) {
                                // Joined with a comma using Java's default double formatting, for
                                // example 35.7 and 51.4 give "35.7,51.4".
                                String location = latitude + "," + longitude;
                                saveFormValue(formValueId, location, params, (status, message, info) -> dialogLoading.dismiss());
                            }

                            @Override
                            public void fail() {
                                // On a failed fix or missing permission, the dialog closes, a
                                // short toast is shown and nothing is saved; the user must press
                                // save again.
                                dialogLoading.dismiss();
                                Utility.showToast(mActivity, mActivity.getString(R.string.location_fail), 1000);
                            }

                            @Override
                            public void needPermission() {
                                dialogLoading.dismiss();
                                Utility.showToast(mActivity, mActivity.getString(R.string.location_need_permission), 1000);
                            }
                        });
                    } else {
                        // Without a needed location, an empty string is sent as the location.
                        saveFormValue(formValueId, "", params, (status, message, info) -> dialogLoading.dismiss());
                    }

                } catch (Exception e) {
                    // Any parsing or processing error closes the dialog with no message, and
                    // nothing is sent.
                    dialogLoading.dismiss();
                }
            }));
        }

        @JavascriptInterface
        public void showBarCode(int fieldId) {
            // The field id is not passed on; the scanned text returns through onActivityResult
            // under request code 1269 and goes to appCallbackShowBarCode, which receives only the
            // text.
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
        public void showInput(int fieldId, String inputValue) {
            // Finds the definition whose numeric id equals fieldId; each definition id is parsed
            // with Integer.parseInt. If the chosen field's id is "0" the call does nothing, and
            // types not listed in the switch are ignored.
            FormFieldModel selectedField = new FormFieldModel();
            for (int i = 0; i <= mFormAllModel.fields.size() - 1; i++) {
                if (Integer.parseInt(mFormAllModel.fields.get(i).id) == fieldId) {
                    selectedField = mFormAllModel.fields.get(i);
                    break;
                }
            }
            if (selectedField.id.equals("0")) {
                return;
            }
            switch (selectedField.type) {
                case "customer":
                    Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                    // A non-empty customerGroup becomes one group filter. Example: "5" gives an
                    // entry of "5" with the label formed from the id string, ": " and 5, so the
                    // search starts limited to that group.
                    if (selectedField.property.containsKey("customerGroup") && !selectedField.property.get("customerGroup").isEmpty()) {
                        ArrayList<CustomerSearchFilterField> filterList = new ArrayList<>();
                        CustomerSearchFilterField filterField = new CustomerSearchFilterField();
                        filterField.mode = CustomerSearchFilterField.fieldMode.group;
                        filterField.list.add(new String[]{selectedField.property.get("customerGroup"), getString(R.string.abc_id) + ": " + selectedField.property.get("customerGroup")});
                        filterField.titleRes = R.string.abc_group;
                        filterList.add(filterField);
                        intent.putExtra("filterField", filterList);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("showPleaseSelect", true);
                    mActivity.startActivityForResult(intent, CustomerSearchActivity.REQUEST_CODE_SELECT_CUSTOMER);
                    break;
                case "list":
                    // listIds is parsed as a single integer and matched against the form's lists;
                    // the first match is used.
                    int listId = Integer.parseInt(selectedField.property.get("listIds"));
                    FormFieldListModel selectedList = new FormFieldListModel();
                    for (int i = 0; i <= mFormAllModel.lists.size() - 1; i++) {
                        if (mFormAllModel.lists.get(i).id == listId) {
                            selectedList = mFormAllModel.lists.get(i);
                            break;
                        }
                    }
                    List<String[]> itemList = new ArrayList<>();
                    // The "please select" entry sits at index 0 with an empty id, so choosing it
                    // sends an empty value. The dialog index maps straight into itemList,
                    // including this placeholder.
                    itemList.add(new String[]{"", getString(R.string.abc_please_select)});
                    for (int i = 0; i <= selectedList.items.size() - 1; i++) {
                        itemList.add(new String[]{String.valueOf(selectedList.items.get(i).id), selectedList.items.get(i).title});
                    }
                    Utility.createDialog(mActivity, itemList, (dialog, which) -> mActivity.runOnUiThread(() -> {
                        String selectedId = itemList.get(which)[0];
                        webView.loadUrl("javascript:appCallbackShowInput(" + fieldId + ",'" + selectedId + "')");
                    }));
                    break;
                case "date":
                    // The current input is parsed using the field's lang property so the picker
                    // opens on it; the chosen date is sent back in short form to the same field.
                    String lang = selectedField.property.get("lang");
                    mActivity.runOnUiThread(() -> {
                        DateTimeUtility.DateTimeObj dateTimeObj = DateTimeUtility.getDateTry(mActivity, lang, inputValue);
                        DateTimeUtility.showDatePicker(mActivity, dateTimeObj, obj -> webView.loadUrl("javascript:appCallbackShowInput(" + fieldId + ",'" + obj.getShortDate() + "')"));
                    });
                    break;
                case "time":
                    mActivity.runOnUiThread(() -> {
                        // The time picker uses the current user's language rather than a field
                        // property.
                        DateTimeUtility.DateTimeObj dateTimeObj = DateTimeUtility.getTimeTry(mActivity, inputValue);
                        dateTimeObj.setLanguage(UserCurrent.getInstance().language);
                        DateTimeUtility.showTimePicker(mActivity, dateTimeObj, obj -> webView.loadUrl("javascript:appCallbackShowInput(" + fieldId + ",'" + obj.getShortTime() + "')"));
                    });
                    break;
                case "attachment":
                    // fileType "image" produces a base64 preview; any other type first calls
                    // setAllowSelectFile. The listener is replaced on each call, so results always
                    // go to the most recently tapped field.
                    boolean isImage = selectedField.property.get("fileType").equals("image");
                    filePicker.setListener(new FilePicker.Listener() {
                        @Override
                        public void selectFile(Uri uri, String fileAddress) {
                            //Show the file size
                            File file = new File(fileAddress);
                            long sizeInByte = file.length();
                            // Integer division truncates, for example 1500 bytes show as 1kb and
                            // anything under 1024 bytes shows as 0kb.
                            long sizeInKB = sizeInByte / 1024;
                            Utility.showToastInThread(mActivity, getString(R.string.abc_file_length_is) + " " + sizeInKB + "kb", 6000);
                            //read base64 if need
                            String imageBase64 = "";
                            if (isImage) {
                                imageBase64 = Utility.getBase64Image(mActivity, uri);
                            }
                            // The path is recorded before it is sent so saveForm will accept it.
                            // For non-images the preview argument ends with "base64, " and nothing
                            // after it.
                            mPickedFiles.add(fileAddress);
                            webView.loadUrl("javascript:appCallbackShowInput(" + fieldId + ",'" + ANDROID_FILE_PATH + escapeJs(fileAddress) + "','data:image/jpeg;base64, " + imageBase64 + "')");
                        }

                        @Override
                        public void error(String message) {
                            Utility.showSnackBar(mActivity, message, 3000);
                        }
                    });
                    if (!isImage) {
                        filePicker.setAllowSelectFile();
                    }
                    // build runs on the UI thread because this method is called from the WebView's
                    // background thread.
                    mActivity.runOnUiThread(() -> filePicker.build());
                    break;
                case "product":
                    String pGroup = selectedField.property.get("productGroup");
                    // An empty productGroup becomes group 0; any other value must parse as an
                    // integer.
                    String pGroupId = pGroup.isEmpty() ? "0" : pGroup;
                    Intent iProduct = new Intent(mActivity, FormSearchProductActivity.class);
                    iProduct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    iProduct.putExtra(FormSearchProductActivity.EXTRA_GROUP, Integer.parseInt(pGroupId));
                    iProduct.putExtra(FormSearchProductActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(iProduct, FormSearchProductActivity.REQUEST_CODE_SELECT);
                    break;
                case "factor":
                    Intent iFactor = new Intent(mActivity, FormSearchFactorActivity.class);
                    iFactor.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    iFactor.putExtra(FormSearchFactorActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(iFactor, FormSearchFactorActivity.REQUEST_CODE_SELECT);
                    break;
                case "formfield":
                    Intent iField = new Intent(mActivity, FormSearchFieldActivity.class);
                    iField.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // fieldId and formId come from the field's properties as integer strings and
                    // tell the search which field of which form to list.
                    iField.putExtra(FormSearchFieldActivity.EXTRA_FIELD_ID, Integer.parseInt(selectedField.property.get("fieldId")));
                    iField.putExtra(FormSearchFieldActivity.EXTRA_FORM_ID, Integer.parseInt(selectedField.property.get("formId")));
                    iField.putExtra(FormSearchFieldActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(iField, FormSearchFieldActivity.REQUEST_CODE_SELECT);
                    break;
                case "sales":
                    Intent iSales = new Intent(mActivity, FormSearchSaleActivity.class);
                    iSales.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    iSales.putExtra(FormSearchSaleActivity.EXTRA_SHOW_PLEASE_SELECT, true);
                    mActivity.startActivityForResult(iSales, FormSearchSaleActivity.REQUEST_CODE_SELECT);
                    break;
                case "user":
                    // Single-selection dialog; the first selected user's code and escaped name are
                    // sent to the field.
                    UserSelectDialog dialog = UserSelectDialog.newInstance(UserSelectDialog.selectMode.single, true);
                    dialog.setListener(selectedUsers -> webView.loadUrl("javascript:appCallbackShowInput(" + fieldId + ",'" + selectedUsers.get(0).user_code + "','" + escapeJs(selectedUsers.get(0).name) + "')"));
                    dialog.show(getSupportFragmentManager(), "");
                    break;
            }
        }
    }

}
