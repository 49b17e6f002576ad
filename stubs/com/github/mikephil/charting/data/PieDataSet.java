/* Stand-in for MPAndroidChart's PieDataSet: the entries and their colours, in turn. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private List<Integer> colors = new ArrayList<>();

    /**
     * The label is ignored here, whereas MPAndroidChart keeps it as the set's label.
     */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public void setDrawValues(boolean enabled) { }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public int getEntryCount() { return entries.size(); }

    public PieEntry getEntry(int index) { return entries.get(index); }

    public int getColor(int index) { return colors.get(index % colors.size()); }
}
