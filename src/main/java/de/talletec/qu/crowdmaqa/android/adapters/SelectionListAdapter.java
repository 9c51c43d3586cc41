package de.talletec.qu.crowdmaqa.android.adapters;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.tasks.ImageLoadTask;

import java.util.ArrayList;

/* items of a RANKLIST answer: (selection value id, HTML text or "MEDIA-IMAGE:<url>") */
public class SelectionListAdapter extends DragItemAdapter<Pair<Long, String>, SelectionListAdapter.ViewHolder> {
    private static final String MEDIA_IMAGE = "MEDIA-IMAGE:";
    private Activity activity;

    public SelectionListAdapter(ArrayList<Pair<Long, String>> list, Activity activity) {
        this.activity = activity;
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_selection_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        if (text.startsWith(MEDIA_IMAGE)) {
            holder.text.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            new ImageLoadTask(holder.image, false, activity, null).execute(text.substring(MEDIA_IMAGE.length()));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(Html.fromHtml(text));
        }
    }

    /* the whole item is the drag handle, a long press starts the drag */
    public static class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView text;
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView, R.id.selection_item, true);
            text = (TextView) itemView.findViewById(R.id.selection_text);
            image = (ImageView) itemView.findViewById(R.id.selection_image);
        }
    }
}
