package de.talletec.qu.crowdmaqa.android.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.adapters.JobAdapter;
import de.talletec.qu.crowdmaqa.android.adapters.LoadMoreListener;
import de.talletec.qu.crowdmaqa.android.model.Job;
import de.talletec.qu.crowdmaqa.android.tasks.JobListTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/* one job list tab of MainListActivity, argument TYPE: 0 latest, 1 favourites, 2 top paid, 3 most wanted */
public class JobListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String[] LISTS = {"latest", "favorites", "toppaid", "mostwanted"};

    public JobAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    private int type;
    /* the query shown instead of the tab's list, null for the list itself */
    private String search;

    private String jobsUrl(int offset) {
        String url = "https://api.taskapp.example/v1/jobs?list=" + LISTS[type] + "&offset=" + offset + "&limit=20";
        if (search != null) {
            try {
                url += "&search=" + URLEncoder.encode(search, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always there
            }
        }
        return url;
    }

    /* cache files "jobs_<list>_<n>"; no prefix contains another one */
    private String cachePrefix() {
        return "jobs_" + LISTS[type] + "_";
    }

    /* the tab's own list is kept in the cache; search results are not */
    private void loadJobs(boolean append) {
        boolean tabList = search == null;
        int updateMode = tabList && !append && type == 0 ? 1 : 0;
        new JobListTask(adapter, append, false, tabList, tabList, updateMode, this)
                .execute(jobsUrl(append ? adapter.jobs.size() : 0), cachePrefix());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new JobListTask(adapter, false, true, false, false, type == 0 ? 1 : 0, this).execute(jobsUrl(0), cachePrefix());
        loadJobs(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        type = getArguments().getInt("TYPE");
        View rootView = inflater.inflate(R.layout.fragment_job_list, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new JobAdapter(getActivity(), recyclerView, new ArrayList<Job>());
        recyclerView.setAdapter(adapter);
        adapter.loadMoreListener = new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadJobs(true);
            }
        };
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.SwipeRefreshColor);
        return rootView;
    }

    /* pulling down reloads the tab's own list, leaving a search */
    @Override
    public void onRefresh() {
        search = null;
        loadJobs(false);
    }

    public void searchData(String query, SearchView searchView) {
        search = query;
        swipeRefresh.setRefreshing(true);
        loadJobs(false);
    }

    public void showLoadFromCacheToast() {
        Toast.makeText(getActivity(), R.string.joblist_offline_cache, Toast.LENGTH_LONG).show();
    }

    public void finishRefresh() {
        swipeRefresh.setRefreshing(false);
    }
}
