package de.talletec.qu.crowdmaqa.android.adapters;

/* called by the list adapters when the last row of their list becomes visible */
public interface LoadMoreListener {
    void onLoadMore();
}
