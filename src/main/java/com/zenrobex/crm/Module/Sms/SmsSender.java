/*
 * Describes an SMS sender account and wraps the SMS module's server calls: listing, adding,
 * duplicating and deleting senders, reading templates and sender types, sending messages, paging
 * the message log, reading one message's details and checking send access. Every static request
 * method builds a WebService with an action code and parameters, attaches an anonymous callback,
 * posts it and returns the WebService that post gives back. Each callback turns the JSON response
 * into plain values or model objects and passes them to one of the small listener interfaces
 * declared at the top. Transport errors and JSON errors both go to that listener's error method.
 * Senders travel to the server as Gson JSON of their public fields, and between Android components
 * as a Parcel.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.zenrobex.crm.Module.Event.Event;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsSender implements Parcelable {

    /**
     * In success, result mirrors the response's Message flag, and the list is null whenever result
     * is false.
     */
    public interface selectFromServerCallback{
        void success(List<SmsSender> smsSenderList,boolean result);
        void error(String message);
    }
    /**
     * Each array in the list holds a template's ID at index 0 and its name at index 1.
     */
    public interface selectTemplateFromServerCallback{
        void success(List<String[]> list);
        void error(String message);
    }
    /**
     * The list is empty when the server returns an empty Data array; otherwise it holds two
     * strings taken from Data.
     */
    public interface selectTemplateContentFromServerCallback{
        void success(List<String> list);
        void error(String message);
    }
    /**
     * Each array repeats the same value in both slots, so it has the same two-slot shape as the
     * template list.
     */
    public interface selectSmsTypeFromServerCallback{
        void success(List<String[]> list);
        void error(String message);
    }
    public interface ActionCallback{
        void success();
        void error(String message);
    }
    public interface uploadListener{
        void success(String message);
        void error(String message);
    }
    public interface getSmslistCallback{
        /**
         * count is the server's total count, sms holds the current page, and access says whether
         * the user may see SMS.
         */
        void success(int count,Sms[] sms,Boolean access);
        void error(String message);
    }
    public interface getSmsDetilsCallback{
        void success(SmsDetails smsDetails);
        void error(String message);
    }
    public interface sendListener{
        void success(String result);
        void error(String message);
    }
    /**
     * allow is the boolean the server returns in Message.
     */
    public interface accessSendsms{
        void success(Boolean allow);
        void error(String message);
    }

    public static final String SMS_SENDER_SET_BY_DEFAULT = "SmsSenderDefault";

    /**
     * A sender built with the no-argument constructor starts with Id 0; reading from a Parcel can
     * set it to null.
     */
    public Integer Id = 0;
    public String NameSender;
    public String Phone;
    public String domain;
    public String Password;
    public String AllowUsed;
    public String Owner;
    /**
     * setProperty never sets this field, but Gson still sends it with the other public fields in
     * add and duplicate.
     */
    public Boolean IsDefault = false;
    public String Mode;

    public SmsSender(){
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a change to one method
     * must be mirrored in the other or strings land in the wrong fields. The leading byte says
     * whether an Id int follows.
     */
    protected SmsSender(Parcel in) {
        if (in.readByte() == 0) {
            Id = null;
        } else {
            Id = in.readInt();
        }
        NameSender = in.readString();
        Phone = in.readString();
        domain = in.readString();
        Password = in.readString();
        AllowUsed = in.readString();
        Owner = in.readString();
        Mode = in.readString();
    }

    /**
     * The response's Message is parsed with Boolean.parseBoolean, so only the text "true" in any
     * case counts as success. For any other value the callback gets a null list and false. A
     * missing Message or Data key ends in error with the JSON exception's message.
     */
    public static WebService select(final Activity activity, final selectFromServerCallback callback){

        return WebService.newInstance(activity)
                .setAction("RVCRM_09_02")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            boolean resBool = Boolean.parseBoolean(response.getString("Message"));
                            if (resBool){
                                List<SmsSender> smsSenderList = setProperty(activity,
                                        response.getJSONArray("Data"));
                                callback.success(smsSenderList,resBool);
                            }else{
                                callback.success(null,resBool);
                            }
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }
    /**
     * Builds one SmsSender per JSON entry, in array order. An entry with a missing key or a
     * non-numeric id is skipped,
     * so the result can be shorter than the array. It is empty for an empty array.
     */
    private static List<SmsSender> setProperty(Activity activity,JSONArray jsonArray){
        List<SmsSender> smsSenderList = new LinkedList<>();
        // The loop runs once per entry; for an empty array length()-1 is -1, so the body never
        // runs.
        for (int i = 0; i <= jsonArray.length()-1; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SmsSender smsSender = new SmsSender();
                // id is read as text and then parsed, so "12" gives 12. A value such as "x" throws
                // NumberFormatException, and the catch below drops the whole entry.
                smsSender.Id = Integer.parseInt(jsonObject.getString("id"));
                smsSender.NameSender = jsonObject.getString("name");
                smsSender.Phone = jsonObject.getString("sms_number");
                smsSender.AllowUsed = jsonObject.getString("Use_in");
                smsSender.Owner = jsonObject.getString("owner_");
                smsSender.domain = jsonObject.getString("domain");
                smsSender.Password = jsonObject.getString("pass");
                smsSender.Mode = jsonObject.getString("mode_");
                smsSenderList.add(smsSender);
            } catch (JSONException | NumberFormatException e) {
            }
        }
        return smsSenderList;
    }

    /**
     * Sends the sender as JSON under smsSender. On success it writes the returned id into the same
     * object the caller passed, so the caller sees the new value once success fires. optInt keeps
     * the old Id when Data is absent or not a number. For example, Id 0 with Data 57 becomes 57,
     * while Id 0 with no Data stays 0.
     */
    public static WebService add(final Activity activity,SmsSender smsCreate,final Event.ActionCallback callback){

        String smsCreateJson = new Gson().toJson(smsCreate);
        return WebService.newInstance(activity)
                .setAction("RVCRM_09_03")
                .setParam("smsSender",smsCreateJson)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        // Data is the sender's id, so a new sender (Id -1) goes back with its own.
                        smsCreate.Id = response.optInt("Data", smsCreate.Id);
                        callback.success();
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Posts the same smsSender JSON as add, but under another action. Unlike add, the response
     * body is ignored and the passed object is left unchanged.
     */
    public static WebService duplicate(final Activity activity,SmsSender smsCreate,final Event.ActionCallback callback){

        String smsCreateJson = new Gson().toJson(smsCreate);
        return WebService.newInstance(activity)
                .setAction("RVCRM_09_12")
                .setParam("smsSender",smsCreateJson)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        callback.success();
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Sends both the numeric id and the text parameter SmsName; success ignores the response body.
     */
    public static WebService delete(final Activity activity
            ,int id
            ,String senderSmsPhoneNumber
            ,final Event.ActionCallback callback){

        return WebService.newInstance(activity)
                .setAction("RVCRM_09_04")
                .setParam("SmsId",id)
                .setParam("SmsName",senderSmsPhoneNumber)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        callback.success();
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * If Data is missing or is not an array, the call ends in error. A single entry that lacks ID
     * or name is logged and left out, so the list can be shorter than Data and still reaches
     * success.
     */
    public static WebService getSmsTemplate(final Activity activity, final  selectTemplateFromServerCallback callback){

        return WebService.newInstance(activity)
                .setAction("RVCRM_09_05")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        List<String[]> list = new ArrayList<>();
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = response.getJSONArray("Data");
                            for (int i = 0; i <= jsonArray.length()-1; i++) {
                                try {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String ID= jsonObject.getString("ID");
                                    String nameTemplate= jsonObject.getString("name");
                                    list.add(new String[]{ID, nameTemplate});
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.success(list);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Elements of Data can be any JSON value; toString turns the number 3 into "3" and leaves a
     * string as it is.
     */
    public static WebService getSenderSmsType(final Activity activity, final  selectSmsTypeFromServerCallback callback){

        return WebService.newInstance(activity)
                .setAction("RVCRM_09_11")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        List<String[]> list = new ArrayList<>();
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = response.getJSONArray("Data");
                            for (int i = 0; i <= jsonArray.length()-1; i++) {
                                try {
                                    Object jsonObject = jsonArray.get(i);
                                    list.add(new String[]{jsonObject.toString(),jsonObject.toString()});
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.success(list);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Sends the template id. The two strings are read only when Data is non-empty; an empty Data
     * gives an empty list passed to success.
     */
    public static WebService getSmsTemplateSerch(final Activity activity,int id, final  selectTemplateContentFromServerCallback callback){

        return WebService.newInstance(activity)
                .setAction("RVCRM_09_06")
                .setParam("id",id)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        List<String> list = new ArrayList<>();
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = response.getJSONArray("Data");
                            if (jsonArray.length() > 0){
                                // the list holds the second element first, then the first
                                String templateText = (String) jsonArray.get(0);
                                list.add((String) jsonArray.get(1));
                                list.add(templateText);
                            }
                            callback.success(list);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Serializes the send request with Gson under the sms parameter. The Message text goes to
     * success unchanged. If Message is absent, error gets the fixed text "serialize error" rather
     * than the JSON exception's message.
     */
    public static WebService sendSms(final Activity activity, SmsActivity.SmsTemplateSend sendSms, final sendListener callback){
        String sendSms_ = new Gson().toJson(sendSms);
        return WebService.newInstance(activity)
                .setAction("RVCRM_09_07")
                .setParam("sms",sendSms_)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            callback.success(response.getString("Message"));
                        } catch (JSONException e) {
                            callback.error("serialize error");
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Sends the page number, page size, search text and type as parameters. Message carries the
     * total count as text. For example, Message "25" gives count 25, with the Sms objects Gson
     * parses from the first element of Data. Message "0" gives count 0 and an empty array, and the
     * rows element is never read.
     */
    public static WebService GetSms(final Activity activity,int pageNum,int pageSize
                        ,String serch,String type, final getSmslistCallback callback){

        return WebService.newInstance(activity)
                .setAction("RVCRM_09_08")
                .setParam("pageNum",pageNum)
                .setParam("pageSize",pageSize)
                .setParam("serch",serch)
                .setParam("type",type)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            JSONArray dataAll = response.getJSONArray("Data");
                            final String Message= (String) response.get("Message");
                            // Data has the shape [rows, access]. access is read before the count
                            // check, so it must be present even when there are no rows.
                            Boolean access = (Boolean) dataAll.get(1);
                            // A count of zero or below takes the else branch, which sends an empty
                            // page.
                            if (Integer.parseInt(Message) > 0) {
                                JSONArray Data = dataAll.getJSONArray(0);
                                Sms[] smsPage = new Gson().fromJson(Data.toString()
                                                            ,Sms[].class);
                                callback.success(Integer.parseInt(Message),smsPage,access);
                            }else {
                                Sms[] smsPage = new Sms[0];
                                callback.success(Integer.parseInt(Message),smsPage,access);
                            }

                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Data must be an object with Mode as an int, SMSBody as a string and Phone as a JSON array.
     * Phone's JSON text is handed to Gson to fill the SmsDetails.Phone objects.
     */
    public static WebService GetSmsContent(final Activity activity,int id, final getSmsDetilsCallback callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_09_09")
                .setParam("id",id)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            JSONObject Data = response.getJSONObject("Data");
                            final String Message= (String) response.get("Message");
                            Gson gson = new Gson();
                            SmsDetails smsDetails = new SmsDetails();
                            smsDetails.Mode = (Integer) Data.get("Mode");
                            smsDetails.SMSBody = (String) Data.get("SMSBody");
                            smsDetails.PhoneList = gson.fromJson(Data.get("Phone").toString()
                                                , SmsDetails.Phone[].class);
                            callback.success(smsDetails);

                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * getBoolean accepts a JSON boolean or the strings "true" and "false" in any case. Any other
     * value, or a missing Message, goes to error.
     */
    public static WebService checkAccess(final Activity activity,final accessSendsms callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_09_10")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            callback.success(response.getBoolean("Message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Writes the marker byte, the Id when present, then the seven strings, in the order the Parcel
     * constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // marker byte: 0 when Id is null, 1 when an int follows
        if (Id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(Id);
        }
        dest.writeString(NameSender);
        dest.writeString(Phone);
        dest.writeString(domain);
        dest.writeString(Password);
        dest.writeString(AllowUsed);
        dest.writeString(Owner);
        dest.writeString(Mode);
    }

    /**
     * Returns 0 because the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild SmsSender objects from a Parcel; newArray gives a typed
     * array of the requested size, filled with nulls.
     */
    public static final Creator<SmsSender> CREATOR = new Creator<SmsSender>() {
        @Override
        public SmsSender createFromParcel(Parcel in) {
            return new SmsSender(in);
        }

        @Override
        public SmsSender[] newArray(int size) {
            return new SmsSender[size];
        }
    };
}
