/*
 * Lists titled items in a dialog, one list_row per item showing getTitle. The creator class builds
 * its dialog around this adapter and reports picks through the nested listener interface.
 */
package com.cyririo.android.jobapps.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyririo.android.R;

public class CustomAlertDialogAdapter<T extends TitledItem> extends ArrayAdapter<T> {

    /**
     * This is the same array handed to the superclass; getView reads titles from it by position.
     */
    private T[] items;

    public CustomAlertDialogAdapter(final Context context, final T[] objects) {
        super(context, R.layout.list_row, objects);
        items = objects;

    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        View view = convertView;
        // A new row is inflated, and its title view cached in a holder tag, only when no recycled
        // view is offered. Recycled rows reuse the cached holder.
        if (view == null) {
            view = inflater.inflate(R.layout.list_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(items[position].getTitle());

        return view;
    }

    class ViewHolder {
        TextView title;
    }

    public interface OnItemSelectedListener<T> {
        public void onClick(final T item);
    }
}
