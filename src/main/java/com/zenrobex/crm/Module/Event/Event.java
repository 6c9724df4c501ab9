/*
 * Models a calendar event fetched from and sent to a web service, plus the tags, owners, comments
 * and reminders attached to it. The static select, save and delete methods each build a WebService
 * request with an action code and parameters. They post it and route the outcome to a
 * caller-supplied callback. select hands the JSON "Data" array to setProperty, which builds one
 * Event per element and computes its display text relative to the requested date. Every type here
 * is Parcelable, so its Parcel constructor and writeToParcel must read and write the same fields
 * in the same order.
 */
package com.zenrobex.crm.Module.Event;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the Parcel payload and the Gson body sent by save, so public field names double
 * as the JSON keys the server receives.
 */
public class Event implements Parcelable {
    public String Subject;
    public String Create_date;
    public String Create_user;
    public String Date_start = "";
    public String Date_end;
    public String Time_start;
    public String Time_end;
    public String Time_start_str;
    public String Time_end_str;
    public String Priority_title;
    public String Color = "";
    public String Comment = "";
    public Boolean All_day = false;
    /**
     * These lists exist from construction, so the Parcel constructor can read into them and
     * setProperty can append to them without null checks.
     */
    public ArrayList<Event_tag> tag = new ArrayList<>();
    public ArrayList<Event_owner> owner = new ArrayList<>();
    public ArrayList<Event_commnet> commentig = new ArrayList<>();
    /**
     * Unboxed by writeToParcel, so it must be non-null before the event is parceled; setProperty
     * always sets it.
     */
    public Boolean editable;
    public String cus_name = "";
    public String form_name;
    public Integer Id = 0;
    public Integer Link = 0;
    public String Link_id;
    public Integer Priority = 0;
    /**
     * Reminder_id, Schedule_id and counter are also unboxed in writeToParcel and need values
     * before parceling.
     */
    public Integer Reminder_id;
    public Integer Schedule_id;
    public Integer counter;
    public ArrayList<Event_reminder> reminder = new ArrayList<>();
    /**
     * Not read from the server: setProperty composes it from dates, times and the requested date.
     */
    public String dateStr;
    public String Date_start_en;
    public String Date_end_en;

