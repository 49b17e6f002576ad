/* Stand-in for MPAndroidChart's PieData: holds the chart's one data set. */
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) { this.dataSet = dataSet; }

    public void setHighlightEnabled(boolean enabled) { }

    public PieDataSet getDataSet() { return dataSet; }
}
