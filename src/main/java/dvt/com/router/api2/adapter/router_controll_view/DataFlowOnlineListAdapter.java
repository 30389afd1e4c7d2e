/*
 * Binds an ArrayList of DataFlowOnlineList entries to rows that show a device's IP, host, MAC,
 * upload and download figures, a rate-limit switch and a blacklist button. getView recycles rows
 * through a Holder kept in the view's tag, then sets every widget from the entry at that position.
 * Each branch sets both states of a widget, so nothing a recycled row showed before carries over.
 * Clicks on the switch and on the button go to two separately set listeners, with the entry's
 * identifying fields and position. Either listener may be left null, and its clicks are then
 * dropped.
 */
package dvt.com.router.api2.adapter.router_controll_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import dvt.com.router.api2.R;

import java.util.ArrayList;

public class DataFlowOnlineListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference and read on every call, so rows always show the entry currently at each
     * position.
     */
    private ArrayList<DataFlowOnlineList> list;
    private LayoutInflater layoutInflater;

    public DataFlowOnlineListAdapter(Context context, ArrayList<DataFlowOnlineList> list) {
        this.context = context;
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
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Final so the switch's click listener created below can read the switch from it.
        final Holder holder;
        if (view == null) {
            holder = new Holder();
            view = layoutInflater.inflate(R.layout.listview_dataflow_online_item, parent, false);
            holder.tv_ip = (TextView) view.findViewById(R.id.tv_ip);
            holder.tv_upload = (TextView) view.findViewById(R.id.tv_upload);
            holder.tv_download = (TextView) view.findViewById(R.id.tv_download);
            holder.tv_upload_limit = (TextView) view.findViewById(R.id.tv_upload_limit);
            holder.tv_download_limit = (TextView) view.findViewById(R.id.tv_download_limit);
            holder.tv_host = (TextView) view.findViewById(R.id.tv_host);
            holder.tv_mac = (TextView) view.findViewById(R.id.tv_mac);
            holder.ll_limit = (LinearLayout) view.findViewById(R.id.ll_limit);
            holder.btn_black = (Button) view.findViewById(R.id.btn_black);
            holder.sw_limit = (SwitchButton) view.findViewById(R.id.sw_limit);
            holder.tv_self = (TextView) view.findViewById(R.id.tv_self);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }


        // A limited entry shows the limit panel with the switch on. Otherwise the panel is set to
        // GONE, so it takes no space, and the switch is turned off.
        if (list.get(position).isLimited()) {
            holder.ll_limit.setVisibility(View.VISIBLE);
            // An empty limit string means no limit in that direction and shows the no-limit text.
            // Any other value is shown with Kbps appended, so "512" becomes "512Kbps".
            if (!list.get(position).getLimitUpload().equals("")) {
                holder.tv_upload_limit.setText(list.get(position).getLimitUpload().concat("Kbps"));
            } else {
                holder.tv_upload_limit.setText(context.getText(R.string.RCV_no_limit));
            }


            if (!list.get(position).getLimitDownload().equals("")) {
                holder.tv_download_limit.setText(list.get(position).getLimitDownload().concat("Kbps"));
            } else {
                holder.tv_download_limit.setText(context.getText(R.string.RCV_no_limit));
            }
            holder.sw_limit.setChecked(true);
        } else {
            holder.ll_limit.setVisibility(View.GONE);
            holder.sw_limit.setChecked(false);
        }


        holder.tv_ip.setText(list.get(position).getIp());
        if (list.get(position).isSelf()) {
            holder.tv_self.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the label's space, so the row layout stays the same
            // for rows with and without the label.
            holder.tv_self.setVisibility(View.INVISIBLE);
        }
        holder.tv_mac.setText(list.get(position).getMac());
        holder.tv_host.setText(list.get(position).getHost());
        holder.tv_upload.setText(list.get(position).getUpload());
        holder.tv_download.setText(list.get(position).getDownload());
        // A blacklisted entry gets a disabled button with the already-added text, so it cannot be
        // added again from this row.
        if (list.get(position).isBlacked()) {
            holder.btn_black.setEnabled(false);
            holder.btn_black.setText(context.getString(R.string.RCV_added_black_list));
        } else {
            holder.btn_black.setEnabled(true);
            holder.btn_black.setText(context.getString(R.string.RCV_add_black_list));
        }
        // Both listeners are replaced on each getView, so the captured position matches the entry
        // a recycled row now shows.
        holder.sw_limit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes on the switch's checked state as read at click time. The adapter does not
                // change the entry's limited flag itself, so the panel and the switch follow the
                // list data only when the row is bound again.
                boolean isChecked = holder.sw_limit.isChecked();
                if (onClickLimitSwitchListener != null) {
                    onClickLimitSwitchListener.onClick(list.get(position).getIp(), list.get(position).getHost(), list.get(position).getMac(), isChecked, position);
                }

            }
        });

        holder.btn_black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBlackButtonListener != null) {
                    // Unlike the switch callback, this one also passes the entry's type.
                    onClickBlackButtonListener.onClick(list.get(position).getIp(),
                            list.get(position).getHost(),
                            list.get(position).getMac(),
                            list.get(position).getType(),
                            position);
                }
            }
        });
        holder.sw_limit.setTag(position);
        holder.btn_black.setTag(position);
        return view;
    }


    private static class Holder {
        TextView tv_ip;
        TextView tv_host;
        TextView tv_upload;
        TextView tv_download;
        TextView tv_upload_limit;
        TextView tv_download_limit;
        TextView tv_mac;
        TextView tv_self;
        LinearLayout ll_limit;
        SwitchButton sw_limit;
        Button btn_black;
    }


    /**
     * Both listeners start as null and are set only through their setters.
     */
    private OnClickLimitSwitchListener onClickLimitSwitchListener = null;

    public void setOnClickLimitSwitchListener(OnClickLimitSwitchListener onClickLimitSwitchListener) {
        this.onClickLimitSwitchListener = onClickLimitSwitchListener;
    }

    public interface OnClickLimitSwitchListener {
        void onClick(String ip, String host, String mac, boolean isChecked, int position);
    }

    private OnClickBlackButtonListener onClickBlackButtonListener = null;

    public void setOnClickBlackButtonListener(OnClickBlackButtonListener onClickBlackButtonListener) {
        this.onClickBlackButtonListener = onClickBlackButtonListener;
    }

    public interface OnClickBlackButtonListener {
        void onClick(String ip, String host, String mac, String type, int position);
    }
}
