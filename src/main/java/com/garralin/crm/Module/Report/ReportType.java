/*
 * Defines the four chart kinds a report can be drawn as, each tied to a string code. The enum maps
 * codes back to constants and gives each constant a localized name. It also offers a dialog that
 * lets the user pick one kind. A static map filled from values() at class load serves the lookup
 * by code. selectChartType fills the dialog rows through getName and sends the tapped constant to
 * the caller's listener.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum ReportType {

    line ("line"),
    column ("column"),
    bar ("bar"),
    pie ("pie");

    /**
     * Code-to-constant index used by getValue(String); filled once in the static block below.
     */
    private static final Map<String, ReportType> _map = new HashMap<String, ReportType>();

    static {
        if (_map.size() == 0) {
            for (ReportType mode : ReportType.values()) {
                _map.put(mode.value, mode);
            }
        }
    }

    final String value;

    ReportType(String value) {
        this.value = value;
    }

    /**
     * Lookup never returns null: an unknown code such as "area", or null, falls back to column.
     */
    public static ReportType getValue(String value) {
        return _map.containsKey(value) ? _map.get(value) : ReportType.column;
    }

    /**
     * Every constant has a case, so the empty-string return is reached by none of them.
     */
    public static String getName(Context mContext, ReportType reportType) {
        switch (reportType) {
            case line:
                return mContext.getString(R.string.abc_chart_line);
            case column:
                return mContext.getString(R.string.abc_chart_column);
            case bar:
                return mContext.getString(R.string.abc_chart_bar);
            case pie:
                return mContext.getString(R.string.abc_chart_pie);
        }
        return "";
    }

    /**
     * Returns the code that getValue(String) maps back to this constant.
     */
    public String getValue() {
        return value;
    }

    public interface onSelectChartTypeListener {
        void select(ReportType reportType);
    }

    /**
     * Shows a single-choice list of chart kinds; the listener is called only when a row is tapped,
     * not when the dialog is dismissed.
     */
    public static void selectChartType(final Activity activity, final onSelectChartTypeListener onSelectChartTypeListener) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView=(TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                }
                FontFace.instance.setFont(textView);
                return view;
            }
        };
        // This list fixes both the order of the rows and the index-to-constant mapping used on
        // click.
        final List<ReportType> types = new LinkedList<>();
        types.add(ReportType.line);
        types.add(ReportType.column);
        types.add(ReportType.bar);
        types.add(ReportType.pie);
        for (ReportType reportType : types) {
            arrayAdapter.add(ReportType.getName(activity, reportType));
        }
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, e.g. 3 for the fourth row, and maps to the
                // same index in types (pie).
                onSelectChartTypeListener.select(types.get(which));
            }
        });
        builderSingle.show();
    }
}
