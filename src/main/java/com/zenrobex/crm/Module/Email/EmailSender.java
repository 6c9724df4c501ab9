/*
 * Wraps the server's email-sender features in static helpers. Each helper builds a WebService
 * request with a fixed action code, sends it with post() or postFile(), and turns the JSON reply
 * into plain values for a small callback interface. EmailSender itself is a mutable record of one
 * outgoing mail account. The select reply is turned into records by setProperty, add and duplicate
 * send one as Gson JSON, and Parcelable carries one between Android components. Every request
 * hands back the WebService returned by post() or postFile(), and every failure, from the
 * transport or from parsing, is reported through the callback's error(String).
 */
package com.zenrobex.crm.Module.Email;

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

public class EmailSender implements Parcelable {

    public static final String EMAIL_SENDER_SET_BY_DEFAULT = "MailSenderDefault";

    //data

    public String ServerAddress, ServerPort, Password, AllowUsed, owner;
    /**
     * Written to the parcel as one byte (1 for true, 0 for false).
     */
    public boolean ssl;
    public String Email, NameSender;
    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel keeps this initializer's false.
     */
    public Boolean IsDefault = false;
    /**
     * Starts at 0 and is set from the server's ID in setProperty. Only the Parcel constructor can
     * make it null, when the written flag byte is 0.
     */
    public Integer Id = 0;

    /**
     * setProperty starts from this constructor and then assigns every field it reads from the JSON
     * item.
     */
    public EmailSender() {
    }

