/*
 * Describes one slider: a title, left and right labels, int bounds, a default value and whether to
 * show the value. Identity rests on the id alone. A public isInitiated flag, false by default, can
 * be read or set directly or through its accessors.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

public class Slider implements Serializable {

    private int defaultValue;

    /**
     * Both public fields can be changed without the setters. Altering id while the slider sits in
     * a HashSet or serves as a map key breaks later lookups there.
     */
    public long id;
    public boolean isInitiated = false;

    private String leftContent;
    /**
     * The setters store any int, with no check that minValue stays below maxValue or that
     * defaultValue lies between them.
     */
    private int maxValue;
    private int minValue;
    private String rightContent;
    private boolean showValue;
    private String title;

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Slider)) return false;
        Slider slider = (Slider)obj;
        return slider.id == id;
    }

    @Override
    public int hashCode() {
        // Uses the same 64-bit fold over id that keeps it consistent with equals; id 7 hashes to
        // 7.
        return (int) (id ^ (id >>> 32));
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public long getId() {
        return id;
    }

    public String getLeftContent() {
        return leftContent;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public String getRightContent() {
        return rightContent;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInitiated() {
        return isInitiated;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInitiated(boolean initiated) {
        isInitiated = initiated;
    }

    public void setLeftContent(String leftContent) {
        this.leftContent = leftContent;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setRightContent(String rightContent) {
        this.rightContent = rightContent;
    }

    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
