/*
 * Models one CRM activity log entry and wraps the two server calls that list entries and add one.
 * select and insert each build a WebService request from an action code and parameters, post it,
 * and pass the JSON reply to the selectListener or insertListener callbacks. A JSON error while
 * reading a reply goes to the same error callback as a failed request. setProperty turns the
 * reply's Data array into Log objects. The nested logMode and logLink enums map the server's
 * integer codes to constants, icons and localized labels.
 */
package com.zenrobex.crm.Module.Log;

import android.app.Activity;
import android.content.Context;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log {

    public int id;
    /**
     * Decoded through logMode.getValue, so a code the enum does not know becomes other.
     */
    public logMode mode;
    public String title;
    public String text;
    public String date;
    public String userCode;
    public String userPicture;
    public String userName;
    public String customerCode;
    public String customerPicture;
    public String customerName;
    /**
     * Together with linkCode, names the record this entry points to. Unknown codes decode as
     * nothing, which gets no link button in the list.
     */
    public logLink linkType;
    public String linkCode;
    public boolean isSystem;

    /**
     * success receives one parsed page plus the server's total count across all pages.
     */
    public interface selectListener {
        void success(List<Log> list, int total);

        void error(String error);
    }

    /**
     * success receives the id the server gave the new entry.
     */
    public interface insertListener {
        void success(int id);

        void error(String error);
    }

    /**
     * Requests one page of entries filtered by user code, customer code and search key, with page
     * and pageSize sent as given. The WebService is returned so the caller can keep it and cancel
     * it, as the list fragment does.
     */
    public static WebService select(Activity mActivity, int page, int pageSize, String toUserCode, int custCode, String search, selectListener callback) {
        return WebService.newInstance(mActivity)
                .setAction("RVCRM_04_01")
                .setParam("page", page)
                .setParam("pageSize", pageSize)
                .setParam("userCode", toUserCode)
                .setParam("custCode", custCode)
                .setParam("searchKey", search)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject object) {
                        try {
                            JSONArray array = object.getJSONArray("Data");
                            // The total count arrives as text in the Message field and is parsed
                            // with Integer.parseInt below.
                            String total = object.getString("Message");
                            // Rows that fail to parse are dropped inside setProperty, so the list
                            // can be shorter than the Data array.
                            List<Log> list = setProperty(array);
                            callback.success(list, Integer.parseInt(total));
                        } catch (JSONException e) {
                            // A missing Data or Message key reaches the caller as an error rather
                            // than a success.
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String error) {
                        callback.error(error);
                    }
                })
                .post();
    }

    /**
     * Sends mode as its integer code and title as the localized label from logMode.getTitle. For
     * modes without a label, such as wasContacted, that title is an empty string. date and
     * timeOfDay are sent exactly as passed.
     */
    public static WebService insert(Activity mActivity, logMode mode, String comment, String date, String timeOfDay, int custCode, insertListener callback) {
        return WebService.newInstance(mActivity)
                .setAction("RVCRM_04_02")
                .setParam("mode", mode.getValue())
                .setParam("title", logMode.getTitle(mActivity, mode))
                .setParam("comment", comment)
                .setParam("date", date)
                .setParam("time", timeOfDay)
                .setParam("custCode", custCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject object) {
                        try {
                            // The reply's Data field is read directly as the new entry's integer
                            // id.
                            int id = object.getInt("Data");
                            callback.success(id);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String error) {
                        callback.error(error);
                    }
                })
                .post();
    }

    /**
     * Reads every field by its exact key, and getInt, getString and getBoolean throw on a missing
     * or mistyped key. Because the try surrounds the whole loop, the first bad row ends parsing:
     * earlier rows are kept, and it and every later row are dropped. For example, with 5 rows
     * where row 2 lacks linkCode, the list holds rows 0 and 1. An empty array gives an empty list.
     */
    private static List<Log> setProperty(JSONArray array) {
        List<Log> list = new LinkedList<>();
        try {
            for (int i = 0; i <= array.length() - 1; i++) {
                JSONObject obj = array.getJSONObject(i);
                Log item = new Log();
                item.id = obj.getInt("id");
                item.mode = logMode.getValue(obj.getInt("mode"));
                item.title = obj.getString("title");
                item.text = obj.getString("text");
                item.date = obj.getString("date");
                item.userCode = obj.getString("userCode");
                item.userPicture = obj.getString("userPicture");
                item.userName = obj.getString("userName");
                item.customerCode = obj.getString("customerCode");
                item.customerPicture = obj.getString("customerPicture");
                item.customerName = obj.getString("customerName");
                item.linkCode = obj.getString("linkCode");
                item.linkType = logLink.getValue(obj.getInt("linkType"));
                item.isSystem = obj.getBoolean("isSystem");

                list.add(item);
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Log kinds keyed by the server's integer code. Codes 0 to 14 and -1 to -5 are the only ones
     * listed, and any other code maps to other.
     */
    public enum logMode {
        other(0),
        incomingCall(1),
        outgoingCall(2),
        wasContacted(3),
        registerForm(4),
        formEdit(5),
        emailSend(6),
        faxSend(7),
        smsSend(8),
        smsReceive(9),
        factorBefore(10),
        factor(11),
        assignNewGroupCustomer(12),
        deleteGroupCustomer(13),
        faxReceive(14),
        ticketInsert(-1),
        voiceInboxSend(-2),
        voiceInboxReceive(-3),
        sale(-4),
        registerUserSupport(-5);

        /**
         * Filled once in the static block from values(), so each constant is found by its code.
         */
        private static final Map<Integer, logMode> _map = new HashMap<>();

        static {
            for (logMode value : values())
                _map.put(value.value, value);
        }

        final int value;

        logMode(final int newValue) {
            value = newValue;
        }

        /**
         * Falls back to other instead of returning null. For example, getValue(99) returns other.
         */
        public static logMode getValue(int value) {
            return _map.containsKey(value) ? _map.get(value) : other;
        }

        public int getValue() {
            return value;
        }

        /**
         * Related modes share one icon; for example, both call directions and sale/factor each map
         * to a single icon. other falls through to the default comment icon.
         */
        public static IIcon getIcon(logMode mode) {
            switch (mode) {
                case registerForm:
                case formEdit:
                    return CommunityMaterial.Icon.cmd_clipboard_text;
                case incomingCall:
                case outgoingCall:
                    return GoogleMaterial.Icon.gmd_call;
                case faxSend:
                case faxReceive:
                    return CommunityMaterial.Icon2.cmd_fax;
                case emailSend:
                    return GoogleMaterial.Icon.gmd_email;
                case smsSend:
                case smsReceive:
                    return GoogleMaterial.Icon.gmd_sms;
                case factor:
                case factorBefore:
                case sale:
                    return GoogleMaterial.Icon.gmd_attach_money;
                case assignNewGroupCustomer:
                    return CommunityMaterial.Icon.cmd_account_plus;
                case deleteGroupCustomer:
                    return CommunityMaterial.Icon.cmd_account_remove;
                case wasContacted:
                    return GoogleMaterial.Icon.gmd_bookmark;
                case voiceInboxReceive:
                case voiceInboxSend:
                    return CommunityMaterial.Icon3.cmd_voicemail;
                case ticketInsert:
                    return CommunityMaterial.Icon3.cmd_ticket_account;
                case registerUserSupport:
                    return GoogleMaterial.Icon.gmd_headset_mic;
                default:
                    return GoogleMaterial.Icon.gmd_comment;
            }
        }

        /**
         * Only eight modes have a label, and they are exactly the eight returned by getList. Every
         * other mode returns an empty string.
         */
        public static String getTitle(Context mContext, logMode mode) {
            switch (mode) {
                case incomingCall:
                    return mContext.getString(R.string.abc_incoming_call);
                case outgoingCall:
                    return mContext.getString(R.string.abc_outgoing_call);
                case emailSend:
                    return mContext.getString(R.string.abc_send_email);
                case faxSend:
                    return mContext.getString(R.string.abc_send_fax);
                case faxReceive:
                    return mContext.getString(R.string.abc_receive_fax);
                case smsSend:
                    return mContext.getString(R.string.abc_send_sms);
                case smsReceive:
                    return mContext.getString(R.string.abc_receive_sms);
                case other:
                    return mContext.getString(R.string.abc_note);
                default:
                    break;
            }
            return "";
        }

        /**
         * The modes a user may pick, in display order. A new list is built on each call, so the
         * caller may change it.
         */
        public static List<logMode> getList() {
            List<logMode> list = new LinkedList<>();
            list.add(other);
            list.add(incomingCall);
            list.add(outgoingCall);
            list.add(smsSend);
            list.add(smsReceive);
            list.add(faxSend);
            list.add(faxReceive);
            list.add(emailSend);
            return list;
        }
    }

    /**
     * Kinds of record a log entry can link to, keyed by the server's integer code.
     */
    public enum logLink {
        nothing(0),
        Form(1),
        ticket(2),
        Email(3),
        factor(4),
        customer(5),
        SMSrecive(6),
        SMSsend(7),
        Fax(8),
        CustomerGroup(9),
        voice(10),
        Sale(11);

        private static final Map<Integer, logLink> _map = new HashMap<>();

        static {
            for (logLink value : values())
                _map.put(value.value, value);
        }

        final int value;

        logLink(final int newValue) {
            value = newValue;
        }

        /**
         * Unknown codes fall back to nothing instead of null.
         */
        public static logLink getValue(int value) {
            return _map.containsKey(value) ? _map.get(value) : nothing;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only Form, factor and customer get a label. The empty string returned for every other
         * kind tells the list fragment to hide its link button.
         */
        public static String getLinkTitle(Activity mActivity, logLink linkMode) {
            String title;
            switch (linkMode) {
                case Form:
                    title = mActivity.getString(R.string.abc_view_form);
                    break;
                case factor:
                    title = mActivity.getString(R.string.abc_view_factor);
                    break;
                case customer:
                    title = mActivity.getString(R.string.abc_view_customer);
                    break;
                default:
                    title = "";
            }
            return title;
        }
    }
}
