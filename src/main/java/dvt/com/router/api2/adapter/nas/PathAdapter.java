/*
 * Renders a row of folder names from a list of PathItem, each followed by a separator image except
 * the last. A tap on a name calls PathFragment.backDir with that item's index. updateData supplies
 * the list, and until it is called the adapter reports no items.
 */
package dvt.com.router.api2.adapter.nas;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dvt.com.router.api2.R;
import dvt.com.router.api2.fragment.nas.PathFragment;
import dvt.com.router.api2.lib.nas.PathItem;

import java.util.List;

public class PathAdapter extends RecyclerView.Adapter<PathAdapter.ViewHolder> {
    private final String TAG = PathAdapter.class.getSimpleName();

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TextView tvPathName = null;
        private ImageView ivSeparate = null;

        ViewHolder(View itemView) {
            super(itemView);
            tvPathName = (TextView) itemView.findViewById(R.id.tvPathName);
            ivSeparate = (ImageView) itemView.findViewById(R.id.ivSeparate);

            tvPathName.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tvPathName) {
                PathItem pathItem = pathItems.get(getAdapterPosition());
                // backDir receives the PathItem's own stored index rather than the adapter
                // position.
                pathFragment.backDir(pathItem.getIndex());
            }

        }
    }


    private Context mContext = null;
    private PathFragment pathFragment = null;
    private List<PathItem> pathItems = null;

    public PathAdapter(Context context, PathFragment frag) {
        mContext = context;
        pathFragment = frag;
    }

    @Override
    public PathAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_path_name, parent, false));
    }

    @Override
    public void onBindViewHolder(PathAdapter.ViewHolder holder, int position) {
        PathItem item = pathItems.get(position);

        holder.tvPathName.setText(item.getDirName());

        // Only the last name has no separator. INVISIBLE hides the image but keeps its space in
        // the layout, unlike GONE.
        if (position == pathItems.size() - 1)
            holder.ivSeparate.setVisibility(View.INVISIBLE);
        else
            holder.ivSeparate.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // Before the first updateData call the list is null, and the adapter shows nothing instead
        // of failing.
        return pathItems == null ? 0 : pathItems.size();
    }

    public void updateData(List<PathItem> data) {
        // The list is kept by reference and every row is redrawn. Later changes made to that list
        // show only after another notify call.
        pathItems = data;
        this.notifyDataSetChanged();

    }
}
