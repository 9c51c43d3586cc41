/*
 * Pairs a slider identifier with a chosen int value. equals and hashCode look at the identifier
 * only, so a HashSet keeps at most one entry per slider, whatever its value.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

public class SliderValue  implements Serializable {
    private long identifier;
    private int value;

    /**
     * Leaves identifier and value at 0 until the setters fill them.
     */
    public SliderValue() {
    }

    public SliderValue(long id, int value) {
        this.identifier = id;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof SliderValue)) return false;
        SliderValue slider = (SliderValue)o;
        return slider.getIdentifier() == identifier;
    }

    @Override
    public int hashCode() {
        return (int) (identifier ^ (identifier >>> 32));
    }

    public long getIdentifier() {
        return identifier;
    }

    public int getValue() {

        return value;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
