/*
 * Supplies a list of color ints to an AdapterView, each row being a list_item_color layout whose
 * item_color view takes the color as its background. A ViewHolder kept in each row's tag saves the
 * view lookup when rows are recycled. replaceColors swaps the list, and the view shows the new
 * list only after notifyDataSetChanged.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.calvofen.minime.R;

import java.util.List;

public class ColorAdapter extends BaseAdapter {
    private static final String TAG = ColorAdapter.class.getSimpleName();
    private Context mContext;
    private List<Integer> mColors;
    
    public class ViewHolder {
        View itemColorView;
    }
    
    public ColorAdapter(Context context, List<Integer> colors) {
        mContext = context;
        mColors = colors;
    }
    
    public void replaceColors(List<Integer> colors) {
        mColors = colors;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested and getView never reads a null
        // list.
        return mColors != null ? mColors.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mColors != null ? mColors.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutFileId = R.layout.list_item_color;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutFileId, null);
            holder = new ViewHolder();
            view.setTag(holder);
            // The cast requires item_color to be a RelativeLayout in the layout; any other view
            // type would throw ClassCastException.
            holder.itemColorView = (RelativeLayout) view.findViewById(R.id.item_color);
        } else
            holder = (ViewHolder) view.getTag();

        holder.itemColorView.setBackgroundColor(mColors.get(position));
        return view;
    }
}