    public Event() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means inserting
     * it at the same position in both methods.
     */
    protected Event(Parcel in) {
        Id = in.readInt();
        Subject = in.readString();
        Link = in.readInt();
        Link_id = in.readString();
        Create_date = in.readString();
        Create_user = in.readString();
        Date_start = in.readString();
        Date_end = in.readString();
        Time_start = in.readString();
        Time_end = in.readString();
        Time_start_str = in.readString();
        Time_end_str = in.readString();
        Priority = in.readInt();
        Priority_title = in.readString();
        Reminder_id = in.readInt();
        Schedule_id = in.readInt();
        Comment = in.readString();
        // Booleans travel as ints, with 1 meaning true and anything else false.
        All_day = in.readInt() == 1;
        Color = in.readString();
        // Field initializers run before this body, so the typed lists are ready to be filled here.
        in.readTypedList(tag, Event_tag.CREATOR);
        in.readTypedList(owner, Event_owner.CREATOR);
        in.readTypedList(commentig, Event_commnet.CREATOR);
        editable = in.readInt() == 1;
        cus_name = in.readString();
        form_name = in.readString();
        counter = in.readInt();
        in.readTypedList(reminder, Event_reminder.CREATOR);
        Date_start_en = in.readString();
        Date_end_en = in.readString();
        dateStr = in.readString();
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Posts the requested date, sort value and customer code, and returns whatever post() returns.
     * A successful reply is converted to Event objects before callback.success fires; failures
     * only pass a message.
     */
    public static WebService select(Activity activity, String date, String sort, int custCode, selectFromServerCallback callback) {
        return WebService
                .newInstance(activity)
                .setAction("RVCRM_12_01")
                .setParam("date", date)
                .setParam("sort", sort)
                .setParam("custCode", custCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // The date argument is passed through so each event's dateStr is built
                            // against the same day the server was asked for.
                            List<Event> list = setProperty(activity, date, result.getJSONArray("Data"));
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
     * Serializes the whole event with Gson and sends it as one string parameter; the server reply
     * body is ignored and only success or error reaches the caller.
     */
    public static WebService save(Activity activity, Event event, ActionCallback callback) {
        Gson gson = new Gson();
        // Replaces the caller's comment list with an empty one, so comments are not sent and the
        // passed event loses them afterwards.
        event.commentig = new ArrayList<>();
        // Gson skips static fields such as CREATOR by default, so only the instance fields and
        // nested lists end up in the JSON.
        String j = gson.toJson(event);

        return WebService
                .newInstance(activity)
                .setAction("RVCRM_12_02")
                .setParam("event", j)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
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
     * Sends only the event id; the reply content is ignored just as in save.
     */
    public static WebService delete(Activity activity, int EventId, ActionCallback callback) {
        return WebService
                .newInstance(activity)
                .setAction("RVCRM_12_03")
                .setParam("eventId", EventId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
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
     * Turns each element of the server array into an Event. The activity is needed only to load
     * the date format strings from resources.
     */
    private static List<Event> setProperty(Activity activity, String date, JSONArray Data) throws JSONException {
        List<Event> list = new LinkedList<>();
        // Equivalent to i < length; an empty array yields an empty list without entering the loop.
        for (int i = 0; i <= Data.length() - 1; i++) {
            JSONObject jsonObject = Data.getJSONObject(i);
            Event event = new Event();

            // getInt, getString and getBoolean throw JSONException when a key is absent, so every
            // scalar key listed here is required in each element.
            event.Id = jsonObject.getInt("Id");
            event.Subject = jsonObject.getString("Subject");
            event.Link = jsonObject.getInt("Link");
            event.Link_id = jsonObject.getString("Link_id");
            event.Create_date = jsonObject.getString("Create_date");
            event.Create_user = jsonObject.getString("Create_user");
            event.Date_start = jsonObject.getString("Date_start");
            event.Date_end = jsonObject.getString("Date_end");
            event.Time_start = jsonObject.getString("Time_start");
            event.Time_end = jsonObject.getString("Time_end");
            event.Time_start_str = jsonObject.getString("Time_start_str");
            event.Time_end_str = jsonObject.getString("Time_end_str");
            event.Priority = jsonObject.getInt("Priority");
            event.Priority_title = jsonObject.getString("Priority_title");
            event.Reminder_id = jsonObject.getInt("Reminder_id");
            event.Schedule_id = jsonObject.getInt("Schedule_id");
            event.Comment = jsonObject.getString("Comment");
            event.All_day = jsonObject.getBoolean("All_day");
            event.Color = jsonObject.getString("Color");
            event.editable = jsonObject.getBoolean("editable");
            event.cus_name = jsonObject.getString("cus_name");
            event.form_name = jsonObject.getString("form_name");
            event.counter = jsonObject.getInt("counter");
            event.Date_start_en = jsonObject.getString("Date_start_en");
            event.Date_end_en = jsonObject.getString("Date_end_en");

            // isNull is true both for a missing key and for an explicit JSON null, so either
            // leaves the list empty instead of throwing.
            if (!jsonObject.isNull("tag")) {
                JSONArray Data_tag = jsonObject.getJSONArray("tag");
                for (int j = 0; j <= Data_tag.length() - 1; j++) {
                    JSONObject jsonObject_tag = Data_tag.getJSONObject(j);

                    Event_tag event_tag = new Event_tag();
                    event_tag.TagID = jsonObject_tag.getInt("TagID");
                    event_tag.TagName = jsonObject_tag.getString("TagName");

                    event.tag.add(event_tag);
                }
            }
            // Each owner element must carry id, user_code, username, event_id and mode, or the
            // whole parse fails.
            if (!jsonObject.isNull("owner")) {
                JSONArray Data_owner = jsonObject.getJSONArray("owner");
                for (int j = 0; j <= Data_owner.length() - 1; j++) {
                    JSONObject jsonObject_owner = Data_owner.getJSONObject(j);

                    Event_owner owner = new Event_owner();
                    owner.id = jsonObject_owner.getInt("id");
                    owner.user_code = jsonObject_owner.getString("user_code");
                    owner.username = jsonObject_owner.getString("username");
                    owner.event_id = jsonObject_owner.getInt("event_id");
                    owner.mode = jsonObject_owner.getBoolean("mode");
                    event.owner.add(owner);
                }
            }

            if (!jsonObject.isNull("commentig")) {
                JSONArray Data_commentig = jsonObject.getJSONArray("commentig");
                for (int j = 0; j <= Data_commentig.length() - 1; j++) {
                    JSONObject jsonObject_commentig = Data_commentig.getJSONObject(j);

                    Event_commnet event_commnet = new Event_commnet();
                    event_commnet.id = jsonObject_commentig.getInt("id");
                    event_commnet.Owner = jsonObject_commentig.getString("Owner");
                    event_commnet.event_id = jsonObject_commentig.getInt("event_id");
                    event_commnet.Commnet = jsonObject_commentig.getString("Commnet");
                    event_commnet.date_ = jsonObject_commentig.getString("date_");
                    event_commnet.time = jsonObject_commentig.getString("time");
                    event_commnet.image = jsonObject_commentig.getString("image");
                    event_commnet.name = jsonObject_commentig.getString("name");
                    event.commentig.add(event_commnet);
                }
            }

            // Reminder fields other than id are read as strings, even where the server may send
            // numbers, because getString converts them.
            if (!jsonObject.isNull("reminder")) {
                JSONArray Data_reminder = jsonObject.getJSONArray("reminder");
                for (int j = 0; j <= Data_reminder.length() - 1; j++) {
                    JSONObject jsonObject_reminder = Data_reminder.getJSONObject(j);

                    Event_reminder event_reminder = new Event_reminder();
                    event_reminder.id = jsonObject_reminder.getInt("id");
                    event_reminder.mode_show = jsonObject_reminder.getString("mode_show");
                    event_reminder.Time_mode = jsonObject_reminder.getString("Time_mode");
                    event_reminder.Time_count = jsonObject_reminder.getString("Time_count");
                    event_reminder.reminder_id = jsonObject_reminder.getString("reminder_id");

                    event.reminder.add(event_reminder);
                }
            }

            // Display text depends on whether the event starts/ends on the requested date
            if (event.All_day) {
                // All-day events ignore the requested date. Equal start and end dates show the
                // bare date, otherwise the range is filled into format 5.
                if (event.Date_start.equals(event.Date_end)) {
                    event.dateStr = event.Date_start;
                } else {
                    event.dateStr = String.format(activity.getString(R.string.abc_event_date_format_5), event.Date_start, event.Date_end);
                }
            } else {
                // Dates are compared as exact strings, so the requested date must use the same
                // text format as Date_start and Date_end. For example, if date equals Date_start
                // but Date_end differs, format 2 receives Time_start, Date_end and Time_end.
                if (date.equals(event.Date_start) && (date.equals(event.Date_end))) {
                    event.dateStr = String.format(activity.getString(R.string.abc_event_date_format_1), event.Time_start, event.Time_end);
                } else if (date.equals(event.Date_start) && (!date.equals(event.Date_end))) {
                    event.dateStr = String.format(activity.getString(R.string.abc_event_date_format_2), event.Time_start, event.Date_end, event.Time_end);
                } else if (!date.equals(event.Date_start) && (date.equals(event.Date_end))) {
                    // An event ending on the requested day but starting earlier shows only its end
                    // time.
                    event.dateStr = String.format(activity.getString(R.string.abc_event_date_format_3), event.Time_end);
                } else if (!date.equals(event.Date_start) && (!date.equals(event.Date_end))) {
                    // Covers the event spanning the requested day without starting or ending on
                    // it. Together with the three cases above it covers every combination, so
                    // dateStr is always set for timed events.
                    event.dateStr = String.format(activity.getString(R.string.abc_event_date_format_4), event.Date_start, event.Time_start, event.Date_end);
                }
            }

            // A LinkedList preserves the server's order, so callers see events in the same
            // sequence as the "Data" array.
            list.add(event);

        }
        return list;
    }

    /**
     * Holds one tag attached to an event; the Parcel order is TagID then TagName.
     */
    public static class Event_tag implements Parcelable {
        public int TagID;
        public String TagName;

        protected Event_tag(Parcel in) {
            TagID = in.readInt();
            TagName = in.readString();
        }

        public Event_tag() {

        }

        public static final Creator<Event_tag> CREATOR = new Creator<Event_tag>() {
            @Override
            public Event_tag createFromParcel(Parcel in) {
                return new Event_tag(in);
            }

            @Override
            public Event_tag[] newArray(int size) {
                return new Event_tag[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(TagID);
            dest.writeString(TagName);
        }
    }

    /**
     * Holds one user assigned to an event. writeToParcel unboxes id, event_id and mode, so all
     * three must be set before parceling.
     */
    public static class Event_owner implements Parcelable {
        public Integer id;
        public String user_code;
        public String username;
        public Integer event_id;
        public Boolean mode;

        protected Event_owner(Parcel in) {
            id = in.readInt();
            user_code = in.readString();
            username = in.readString();
            event_id = in.readInt();
            mode = in.readInt() == 1;
        }

        public Event_owner() {

        }

        public static final Creator<Event_owner> CREATOR = new Creator<Event_owner>() {
            @Override
            public Event_owner createFromParcel(Parcel in) {
                return new Event_owner(in);
            }

            @Override
            public Event_owner[] newArray(int size) {
                return new Event_owner[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(user_code);
            dest.writeString(username);
            dest.writeInt(event_id);
            // The mode flag is encoded as 1 or 0, which the Parcel constructor turns back into
            // true only for 1.
            dest.writeInt(mode ? 1 : 0);

        }
    }

    /**
     * Holds one comment on an event, with author, text, date, time, image and name, all parceled
     * as strings except the two ids.
     */
    public static class Event_commnet implements Parcelable {
        public Integer id;
        public String Owner;
        public Integer event_id;
        public String Commnet;
        public String date_;
        public String time;
        public String image;
        public String name;

        protected Event_commnet(Parcel in) {
            id = in.readInt();
            Owner = in.readString();
            event_id = in.readInt();
            Commnet = in.readString();
            date_ = in.readString();
            time = in.readString();
            image = in.readString();
            name = in.readString();
        }

        public Event_commnet() {

        }

        public static final Creator<Event_commnet> CREATOR = new Creator<Event_commnet>() {
            @Override
            public Event_commnet createFromParcel(Parcel in) {
                return new Event_commnet(in);
            }

            @Override
            public Event_commnet[] newArray(int size) {
                return new Event_commnet[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(Owner);
            dest.writeInt(event_id);
            dest.writeString(Commnet);
            dest.writeString(date_);
            dest.writeString(time);
            dest.writeString(image);
            dest.writeString(name);
        }
    }

    /**
     * Holds one reminder setting, with id as the only numeric field. The Parcel order is id,
     * mode_show, Time_mode, Time_count and reminder_id.
     */
    public static class Event_reminder implements Parcelable {
        public Integer id;
        public String mode_show;
        public String Time_mode;
        public String Time_count;
        public String reminder_id;

        public Event_reminder() {

        }

        protected Event_reminder(Parcel in) {
            id = in.readInt();
            mode_show = in.readString();
            Time_mode = in.readString();
            Time_count = in.readString();
            reminder_id = in.readString();
        }

        public static final Creator<Event_reminder> CREATOR = new Creator<Event_reminder>() {
            @Override
            public Event_reminder createFromParcel(Parcel in) {
                return new Event_reminder(in);
            }

            @Override
            public Event_reminder[] newArray(int size) {
                return new Event_reminder[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(mode_show);
            dest.writeString(Time_mode);
            dest.writeString(Time_count);
            dest.writeString(reminder_id);
        }
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel, which applies to every
     * type here.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the Parcel layout that the protected constructor reads
        // back. Nested lists use writeTypedList so each element's own writeToParcel is used.
        dest.writeInt(Id);
        dest.writeString(Subject);
        dest.writeInt(Link);
        dest.writeString(Link_id);
        dest.writeString(Create_date);
        dest.writeString(Create_user);
        dest.writeString(Date_start);
        dest.writeString(Date_end);
        dest.writeString(Time_start);
        dest.writeString(Time_end);
        dest.writeString(Time_start_str);
        dest.writeString(Time_end_str);
        dest.writeInt(Priority);
        dest.writeString(Priority_title);
        dest.writeInt(Reminder_id);
        dest.writeInt(Schedule_id);
        dest.writeString(Comment);
        // All_day is unboxed too, but setProperty and the field default both give it a value.
        dest.writeInt(All_day ? 1 : 0);
        dest.writeString(Color);
        dest.writeTypedList(tag);
        dest.writeTypedList(owner);
        dest.writeTypedList(commentig);
        dest.writeInt(editable ? 1 : 0);
        dest.writeString(cus_name);
        dest.writeString(form_name);
        dest.writeInt(counter);
        // The reminder list is written after counter and before the English date strings, which
        // matches the reading side.
        dest.writeTypedList(reminder);
        dest.writeString(Date_start_en);
        dest.writeString(Date_end_en);
        dest.writeString(dateStr);
    }

    /**
     * Receives either the parsed event list or an error message; for one request, select calls
     * exactly one of the two.
     */
    public interface selectFromServerCallback {
        void success(List<Event> list);

        void error(String message);
    }

    /**
     * Used by save and delete, which report only success or a message because they read nothing
     * from the reply.
     */
    public interface ActionCallback {
        void success();

        void error(String message);
    }
}
