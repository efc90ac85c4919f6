/*
 * Fills a list with one row per CalendarRootPageData, showing only its desc text in the rowtitle
 * view and reusing rows through a view holder.
 */
package com.pelnobex.campusm.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;

import java.util.ArrayList;

public class CalendarViewControllerListViewAdpter extends ArrayAdapter<CalendarRootPageData>{

    /**
     * Caches the title view on each row, so a reused row skips findViewById.
     */
    public class CategoryHolder {
        public TextView title;
    }
    
    private LayoutInflater inflater;
	
    private ArrayList<CalendarRootPageData> items;

    public CalendarViewControllerListViewAdpter(Context context, int res, int textViewResourceId, ArrayList<CalendarRootPageData> objects) {
        super(context, res, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = objects;
    }

    /**
     * Inflates a row and sets a CategoryHolder as its tag only when convertView is null. A
     * recycled row gets its holder back from the tag, so every row passed back here must have been
     * made by this adapter. The text is then set for the current position, replacing whatever a
     * reused row showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryHolder holder = null;
        
        if(convertView == null) {
            holder = new CategoryHolder();
            convertView = inflater.inflate(R.layout.listitem_calendar_view_row, null);
            holder.title = convertView.findViewById(R.id.rowtitle);
           
            convertView.setTag(holder);
        }else {
            holder = (CategoryHolder) convertView.getTag();
        }
        
        CalendarRootPageData item = items.get(position);

        holder.title.setText(item.getDesc());

        return convertView;
    }
}
