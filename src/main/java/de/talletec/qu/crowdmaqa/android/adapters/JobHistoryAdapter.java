package de.talletec.qu.crowdmaqa.android.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.TaskLogEntry;

import java.util.ArrayList;
import java.util.List;

/* rows of the job history; JobHistoryFragment handles the row taps */
public class JobHistoryAdapter extends RecyclerView.Adapter<JobHistoryAdapter.ViewHolder> {
    public List<TaskLogEntry> entries;
    public LoadMoreListener loadMoreListener;
    private FragmentActivity activity;

    public JobHistoryAdapter(FragmentActivity activity, RecyclerView recyclerView, ArrayList<TaskLogEntry> entries) {
        this.activity = activity;
        this.entries = entries;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (loadMoreListener != null && getItemCount() > 0 && lastVisible == getItemCount() - 1) {
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_job_history, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TaskLogEntry entry = entries.get(position);
        holder.title.setText(entry.title);
        holder.status.setText(String.valueOf(entry.status));
        holder.date.setText(entry.submittedDate != null ? entry.submittedDate : entry.startDate);
        holder.rewards.setText(JobAdapter.rewardText(activity, entry.rewards));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView status;
        TextView date;
        TextView rewards;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.history_title);
            status = (TextView) itemView.findViewById(R.id.history_status);
            date = (TextView) itemView.findViewById(R.id.history_date);
            rewards = (TextView) itemView.findViewById(R.id.history_rewards);
        }
    }
}
