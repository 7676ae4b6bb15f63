// Small replacement for the MPAndroidChart library, which no registry here serves: the slices and their colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

    public final List<PieEntry> entries;
    public final String label;
    /**
     * Grey by default, unlike the library.
     */
    public int[] colors = {0xff808080};
    public boolean drawValues = true;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
