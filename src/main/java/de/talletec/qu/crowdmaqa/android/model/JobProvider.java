/*
 * Holds a provider's id and name, and only the name has a getter. toString joins them, so name "A"
 * with id "7" prints "A - 7".
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class JobProvider implements Serializable {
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
