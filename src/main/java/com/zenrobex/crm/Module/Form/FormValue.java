/*
 * Wraps the form-value web actions: listing rows page by page, fetching a form definition, saving
 * a row with files, deleting a row and sharing a row as text. Each method builds a WebService
 * request, sends it and returns the WebService so callers can cancel it. Results come back only
 * through the listener interfaces declared below. The list response is a Data array whose slots
 * carry access flags, field definitions, rows, filters and a more-pages flag. setProperty joins
 * the field definitions to the row columns by field id. delete and shareFormValue also show a
 * cancellable loading dialog, which their callbacks dismiss.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Form.Models.FormAccessModel;
import com.zenrobex.crm.Module.Form.Models.FormAllModel;
import com.zenrobex.crm.Module.Form.Models.FormConst;
import com.zenrobex.crm.Module.Form.Models.FormFieldModel;
import com.zenrobex.crm.Module.Form.Models.FormFieldValueModel;
import com.zenrobex.crm.Module.Form.Models.FormFieldValueParamModel;
import com.zenrobex.crm.Module.Form.Models.FormFilterModel;
import com.zenrobex.crm.Module.Form.Models.FormValueModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormValue {
    /**
     * Posts the list action with every paging, customer, search and filter argument, then hands
     * the parsed access, rows and filters to listener. JSON shape errors are turned into
     * listener.error with the exception message, so callers handle them the same way as transport
     * errors.
     */
    public static WebService select(Activity mActivity,
                                    int formId,
                                    int formValueId,
                                    int pageNum,
                                    int pageSize,
                                    int custCode,
                                    String searchKey,
                                    String filter,
                                    selectFromServerListener listener) {

        return WebService.newInstance(mActivity).setAction("RVCRM_05_03")
                .setParam("formId", formId)
                .setParam("formValueId", formValueId)
                .setParam("pageNum", pageNum)
                .setParam("pageSize", pageSize)
                .setParam("custCode", custCode)
                .setParam("searchKey", searchKey)
                .setParam("filter", filter)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        try {
                            JSONArray dataJsonArray = data.getJSONArray("Data");
                            ArrayList<FormValueModel> list = setProperty(mActivity, dataJsonArray);
                            // setProperty swallows every parse failure and returns null.
                            // Rethrowing that as a JSONException sends the case to the catch
                            // below, and so to listener.error.
                            if (list == null)
                                throw new JSONException("Invalid form value data");
                            // Data[0] holds the access flags for the whole result and is read
                            // separately from the rows.
                            FormAccessModel access = FormAccessModel.setProperty(dataJsonArray.getJSONObject(0));
                            // Starts empty so that a response without a filter slot still reports
                            // a non-null, empty list.
                            ArrayList<FormFilterModel> filters = new ArrayList<>();

                            // The filter array sits in Data[3], so it is read only when at least
                            // four slots exist. For example, a three-slot response keeps filters
                            // empty.
                            if (dataJsonArray.length() >= 4) {
                                filters = FormFilterModel.setProperties(dataJsonArray.getJSONArray(3));
                            }

                            // hasMore comes from Data[4], and the total row count arrives as text
                            // in Message. For example, Message "42" gives a totalSize of 42.
                            listener.success(access, list, filters, dataJsonArray.getBoolean(4), Integer.parseInt(data.getString("Message")));
                        } catch (JSONException ex) {
                            listener.error(ex.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        listener.error(message);
                    }
                }).post();
    }

    /**
     * Fetches a single row by calling select with page 0, page size 1, customer code 0 and an
     * empty search and filter. A found row is then list.get(0) in the listener.
     */
    public static WebService selectById(Activity activity,
                                        int formId,
                                        int formValueId,
                                        selectFromServerListener listener) {
        return select(activity, formId, formValueId, 0, 1, 0, "", "", listener);
    }

    public static WebService getFields(Activity mActivity,
                                       int formId,
                                       int formValueId,
                                       getFieldsCallback callback) {
        // Data[0] is the form definition. It is handed back both parsed (formAllModel) and as raw JSON
        // text.
        return WebService.newInstance(mActivity).setAction("RVCRM_05_02")
                .setParam("formId", formId)
                .setParam("formValueId", formValueId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        try {
                            JSONArray dataJsonArray = data.getJSONArray("Data");

                            JSONObject formJsonItem = dataJsonArray.getJSONObject(0);
                            FormAllModel formAllModel = FormAllModel.setProperty(formJsonItem);
                            // The second entry, which holds the row's current values, is read only
                            // when editing an existing row (formValueId non-zero). For a new row,
                            // fields is an empty string and Data[1] is never touched.
                            String fields = formValueId != 0 ? dataJsonArray.getJSONObject(1).toString() : "";

                            callback.callback(true, formJsonItem.toString(), fields, formAllModel);
                        } catch (JSONException ex) {
                            // On failure the message slot carries the error text and formAllModel
                            // is null, so callbacks must check result before using either.
                            callback.callback(false, ex.getMessage(), "", null);
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.callback(false, message, "", null);
                    }
                }).post();
    }

    /**
     * Builds the save request with the form, row and coordinate, attaches one part per field, and
     * sends everything as one multipart post once the loop has finished.
     */
    public static WebService saveFormValue(Activity mActivity,
                                       int formId,
                                       int formValueId,
                                       String coordinate,
                                       List<FormFieldValueParamModel> dataToPost,
                                       saveListener listener) {

        WebService webService = WebService.newInstance(mActivity).setAction("RVCRM_05_05")
                .setParam("formId", formId)
                .setParam("formValueId", formValueId)
                .setParam("coordinate", coordinate)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        try {
                            String message = data.getString("Message");
                            String detail = "";
                            WebService.ResultStatus status = WebService.ResultStatus.success;

                            // Any Message other than the literal "success" counts as an error. In
                            // that case the server's Data array is passed back unparsed, as JSON
                            // text, in detail.
                            if (!message.equals("success")) {
                                status = WebService.ResultStatus.error;
                                JSONArray dataArray = data.getJSONArray("Data");
                                detail = dataArray.toString();
                            }

                            listener.callback(status, message, detail);
                        } catch (JSONException e) {
                            listener.callback(WebService.ResultStatus.error, e.getMessage(), "");
                        }
                    }

                    @Override
                    public void error(String message) {
                        listener.callback(WebService.ResultStatus.error, message, "");
                    }
                });

        for (FormFieldValueParamModel param : dataToPost) {
            // A field with an empty filePath is sent as a plain value keyed by its field id.
            // Otherwise the file at filePath is uploaded under that id and value is not sent.
            // filePath must therefore be non-null.
            if (param.filePath.isEmpty()) {
                webService.setParam(param.fieldId, param.value);
            } else {
                webService.setFile(param.fieldId, param.filePath);
            }
        }

        // Sent only after the loop, so every value and file goes out in the same request.
        webService.postFiles();

        return webService;
    }

    /**
     * Shows a cancellable loading dialog, posts the delete action and passes the server's Message
     * to listener. On a transport error only a toast is shown and listener is not called.
     */
    public static WebService delete(AppCompatActivity activity, int formValueId, deleteListener listener) {
        DialogLoading dialogLoading =
                DialogLoading.newInstance(activity.getString(R.string.abc_waiting), true);
        dialogLoading.show(activity.getSupportFragmentManager(), "");

        WebService webService = WebService.newInstance(activity).setAction("RVCRM_05_04")
                .setParam("formValueId", formValueId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        String message = "";
                        // A missing Message is tolerated; listener then receives an empty string.
                        try {
                            message = data.getString("Message");
                        } catch (JSONException ignored) {
                        }

                        listener.callback(message);

                        dialogLoading.dismiss();
                    }

                    @Override
                    public void error(String message) {
                        Utility.showToastInThread(activity, message, 1000);
                        dialogLoading.dismiss();
                    }
                }).post();


        // Hooked up after the request is built, so cancelling the dialog aborts the in-flight
        // request through the returned WebService.
        dialogLoading.setOnCancel(webService::cancel);

        return webService;
    }

    /**
     * Loads one row through selectById and shares its filled-in fields as plain text. Each field
     * becomes one block: its title, a colon and a newline, then its non-empty params, then a blank
     * line.
     */
    public static WebService shareFormValue(AppCompatActivity activity,
                                            int formId,
                                            int formValueId) {
        DialogLoading dialogLoading =
                DialogLoading.newInstance(activity.getString(R.string.abc_waiting), true);
        dialogLoading.show(activity.getSupportFragmentManager(), "");

        WebService webService = FormValue.selectById(activity, formId, formValueId, new selectFromServerListener() {
            @Override
            public void success(FormAccessModel access, ArrayList<FormValueModel> list, ArrayList<FormFilterModel> filters, boolean hasMore, int totalSize) {
                StringBuilder builder = new StringBuilder();

                // No matching row: the dialog closes quietly and nothing is shared.
                if (list.isEmpty()) {
                    dialogLoading.dismiss();
                    return;
                }
                for (FormFieldValueModel fieldValue : list.get(0).fieldValues) {
                    // A field with no params is left out entirely, title included.
                    if (fieldValue.params.isEmpty()) {
                        continue;
                    }
                    builder.append(fieldValue.field.title).append(":\n");

                    for (int i = 0; i <= fieldValue.params.size() - 1; i++) {
                        FormFieldValueParamModel param = fieldValue.params.get(i);

                        if (!param.title.isEmpty() || !param.value.isEmpty()) {
                            // A param's title wins over its value. For example, title "Red" with
                            // value "3" appends "Red" and a newline, while an empty title appends
                            // the value alone.
                            builder.append(param.title.isEmpty() ? param.value : param.title + "\n");
                        }
                    }

                    builder.append("\n");
                }

                Utility.shareText(activity, builder.toString());
                dialogLoading.dismiss();
                // The analytics event is recorded only after the text has been handed to the share
                // call.
                AnalyticsUtility.setEvent(activity, "form", "share form");
            }

            @Override
            public void error(String message) {
                Utility.showToastInThread(activity, message, 1000);
                dialogLoading.dismiss();
            }
        });

        dialogLoading.setOnCancel(webService::cancel);

        return webService;
    }

    //region EventListener
    public interface selectFromServerListener {
        /**
         * list is never null here, because a null parse result is routed to error instead.
         */
        void success(FormAccessModel access, ArrayList<FormValueModel> list, ArrayList<FormFilterModel> filters, boolean hasMore, int totalSize);
        void error(String message);
    }

    public interface getFieldsCallback {
        /**
         * When result is false, message holds the error text and formAllModel is null. When it is
         * true, message is the raw form JSON and fields is the raw values JSON, or an empty string
         * for a new row.
         */
        void callback(boolean result, String message, String fields, FormAllModel formAllModel);
    }

    public interface saveListener {
        /**
         * details holds the server's Data array as JSON text when Message is not "success", and an
         * empty string otherwise.
         */
        void callback(WebService.ResultStatus resultStatus, String message, String details);
    }

    public interface deleteListener {
        /**
         * message is the server's Message text, or an empty string if the response had none.
         */
        void callback(String message);
    }
    //endregion

    //region ConversionMethod
    private static ArrayList<FormValueModel> setProperty(Context context, JSONArray dataJsonArray) {
        // Rows are built from Data[1] (field definitions) and Data[2] (values). Any exception
        // stops parsing and gives null.
        ArrayList<FormValueModel> list = new ArrayList<>();
        try {
            JSONArray fieldsJsonArray = dataJsonArray.getJSONArray(1);
            JSONArray formValuesJsonArray = dataJsonArray.getJSONArray(2);
            // Field definitions are keyed by id as a string so that columns can find them by their
            // string id. A later definition with a duplicate id replaces the earlier one.
            Map<String, FormFieldModel> fieldsListMap = new HashMap<>();

            //region Fields
            for (int i = 0; i <= fieldsJsonArray.length() - 1; i++) {
                JSONObject fieldJsonItem = fieldsJsonArray.getJSONObject(i);
                FormFieldModel field = new FormFieldModel();
                // The numeric id is turned into a string to match the column ids, which are read
                // with getString below.
                field.id = String.valueOf(fieldJsonItem.getInt("id"));
                field.title = fieldJsonItem.getString("title");
                field.detail = fieldJsonItem.getString("detail");
                field.type = fieldJsonItem.getString("type");
                field.order = fieldJsonItem.getInt("order");
                field.property = new HashMap<>();
                JSONObject propertyJsonItem = fieldJsonItem.getJSONObject("property");

                // Every property value is stored through getString, so numbers and booleans are
                // kept in their text form.
                for (Iterator<String> iterator = propertyJsonItem.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    field.property.put(key, propertyJsonItem.getString(key));
                }

                fieldsListMap.put(field.id, field);
            }
            //endregion

            //region FormValues
            for (int i = 0; i <= formValuesJsonArray.length() - 1; i++) {
                JSONObject formValueJsonItem = formValuesJsonArray.getJSONObject(i);
                FormValueModel item = new FormValueModel();
                item.id = formValueJsonItem.getInt("id");
                item.custCode = formValueJsonItem.getInt("custCode");
                item.creatorId = formValueJsonItem.getString("creatorId");
                item.fieldValues = new ArrayList<>();

                JSONArray colsJsonArray = formValueJsonItem.getJSONArray("cols");
                for (int j = 0; j <= colsJsonArray.length() - 1; j++) {
                    String fieldId = colsJsonArray.getJSONObject(j).getString("id");
                    JSONArray paramsJsonArray = colsJsonArray.getJSONObject(j).getJSONArray("params");

                    FormFieldValueModel fieldValue = new FormFieldValueModel();

                    // Every row that refers to the same field id shares one FormFieldModel
                    // instance from the map.
                    if (fieldsListMap.containsKey(fieldId)) {
                        fieldValue.field = fieldsListMap.get(fieldId);
                    } else {
                        // Column without a field definition: treat it as a primary field
                        fieldValue.field = new FormFieldModel();
                        fieldValue.field.id = fieldId;
                        // The type reuses the id itself, and the title is looked up from FormConst
                        // for that id.
                        fieldValue.field.type = fieldId;
                        fieldValue.field.title = FormConst.getPrimaryTitle(context, fieldId);
                    }


                    fieldValue.params = new ArrayList<>();

                    for (int k = 0; k <= paramsJsonArray.length() - 1; k++) {
                        JSONObject paramJsonItem = paramsJsonArray.getJSONObject(k);

                        fieldValue.addParam(
                                paramJsonItem.getString("title"),
                                paramJsonItem.getString("value")
                        );
                    }

                    item.fieldValues.add(fieldValue);
                }

                list.add(item);
            }
            //endregion
        } catch (Exception ignored) {
            // Because the catch covers Exception rather than just JSONException, any malformed
            // field or row makes the whole page null instead of partly filled.
            return null;
        }

        return list;
    }
    //endregion
}
