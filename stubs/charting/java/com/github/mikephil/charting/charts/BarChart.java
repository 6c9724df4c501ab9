/*
 * Stand-in for MPAndroidChart (stubs/, see README): a column chart. Each entry is a bar from 0 to its value in the
 * entry's colour, with the value at its end; several data sets share each x step side by side.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<BarDataSet> sets = mData.getDataSets();
        float band = mData.getBarWidth() * categoryScale();
        // This stub splits the bar width evenly between the data sets so they sit side by side on
        // their own. MPAndroidChart instead draws each set's bar centred on its x, so the bars
        // overlap unless groupBars is called.
        float width = band / sets.size();
        float zero = valuePixel(0f);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            Paint valuePaint = valuePaint(set);
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float from = categoryPixel(e.getX()) - band / 2 + s * width;
                float end = valuePixel(e.getY());
                bar.setColor(set.getColor(i));
                bar.setAlpha(isHighlighted(e) ? 160 : 255);
                String text = mValueFormatter.getFormattedValue(e.getY());
                if (!isHorizontal()) {
                    canvas.drawRect(new RectF(from, Math.min(zero, end), from + width, Math.max(zero, end)), bar);
                    valuePaint.setTextAlign(Paint.Align.CENTER);
                    float baseline = e.getY() >= 0 ? end - dp(3) : end + dp(3) - valuePaint.ascent();
                    canvas.drawText(text, from + width / 2, baseline, valuePaint);
                } else {
                    canvas.drawRect(new RectF(Math.min(zero, end), from, Math.max(zero, end), from + width), bar);
                    valuePaint.setTextAlign(e.getY() >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    float x = e.getY() >= 0 ? end + dp(3) : end - dp(3);
                    canvas.drawText(text, x, from + width / 2 + textHeight(valuePaint) / 2 - valuePaint.descent(), valuePaint);
                }
            }
        }
    }
}
