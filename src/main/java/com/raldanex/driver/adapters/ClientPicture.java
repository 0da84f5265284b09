/*
 * Asks the server for a client's record by id and session token, then starts an ImageDownload of
 * its photo into the given ImageView. The request starts in the constructor. cancel stops a result
 * that has not arrived yet, or a download that is running, from reaching the view.
 */
package com.raldanex.driver.adapters;

import android.util.Pair;
import android.widget.ImageView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.net.ImageDownload;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class ClientPicture {
	private ImageView imageView;
	private boolean loading = false;
	private String pathToImage = null;
	private boolean cancelled = false;
	private ImageDownload download;

	public ClientPicture(int clientId, ImageView imageView) {
		loading = false;
		loadInto(clientId, imageView);
	}

	private void loadInto(int clientId, ImageView imageView) {
		// Blocks a second request while one is running or once a path is known; loadInto is only
		// called from the constructor, so each instance requests once.
		if (pathToImage != null || loading)
			return;

		loading = true;
		this.imageView = imageView;
		List<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<>("token", SessionManager.getToken()));
		params.add(new Pair<String, String>("clientId", "" + clientId));
		new JSONReader("https://app.driver-service.example/api/selected-client-get.php", params, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean status) {
				loading = false;
				// The cancelled flag is checked here because cancel can run before the response
				// arrives, while download is still null.
				if (result != null && !cancelled) {
					Log.d("selected-client-get result" + result.toString());
					if (status) {
						try {
							JSONObject data = result.getJSONObject("data");
							pathToImage = data.getString("photo");
							Log.d(pathToImage);
							// An empty photo field leaves the view untouched.
							if (pathToImage != null && pathToImage.length() > 0) {
								download = new ImageDownload(pathToImage, ClientPicture.this.imageView);
							}
						} catch (Exception e) {
							Log.printStackTrace(e);
						}
					}
				}
			}
		});
	}

	/** The row shows another client now: this picture must not reach it. */
	void cancel() {
		// The flag covers a request still in flight; cancelling download covers one already
		// started.
		cancelled = true;
		if (download != null)
			download.cancel(true);
	}
}
