// Small replacement for the MPAndroidChart library, which no registry here serves: the chart's description text.
package com.github.mikephil.charting.components;

public class Description {

    /**
     * Empty here; the library defaults to "Description Label".
     */
    public String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
