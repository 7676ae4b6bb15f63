// Small replacement for the MPAndroidChart library, which no registry here serves: one slice's value.
package com.github.mikephil.charting.data;

public class PieEntry {

    public final float value;

    public PieEntry(float value) {
        this.value = value;
    }
}
