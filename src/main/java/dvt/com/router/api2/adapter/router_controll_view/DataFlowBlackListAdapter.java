/*
 * Binds an ArrayList of DataFlowBlackIPList entries to list rows that show an IP, host and MAC
 * next to a recovery button. getView inflates a row only when no recycled view is passed in,
 * caches its widgets in a Holder stored as the view's tag, then fills them from the entry at that
 * position. A click on the button is forwarded, with the row's IP, host, MAC and position, to
 * whichever listener was last set through setOnClickRecoveryButtonListener.
 */
package dvt.com.router.api2.adapter.router_controll_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import dvt.com.router.api2.R;

import java.util.ArrayList;

public class DataFlowBlackListAdapter extends BaseAdapter{

    private Context context;
    /**
     * Held by reference and read on every call, so the count and the rows reflect the list's
     * current contents.
     */
    private ArrayList<DataFlowBlackIPList> list;
    LayoutInflater layoutInflater;

    public DataFlowBlackListAdapter(Context context , ArrayList<DataFlowBlackIPList> list){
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
        Holder holder;
        if(view == null){
            holder = new Holder();
            view = layoutInflater.inflate(R.layout.listview_dataflow_black_item,parent,false);
            holder.tv_ip = (TextView)view.findViewById(R.id.tv_ip);
            holder.tv_host = (TextView)view.findViewById(R.id.tv_host);
            holder.tv_mac = (TextView)view.findViewById(R.id.tv_mac);
            holder.btn_recovery = (Button) view.findViewById(R.id.btn_recovery);
            view.setTag(holder);
        }else{
            holder = (Holder)view.getTag();
        }




        holder.tv_ip.setText(list.get(position).getIp());
        holder.tv_host.setText(list.get(position).getHost());
        holder.tv_mac.setText(list.get(position).getMac());
        // A new listener is attached on every bind, so a recycled button reports the position it
        // now shows rather than the one it was inflated for.
        holder.btn_recovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks on the button do nothing.
                if(onClickRecoveryButtonListener != null){
                    onClickRecoveryButtonListener.onClick(list.get(position).getIp(),list.get(position).getHost(),list.get(position).getMac(),position);
                }
            }
        });
        holder.btn_recovery.setTag(position);
        return view;
    }


    private static class Holder{
        TextView tv_ip;
        TextView tv_host;
        TextView tv_mac;
        Button btn_recovery;
    }



    /**
     * Null until set; this one listener serves every row.
     */
    private OnClickRecoveryButtonListener onClickRecoveryButtonListener = null;
    public void setOnClickRecoveryButtonListener(OnClickRecoveryButtonListener onClickRecoveryButtonListener) {
        this.onClickRecoveryButtonListener = onClickRecoveryButtonListener;
    }

    public interface OnClickRecoveryButtonListener{
        void onClick(String ip, String host, String mac, int position);
    }
}
