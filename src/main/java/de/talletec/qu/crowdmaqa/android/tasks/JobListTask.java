/*
 * Loads a list of jobs off the main thread and merges it into a JobAdapter. The first parameter is
 * the request URL, and the second is a file-name prefix for a job cache kept in the activity's
 * private files. The background step either reads every cached file with that prefix or calls the
 * API, sending a recent device location when an auth token exists, and may write the fetched list
 * back to the cache. onPostExecute then reads the responseCode and offline flags set during that
 * step to redirect to a maintenance or update screen, or to add jobs whose ids are not yet listed.
 */
package de.talletec.qu.crowdmaqa.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.reflect.TypeToken;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.adapters.JobAdapter;
import de.talletec.qu.crowdmaqa.android.activities.MaintenanceActivity;
import de.talletec.qu.crowdmaqa.android.activities.UpdateMessageActivity;
import de.talletec.qu.crowdmaqa.android.model.Job;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.profile.JobListFragment;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.LastLocationUpdater;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class JobListTask extends AsyncTask<String, Void, List<Job>> {

    private JobAdapter adapter;
    /**
     * When true, fetched jobs go after those already in the adapter and the cache gets a new
     * numbered file; when false, the adapter list and the older cache files are cleared first.
     */
    private boolean append;
    /**
     * Reads the cache instead of the network; nothing is written back to the cache in that case.
     */
    private boolean fromCache;
    private Fragment fragment;
    /**
     * Only the value 1 has an effect: it copies the result into GlobalState.latestJobs.
     */
    private int updateMode;

    /**
     * Writes a non-empty network result to the cache.
     */
    private boolean persist;
    /**
     * On an IOException, falls back to the cached jobs instead of returning null.
     */
    private boolean useCacheOnError;

    /**
     * Set when the request failed with an IOException; onPostExecute then shows the
     * load-from-cache toast.
     */
    private boolean offline;

    /**
     * HTTP status taken from a ResponseException, or -1; 503 and 410 trigger redirects in
     * onPostExecute.
     */
    private int responseCode;

    public JobListTask(JobAdapter adapter, boolean append, boolean fromCache, boolean persist, boolean useCacheOnError, int updateMode, Fragment fragment) {
        this.adapter = adapter;
        this.append = append;
        this.fromCache = fromCache;
        this.fragment = fragment;

        this.persist = persist;
        this.useCacheOnError = useCacheOnError;

        this.updateMode = updateMode;
    }

    @SuppressWarnings("unchecked")
    private List<Job> fetchJobs(String... params) {
        // Reset on each fetch so onPostExecute reacts only to this run's failure.
        responseCode = -1;
        offline = false;

        List<Job> result = null;
        if (fromCache) {
            result = loadCachedJobs(params[1]);
        } else {
            // The network path clears the adapter's loadingMore flag, while loadCachedJobs sets
            // it.
            adapter.loadingMore = false;

            String authToken = AuthTokens.getToken();
            try {
                // Without a token the plain job fetch is used and no location is sent.
                if (authToken == null) {
                    result = ApiClient.fetchJobs(params[0]);
                } else {
                    // check if gps was updated within last 10 minutes
                    // otherwise check for last network location
                    // otherwise check for last passive location
                    long referenceTime = System.currentTimeMillis();
                    // Example: with a GPS fix 12 minutes old and a network fix 3 minutes old, the
                    // network location is sent.
                    if (LastLocationUpdater.lastLocationTimes.get(LocationManager.GPS_PROVIDER) > referenceTime - 600000L) {
                        result = ApiClient.fetchJsonListWithLocation(params[0], ApiClient.HttpMethod.GET, authToken, LastLocationUpdater.lastLocations.get(LocationManager.GPS_PROVIDER), Job[].class);
                    } else if (LastLocationUpdater.lastLocationTimes.get(LocationManager.NETWORK_PROVIDER) > referenceTime - 600000L) {
                        result = ApiClient.fetchJsonListWithLocation(params[0], ApiClient.HttpMethod.GET, authToken, LastLocationUpdater.lastLocations.get(LocationManager.NETWORK_PROVIDER), Job[].class);
                    } else if (LastLocationUpdater.lastLocationTimes.get(LocationManager.PASSIVE_PROVIDER) > referenceTime - 600000L) {
                        result = ApiClient.fetchJsonListWithLocation(params[0], ApiClient.HttpMethod.GET, authToken, LastLocationUpdater.lastLocations.get(LocationManager.PASSIVE_PROVIDER), Job[].class);
                    } else {
                        // location is too old or not set at all...
                        result = ApiClient.fetchJsonList(params[0], ApiClient.HttpMethod.GET, authToken, Job[].class);
                    }
                }
            } catch (IOException e) {
                offline = true;
                // Returns early, so jobs loaded from the cache are never written back to it.
                return useCacheOnError ? loadCachedJobs(params[1]) : null;
            } catch (ResponseException e) {
                // result stays null here; the status code alone decides what onPostExecute does.
                responseCode = e.statusCode;
            } catch (Exception e) {
                result = null;
            }
            if (result != null) {
                if (persist) {
                    String prefix = params[1];
                    try {
                        // store it in a file
                        if (result.size() != 0) {
                            FragmentActivity context = fragment.getActivity();
                            // File suffix; it stays 0 when not appending, so a replaced cache is
                            // always the prefix followed by 0.
                            int i = 0;

                            // create an incremental number based on existing files with the same prefix
                            if (append) {
                                ArrayList<String> files = new ArrayList<String>();
                                String[] allFiles = fragment.getActivity().fileList();
                                if (allFiles != null) {
                                    for (String file : allFiles) {
                                        if (file.contains(prefix)) {
                                            files.add(file);
                                        }
                                    }
                                }
                                // order by the numeric suffix: shorter names carry smaller numbers
                                Collections.sort(files, new Comparator<String>() {
                                    @Override
                                    public int compare(String first, String second) {
                                        // Example: jobs0, jobs10 and jobs2 sort to jobs0, jobs2,
                                        // jobs10, whereas plain string order would put jobs10
                                        // before jobs2.
                                        return first.length() != second.length() ? first.length() - second.length() : first.compareTo(second);
                                    }
                                });
                                if (files.size() > 0) {
                                    String lastFile = files.get(files.size() - 1);
                                    lastFile = lastFile.replace(prefix, "");
                                    // Removing the prefix leaves the numeric suffix; with jobs10
                                    // last, i becomes 11 and the new file is jobs11. A non-numeric
                                    // remainder throws into the outer catch and nothing is
                                    // written.
                                    i = Integer.parseInt(lastFile);
                                    i++;
                                }
                            } else {
                                // Without append the old files go first, so the cache then holds
                                // only this result.
                                deleteCachedFiles(prefix);
                            }

                            // MODE_PRIVATE overwrites a file of the same name; try-with-resources
                            // closes the writer and stream even if serialization throws.
                            try (FileOutputStream fos = context.openFileOutput(prefix + i, Context.MODE_PRIVATE);
                                 OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8")) {
                                GlobalState.gson.toJson(result, out);

                                out.flush();
                            }
                        }
                    } catch (Exception e) {
                        // silently fail...
                    }
                }
            }
        }
        return result;
    }

    /**
     * Removes every private file whose name contains the prefix; does nothing if the fragment has
     * no activity.
     */
    private void deleteCachedFiles(String prefix) {
        String[] allFiles = null;
        if (fragment.getActivity() != null) {
            allFiles = fragment.getActivity().fileList();
            if (allFiles != null) {
                for (String file : allFiles) {
                    if (file.contains(prefix)) {
                        fragment.getActivity().deleteFile(file);
                    }
                }
            }
        }
    }

    /**
     * Concatenates the jobs from every file whose name contains the prefix, in the order fileList
     * returns them. It returns an empty list when no file matches and null on any read or parse
     * error.
     */
    private List<Job> loadCachedJobs(String prefix) {
        try {
            adapter.loadingMore = true;
            ArrayList<String> files = new ArrayList<String>();

            String[] allFiles = fragment.getActivity().fileList();
            if (allFiles != null) {
                for (String file : allFiles) {
                    if (file.contains(prefix)) {
                        files.add(file);
                    }
                }
            }
            List<Job> result = new ArrayList<Job>();
            for (String file : files) {
                try (FileInputStream fis = fragment.getActivity().openFileInput(file);
                     InputStreamReader in = new InputStreamReader(fis)) {
                    // TypeToken keeps the generic element type so Gson builds Job objects rather
                    // than maps.
                    Type type = new TypeToken<ArrayList<Job>>() {
                    }.getType();
                    List<Job> temp = GlobalState.gson.fromJson(in, type);
                    if (temp != null) result.addAll(temp);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected List<Job> doInBackground(String... params) {
        return fetchJobs(params);
    }

    @Override
    protected void onPostExecute(List<Job> result) {
        // Maintenance and outdated-client responses replace the screen and finish the activity, so
        // neither the list update nor finishRefresh runs.
        if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            // maintenance mode
            Intent goToMaintenance = new Intent(fragment.getActivity(), MaintenanceActivity.class);
            fragment.getActivity().startActivity(goToMaintenance);
            fragment.getActivity().finish();
        } else if (responseCode == HttpURLConnection.HTTP_GONE) {
            // outdated client
            Intent goToUpdateMessage = new Intent(fragment.getActivity(), UpdateMessageActivity.class);
            fragment.getActivity().startActivity(goToUpdateMessage);
            fragment.getActivity().finish();
        } else {
            if (result != null) {
                // After this clear, the duplicate check below only guards against repeats within
                // the result itself.
                if (!append) {
                    adapter.jobs.clear();
                    adapter.notifyDataSetChanged();
                }
                // update mode 1 keeps a copy of the fetched jobs in the global state
                if (updateMode == 1) {
                    if (fragment != null && fragment.getActivity() != null) {
                        // An existing list is refilled in place, so code holding that reference
                        // sees the new jobs.
                        if (GlobalState.latestJobs != null) {
                            GlobalState.latestJobs.clear();
                            GlobalState.latestJobs.addAll(result);
                        } else {
                            GlobalState.latestJobs = new ArrayList<Job>(result);
                        }
                    }
                }
                // only add new jobs to the adapter and ignore duplicates
                for (Job job : result) {
                    boolean containsJob = false;
                    for (Job containedJob : adapter.jobs) {
                        // Example: the adapter holds ids 1 and 2 and the result holds 2 and 3;
                        // only job 3 is appended and announced at position 2.
                        if (containedJob.getId() == job.getId()) {
                            containsJob = true;
                            break;
                        }
                    }
                    if (!containsJob) {
                        // add it only if not already present to keep the list free of duplicates
                        adapter.jobs.add(job);
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    }
                }
            }

            if (fragment != null) {
                // finishRefresh also runs when result is null, so the refresh ends after every
                // outcome other than a redirect.
                if (offline) {
                    ((JobListFragment) fragment).showLoadFromCacheToast();
                }
                ((JobListFragment) fragment).finishRefresh();
            }
        }
    }
}
