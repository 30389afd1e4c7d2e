/*
 * Binds a list of maps, one per Wi-Fi channel, to rows that show the channel label, a selected or
 * unselected dot and a five-star rating. Each map is read by the keys channel, isSelected and
 * channelLevel. Values are turned into text with toString, and the last two are parsed as
 * integers. Rows are recycled through a Holder stored in the view's tag, and the adapter sets up
 * no click handling of its own.
 */
package dvt.com.router.api2.adapter.router_controll_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dvt.com.router.api2.R;

import java.util.List;
import java.util.Map;

public class WiFiChannelListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each map must hold all three keys with non-null values, because a missing key makes the
     * toString call in getView throw.
     */
    private List<Map<String, Object>> list;
    LayoutInflater layoutInflater;

    public WiFiChannelListAdapter(Context context, List<Map<String, Object>> list) {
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
    public View getView(int position, View view, ViewGroup parent) {
        // Widgets are looked up only when a new row is inflated. Recycled rows reuse the Holder
        // from their tag.
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = layoutInflater.inflate(R.layout.listview_wifi_channel_item, parent, false);
            holder.tv_channel = (TextView) view.findViewById(R.id.tv_channel);
            holder.img_star1 = (ImageView) view.findViewById(R.id.img_star1);
            holder.img_star2 = (ImageView) view.findViewById(R.id.img_star2);
            holder.img_star3 = (ImageView) view.findViewById(R.id.img_star3);
            holder.img_star4 = (ImageView) view.findViewById(R.id.img_star4);
            holder.img_star5 = (ImageView) view.findViewById(R.id.img_star5);
            holder.btn_dot = (ImageView) view.findViewById(R.id.btn_dot);
            holder.rl_item = (RelativeLayout)view.findViewById(R.id.rl_item);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        holder.tv_channel.setText(list.get(position).get("channel")
                .toString());
        // An isSelected value of 1 shows the selected dot, and any other integer shows the
        // unselected one. A value that is not an integer string makes parseInt throw
        // NumberFormatException.
        if (Integer.parseInt(list.get(position).get("isSelected").toString()) == 1) {
            holder.btn_dot.setImageResource(R.drawable.wifi_channel_seleted);
        } else {
            holder.btn_dot.setImageResource(R.drawable.wifi_channel_unselet);
        }

        // channelLevel is the number of filled stars
        switch (Integer.parseInt(list.get(position).get("channelLevel").toString())) {
            // Each case gives stars 1 to N the wifi_channel_star1 image and the rest
            // wifi_channel_star2. For a level of 3, stars 1 to 3 are filled and stars 4 and 5 are
            // not.
            case 1:
                holder.img_star1.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star2.setImageResource(R.drawable.wifi_channel_star2);
                holder.img_star3.setImageResource(R.drawable.wifi_channel_star2);
                holder.img_star4.setImageResource(R.drawable.wifi_channel_star2);
                holder.img_star5.setImageResource(R.drawable.wifi_channel_star2);
                break;
            case 2:
                holder.img_star1.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star2.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star3.setImageResource(R.drawable.wifi_channel_star2);
                holder.img_star4.setImageResource(R.drawable.wifi_channel_star2);
                holder.img_star5.setImageResource(R.drawable.wifi_channel_star2);
                break;
            case 3:
                holder.img_star1.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star2.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star3.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star4.setImageResource(R.drawable.wifi_channel_star2);
                holder.img_star5.setImageResource(R.drawable.wifi_channel_star2);
                break;
            case 4:
                holder.img_star1.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star2.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star3.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star4.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star5.setImageResource(R.drawable.wifi_channel_star2);
                break;
            case 5:
                holder.img_star1.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star2.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star3.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star4.setImageResource(R.drawable.wifi_channel_star1);
                holder.img_star5.setImageResource(R.drawable.wifi_channel_star1);
                break;
        }
        // A level outside 1 to 5 matches no case and leaves the five star images as they were. On
        // a recycled row, that is the rating of the entry it showed last.
        return view;
    }


    /**
     * As a non-static inner class, each Holder keeps a reference to the adapter that created it.
     */
    private class Holder {
        TextView tv_channel;
        ImageView btn_dot;
        ImageView img_star1;
        ImageView img_star2;
        ImageView img_star3;
        ImageView img_star4;
        ImageView img_star5;
        RelativeLayout rl_item;
    }
}
