/*
 * Stand-in for MPAndroidChart (stubs/, see README): base of the chart views. A plain View that holds the data,
 * description and legend and draws them in onDraw: the legend (a colour box and label per data
 * set, or per slice for a pie) at the bottom-left, the description at the bottom-right, and the
 * chart itself, drawn by the subclass, in the space above. Animation calls just redraw.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected Entry[] mHighlighted;
    /** Formats the values drawn on the entries. */
    protected final ValueFormatter mValueFormatter = new ValueFormatter();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(Description description) {
        mDescription = description == null ? new Description() : description;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Marks these entries as highlighted; null clears the highlight.
     */
    public void highlightValues(Entry[] entries) {
        mHighlighted = entries;
        invalidate();
    }

    protected boolean isHighlighted(Entry entry) {
        if (mHighlighted == null) return false;
        for (Entry e : mHighlighted) {
            if (e == entry) return true;
        }
        return false;
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    /**
     * The chart as currently drawn, on its background (white when it has none).
     */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(4), getPaddingTop() + dp(4),
                getWidth() - getPaddingRight() - dp(4), getHeight() - getPaddingBottom() - dp(4));

        float bottom = area.bottom;
        Paint legendPaint = textPaint(mLegend.getTypeface(), mLegend.getTextSize(), Color.BLACK);
        Paint descriptionPaint = textPaint(mDescription.getTypeface(), mDescription.getTextSize(), Color.BLACK);
        float rowHeight = 0;
        if (mLegend.isEnabled()) rowHeight = Math.max(rowHeight, textHeight(legendPaint));
        if (mDescription.isEnabled() && !mDescription.getText().isEmpty())
            rowHeight = Math.max(rowHeight, textHeight(descriptionPaint));
        if (rowHeight > 0) {
            float baseline = bottom - legendPaint.descent();
            if (mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
                descriptionPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(mDescription.getText(), area.right, baseline, descriptionPaint);
            }
            if (mLegend.isEnabled()) {
                drawLegend(canvas, area.left, bottom - rowHeight, rowHeight, legendPaint);
            }
            bottom -= rowHeight + dp(6);
        }
        onDrawChart(canvas, new RectF(area.left, area.top, area.right, bottom));
    }

    private void drawLegend(Canvas canvas, float left, float top, float height, Paint paint) {
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        legendItems(colors, labels);
        Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        float size = dp(8);
        float x = left;
        float baseline = top + height - paint.descent();
        for (int i = 0; i < labels.size(); i++) {
            box.setColor(colors.get(i));
            float boxTop = top + (height - size) / 2;
            canvas.drawRect(x, boxTop, x + size, boxTop + size, box);
            x += size + dp(4);
            String label = labels.get(i) == null ? "" : labels.get(i);
            canvas.drawText(label, x, baseline, paint);
            x += paint.measureText(label) + dp(10);
        }
    }

    /**
     * One legend item per data set, in the set's first colour.
     */
    protected void legendItems(List<Integer> colors, List<String> labels) {
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            colors.add(set.getColor(0));
            labels.add(set.getLabel());
        }
    }

    /**
     * Draws the chart itself inside area.
     */
    protected abstract void onDrawChart(Canvas canvas, RectF area);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected Paint textPaint(Typeface typeface, float sizeDp, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        return paint;
    }

    protected static float textHeight(Paint paint) {
        return paint.descent() - paint.ascent();
    }
}
