// Small replacement for the MPAndroidChart library, which no registry here serves: a pie or ring chart
// that draws its data set's slices in order from the rotation angle, each sweeping its share of the total.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends View {

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private Description description = new Description();
    private PieData data;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Percent of the chart's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** Percent of the chart's radius; a half-clear ring from the hole out to it. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /** Degrees, clockwise from three o'clock, where the first slice starts. */
    public void setRotationAngle(float degrees) {
        rotationAngle = degrees;
    }

    /** Turning the chart by touch: kept only, this chart stands still. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** Entries here carry no label, so this changes nothing drawn. */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        textPaint.setColor(Color.DKGRAY);
        // A default Description here has empty text and draws nothing, unlike MPAndroidChart,
        // whose default description shows placeholder text. When text is set, it is centred at the
        // bottom here, while MPAndroidChart draws it at the bottom right.
        if (description != null && !description.text.isEmpty()) {
            canvas.drawText(description.text, cx, getHeight() - textPaint.descent(), textPaint);
        }
        // With no data this stub draws nothing, unlike MPAndroidChart, which shows its no-data
        // message.
        if (data == null) return;
        PieDataSet set = data.dataSet;
        float total = 0f;
        for (int i = 0; i < set.entries.size(); i++) total += set.entries.get(i).value;
        if (total <= 0f) return;

        float hole = drawHole ? radius * holeRadius / 100f : 0f;
        float middle = drawHole ? (radius + hole) / 2f : radius;
        slicePaint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
        slicePaint.setStrokeWidth(radius - hole);
        RectF oval = new RectF(cx - middle, cy - middle, cx + middle, cy + middle);
        float start = rotationAngle;
        for (int i = 0; i < set.entries.size(); i++) {
            float value = set.entries.get(i).value;
            float sweep = 360f * value / total;
            slicePaint.setColor(set.colors[i % set.colors.length]);
            canvas.drawArc(oval, start, sweep, !drawHole, slicePaint);
            if (set.drawValues) {
                double mid = Math.toRadians(start + sweep / 2f);
                float at = drawHole ? middle : radius * 0.6f;
                textPaint.setColor(Color.WHITE);
                canvas.drawText(usePercentValues
                                ? String.format("%.1f %%", 100f * value / total)
                                : String.valueOf(value),
                        cx + at * (float) Math.cos(mid), cy + at * (float) Math.sin(mid), textPaint);
            }
            start += sweep;
        }
        if (drawHole && transparentCircleRadius > holeRadius) {
            float outer = radius * transparentCircleRadius / 100f;
            slicePaint.setColor(0x64ffffff);
            slicePaint.setStrokeWidth(outer - hole);
            float ring = (outer + hole) / 2f;
            canvas.drawArc(new RectF(cx - ring, cy - ring, cx + ring, cy + ring), 0f, 360f, false, slicePaint);
        }
    }
}
