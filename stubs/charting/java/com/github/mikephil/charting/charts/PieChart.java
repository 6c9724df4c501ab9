/*
 * Stand-in for MPAndroidChart (stubs/, see README): a pie chart. Slices run clockwise from the top, each in its
 * entry's colour and sized by its share of the total, separated by the data set's slice space;
 * each slice shows its value and label. A highlighted slice moves out by the selection shift.
 * The legend lists the slices.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private Typeface mCenterTextTypeface;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Typeface of the text in the pie's centre (this chart has no centre text of its own).
     */
    public void setCenterTextTypeface(Typeface typeface) {
        mCenterTextTypeface = typeface;
        invalidate();
    }

    @Override
    protected void legendItems(List<Integer> colors, List<String> labels) {
        PieDataSet set = mData.getDataSet();
        List<PieEntry> entries = set.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            colors.add(set.getColor(i));
            labels.add(entries.get(i).getLabel());
        }
    }

    @Override
    protected void onDrawChart(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry e : entries) total += Math.abs(e.getValue());
        if (total == 0) return;

        float shift = dp(set.getSelectionShift());
        float radius = Math.min(area.width(), area.height()) / 2 - shift;
        if (radius <= 0) return;
        float cx = area.centerX();
        float cy = area.centerY();

        Paint slice = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint gap = new Paint(Paint.ANTI_ALIAS_FLAG);
        gap.setColor(Color.WHITE);
        gap.setStrokeWidth(dp(set.getSliceSpace()));
        Paint valuePaint = textPaint(set.getValueTypeface(), mData.getValueTextSize(), mData.getValueTextColor());
        valuePaint.setTextAlign(Paint.Align.CENTER);

        float angle = -90f;
        float[] starts = new float[entries.size()];
        float[] sweeps = new float[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = 360f * Math.abs(e.getValue()) / total;
            starts[i] = angle;
            sweeps[i] = sweep;
            double mid = Math.toRadians(angle + sweep / 2);
            float dx = isHighlighted(e) ? (float) Math.cos(mid) * shift : 0;
            float dy = isHighlighted(e) ? (float) Math.sin(mid) * shift : 0;
            slice.setColor(set.getColor(i));
            canvas.drawArc(new RectF(cx - radius + dx, cy - radius + dy, cx + radius + dx, cy + radius + dy), angle, sweep, true, slice);
            angle += sweep;
        }
        // The gaps between slices, drawn over the slice edges.
        if (set.getSliceSpace() > 0 && entries.size() > 1) {
            for (float start : starts) {
                double a = Math.toRadians(start);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * (radius + shift), cy + (float) Math.sin(a) * (radius + shift), gap);
            }
        }
        // Value and label in the middle of each slice.
        for (int i = 0; i < entries.size(); i++) {
            if (sweeps[i] == 0) continue;
            double mid = Math.toRadians(starts[i] + sweeps[i] / 2);
            float x = cx + (float) Math.cos(mid) * radius * 0.65f;
            float y = cy + (float) Math.sin(mid) * radius * 0.65f;
            canvas.drawText(mValueFormatter.getFormattedValue(entries.get(i).getValue()), x, y, valuePaint);
            String label = entries.get(i).getLabel();
            if (label != null && !label.isEmpty()) {
                canvas.drawText(label, x, y + textHeight(valuePaint), valuePaint);
            }
        }
    }
}
