/*
 * Lists the user's task log in a RecyclerView and opens a summary dialog when an entry is tapped.
 * onCreateView builds the list with a vertical LinearLayoutManager and an empty JobHistoryAdapter,
 * and installs a touch listener that uses a GestureDetector to recognise taps. onActivityCreated
 * and swipe-to-refresh both start TaskLogLoadTask with this fragment. The dialog shows the tapped
 * entry's dates, rewards, status and any rejection reason. Its buttons are handled by
 * ReportListener and DismissListener, plus CancelTaskListener for work-in-progress entries. paused
 * follows onPause and onResume.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TableRow;
import android.widget.TextView;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.adapters.JobHistoryAdapter;
import de.talletec.qu.crowdmaqa.android.adapters.LoadMoreListener;
import de.talletec.qu.crowdmaqa.android.model.Fund;
import de.talletec.qu.crowdmaqa.android.model.TaskLogEntry;
import de.talletec.qu.crowdmaqa.android.model.util.TaskLogStatus;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;

import java.util.ArrayList;

public class JobHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public JobHistoryAdapter adapter;
    /**
     * Its listener returns true only for a single tap-up, so a tap opens the dialog while scrolls
     * and flings do not.
     */
    public GestureDetector gestureDetector;
    private RecyclerView.LayoutManager layoutManager;
    private boolean paused = true;
    private RecyclerView recyclerView;
    /**
     * Position the list scrolls to when the view is created; it starts at 0.
     */
    int scrollPosition = 0;
    SwipeRefreshLayout swipeRefresh;

    private void loadJobs() {
        // Each call starts a new TaskLogLoadTask for this fragment with no arguments, and nothing
        // prevents a second one starting while a load is still running.
        new TaskLogLoadTask(this).execute(new Void[0]);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the list and adapter already exist when loading starts.
        loadJobs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_job_history, null);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) this.layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        // Applied before the manager is attached, so the list opens at scrollPosition.
        this.layoutManager.scrollToPosition(this.scrollPosition);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Starts empty; taps look up their entry in this adapter's entries list.
        this.adapter = new JobHistoryAdapter(getActivity(), this.recyclerView, new ArrayList());
        this.recyclerView.setAdapter(this.adapter);
        this.gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            public final boolean onSingleTapUp(MotionEvent motionEvent) {
                return true;
            }
        });
        this.recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                boolean z = false;
                // Continues only when the touch lies over a child and the detector reports a tap;
                // otherwise it returns false and the list scrolls normally.
                if (!(child == null || !JobHistoryFragment.this.gestureDetector.onTouchEvent(e))) {
                    int position = rv.getChildAdapterPosition(child);
                    // NO_POSITION is returned for a child that is being removed or whose position
                    // is not yet known, so there is no entry to show.
                    if (position == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    TaskLogEntry taskLogEntry = JobHistoryFragment.this.adapter.entries.get(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    View dialogView = layoutInflater.inflate(R.layout.dialog_summary_jobs_history, null);
                    builder.setTitle(getResources().getString(R.string.frag_job_history_summary));
                    ((TextView) dialogView.findViewById(R.id.logTitle)).setText(taskLogEntry.title);
                    // For cancelled and timed-out entries the submitted row shows the start date.
                    // The auto-approval row is made visible only for a submitted answer that has
                    // an auto-approval date.
                    if (taskLogEntry.status == TaskLogStatus.CANCELED || taskLogEntry.status == TaskLogStatus.TIMED_OUT) {
                        ((TextView) dialogView.findViewById(R.id.logSubmitted)).setText(taskLogEntry.startDate);
                    } else {
                        ((TextView) dialogView.findViewById(R.id.logSubmitted)).setText(taskLogEntry.submittedDate);
                        if (taskLogEntry.status == TaskLogStatus.ANSWER_SUBMITTED && taskLogEntry.autoApprovalDate != null) {
                            ((TextView) dialogView.findViewById(R.id.logAutoApproval)).setText(taskLogEntry.autoApprovalDate);
                            ((TableRow) dialogView.findViewById(R.id.row_autoapproval)).setVisibility(View.VISIBLE);
                        }
                    }
                    TextView lastUpdateView = (TextView) dialogView.findViewById(R.id.logLastUpdate);
                    String cash = "";
                    String points = "";
                    // When several funds match, the last POINTS fund and the last other fund win.
                    // Points are truncated to an int, so 12.7 shows as 12, and an empty rewards
                    // list leaves both fields blank.
                    for (Fund fund : taskLogEntry.rewards) {
                        if (fund.getCurrency().equalsIgnoreCase("POINTS")) {
                            points = String.format(getString(R.string.general_points), "" + ((int) fund.getAmount()));
                        } else {
                            cash = DefaultValues.getCurrencyFormat().format(fund.getAmount());
                        }
                    }
                    ((TextView) dialogView.findViewById(R.id.logRewardsCash)).setText(cash);
                    ((TextView) dialogView.findViewById(R.id.logRewardsPoints)).setText(points);
                    TextView messageView = (TextView) dialogView.findViewById(R.id.logMessageText);
                    // A null or empty reason hides both the label and the text; otherwise the
                    // reason is rendered as HTML.
                    if (taskLogEntry.rejectionReason == null || taskLogEntry.rejectionReason.length() <= 0) {
                        messageView.setVisibility(View.GONE);
                        ((TextView) dialogView.findViewById(R.id.logMessage)).setVisibility(View.GONE);
                    } else {
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(Html.fromHtml(taskLogEntry.rejectionReason));
                    }
                    String status = "";
                    // Picks the status label and last-update date for each status; a status with
                    // no case here keeps an empty label and leaves the last-update field as
                    // inflated. Only WIP sets z, which adds the cancel button further down.
                    switch (taskLogEntry.status) {
                        case WIP:
                            status = getResources().getString(R.string.frag_job_history_status_wip);
                            lastUpdateView.setText(taskLogEntry.cancelDate);
                            z = true;
                            break;
                        case ANSWER_SUBMITTED:
                            status = getResources().getString(R.string.frag_job_history_status_in_process);
                            lastUpdateView.setText(taskLogEntry.submittedDate);
                            break;
                        case ANSWER_REJECTED:
                        case ANSWER_AUTOMATICALLY_REJECTED:
                            status = getResources().getString(R.string.frag_job_history_status_rejected);
                            lastUpdateView.setText(taskLogEntry.rejectedDate);
                            break;
                        // An answer marked for rejection still shows as in process, dated when it
                        // was marked.
                        case MARKED_FOR_REJECTION:
                            status = getResources().getString(R.string.frag_job_history_status_in_process);
                            lastUpdateView.setText(taskLogEntry.markedForRejectionDate);
                            break;
                        case ANSWER_ACCEPTED:
                        case ANSWER_AUTOMATICALLY_ACCEPTED:
                            status = getResources().getString(R.string.frag_job_history_status_accepted);
                            lastUpdateView.setText(taskLogEntry.acceptedDate);
                            break;
                        // Payment received reuses the accepted date.
                        case PAYMENT_RECEIVED:
                            status = getResources().getString(R.string.frag_job_history_status_approved);
                            lastUpdateView.setText(taskLogEntry.acceptedDate);
                            break;
                        // Timed-out and cancelled entries share one label but show their own
                        // dates.
                        case TIMED_OUT:
                            status = getResources().getString(R.string.frag_job_history_status_canceled);
                            lastUpdateView.setText(taskLogEntry.timeoutDate);
                            break;
                        case CANCELED:
                            status = getResources().getString(R.string.frag_job_history_status_canceled);
                            lastUpdateView.setText(taskLogEntry.cancelDate);
                            break;
                    }
                    ((TextView) dialogView.findViewById(R.id.logStatus)).setText(status);
                    builder.setView(dialogView);
                    // Joins the job id and the entry id, so job 42 with entry 7 gives "42_7";
                    // ReportListener appends it to the mail subject.
                    String reportId = "" + taskLogEntry.getJobId() + "_" + taskLogEntry.getId();
                    long taskId = taskLogEntry.getTaskId();
                    // The positive button reports the entry by mail and the negative button closes
                    // the dialog.
                    builder.setPositiveButton(getResources().getString(R.string.jobhistoryfragment_report_button), new ReportListener(JobHistoryFragment.this, reportId)).setNegativeButton(android.R.string.ok, new DismissListener(JobHistoryFragment.this));
                    // only tasks still in progress can be cancelled
                    if (z) {
                        builder.setNeutralButton("Cancel Task", new CancelTaskListener(JobHistoryFragment.this, taskId));
                    }
                    AlertDialog dialog = builder.create();
                    // Keeps the soft keyboard hidden when the dialog appears.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();
                    // Returning true makes the RecyclerView intercept the gesture instead of
                    // passing it to the child; the rest of the gesture then goes to the empty
                    // onTouchEvent below.
                    z = true;
                }
                return z;
            }

            public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            public final void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });
        // No-op handler, so whatever the adapter signals at the end of the list loads nothing
        // more.
        this.adapter.loadMoreListener = new LoadMoreListener() {
            public final void onLoadMore() {
            }
        };
        return rootView;
    }

    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    public void onRefresh() {
        // Swipe-to-refresh reloads the whole log with the same task as the first load.
        loadJobs();
    }

    public void onResume() {
        super.onResume();
        this.paused = false;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(R.color.SwipeRefreshColor);
    }
}
