package de.talletec.qu.crowdmaqa.android.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.model.TransferRequest;
import de.talletec.qu.crowdmaqa.android.util.DefaultValues;

import java.util.List;

/* rows of the payout requests; TransactionFragment handles the row taps */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {
    public List<TransferRequest> transfers;
    public LoadMoreListener loadMoreListener;

    public TransactionAdapter(FragmentActivity activity, RecyclerView recyclerView, List<TransferRequest> transfers) {
        this.transfers = transfers;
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
        return transfers.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transaction, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransferRequest transfer = transfers.get(position);
        holder.created.setText(transfer.created);
        holder.amount.setText(DefaultValues.getCurrencyFormat().format(transfer.amount));
        holder.status.setText(String.valueOf(transfer.status));
        holder.type.setText(transfer.externalAccount.type.toString());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView created;
        TextView amount;
        TextView status;
        TextView type;

        public ViewHolder(View itemView) {
            super(itemView);
            created = (TextView) itemView.findViewById(R.id.transaction_created);
            amount = (TextView) itemView.findViewById(R.id.transaction_amount);
            status = (TextView) itemView.findViewById(R.id.transaction_status);
            type = (TextView) itemView.findViewById(R.id.transaction_type);
        }
    }
}
