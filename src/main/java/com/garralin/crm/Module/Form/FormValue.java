/*
 * Static helpers that call server actions for form values: a paged listing, field definitions,
 * saving with file uploads, deleting, and sharing one value as plain text. Each helper builds a
 * WebService request, sends it and returns it so the caller can cancel it, with results going to a
 * caller-supplied listener. select passes the response's Data array to setProperty, which joins
 * the field definitions to each value's columns. shareFormValue reuses selectById and formats its
 * single result. delete and shareFormValue show a cancellable loading dialog whose cancel also
 * cancels the request.
 */
package com.garralin.crm.Module.Form;

import android.app.Activity;
import android.content.Context;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Form.Models.FormAccessModel;
import com.garralin.crm.Module.Form.Models.FormAllModel;
import com.garralin.crm.Module.Form.Models.FormConst;
import com.garralin.crm.Module.Form.Models.FormFieldModel;
import com.garralin.crm.Module.Form.Models.FormFieldValueModel;
import com.garralin.crm.Module.Form.Models.FormFieldValueParamModel;
import com.garralin.crm.Module.Form.Models.FormValueModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;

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
     * On success message carries the JSON text of the first Data entry, jsonFields the second
     * entry or an empty string, and formAll the parsed model. On failure they are the error text,
     * an empty string and null.
     */
    public interface getFieldsCallback {
        void callback(boolean ok, String message, String jsonFields, FormAllModel formAll);
    }

    /**
     * Fetches one value by asking for page 0 with a page size of 1 and custCode 0.
     */
    public static WebService selectById(Activity activity, int formId, int formValueId, final selectFromServerListener listener) {
        return select(activity, formId, formValueId, 0, 1, 0, listener);
    }
    /**
     * Paged listing: Data entry 0 is parsed as the form access info, entries 1 and 2 go to
     * setProperty, and the Message field carries the total item count as text, e.g. "42" becomes
     * 42.
     */
    public static WebService select(final Activity activity, int formId, int valueId, int pageNum, int pageSize, int custCode, final selectFromServerListener listener) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_05_03")
                .setParam("formId", formId)
                .setParam("formValueId", valueId)
                .setParam("pageNum", pageNum)
                .setParam("pageSize", pageSize)
                .setParam("custCode", custCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            JSONArray ja = json.getJSONArray("Data");
                            ArrayList<FormValueModel> items = setProperty(activity, ja);
                            // A null from setProperty, meaning any parse failure, is turned into a
                            // JSONException so it reaches listener.error through the same catch.
                            if (items == null) {
                                throw new JSONException("Invalid form value data");
                            }
                            FormAccessModel formInfo = FormAccessModel.setProperty(ja.getJSONObject(0));
                            int allItemCount = Integer.valueOf(json.getString("Message"));

                            listener.success(formInfo, items, allItemCount);
                        } catch (JSONException e) {
                            listener.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        listener.error(message);
                    }
                }).post();
    }
    public static WebService getFields(Activity activity, int formId, final int valueId, final getFieldsCallback cb) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_05_02")
                .setParam("formId", formId)
                .setParam("formValueId", valueId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            JSONArray ja = json.getJSONArray("Data");
                            JSONObject jo = ja.getJSONObject(0);
                            FormAllModel items = FormAllModel.setProperty(jo);
                             // The second Data entry is read only for a nonzero valueId; with 0 an
                             // empty string is passed instead, so a response holding a single
                             // entry still succeeds.
                             String values = valueId != 0 ? ja.getJSONObject(1).toString() : "";
                            cb.callback(true, jo.toString(), values, items);
                        } catch (JSONException e) {
                            cb.callback(false, e.getMessage(), "", null);
                        }
                    }

                    @Override
                    public void error(String message) {
                        cb.callback(false, message, "", null);
                    }
                }).post();
    }

    public interface selectFromServerListener {
        void success(FormAccessModel formInfo, ArrayList<FormValueModel> items, int allItemCount);

        void error(String message);
    }

    /**
     * Status is success only when Message equals "success" exactly. Any other message becomes an
     * error, with the Data array's JSON text passed as data, e.g. a list of per-field problems.
     */
    public static WebService saveFormValue(Activity activity, int formId, int formValueId, String coordinate, List<FormFieldValueParamModel> fieldValuesParam, final saveListener cb) {
        WebService mWebService = WebService.newInstance(activity)
                .setAction("RVCRM_05_05")
                .setParam("formId", formId)
                .setParam("formValueId", formValueId)
                .setParam("coordinate", coordinate)

                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            String message = json.getString("Message");
                            String data = "";
                            WebService.ResultStatus status = WebService.ResultStatus.success;
                            if (!message.equals("success")) {
                                status = WebService.ResultStatus.error;
                                data = json.getJSONArray("Data").toString();
                            }

                            cb.callback(status, message, data);
                        } catch (JSONException e) {
                            cb.callback(WebService.ResultStatus.error, e.getMessage(), "");
                        }
                    }

                    @Override
                    public void error(String message) {
                        cb.callback(WebService.ResultStatus.error, message, "");
                    }
                });

        // Each field param is keyed by its field id: entries with an empty filePath are sent as
        // text values, others attach the file at that path.
        for (FormFieldValueParamModel p : fieldValuesParam) {
            if (p.filePath.equals("")) {
                mWebService.setParam(p.fieldId, p.value);
            } else {
                mWebService.setFile(p.fieldId, p.filePath);
            }
        }

        // The request is sent only after the loop, so every field param and file is part of the
        // one upload.
        mWebService.postFiles();

        return mWebService;
    }

    public interface saveListener {
        void callback(WebService.ResultStatus status, String message, String data);
    }

    /**
     * Shows a cancellable loading dialog, then posts the delete. On success cb gets the Message
     * text, or an empty string if it can't be read. On error only a toast is shown and cb is never
     * called.
     */
    public static WebService delete(final Activity activity, int formValueId, final deleteListener cb) {
        final DialogLoading dialogLoading = DialogLoading.newInstance(activity.getString(R.string.abc_waiting), true);
        dialogLoading.show(activity.getFragmentManager(), "");

        final WebService mWebService = WebService.newInstance(activity)
                .setAction("RVCRM_05_04")
                .setParam("formValueId", formValueId)

                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        String message = "";
                        try {
                            message = json.getString("Message");
                        } catch (JSONException e) {
                        }

                        cb.callback(message);
                        dialogLoading.dismiss();

                    }

                    @Override
                    public void error(String message) {
                        Utility.showToastInThread(activity, message, 1000);
                        dialogLoading.dismiss();
                    }
                })
                .post();

        // The cancel hook is attached after posting, since it needs the returned request to cancel
        // it.
        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                mWebService.cancel();
            }
        });

        return mWebService;
    }

    public interface deleteListener {
        void callback(String message);
    }

    /**
     * Loads one value by id, formats its fields as plain text and opens the platform share flow
     * through Utility.shareText.
     */
    public static WebService shareFormValue(final Activity activity, int formId, int formValueId) {
        final DialogLoading dialogLoading = DialogLoading.newInstance(activity.getString(R.string.abc_waiting), true);
        dialogLoading.show(activity.getFragmentManager(), "");

        final WebService mWebService = selectById(activity, formId, formValueId, new FormValue.selectFromServerListener() {
            @Override
            public void success(FormAccessModel formInfo, ArrayList<FormValueModel> items, int allItemCount) {
                String text = "";

                // With no matching value, the dialog closes and nothing is shared.
                if (items.isEmpty()) {
                    dialogLoading.dismiss();
                    return;
                }
                FormValueModel item = items.get(0);
                // Fields with no params are skipped, and so are params whose title and value are
                // both empty. A param with an empty title adds its value, while any other adds its
                // title and a newline. Example: field "Color" with params ("Red","1") and
                // ("","note") yields "Color:\nRed\nnote\n".
                for (FormFieldValueModel ffv : item.fieldValues) {
                    if (ffv.params.size() == 0) {
                        continue;
                    }

                    text += ffv.field.title + ":\n";

                    for (int i = 0; i <= ffv.params.size() - 1; i++) {
                        FormFieldValueParamModel p = ffv.params.get(i);
                        if (!(p.title.equals("") && p.value.equals(""))) {
                            text += p.title.equals("") ? p.value : (p.title + "\n");
                        }
                    }

                    text += "\n";
                }

                Utility.shareText(activity, text);
                dialogLoading.dismiss();

                AnalyticsUtility.setEvent(activity,"form","share form");
            }

            @Override
            public void error(String message) {
                Utility.showToastInThread(activity, message, 1000);
                dialogLoading.dismiss();
            }
        });

        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                mWebService.cancel();
            }
        });

        return mWebService;
    }

    //region preperation items
    private static ArrayList<FormValueModel> setProperty(Context context, JSONArray ja) {
        ArrayList<FormValueModel> items = new ArrayList<FormValueModel>();

        try {
            JSONArray formFieldsJA = ja.getJSONArray(1);
            JSONArray formAccessJA = ja.getJSONArray(2);

            Map<String, FormFieldModel> lookupFormField = new HashMap<>();
            for (int i = 0; i <= formFieldsJA.length() - 1; i++) {
                JSONObject jo = formFieldsJA.getJSONObject(i);
                FormFieldModel item = new FormFieldModel();
                // The numeric id is stored as a string so it matches the column ids, which are
                // read with getString.
                item.id = String.valueOf(jo.getInt("id"));
                item.title = jo.getString("title");
                item.detail = jo.getString("detail");
                item.type = jo.getString("type");
                item.order = jo.getInt("order");
                item.property = new HashMap<String, String>();
                JSONObject jProperty = jo.getJSONObject("property");
                // Each property value is read with getString and kept as a string.
                Iterator<?> keys = jProperty.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    item.property.put(key, jProperty.getString(key));
                }

                lookupFormField.put(item.id, item);
            }

            for (int i = 0; i <= formAccessJA.length() - 1; i++) {
                JSONObject jo = formAccessJA.getJSONObject(i);

                FormValueModel item = new FormValueModel();
                item.id = jo.getInt("id");
                item.custCode = jo.getInt("custCode");
                item.creatorId = jo.getString("creatorId");
                item.fieldValues = new ArrayList<FormFieldValueModel>();

                JSONArray colsJA = jo.getJSONArray("cols");
                for (int j = 0; j <= colsJA.length() - 1; j++) {
                    String formFieldId = colsJA.getJSONObject(j).getString("id");
                    JSONArray paramsJA = colsJA.getJSONObject(j).getJSONArray("params");

                    FormFieldValueModel fieldValue = new FormFieldValueModel();
                    // A column id with no matching definition gets a synthesized field that uses
                    // the id as its type and takes its title from FormConst.getPrimaryTitle.
                    if (lookupFormField.containsKey(formFieldId)) {
                        fieldValue.field = lookupFormField.get(formFieldId);
                    } else {
                        fieldValue.field = new FormFieldModel();
                        fieldValue.field.id = formFieldId;
                        fieldValue.field.type = formFieldId;
                        fieldValue.field.title = FormConst.getPrimaryTitle(context, formFieldId);
                    }

                    fieldValue.params = new ArrayList<FormFieldValueParamModel>();
                    // Each param's title and value are passed to addParam in array order, so the
                    // order used when sharing follows the server's order.
                    for (int z = 0; z <= paramsJA.length() - 1; z++) {
                        JSONObject jParam = paramsJA.getJSONObject(z);
                        fieldValue.addParam(jParam.getString("title"), jParam.getString("value"));
                    }

                    item.fieldValues.add(fieldValue);
                }

                items.add(item);
            }
        } catch (Exception e) {
            return null;
        }

        return items;
    }
    //endregion
}
