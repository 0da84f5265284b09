/*
 * Binds a list of HistoryOrder records to rows of past orders, reusing row views through a
 * ViewHolder kept in each view's tag. Each bind converts the stored creation time to local time
 * and reformats it, then fills in address, client name, status and payment method. It also starts
 * a fresh client picture download, cancelling any the reused row was still running.
 */
package com.raldanex.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.components.DateUtils;
import com.raldanex.driver.net.ImageDownload;
import com.raldanex.driver.pojos.HistoryOrder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrdersListAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    private final List<HistoryOrder> items;
    private final Context context;

    /**
     * The list is kept by reference, so the caller's changes show once the adapter is told the
     * data changed.
     */
    public OrdersListAdapter(Context context, List<HistoryOrder> items) {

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
        // Rows are identified by position only, not by any order field.
        return position;
    }

    @Override
    public HistoryOrder getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HistoryOrder item = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.driver_history_order_details, parent, false);
            viewHolder.clientPicture = (ImageView) convertView.findViewById(R.id.clientPicture);
            viewHolder.orderAddress = (TextView) convertView.findViewById(R.id.orderAddress);
            viewHolder.orderDate = (TextView) convertView.findViewById(R.id.orderDate);
            viewHolder.order_observations = (TextView) convertView.findViewById(R.id.order_observations);
            viewHolder.orderClientName = (TextView) convertView.findViewById(R.id.orderClientName);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.paymentType = (TextView) convertView.findViewById(R.id.paymentType);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String convertedDateText = "";
        try {
            // The local-time string from DateUtils is parsed back with the same pattern and
            // printed as day, short month, year and 24-hour time; if parsing fails the raw stored
            // string is shown.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String gmtDate = item.dateCreated;

            String localDate = DateUtils.convertToLocalTime(gmtDate);
            Date convertedDate = sourceFormat.parse(localDate);

            SimpleDateFormat targetFormat = new SimpleDateFormat("d MMM yyyy HH:mm");

            convertedDateText = targetFormat.format(convertedDate);

        } catch (ParseException e) {
            Log.printStackTrace(e);
            convertedDateText = item.dateCreated;
        }
        viewHolder.orderAddress.setText(item.address + " " + item.nr);
        viewHolder.orderDate.setText(convertedDateText);
        // The observations line is hidden when empty, so a reused row never keeps the previous
        // order's text.
        if (item.observations.length() > 0) {
            viewHolder.order_observations.setVisibility(View.VISIBLE);
            viewHolder.order_observations.setText(item.observations);
        } else {
            viewHolder.order_observations.setVisibility(View.GONE);
        }
        viewHolder.orderClientName.setText(item.name + " " + item.surname);

        // The D_STATUS text is followed by the state, and a subv value of "1" in any letter case
        // adds a second line with the order_subv text.
        String statusFormat = context.getResources().getString(R.string.D_STATUS) + ": %1$s";
        if(item.subv.equalsIgnoreCase("1")){
            viewHolder.status.setText(String.format(statusFormat, item.state) + "\n" + context.getString(R.string.order_subv));
        } else {
            viewHolder.status.setText(String.format(statusFormat, item.state));
        }

        String paymentMeth = context.getResources().getString(R.string.D_PAY_METH);
        // payment_method_id 0 is shown as CASH and any other value as CARD.
        viewHolder.paymentType.setText(String.format(paymentMeth, (item.payment_method_id == 0)? "CASH": "CARD"));

        // A recycled row drops the previous client's picture and its download still running.
        if (viewHolder.download != null) {
            viewHolder.download.cancel(true);
        }
        // The placeholder is set on every bind; with no photo it stays and no download is started.
        viewHolder.clientPicture.setImageResource(R.drawable.upload_placeholder);
        if (item.photo != null && item.photo.length() > 0) {
            viewHolder.download = new ImageDownload(item.photo, viewHolder.clientPicture);
        }

        return convertView;
    }


    /**
     * The holder also keeps the download it started, so the next bind of the same view can cancel
     * it.
     */
    private class ViewHolder {

        ImageView clientPicture;
        TextView orderAddress;
        TextView orderDate;
        TextView order_observations;
        TextView orderClientName;
        TextView status;
        TextView paymentType;
        ImageDownload download;
    }
}
