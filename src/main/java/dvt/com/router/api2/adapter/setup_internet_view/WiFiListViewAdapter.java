/*
 * Binds a list of Wi-Fi network entries, each a map with "name" and "auth_mode" keys, to the rows
 * of a ListView. getView inflates the row layout only when no recycled view is given and caches
 * its three widgets in a Holder stored as the view's tag, so reused rows skip findViewById. Each
 * row shows the name, an open or lock icon, and either the raw auth mode or a localized string
 * with the auth mode put into it.
 */
package dvt.com.router.api2.adapter.setup_internet_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dvt.com.router.api2.R;

import java.util.List;
import java.util.Map;

public class WiFiListViewAdapter extends BaseAdapter {

  private Context context;
  private List<Map<String, Object>> list;
  LayoutInflater layoutInflater;

  public WiFiListViewAdapter(Context context, List<Map<String, Object>> list) {
    this.context = context;
    this.list = list;
    this.layoutInflater = LayoutInflater.from(context);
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
    // The position itself serves as the id, so ids follow the list order rather than the entries.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Holder holder;

    if (convertView == null) {
      holder = new Holder();
      convertView = layoutInflater.inflate(R.layout.listview_wifi_item, parent, false);
      holder.wifiName = (TextView) convertView.findViewById(R.id.tx_wifi_name);
      holder.wifiInfo = (TextView) convertView.findViewById(R.id.tx_wifi_info);
      holder.wifiImg = (ImageView) convertView.findViewById(R.id.img_wifi);
      convertView.setTag(holder);
    } else {
      holder = (Holder) convertView.getTag();
    }

    // Every map must hold non-null "name" and "auth_mode" values, otherwise toString throws
    // NullPointerException.
    holder.wifiName.setText(list.get(position).get("name").toString());
    holder.wifiInfo.setText(list.get(position).get("auth_mode").toString());

    // Only the exact, case-sensitive "NONE" counts as open; any other value gets the lock icon and
    // the SIV_protect_1 text with every "SS" in it replaced by that value.
    if (list.get(position).get("auth_mode").toString().equals("NONE")) {
      holder.wifiImg.setImageResource(R.drawable.wifi_sign_open);
      holder.wifiInfo.setText(list.get(position).get("auth_mode").toString());
    } else {
      holder.wifiImg.setImageResource(R.drawable.wifi_sign_lock);
      holder.wifiInfo.setText(context.getString(R.string.SIV_protect_1).replace("SS", list.get(position).get("auth_mode").toString()));
    }

    return convertView;
  }

  private static class Holder {
    TextView wifiName;
    TextView wifiInfo;
    ImageView wifiImg;
  }
}
