/*
 * Checks the reviews screen opened from the drawer: the header with count, average, per-star bars
 * and counts, the review rows with their pictures, and the empty state when the driver has no
 * reviews. Worked through the data: one four-star and two five-star reviews give 3 reviews, an
 * average of 14 / 3 = 4.67, and bars of 33 and 66 percent.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.json.JSONArray;
import org.junit.Test;

public class DriverReviewTest extends Drawer {
    @Test
    public void reviewsShowCountAverageBarsAndRows() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        Activity reviews = open(host, driver, R.id.reviews);
        ListView list = reviews.findViewById(R.id.listview);
        assertTrue(host.await(() -> list.getCount() == 3));
        assertTrue(AppHost.shown(reviews, R.id.headerReview));
        assertFalse(AppHost.shown(reviews, R.id.noReviews));
        assertEquals("3 Recenzii", text(reviews, R.id.nr_reviews));
        assertEquals("4.67", text(reviews, R.id.total));
        // The bar is compared within 0.2 of the average, not exactly.
        assertEquals(4.67f, ((RatingBar) reviews.findViewById(R.id.generalRateBar)).getRating(), 0.2f);
        int[] bars = {R.id.star_stat_1, R.id.star_stat_2, R.id.star_stat_3, R.id.star_stat_4, R.id.star_stat_5};
        int[] counts = {R.id.star_text_1, R.id.star_text_2, R.id.star_text_3, R.id.star_text_4, R.id.star_text_5};
        // Percentages are truncated (1/3 gives 33, 2/3 gives 66); dividing by 33 recovers the
        // count shown next to each bar, so 33 / 33 = 1 and 66 / 33 = 2.
        int[] percent = {0, 0, 0, 33, 66};
        for (int star = 0; star < 5; star++) {
            assertEquals(percent[star], ((ProgressBar) reviews.findViewById(bars[star])).getProgress());
            assertEquals("" + percent[star] / 33, text(reviews, counts[star]));
        }
        View first = row(list, 0);
        assertEquals("Ana Popa", text(first, R.id.reviewer));
        assertEquals("Sofer amabil, masina curata.", text(first, R.id.review_details));
        assertEquals("14 May 2024", text(first, R.id.date));
        assertEquals(5f, ((RatingBar) first.findViewById(R.id.rate)).getRating(), 0.01f);
        // a recycled row takes Mihai's review: no picture of Ana's, not even one still loading
        assertTrue(host.await(() -> DriverOrdersTest.pictureWidth(row(list, 0)) == 8));
        // Builds row 0 and at once reuses it for review 1; the wait must time out, so a picture
        // still loading for the first reviewer never lands in the reused row.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("Mihai Dumitru", text(recycled, R.id.reviewer));
        assertFalse(host.await(() -> DriverOrdersTest.pictureWidth(recycled) == 8));
        View last = row(list, 2);
        assertEquals("Foarte bine.", text(last, R.id.review_details));
        assertEquals("8 May 2024", text(last, R.id.date));
    }

    @Test
    public void noReviewsShowsTheNoReviewsView() throws Exception {
        // An empty reviews array on the server makes the screen show the no-reviews view instead
        // of the header.
        host.server.setDriver(AppHost.EMAIL, "reviews", new JSONArray());
        DriverActivity driver = host.startDriverScreen();
        Activity reviews = open(host, driver, R.id.reviews);
        assertTrue(host.await(() -> AppHost.shown(reviews, R.id.noReviews)));
        assertFalse(AppHost.shown(reviews, R.id.headerReview));
        assertEquals(0, ((ListView) reviews.findViewById(R.id.listview)).getCount());
    }
}
