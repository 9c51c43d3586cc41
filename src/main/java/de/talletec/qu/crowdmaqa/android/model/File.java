package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class File implements Serializable {

    public String urlHash;

    public File() {
    }
}
