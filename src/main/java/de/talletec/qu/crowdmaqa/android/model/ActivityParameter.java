package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class ActivityParameter implements Serializable {

    private String name;
    private String value;

    public ActivityParameter() {
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
