/*
 * Stand-in for MPAndroidChart (stubs/, see README): base of the line and bar charts. Draws the grid background,
 * the value axes (left and right labels, horizontal grid lines) and the x axis labels (below),
 * and maps entries to pixels for the subclass: x runs along the category axis, y along the value
 * axis, whose range always includes 0 and is rounded out to whole label steps. A horizontal
 * chart swaps the two: categories run down the left side, values along the bottom.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected int mGridBackgroundColor = Color.rgb(240, 240, 240);

    /** Set by onDrawChart for the subclass: the plot rectangle and the data ranges it shows. */
    protected RectF mContent = new RectF();
    protected float mXMin, mXMax, mYMin, mYMax;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
        invalidate();
    }

    /** True for charts whose categories run vertically. */
    protected boolean isHorizontal() {
        return false;
    }

    /** Extra room around the first and last x, in x units (half a bar for bar charts). */
    protected float xPadding() {
        return 0f;
    }

    /** Pixel along the category axis. */
    protected float categoryPixel(float x) {
        float f = mXMax == mXMin ? 0.5f : (x - mXMin) / (mXMax - mXMin);
        return isHorizontal() ? mContent.top + f * mContent.height() : mContent.left + f * mContent.width();
    }

    /** Pixel along the value axis. */
    protected float valuePixel(float y) {
        float f = (y - mYMin) / (mYMax - mYMin);
        return isHorizontal() ? mContent.left + f * mContent.width() : mContent.bottom - f * mContent.height();
    }

    /** Pixels per x unit along the category axis. */
    protected float categoryScale() {
        float length = isHorizontal() ? mContent.height() : mContent.width();
        return mXMax == mXMin ? length : length / (mXMax - mXMin);
    }

    @Override
    protected void onDrawChart(Canvas canvas, RectF area) {
        float[] r = mData.getRanges();
        float xDataMin = r[0], xDataMax = r[1];
        mXMin = xDataMin - xPadding();
        mXMax = xDataMax + xPadding();

        // Value range from 0 (or the lowest value) to the highest, in whole label steps.
        float yMin = Math.min(0f, r[2]);
        float yMax = Math.max(0f, r[3]);
        if (yMax == yMin) yMax = yMin + 1f;
        float step = niceStep((yMax - yMin) / (mAxisLeft.getLabelCount() - 1));
        mYMin = (float) (Math.floor(yMin / step) * step);
        mYMax = (float) (Math.ceil(yMax / step) * step);
        List<Float> yTicks = new ArrayList<>();
        for (float v = mYMin; v <= mYMax + step / 2; v += step) yTicks.add(v);

        List<Float> xTicks = new ArrayList<>();
        if (mXAxis.isForceLabelsEnabled()) {
            int n = mXAxis.getLabelCount();
            for (int i = 0; i < n; i++) xTicks.add(xDataMin + i * (xDataMax - xDataMin) / (n - 1));
        } else {
            float xStep = Math.max(mXAxis.getGranularity(), niceStep((xDataMax - xDataMin) / Math.max(1, mXAxis.getLabelCount() - 1)));
            for (float v = (float) Math.ceil(xDataMin / xStep) * xStep; v <= xDataMax + xStep / 2; v += xStep) xTicks.add(v);
        }

        Paint leftPaint = textPaint(mAxisLeft.getTypeface(), mAxisLeft.getTextSize(), Color.DKGRAY);
        Paint rightPaint = textPaint(mAxisRight.getTypeface(), mAxisRight.getTextSize(), Color.DKGRAY);
        Paint xPaint = textPaint(mXAxis.getTypeface(), mXAxis.getTextSize(), Color.DKGRAY);
        String[] yLabels = new String[yTicks.size()];
        for (int i = 0; i < yLabels.length; i++) yLabels[i] = mAxisLeft.getValueFormatter().getFormattedValue(yTicks.get(i));
        String[] yLabelsRight = new String[yTicks.size()];
        for (int i = 0; i < yLabelsRight.length; i++) yLabelsRight[i] = mAxisRight.getValueFormatter().getFormattedValue(yTicks.get(i));
        String[] xLabels = new String[xTicks.size()];
        for (int i = 0; i < xLabels.length; i++) xLabels[i] = mXAxis.getValueFormatter().getFormattedValue(xTicks.get(i));

        float gap = dp(4);
        if (!isHorizontal()) {
            float left = mAxisLeft.isEnabled() ? maxWidth(yLabels, leftPaint) + gap : 0;
            float right = mAxisRight.isEnabled() ? maxWidth(yLabelsRight, rightPaint) + gap : 0;
            float bottom = mXAxis.isEnabled() ? textHeight(xPaint) + gap : 0;
            float top = textHeight(leftPaint) / 2;
            mContent.set(area.left + left, area.top + top, area.right - right, area.bottom - bottom);
        } else {
            float left = mXAxis.isEnabled() ? maxWidth(xLabels, xPaint) + gap : 0;
            float top = mAxisLeft.isEnabled() ? textHeight(leftPaint) + gap : 0;
            float bottom = mAxisRight.isEnabled() ? textHeight(rightPaint) + gap : 0;
            mContent.set(area.left + left, area.top + top, area.right - dp(8), area.bottom - bottom);
        }
        if (mContent.width() <= 0 || mContent.height() <= 0) return;

        Paint grid = new Paint();
        grid.setColor(mGridBackgroundColor);
        canvas.drawRect(mContent, grid);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.LTGRAY);
        line.setStrokeWidth(dp(0.7f));

        // Value axis: grid lines and labels (left axis on the left / top, right axis on the right / bottom).
        for (int i = 0; i < yTicks.size(); i++) {
            float p = valuePixel(yTicks.get(i));
            if (!isHorizontal()) {
                if (mAxisLeft.isDrawGridLinesEnabled()) canvas.drawLine(mContent.left, p, mContent.right, p, line);
                float baseline = p + textHeight(leftPaint) / 2 - leftPaint.descent();
                if (mAxisLeft.isEnabled()) {
                    leftPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(yLabels[i], mContent.left - gap, baseline, leftPaint);
                }
                if (mAxisRight.isEnabled()) {
                    rightPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(yLabelsRight[i], mContent.right + gap, baseline, rightPaint);
                }
            } else {
                if (mAxisLeft.isDrawGridLinesEnabled()) canvas.drawLine(p, mContent.top, p, mContent.bottom, line);
                if (mAxisLeft.isEnabled()) {
                    leftPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(yLabels[i], p, mContent.top - gap - leftPaint.descent(), leftPaint);
                }
                if (mAxisRight.isEnabled()) {
                    rightPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(yLabelsRight[i], p, mContent.bottom + gap - rightPaint.ascent(), rightPaint);
                }
            }
        }

        // Category axis: labels, every k-th one when they would overlap.
        if (mXAxis.isEnabled() && xLabels.length > 0) {
            float room = isHorizontal() ? mContent.height() : mContent.width();
            float each = isHorizontal() ? textHeight(xPaint) : maxWidth(xLabels, xPaint) + gap;
            int skip = Math.max(1, (int) Math.ceil(each * xLabels.length / room));
            for (int i = 0; i < xLabels.length; i += skip) {
                float p = categoryPixel(xTicks.get(i));
                if (!isHorizontal()) {
                    if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(p, mContent.top, p, mContent.bottom, line);
                    float w = xPaint.measureText(xLabels[i]);
                    float x = p - w / 2;
                    if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                        x = Math.max(area.left, Math.min(x, area.right - w));
                    }
                    canvas.drawText(xLabels[i], x, mContent.bottom + gap - xPaint.ascent(), xPaint);
                } else {
                    if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(mContent.left, p, mContent.right, p, line);
                    xPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(xLabels[i], mContent.left - gap, p + textHeight(xPaint) / 2 - xPaint.descent(), xPaint);
                }
            }
        }

        // The zero line.
        Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
        axis.setColor(Color.GRAY);
        axis.setStrokeWidth(dp(1));
        float zero = valuePixel(0f);
        if (!isHorizontal()) canvas.drawLine(mContent.left, zero, mContent.right, zero, axis);
        else canvas.drawLine(zero, mContent.top, zero, mContent.bottom, axis);

        drawData(canvas);
    }

    /** Draws the entries, using categoryPixel / valuePixel. */
    protected abstract void drawData(Canvas canvas);

    protected Paint valuePaint(DataSet<? extends Entry> set) {
        return textPaint(set.getValueTypeface(), mData.getValueTextSize(), mData.getValueTextColor());
    }

    private static float maxWidth(String[] labels, Paint paint) {
        float w = 0;
        for (String s : labels) w = Math.max(w, paint.measureText(s));
        return w;
    }

    /** 1, 2 or 5 times a power of ten, at least raw. */
    private static float niceStep(float raw) {
        if (raw <= 0) return 1f;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }
}
