/*
 * Shows the signed-in driver's reviews: the overall rating, the review count, a list of reviews
 * and a five-row bar chart of how many reviews gave each star. onCreate wires the back button and
 * starts getReviewDetails, which posts the session token and fills the screen in its callback.
 * That callback stores the overall rating and count in fields. It then calls setUpListReviews
 * before setUpRatingStatistic. The list pass tallies countStar from each review, and the statistic
 * pass overwrites the tallies for every star the server reports, then reads all three fields to
 * draw the bars.
 */
package com.raldanex.driver.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.adapters.ReviewsListAdapter;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverReview extends FragmentActivity {

    /**
     * Overall rating from data.rating, shown both in the read-only rating bar and as text with two
     * decimals.
     */
    private double overAllRating = 0;
    /**
     * Review count from data.nr; it is the divisor for every star percentage, and
     * setUpRatingStatistic runs only when it is nonzero.
     */
    private int nrReviews;
    // Review counts indexed by star rating (1..5)
    private final int[] countStar = new int[6];
    /**
     * Blocking spinner shown while the request runs; the callback dismisses it.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_list_reviews);

        ImageButton backButton = (ImageButton) findViewById(R.id.topBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Clears the rating before the request fills it again.
        overAllRating = 0;
        getReviewDetails();
    }

    /**
     * Adds each review object to the adapter's list and tallies its star. If getJSONObject
     * succeeds but getDouble fails, the review is listed but not counted. If getJSONObject fails,
     * the review is logged and skipped.
     */
    private void setUpListReviews(JSONArray reviewsList) {

        ListView listview = (ListView) findViewById(R.id.listview);
        final List<JSONObject> list = new ArrayList<>();


        for (int i = 0; i < reviewsList.length(); i++) {
            try {
                list.add(reviewsList.getJSONObject(i));

                // The rating is truncated, not rounded: 4.7 counts toward countStar[4].
                int rating = (int) reviewsList.getJSONObject(i).getDouble("rating");
                countStar[rating]++;
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }
        }

        final ReviewsListAdapter adapter = new ReviewsListAdapter(this, list);

        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Rows respond to taps with nothing; the listener body is empty.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * Shows the spinner, posts the token and handles the reply on the listener. A null rating is
     * read as having no reviews. Parse failures and failed replies all end in the same network
     * alert.
     */
    private void getReviewDetails() {
        progress = ProgressDialog.show(DriverReview.this, "", getResources().getString(R.string.PLEASE_WAIT), true);

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.getToken()));
        new JSONReader("https://app.fleet-service.example/api/driver-reviews-get.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // A finishing activity skips the dismiss, since its window is going away.
                if (!isFinishing())
                    progress.dismiss();
                // A null result, or a non-null result with a failed status, shows the network
                // alert.
                if (result != null) {
                    Log.d(result.toString());
                    if (status) {
                        try {
                            JSONObject data = result.getJSONObject("data");
                            if (!data.isNull("rating")) {
                                overAllRating = data.getDouble("rating");
                                nrReviews = data.getInt("nr");
                                JSONArray reviewsList = data.getJSONArray("reviews");

                                // A non-null rating with zero reviews touches neither the header
                                // nor the empty message, so both keep their layout state.
                                if (nrReviews != 0) {
                                    findViewById(R.id.headerReview).setVisibility(View.VISIBLE);
                                    // Must come before setUpRatingStatistic, which replaces these
                                    // tallies for each star the server lists.
                                    setUpListReviews(reviewsList);

                                    setUpRatingStatistic(data.getJSONArray("array"));
                                }

                            } else {
                                findViewById(R.id.noReviews).setVisibility(View.VISIBLE);
                                findViewById(R.id.headerReview).setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            // Earlier steps may already have run: if "array" is missing, the list
                            // and header are already shown when the alert appears.
                            Log.printStackTrace(e);
                            AlertManager.driverNetError(DriverReview.this);
                        }
                    } else {
                        AlertManager.driverNetError(DriverReview.this);
                    }
                } else {
                    AlertManager.driverNetError(DriverReview.this);
                }
            }
        });
    }

    /**
     * Fills the count label, the rating bar, the numeric total and the five star rows from the
     * fields set by getReviewDetails and the tallies in countStar.
     */
    private void setUpRatingStatistic(JSONArray starStatistic) {
        TextView nr_reviews = (TextView) findViewById(R.id.nr_reviews);
        // More than one review uses REVIEWS; exactly one uses D_REVIEW.
        if (nrReviews > 1){
            nr_reviews.setText(nrReviews + " " + getResources().getString(R.string.REVIEWS));
        }else {
            nr_reviews.setText(nrReviews + " " + getResources().getString(R.string.D_REVIEW));
        }
        RatingBar ratingBar = (RatingBar) findViewById(R.id.generalRateBar);
        ratingBar.setClickable(false);
        ratingBar.setRating((float) overAllRating);
        TextView total = (TextView) findViewById(R.id.total);
        // Uses the default locale, so 4.5 shows as "4.50", or "4,50" in locales with a decimal
        // comma.
        total.setText(String.format("%.2f", overAllRating));

        // Consume touches so the rating bar is display-only
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                return true;
            }
        });

        // Server counts win over list tallies for each star present. Stars the server omits keep
        // the list tally. For example, a list tally of 3 five-star reviews becomes 10 if the
        // server sends {rating:5, nr:10}.
        for (int i = 0; i < starStatistic.length(); i++) {
            try {
                JSONObject crtStar = starStatistic.getJSONObject(i);
                int starRating = crtStar.getInt("rating");
                int starCount = crtStar.getInt("nr");

                countStar[starRating] = starCount;
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }

        }
        ProgressBar countingStar = (ProgressBar) findViewById(R.id.star_stat_5);
        TextView textStar = (TextView) findViewById(R.id.star_text_5);
        // Integer percentage, truncated: 2 of 3 reviews gives 200/3 = 66.
        countingStar.setProgress((countStar[5] * 100) / nrReviews);
        textStar.setText("" + countStar[5]);

        countingStar = (ProgressBar) findViewById(R.id.star_stat_4);
        textStar = (TextView) findViewById(R.id.star_text_4);
        countingStar.setProgress((countStar[4] * 100) / nrReviews);
        textStar.setText("" + countStar[4]);

        countingStar = (ProgressBar) findViewById(R.id.star_stat_3);
        textStar = (TextView) findViewById(R.id.star_text_3);
        countingStar.setProgress((countStar[3] * 100) / nrReviews);
        textStar.setText("" + countStar[3]);

        countingStar = (ProgressBar) findViewById(R.id.star_stat_2);
        textStar = (TextView) findViewById(R.id.star_text_2);
        countingStar.setProgress((countStar[2] * 100) / nrReviews);
        textStar.setText("" + countStar[2]);

        countingStar = (ProgressBar) findViewById(R.id.star_stat_1);
        textStar = (TextView) findViewById(R.id.star_text_1);
        countingStar.setProgress((countStar[1] * 100) / nrReviews);
        textStar.setText("" + countStar[1]);
    }


}
