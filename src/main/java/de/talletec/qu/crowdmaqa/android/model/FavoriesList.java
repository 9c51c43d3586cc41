/*
 * Wraps a list of favorite job ids as strings, null until it is assigned.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class FavoriesList {
    ArrayList<String> favoriteJobs = null;
}
