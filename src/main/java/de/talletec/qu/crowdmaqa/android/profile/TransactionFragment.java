/*
 * Shows the user's transfer requests in a pull-to-refresh list and opens a detail dialog when a
 * row is tapped. onCreateView builds the RecyclerView with an empty adapter, onViewCreated wires
 * the swipe layout, and the first TransferRequestLoadTask then fills the adapter. An item touch
 * listener catches taps, reads the tapped transfer from the adapter and builds a dialog whose
 * report button e-mails a report for that transfer.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.adapters.LoadMoreListener;
import de.talletec.qu.crowdmaqa.android.adapters.TransactionAdapter;
import de.talletec.qu.crowdmaqa.android.model.TransferRequest;
import de.talletec.qu.crowdmaqa.android.model.util.ExternalAccountType;
import de.talletec.qu.crowdmaqa.android.model.util.ExternalTransferStatus;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;

import java.util.ArrayList;

public class TransactionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Tracks whether the fragment is between onPause and onResume; it starts as true until the
     * first resume.
     */
    private boolean paused = true;
    /**
     * Reports a completed single tap, which lets the touch listener tell taps apart from scrolls
     * and flings.
     */
    public GestureDetector gestureDetector;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Turns an external transfer status into display text for the dialog. A null status gives the
     * literal "NULL". Any constant not listed in the switch falls through to its String.valueOf
     * form, so it still prints something.
     */
    public static String statusText(@Nullable ExternalTransferStatus status) {
        if (status == null) return "NULL";
        switch (status) {
            case CANCELLED:
                return "Cancelled.";
            case CREATED:
                return "Created, you will get an E-mail soon.";
            case ABORTED:
                return "Aborted.";
            case DECLINED:
                return "Declined.";
            case EXPIRED:
                return "Expired.";
            case IN_PROGRESS:
                return "In progress, you should got an E-mail (check SPAM,...).";
            case SUCCESS:
                return "Success.";
            case PAYPAL_PROBLEM:
                return "Problem has appears";
            case PAYPAL_TRANSACTION_DETAIL_ERROR:
                return "TRANSACTION_DETAIL_ERROR";
            case SUCCESSFUL_REQUEST_WAITING_FOR_UPDATE:
                return " Successfully submited, waiting for update.";
            case FAILED_REQUEST_WAITING_FOR_UPDATE:
                return " Failed request, waiting for update.";
            case COMPLETED:
                return "The payment was successful";
            case ERROR:
                return "The payment failed and all attempted transfers failed or all completed transfers were successfully reversed";
            case REVERSALERROR:
                return " One or more transfers failed when attempting to reverse a payment ";
            case PENDING:
                return "The transaction is awaiting further processing ";
            case PARTIALLY_REFUNDED:
                return "Transaction was partially refunded ";
            case DENIED:
                return "The transaction was rejected by the receiver ";
            case PROCESSING:
                return "The transaction is in progress ";
            case REVERSED:
                return "The payment was returned to the sender";
            case REFUNDED:
                return "The payment was refunded ";
            case FAILED:
                return "The payment failed";
        }
        return String.valueOf(status);
    }

    /*
     * -------------
     * RecyclerView
     * ------------
     */
    private RecyclerView recyclerView;
    public TransactionAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Position handed to the layout manager each time the view is created.
     */
    int scrollPosition = 0;

    /* transfers request loading task, called only at start and refresh */
    private void loadTransferRequests() {
        // Each call starts a fresh task, and its results arrive asynchronously and replace the
        // adapter's transfers on the UI thread.
        TransferRequestLoadTask task = new TransferRequestLoadTask(this);
        task.execute();
    }

    /**
     * Runs after onCreateView and onViewCreated, so the adapter and swipe layout that the load
     * task writes to are already set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadTransferRequests();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_transaction, null);

        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        recyclerView.setHasFixedSize(true);

        // Use LinearLayoutManager
        layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(scrollPosition);
        recyclerView.setLayoutManager(layoutManager);

        // Default animation
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // set list adapter for sets
        this.adapter = new TransactionAdapter(getActivity(), this.recyclerView,
                new ArrayList<TransferRequest>());
        this.recyclerView.setAdapter(adapter);

        gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    // Returning true makes gestureDetector.onTouchEvent report true on the up
                    // event of a tap, which is when the dialog opens.
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });

        this.recyclerView.addOnItemTouchListener(
                new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        // Only a touch over a row that the detector sees as a tap opens the
                        // dialog. Other events return false, so normal scrolling goes on.
                        View childView = rv.findChildViewUnder(e.getX(), e.getY());
                        if (childView != null && gestureDetector.onTouchEvent(e)) {
                            int position = rv.getChildAdapterPosition(childView);
                            // A row that is being removed or animated can have no adapter
                            // position, and NO_POSITION (-1) can't index the transfers list.
                            if (position == RecyclerView.NO_POSITION) {
                                return false;
                            }
                            // Reads from the same list the adapter displays, so the adapter
                            // position maps straight to the tapped transfer.
                            final TransferRequest activeTransfer = adapter.transfers.get(position);

                            // custom dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Get the layout inflater
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View checkoutLayout = inflater.inflate(R.layout.dialog_summary_transactions, null);

                            builder.setTitle(getString(R.string.frag_transaction_tansaction_detail_title));
                            ((TextView) checkoutLayout.findViewById(R.id.transSummTo)).setText(activeTransfer.externalAccount.type.toString());
                            ((TextView) checkoutLayout.findViewById(R.id.transSummCreated)).setText(activeTransfer.created);
                            ((TextView) checkoutLayout.findViewById(R.id.transSummAmount)).setText(DefaultValues.getCurrencyFormat().format(activeTransfer.amount));
                            ((TextView) checkoutLayout.findViewById(R.id.transSummLastUpdate)).setText(activeTransfer.lastUpdate);

                            // Statuses that match no case below leave the status field blank.
                            String status = "";
                            switch (activeTransfer.status) {
                                case APPROVAL_PENDING:
                                    status = getString(R.string.frag_transaction_tansaction_detail_status_pending);
                                    break;
                                case REJECTED:
                                case EXTERNAL_TRANSFER_FAILED:
                                    status = getString(R.string.frag_transaction_tansaction_detail_status_rejected);
                                    break;
                                case AUTOMATICALLY_REJECTED:
                                    status = getString(R.string.frag_transaction_tansaction_detail_status_auto_rejected);
                                    break;
                                case APPROVED:
                                    status = getString(R.string.frag_transaction_tansaction_detail_status_approved);
                                    // For an approved request with an external transfer, the text
                                    // becomes "TaskApp: <approved text> ", then a provider label
                                    // chosen by whether the account type is CLICKANDBUY_EMAIL,
                                    // then statusText of the external status. For example, an
                                    // external SUCCESS status ends the text with "Success.".
                                    if (activeTransfer.externalTranfer != null) {
                                        String s = TransactionFragment.statusText(activeTransfer.externalTranfer.status);
                                        String hint = "TaskApp: " + status + " ";
                                        if (activeTransfer.externalAccount.type == ExternalAccountType.CLICKANDBUY_EMAIL) {
                                            hint += "ClickandBuy:";
                                        } else {
                                            hint += "PayPal:";
                                        }
                                        status = hint + s;

                                    }
                                    break;
                            }
                            ((TextView) checkoutLayout.findViewById(R.id.transSummStatus))
                                    .setText(status);


                            // The report button passes this transfer's id to ReportClickListener,
                            // which puts it at the end of the e-mail subject.
                            builder.setView(checkoutLayout)
                                    .setPositiveButton(R.string.transactionfragment_report_button, new ReportClickListener(TransactionFragment.this, activeTransfer.id))
                                    .setNegativeButton(android.R.string.ok, new EmptyClickListener(TransactionFragment.this));

                            AlertDialog dialog = builder.create();
                            // Keeps the soft keyboard hidden when the dialog opens.
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            dialog.show();

                            // Returning true claims the gesture, so the RecyclerView does not also
                            // handle it; the listener's own onTouchEvent below does nothing.
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                    }
                });

        // Loading more does nothing, so the list holds only what a single load fetches.
        adapter.loadMoreListener = new LoadMoreListener() {
            @Override
            public void onLoadMore() {

            }
        };

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * A swipe reloads the list from scratch, and the task stops the spinner when it finishes,
     * whatever the outcome.
     */
    @Override
    public void onRefresh() {
        loadTransferRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // TransferRequestLoadTask reads this field to stop the spinner, so it must be set before
        // any load completes.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.SwipeRefreshColor);
    }

}
