package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a single click event.
 */
public class ClickRecord implements Serializable {
    /**
     * The name of the clicked element.
     */
    private String element;

    /**
     * The timestamp of this click.
     */
     private Date timestamp;
    /**
     * The x coordinate of the click.
     */
     private long xCoordinate;
    /**
     * The y coordinate of the click.
     */
     private long yCoordinate;

    public String getElement() {
        return element;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public long getxCoordinate() {
        return xCoordinate;
    }

    public long getyCoordinate() {
        return yCoordinate;
    }

    public void setElement(String element) {
        this.element = element;
    }

    /**
     * The Date is kept as passed, so later changes to it by the caller show up in this record.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Coordinates default to 0 when never set, so a stored 0 cannot be told apart from a missing
     * value.
     */
    public void setxCoordinate(long xCoordinate) {
        this.xCoordinate = xCoordinate;
    }

    public void setyCoordinate(long yCoordinate) {
        this.yCoordinate = yCoordinate;
    }
}
