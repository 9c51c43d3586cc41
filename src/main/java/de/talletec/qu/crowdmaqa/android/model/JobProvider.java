package de.talletec.qu.crowdmaqa.android.model;

@SuppressWarnings("ALL")
public class JobProvider {
    private String id;
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " - " + id;
    }
}
