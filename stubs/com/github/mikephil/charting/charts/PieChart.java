/*
 * Stand-in for MPAndroidChart's PieChart, which the registries here do not serve: only the
 * members WidgetProvider calls. getChartBitmap draws the background, each entry's slice in its
 * colour and proportion (clockwise from the top) around a white hole, and the centre text.
 * Entry labels, values, the legend and the description are not drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private String noDataText = "";
    private CharSequence centerText = "";
    private boolean drawCenterText;
    private float centerTextSizeDp = 12;

    public PieChart(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public void setNoDataText(String text) { noDataText = text; }

    public void setDrawEntryLabels(boolean enabled) { }

    /**
     * Ignored in this stub. In MPAndroidChart this setting turns highlighting a tapped slice on or
     * off.
     */
    public void setHighlightPerTapEnabled(boolean enabled) { }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setCenterText(CharSequence text) { centerText = text; }

    public void setCenterTextSize(float sizeDp) { centerTextSizeDp = sizeDp; }

    public void setData(PieData data) { this.data = data; }

    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        paint.setTextSize(centerTextSizeDp * getResources().getDisplayMetrics().density);
        if (data == null) {
            paint.setColor(Color.BLACK);
            canvas.drawText(noDataText, cx, cy, paint);
            return;
        }
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntry(i).getValue();
        float angle = 270;
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
            float sweep = 360 * set.getEntry(i).getValue() / total;
            paint.setColor(set.getColor(i));
            canvas.drawArc(box, angle, sweep, true, paint);
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius / 2, paint);
        if (drawCenterText) {
            paint.setColor(Color.BLACK);
            canvas.drawText(centerText.toString(), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
