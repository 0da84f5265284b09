/*
 * Adapts a list of Observations to rows showing the indicative, the observation text and the alarm
 * date, each after a string-resource label. Each row also has a delete button that passes the
 * row's item back to ObservationsActivity.deleteObservation. The adapter keeps the caller's list
 * reference, so changes to that list appear once the adapter is notified.
 */
package com.raldanex.driver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanex.driver.R;
import com.raldanex.driver.activities.ObservationsActivity;
import com.raldanex.driver.pojos.Observations;

import java.util.List;

public class ObservationsAdapter extends BaseAdapter {
	private final List<Observations> items;
	private final LayoutInflater layoutInflater;
	private ObservationsActivity context;
	private boolean hideIndicative = false;

	public ObservationsAdapter(ObservationsActivity context, List<Observations> items) {
		this.layoutInflater = LayoutInflater.from(context);
		this.items = items;
		this.context = context;
	}

	/**
	 * Takes effect only on rows bound afterwards; rows already on screen keep their state until
	 * they are rebound.
	 */
	public void setHideIndicative(boolean flag) {
		hideIndicative = flag;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Observations getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are inflated once and then reused, and the ViewHolder stored in the tag avoids
		// repeating the findViewById lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.observations_item, parent, false);
			viewHolder.indicative = (TextView) convertView.findViewById(R.id.indicative);
			viewHolder.observations = (TextView) convertView.findViewById(R.id.observations);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.delete_btn = (ImageView) convertView.findViewById(R.id.delete_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Observations observation = getItem(position);
		// Both branches set visibility because a recycled row may still carry the other state.
		if (hideIndicative) {
			viewHolder.indicative.setVisibility(View.GONE);
		} else {
			viewHolder.indicative.setVisibility(View.VISIBLE);
			viewHolder.indicative.setText(context.getString(R.string.driver_orders_indicative) + " " + observation.indicative);
		}
		viewHolder.observations.setText(context.getString(R.string.driver_orders_observations) + " " + observation.observations);
		viewHolder.date.setText(context.getString(R.string.driver_orders_date_alarm) + " " + observation.date_alarm);
		// The listener is replaced on every bind, so a recycled button deletes the item at the
		// position it now shows, not the one it was first built for.
		viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.deleteObservation(getItem(position));
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView indicative;
		TextView observations;
		TextView date;
		ImageView delete_btn;
	}
}
