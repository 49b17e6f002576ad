/* Stand-in for MPAndroidChart's Description: what PieChart.getDescription() returns. It is not drawn. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase { }
