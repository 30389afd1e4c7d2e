/*
 * Grid adapter for one page of a paged function menu. The constructor copies its own page's slice
 * of the shared item list, and getView draws each entry as a button whose background comes from
 * the entry's "icon" value, with a label from its "name" value.
 */
package dvt.com.router.api2.adapter.home_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import dvt.com.router.api2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FunctionGridViewAdapter extends BaseAdapter {

    private Context mContext;
    public static final int PAGE_SIZE = 4;//一页显示的个数

    private List<Map<String, Object>> mLists = null;

    public FunctionGridViewAdapter(Context context, List<Map<String, Object>> lists, int page) {
        mContext = context;
        mLists = new ArrayList<Map<String, Object>>();
        // Page p covers indexes p*4 to p*4+3. For example, page 1 of a 6-item list copies items 4
        // and 5, and a page past the end gives an adapter with no items.
        int startPostion = page * PAGE_SIZE;
        int endPostion = startPostion + PAGE_SIZE;
        for (int i = startPostion; i < lists.size() && i < endPostion; i++) {
            mLists.add(lists.get(i));
        }
    }

    @Override
    public int getCount() {
        return mLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder = null;
        if (convertView == null) {
            mHolder = new Holder();
            // With a null parent, the layout params of the item layout's root are not applied to
            // the row.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_function_item, null);
            mHolder.button = (Button) convertView.findViewById(R.id.button);
            mHolder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        // The icon value's toString must parse as an int resource id or NumberFormatException is
        // thrown. An entry missing "icon" or "name" throws NullPointerException.
        mHolder.button.setBackgroundResource(Integer.parseInt(mLists.get(position).get("icon").toString()));
        mHolder.textView.setText(mLists.get(position).get("name").toString());
        return convertView;
    }

    /**
     * Kept in the row view's tag so that recycled rows skip the findViewById lookups.
     */
    private static class Holder {
        Button button;
        TextView textView;
    }

}
