/* Stand-in for MPAndroidChart's Legend: what PieChart.getLegend() returns. It is not drawn. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase { }
