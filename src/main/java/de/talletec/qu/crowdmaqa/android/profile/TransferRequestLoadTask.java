/*
 * Fetches the user's transfer requests in the background and, back on the UI thread, copies them
 * into the transaction list's adapter. It needs the fragment's adapter and refresh layout to exist
 * already, which holds because loading starts from onActivityCreated or a swipe.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.os.AsyncTask;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.model.TransferRequest;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;

import java.io.IOException;
import java.util.List;

/* load user transfers, only at start and when swipe refresh is executed */
final class TransferRequestLoadTask extends AsyncTask<Void, Void, List<TransferRequest>> {
    TransactionFragment fragment;

    public TransferRequestLoadTask(TransactionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected List<TransferRequest> doInBackground(Void... voids) {
        List<TransferRequest> transfers = null;
        String token = AuthTokens.getToken();
        // Without a token no request is sent, and null tells onPostExecute to keep the current
        // list.
        if (token == null) return null;
        try {
            transfers = ApiClient.fetchJsonList("https://api.taskapp.example/v1/swymers/" + GlobalState.user.getId() + "/transferrequests?sort=DESC&limit=40", ApiClient.HttpMethod.GET, token, TransferRequest[].class);
        } catch (IOException e) {
        }
        return transfers;
    }

    @Override
    protected void onPostExecute(List<TransferRequest> tmpTransfers) {
        fragment.swipeRefresh.setRefreshing(false);
        // Unlike the task log, an empty result is ignored as well, so the last non-empty list
        // stays visible.
        if (tmpTransfers != null && !tmpTransfers.isEmpty()) {
            fragment.adapter.transfers.clear();
            fragment.adapter.transfers.addAll(tmpTransfers);
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
