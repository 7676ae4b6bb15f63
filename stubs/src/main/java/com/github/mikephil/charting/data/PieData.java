// Small replacement for the MPAndroidChart library, which no registry here serves: what a PieChart draws.
package com.github.mikephil.charting.data;

public class PieData {

    public final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }
}
