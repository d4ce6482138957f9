/*
 * Supplies the six labels of the drawer menu to a ListView. The array order fixes the click
 * positions that LeftViewOperation switches on, running from 0 (view record log) to 5 (share log).
 */
package idcard.com.readidcard.aideFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import idcard.com.readidcard.R;

public class LeftListAdapter extends BaseAdapter {

    private Context context ;
    private TextView textView_left;
    String[] itemTexts = {"查看记录日志","删除记录日志","查看结果日志","删除结果日志","服务器重设","分享日志"};

    public LeftListAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        return itemTexts.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as a boxed integer, not the label string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call without reusing convertView, so textView_left only
        // ever refers to the most recently built row.
        View view = LayoutInflater.from(context).inflate(R.layout.left_list_view_item,parent,false);
        textView_left = view.findViewById(R.id.textView_left);
        textView_left.setText(itemTexts[position]);
        return view;
    }



}
