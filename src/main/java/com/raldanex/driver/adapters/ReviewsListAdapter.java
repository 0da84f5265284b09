/*
 * Shows driver reviews held as JSONObjects, filling reviewer name, text, date, rating and client
 * picture into each row. The constructor copies the given entries into its own list, and count,
 * item and view lookups read that copy, so later changes to the caller's list are not seen through
 * them. No view holder is used: each bind looks its views up again and keeps a ClientPicture
 * loader in the row's tag, cancelling the previous one when the row is reused.
 */
package com.raldanex.driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsListAdapter extends ArrayAdapter<JSONObject> {

    private final List<JSONObject> items = new ArrayList<JSONObject>();

    public ReviewsListAdapter(Context context, List<JSONObject> items) {

        super(context, R.layout.driver_review_details, items);
        // The entries are copied here, so this adapter keeps its own snapshot of the reviews.
        this.items.addAll(items);
        Log.d("DriverReview: " + items.size());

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
    public JSONObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d("getView");

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.driver_review_details, parent, false);
        }

            final JSONObject item = items.get(position);

            // A null entry leaves a reused row showing whatever it was last bound to.
            if (item != null) {

                Log.d("getView " + item.toString());

                // A missing or mistyped key stops the rest of this bind, so fields after it keep a
                // reused row's earlier content.
                try {

                    TextView clientName = (TextView) convertView.findViewById(R.id.reviewer);
                    TextView review = (TextView) convertView.findViewById(R.id.review_details);
                    TextView date = (TextView) convertView.findViewById(R.id.date);

                    clientName.setText(item.getString("name") + " " + item.getString("surname"));
                    review.setText(item.getString("review"));
                    
                    try {
                        // On parse failure the raw date_created text is shown; on success only
                        // day, short month and year remain.
                        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date convertedDate = sourceFormat.parse(item.getString("date_created"));
    
                        SimpleDateFormat targetFormat = new SimpleDateFormat("d MMM yyyy");
                        date.setText(targetFormat.format(convertedDate));
                    } catch (ParseException e) {
                        Log.printStackTrace(e);
                        date.setText(item.getString("date_created"));
                    }


                    RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.rate);
                    // The touch listener consumes every event, so the bar shows the rating without
                    // the user being able to change it.
                    ratingBar.setClickable(false);
                    ratingBar.setRating((float) item.getDouble("rating"));
                    ratingBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    ImageView imageview = (ImageView) convertView.findViewById(R.id.clientPicture);
                    imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // a recycled row drops the previous client's picture, loaded or still loading
                    if (convertView.getTag() instanceof ClientPicture)
                        ((ClientPicture) convertView.getTag()).cancel();
                    imageview.setImageResource(R.drawable.upload_placeholder);
                    // The fkClient value and the image view go to a new ClientPicture, which is
                    // stored in the tag so the next bind of this row can cancel it.
                    int clientId = item.getInt("fkClient");
                    ClientPicture holder = new ClientPicture(clientId, imageview);
                    convertView.setTag(holder);

                } catch (JSONException e) {
                    Log.printStackTrace(e);
                }
            }

        return convertView;

    }

}