    /**
     * select from server
     *
     * @param activity Activity
     * @param callback Listener
     * @return WebService
     */
    public static WebService select(final Activity activity, final selectFromServerCallback callback) {
        // A reply whose Message is not a true flag ends with a null list. Otherwise the Data array
        // is parsed, and the two JSON reads are the only step that can fail into error().
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_02")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // Boolean.parseBoolean ignores case and yields false for anything but
                            // "true", so a missing or odd value means no access rather than an
                            // error.
                            Boolean hasAccess = Boolean.parseBoolean(result.getString("Message"));
                            if (hasAccess) {
                                // A bad entry inside Data does not fail the call: setProperty
                                // drops it and returns the rest.
                                List<EmailSender> list = setProperty(activity, result.getJSONArray("Data"));
                                callback.success(list, hasAccess);
                            } else {
                                callback.success(null, hasAccess);
                            }
                        } catch (JSONException e) {
                            // Only a missing Message or a Data that is not an array lands here,
                            // passed on as the exception text.
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * اطلاعات اولیه api از سرور
     * setProperty
     *
     * @param activity Activity
     * @param data     JSONArray
     */
    private static List<EmailSender> setProperty(Activity activity, JSONArray data) {
        // Returns a new list in server order. An empty array gives an empty list, and an item
        // missing any key is logged and left out while later items still load.
        List<EmailSender> list = new LinkedList<>();
        // Runs i from 0 to length-1, the same as i < length.
        for (int i = 0; i <= data.length() - 1; i++) {
            try {
                JSONObject jsonObject = data.getJSONObject(i);
                EmailSender obj = new EmailSender();
                // A non-numeric ID throws NumberFormatException. The handler of this loop catches
                // it too, so that item is skipped like one missing a key.
                obj.Id = Integer.parseInt(jsonObject.getString("ID"));
                obj.ServerAddress = jsonObject.getString("server");
                obj.ServerPort = jsonObject.getString("port");
                // The Email value is assigned twice: the later read from email_address overwrites
                // this one, so the record keeps that key's value.
                obj.Email = jsonObject.getString("Email");
                obj.Password = jsonObject.getString("pass");
                // SSL comes as a string and parseBoolean turns it into the primitive flag, so a
                // value such as "1" reads as false.
                obj.ssl = Boolean.parseBoolean(jsonObject.getString("SSL"));
                obj.NameSender = jsonObject.getString("name");
                obj.Email = jsonObject.getString("email_address");
                obj.AllowUsed = jsonObject.getString("use_in");
                obj.owner = jsonObject.getString("owner");
                list.add(obj);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * add email sender to server
     * add
     *
     * @param activity Activity
     * @param obj      EmailSender
     * @param callback Listener
     */
    public static WebService add(Activity activity, EmailSender obj, final Event.ActionCallback callback) {
        // Gson writes the public instance fields under their Java names (ServerAddress, Id and so
        // on), Password included. Static members such as CREATOR and the constant are left out,
        // and by default null fields are omitted.
        String json = new Gson().toJson(obj);
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_03")
                .setParam("emailSender", json)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        // Data is the sender's id, so a new sender (Id -1) goes back with its own.
                        obj.Id = result.optInt("Data", obj.Id);
                        // By now obj.Id holds the number from Data, so the caller's own object can
                        // be used as the saved record once success arrives.
                        callback.success();
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * duplicate email sender on server
     *
     * @param activity Activity
     * @param obj      EmailSender
     * @param callback Listener
     */
    public static WebService duplicate(Activity activity, EmailSender obj, final Event.ActionCallback callback) {
        // Sends the same Gson JSON and parameter name as add, but under action RVCRM_08_13, and
        // ignores the reply body. Unlike add, it leaves obj.Id as it was.
        String json = new Gson().toJson(obj);
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_13")
                .setParam("emailSender", json)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        callback.success();
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * delete email sender in server
     *
     * @param activity Activity
     * @param id       email sender id
     * @param callback Listener
     */
    public static WebService delete(Activity activity, int id, String senderName, final Event.ActionCallback callback) {
        // The request carries both the numeric id and the name passed in senderName.
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_04")
                .setParam("emailId", id)
                .setParam("emailName", senderName)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        // Any reply that reaches success counts as done; its body is not read.
                        callback.success();
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * getEmailTemplate
     *
     * @param activity Activity
     * @param callback Listener
     */
    public static WebService getEmailTemplate(final Activity activity, final selectTemplateFromServerCallback callback) {
        // Fetches template headers as two-element arrays, {ID, name}, for
        // selectTemplateFromServerCallback.
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_05")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // An ArrayList is filled in server order, so index i of the result
                            // matches entry i of Data, less any skipped entries.
                            List<String[]> list = new ArrayList<>();
                            JSONArray jsonArray = result.getJSONArray("Data");
                            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                                try {
                                    String[] item = new String[2];
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    item[0] = jsonObject.getString("ID");
                                    item[1] = jsonObject.getString("name");
                                    list.add(item);
                                } catch (JSONException e) {
                                    // An entry without ID or name is only logged and skipped, so
                                    // the list can be shorter than Data and success still fires.
                                    e.printStackTrace();
                                }
                            }
                            callback.success(list);
                        } catch (JSONException e) {
                            // Reached only when Data itself is missing or is not an array.
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * RVCRM_08_06
     *
     * @param activity Activity
     * @param callback Listener
     */
    public static WebService getEmailTemplateText(final Activity activity, final selectTemplateFromServerCallback callback) {
        // Like getEmailTemplate, but each element has three parts, {id, name, parent}, sent to the
        // same callback type, so a receiver must know which request it made.
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_06")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            List<String[]> list = new ArrayList<>();
                            JSONArray jsonArray = result.getJSONArray("Data");
                            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                                try {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String id = jsonObject.getString("ID");
                                    String name = jsonObject.getString("name");
                                    String parent = jsonObject.getString("parent");
                                    // An empty parent string is replaced by "-1". An entry {ID
                                    // "7", name "A", parent ""} therefore becomes {"7", "A",
                                    // "-1"}, and a receiver can match a fixed value instead of
                                    // testing for empty.
                                    if (parent.isEmpty()) {
                                        parent = "-1";
                                    }
                                    list.add(new String[]{id, name, parent});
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
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * RVCRM_08_07
     *
     * @param activity Activity
     * @param id       int
     * @param callback Listener
     */
    public static WebService getEmailTemplateSerch(Activity activity, int id, final selectTemplateContentFromServerCallback callback) {
        // Asks for one template by its numeric id. The reply's Data is a positional array, not an
        // array of objects.
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_07")
                .setParam("id", id)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            List<String> list = new ArrayList<>();
                            String id, description;
                            JSONArray jsonArray = result.getJSONArray("Data");
                            // An empty Data gives success with an empty list. A non-empty one must
                            // hold at least two elements, because get(1) throws JSONException when
                            // only one exists, and that failure goes to error().
                            if (jsonArray.length() > 0) {
                                // The elements are cast to String directly rather than read with
                                // getString.
                                id = (String) jsonArray.get(0);
                                description = (String) jsonArray.get(1);
                                // The list order is reversed from the reply: index 0 is the
                                // description and index 1 the id. Data ["12", "<p>Hi</p>"] gives
                                // ["<p>Hi</p>", "12"].
                                list.add(description);
                                list.add(id);
                            }
                            callback.success(list);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * upload File to server
     *
     * @param filePath Parameter
     * @param callback Listener
     * @return WebService
     */
    public static WebService uploadFile(Activity activity, String filePath, final uploadListener callback) {
        // Posts the file at filePath with app_folder set to "email" and passes the server's
        // Message string to success.
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_09")
                .setParam("app_folder", "email")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // Message is passed on as is. A reply without it is reported as the
                            // fixed text "serialize error" instead of the exception message.
                            callback.success(result.getString("Message"));

                        } catch (JSONException e) {
                            callback.error("serialize error");
                        }
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .postFile(filePath, "");
    }

    /**
     * Sends the whole Email object as Gson JSON in the email parameter under RVCRM_08_08, with no
     * attachment, and hands the reply's Message to sendListener.
     */
    public static WebService sendEmail(Activity activity, Email email, final sendListener callback) {
        String json = new Gson().toJson(email);
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_08")
                .setParam("email", json)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            callback.success(result.getString("Message"));
                        } catch (JSONException e) {
                            callback.error("serialize error");
                        }
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }

    /**
     * Uses the same action code as uploadFile (RVCRM_08_09), but sends the Email JSON in the email
     * parameter where uploadFile sends app_folder. The file and the email go in one postFile
     * request.
     */
    public static WebService sendEmailByFile(Activity activity, Email email, String filePath, final uploadListener callback) {
        String json = new Gson().toJson(email);
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_09")
                .setParam("email", json)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            callback.success(result.getString("Message"));

                        } catch (JSONException e) {
                            callback.error("serialize error");
                        }
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .postFile(filePath, "");
    }

    /**
     * Asks the server whether the user may send email. The answer is the boolean in Message, and
     * it is passed on as a Boolean.
     */
    public static WebService checkAccess(Activity activity, final accessSendEmail callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_12")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // org.json getBoolean accepts a JSON boolean or the strings "true" and
                            // "false". On any other value or a missing key, the exception is
                            // printed and reported through error().
                            Boolean access = result.getBoolean("Message");
                            // Reached only when Message parsed as a boolean, so access is true or
                            // false and never null here.
                            callback.success(access);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                })
                .post();
    }


    //callbacks
    public interface ActionCallback {
        /**
         * Takes no arguments, so the caller learns only that the request finished.
         */
        void success();

        void error(String msg);
    }

    //callbacks
    public interface selectFromServerCallback {
        /**
         * hasAccess repeats the server's Message flag. When it is false, list is null.
         */
        void success(List<EmailSender> list, boolean hasAccess);

        /**
         * Gets the JSON exception text when Message is missing or Data is not an array, and the
         * WebService error text otherwise.
         */
        void error(String msg);
    }

    /**
     * The array length depends on the request: two ({ID, name}) from getEmailTemplate, three ({id,
     * name, parent}) from getEmailTemplateText.
     */
    public interface selectTemplateFromServerCallback {
        void success(List<String[]> list);

        void error(String msg);
    }

    /**
     * From getEmailTemplateSerch the list is empty or holds exactly two items, the description
     * first and then the id.
     */
    public interface selectTemplateContentFromServerCallback {
        void success(List<String> list);

        void error(String msg);
    }

    /**
     * Used by uploadFile and sendEmailByFile. success gets the server's Message text, and error
     * gets the transport text or the fixed "serialize error".
     */
    public interface uploadListener {
        void success(String msg);

        void error(String msg);
    }

    /**
     * Used by sendEmail, with the same success and error texts as uploadListener.
     */
    public interface sendListener {
        void success(String msg);

        void error(String msg);
    }

    /**
     * access is the value read by checkAccess with getBoolean, so success is never given null.
     */
    public interface accessSendEmail {
        void success(Boolean access);

        void error(String msg);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side without the other shifts every later read.
     */
    protected EmailSender(Parcel in) {
        // The leading byte is the null flag for Id: 0 means null, and any other value means an int
        // follows.
        if (in.readByte() == 0) {
            Id = null;
        } else {
            Id = in.readInt();
        }
        NameSender = in.readString();
        ServerAddress = in.readString();
        ServerPort = in.readString();
        // Any non-zero byte counts as true, matching the 1 or 0 that writeToParcel writes.
        ssl = in.readByte() != 0;
        Email = in.readString();
        Password = in.readString();
        AllowUsed = in.readString();
        owner = in.readString();
    }

    /**
     * The Android Parcelable pattern: createFromParcel delegates to the Parcel constructor, and
     * newArray only allocates an array of nulls of the given size.
     */
    public static final Creator<EmailSender> CREATOR = new Creator<EmailSender>() {
        @Override
        public EmailSender createFromParcel(Parcel in) {
            return new EmailSender(in);
        }

        @Override
        public EmailSender[] newArray(int size) {
            return new EmailSender[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, meaning the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a flag byte before Id because Parcel.writeInt cannot carry null. A null Id writes
        // only the 0 byte, and an Id of 5 writes 1 and then 5.
        if (Id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(Id);
        }
        // The string order from here on (NameSender, ServerAddress, ServerPort, ssl byte, Email,
        // Password, AllowUsed, owner) is the contract that the Parcel constructor reads back.
        dest.writeString(NameSender);
        dest.writeString(ServerAddress);
        dest.writeString(ServerPort);
        dest.writeByte((byte) (ssl ? 1 : 0));
        dest.writeString(Email);
        dest.writeString(Password);
        dest.writeString(AllowUsed);
        dest.writeString(owner);
    }
}
