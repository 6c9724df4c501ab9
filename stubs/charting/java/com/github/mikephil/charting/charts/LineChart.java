/*
 * Stand-in for MPAndroidChart (stubs/, see README): a line chart. Each data set is drawn as a line through its
 * points (in the set's first colour), a dot on each point (in the point's colour) and the value
 * above it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(1.5f));
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getEntries();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = categoryPixel(entries.get(i).getX());
                float y = valuePixel(entries.get(i).getY());
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            line.setColor(set.getColor(0));
            canvas.drawPath(path, line);

            Paint valuePaint = valuePaint(set);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = categoryPixel(e.getX());
                float y = valuePixel(e.getY());
                dot.setColor(set.getColor(i));
                canvas.drawCircle(x, y, dp(isHighlighted(e) ? 5 : 3.5f), dot);
                canvas.drawText(mValueFormatter.getFormattedValue(e.getY()), x, y - dp(6), valuePaint);
            }
        }
    }
}
