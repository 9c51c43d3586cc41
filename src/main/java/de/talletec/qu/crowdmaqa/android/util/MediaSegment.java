/*
 * Mutable pair of an int type code and a string value.
 */
package de.talletec.qu.crowdmaqa.android.util;

public final class MediaSegment {

    public MediaSegment(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int type;
    public String value;
}
