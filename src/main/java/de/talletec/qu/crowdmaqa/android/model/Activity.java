package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class Activity implements Serializable {

    public Activity() {
    }
}
