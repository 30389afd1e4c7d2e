/*
 * Adapts a list of BindingUserList rows for a ListView, showing each entry's name and time.
 * getView inflates a row only when the ListView has no view to recycle. It keeps the row's two
 * TextViews in a Holder stored as the view's tag, so recycled rows skip findViewById and only get
 * new text.
 */
package dvt.com.router.api2.adapter.router_controll_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dvt.com.router.api2.R;

import java.util.ArrayList;

/**
 * Lists the accounts bound to the current router: name and bind time.
 */
public class BindingUserListAdapter extends BaseAdapter {

    private ArrayList<BindingUserList> list;
    LayoutInflater layoutInflater;

    public BindingUserListAdapter(Context context, ArrayList<BindingUserList> list) {
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            // attachToRoot is false because the ListView adds the row itself; passing true would
            // make the adapter view throw.
            view = layoutInflater.inflate(R.layout.listview_binding_user_item, parent, false);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Every row, new or recycled, is overwritten here, so a recycled row never shows old text.
        holder.tv_name.setText(list.get(position).getName());
        holder.tv_time.setText(list.get(position).getTime());
        return view;
    }

    private static class Holder {
        TextView tv_name;
        TextView tv_time;
    }
}
