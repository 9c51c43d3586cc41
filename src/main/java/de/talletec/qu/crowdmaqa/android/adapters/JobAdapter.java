package de.talletec.qu.crowdmaqa.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.ProviderActivity;
import de.talletec.qu.crowdmaqa.android.activities.TaskActivity;
import de.talletec.qu.crowdmaqa.android.model.Fund;
import de.talletec.qu.crowdmaqa.android.model.Job;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;

import java.util.List;

/* job cards of a JobListFragment; JobListTask fills jobs */
public class JobAdapter extends RecyclerView.Adapter<JobAdapter.ViewHolder> {
    public List<Job> jobs;
    public boolean loadingMore;
    public LoadMoreListener loadMoreListener;
    private FragmentActivity activity;

    public JobAdapter(FragmentActivity activity, RecyclerView recyclerView, List<Job> jobs) {
        this.activity = activity;
        this.jobs = jobs;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (loadMoreListener != null && !loadingMore && getItemCount() > 0 && lastVisible == getItemCount() - 1) {
                    loadingMore = true;
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    /* cash formatted as currency and points with their count, as the job history shows them */
    static String rewardText(Context context, List<Fund> rewards) {
        String cash = "";
        String points = "";
        for (Fund fund : rewards) {
            if (fund.getCurrency().equalsIgnoreCase("POINTS")) {
                points = String.format(context.getString(R.string.general_points), "" + ((int) fund.getAmount()));
            } else {
                cash = DefaultValues.getCurrencyFormat().format(fund.getAmount());
            }
        }
        return (cash + " " + points).trim();
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_job, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Job job = jobs.get(position);
        holder.title.setText(job.getTitle());
        holder.reward.setText(rewardText(activity, job.getRewards()));
        holder.daysLeft.setText(activity.getString(R.string.joblist_days_left, job.getDayLeft()));
        holder.provider.setText(job.getProvider().getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TaskActivity.class);
                intent.putExtra("jobId", job.getId());
                intent.putExtra("jobProvider", job.getProvider().getName());
                activity.startActivityForResult(intent, 1);
            }
        });
        holder.provider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, ProviderActivity.class));
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView reward;
        TextView daysLeft;
        TextView provider;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.job_title);
            reward = (TextView) itemView.findViewById(R.id.job_reward);
            daysLeft = (TextView) itemView.findViewById(R.id.job_days_left);
            provider = (TextView) itemView.findViewById(R.id.job_provider);
        }
    }
}
