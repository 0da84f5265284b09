/*
 * Binds a caller-owned list of DriverOrder objects to rows of a ListView. Each row shows the
 * order's creation time in the phone's local time, plus name, address, status and any
 * observations. getView reuses recycled rows through a ViewHolder kept in the row's tag, so the
 * inner views are looked up only once per inflated row.
 */
package com.raldanex.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.components.DateUtils;
import com.raldanex.driver.pojos.DriverOrder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Comenzile unui indicativ; lista este a apelantului, care o completeaza si apeleaza notifyDataSetChanged.
 */
public class DriverOrdersAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * The caller's list itself, not a copy; changes to it appear after notifyDataSetChanged.
     */
    private final List<DriverOrder> items;
    /**
     * Kept to read the label strings put in front of observations and status.
     */
    private final Context context;

    public DriverOrdersAdapter(Context context, List<DriverOrder> items) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position stands in as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public DriverOrder getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated and its views are looked up only when no recycled row is given; a
        // recycled row brings its holder in the tag set below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.driver_orders_item, parent, false);
            viewHolder.orderDate = (TextView) convertView.findViewById(R.id.orderDate);
            viewHolder.orderClientName = (TextView) convertView.findViewById(R.id.orderClientName);
            viewHolder.orderAddress = (TextView) convertView.findViewById(R.id.orderAddress);
            viewHolder.order_observations = (TextView) convertView.findViewById(R.id.order_observations);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DriverOrder item = getItem(position);
        // dateCreated comes in GMT; shown in local time as in the history, or as sent if unreadable.
        String convertedDateText;
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat targetFormat = new SimpleDateFormat("d MMM yyyy HH:mm");
            // convertToLocalTime already shifts to local time, and both formats here use the
            // default zone, so this step only changes the layout; for example, 14:07:00 GMT on a
            // GMT+2 phone is shown as 16:07 with day, short month name and year.
            convertedDateText = targetFormat.format(sourceFormat.parse(DateUtils.convertToLocalTime(item.dateCreated)));
        } catch (ParseException e) {
            Log.printStackTrace(e);
            convertedDateText = item.dateCreated;
        }
        viewHolder.orderDate.setText(convertedDateText);
        viewHolder.orderClientName.setText(item.name);
        viewHolder.orderAddress.setText(item.address);
        // Visibility is set in both branches because rows are recycled; a row that showed
        // observations would keep them otherwise.
        if (item.observations.length() > 0) {
            viewHolder.order_observations.setVisibility(View.VISIBLE);
            viewHolder.order_observations.setText(context.getString(R.string.driver_orders_observations) + " " + item.observations);
        } else {
            viewHolder.order_observations.setVisibility(View.GONE);
        }
        viewHolder.status.setText(context.getString(R.string.D_STATUS) + ": " + item.state);
        return convertView;
    }

    private class ViewHolder {
        TextView orderDate;
        TextView orderClientName;
        TextView orderAddress;
        TextView order_observations;
        TextView status;
    }
}
