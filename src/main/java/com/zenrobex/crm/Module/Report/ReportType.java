/*
 * Names the four chart types a report can be drawn as, maps their stored string values back to
 * constants, and gives localized labels for them. selectChartType shows those labels in a dialog
 * list and hands the tapped type to a listener.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum ReportType {
    line("line"),
    column("column"),
    bar("bar"),
    pie("pie");

    /**
     * Filled once in the static block from each constant's value, giving lookup by string.
     */
    private static final Map<String, ReportType> _map = new HashMap<>();

    static {
        for (ReportType mode : ReportType.values()) {
            _map.put(mode.value, mode);
        }
    }

    final String value;

    ReportType(String value) {
        this.value = value;
    }

    public static ReportType getValue(String s) {
        // Any string not in the map, including null, falls back to column; for example "area"
        // yields column.
        return _map.containsKey(s) ? _map.get(s) : column;
    }

    public static String getName(Context context, ReportType type) {
        switch (type) {
            case line:
                return context.getString(R.string.abc_chart_line);
            case column:
                return context.getString(R.string.abc_chart_column);
            case bar:
                return context.getString(R.string.abc_chart_bar);
            case pie:
                return context.getString(R.string.abc_chart_pie);
        }
        // Reached only when no case matched.
        return "";
    }

    public String getValue() {
        return value;
    }

    public static void selectChartType(Activity activity, onSelectChartTypeListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // Each row is restyled on every getView call: black 15dp text, locale text direction and
        // the app font.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                FontFace.instance.setFont(textView);
                return view;
            }
        };
        // The dialog lists the types in this order, and the tapped position indexes the same list,
        // so position 3 selects pie.
        List<ReportType> reportTypes = new LinkedList<>();
        reportTypes.add(line);
        reportTypes.add(column);
        reportTypes.add(bar);
        reportTypes.add(pie);
        for (ReportType reportType : reportTypes) {
            arrayAdapter.add(getName(activity, reportType));
        }
        alertDialog.setAdapter(arrayAdapter, (dialog, position) -> listener.select(reportTypes.get(position)));
        alertDialog.show();

    }

    public interface onSelectChartTypeListener {
        public void select(ReportType reportType);
    }
}
