package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class Name implements Serializable {

    private String name;

    public Name() {
    }

    public void setName(String name) {
        this.name = name;
    }
}
