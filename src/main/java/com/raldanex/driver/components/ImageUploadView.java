/*
 * A horizontal row widget that lets the user pick a photo from the gallery or camera, uploads it,
 * and shows the stored image as a small thumbnail; tapping the thumbnail toggles a larger preview.
 * Each instance takes its own request code from a static counter shared by all instances, so the
 * hosting Activity can route each pick result. The picked path comes in through getImage, which
 * also switches the status flipper. uploadImage then sends it, and the listener sets the server
 * URL and thumbnail from the reply.
 */
package com.raldanex.driver.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.talnotix.conceptlib.net.imageupload.ImageUpload;
import com.talnotix.conceptlib.net.imageupload.ImageUploadListener;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.net.ImageDownload;
import com.raldanex.driver.net.ImageUploadUtils;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadView extends LinearLayout {
	/**
	 * Full image URL after a successful upload, built from the file name in the server reply.
	 */
	public String serverPathUpdate;
	/**
	 * Set when an upload starts; cleared on a reply or an error.
	 */
	public boolean pendingUpload;
	/**
	 * Read only inside setPhotoName, so it must be set before that call for the suffix to appear
	 * in the labels.
	 */
	public boolean optional = false;
	/**
	 * Shared by every instance and advanced by 2 in each init.
	 */
	public static int id = 0;
	/**
	 * Request code handed to the gallery and camera intents: 102 for the first instance, 104 for
	 * the second.
	 */
	public int result_code;
	private final static int RESULT_CODE_BASE = 100;
	private String localPath;
	private String udid;
	private final View view;
	private Context ctx;
	private ImageView imagePlaceHolder;
	private ImageView largeImagePlaceHolder;
	private Button uploadPhotoButton;
	private String serverPath;
	private ViewFlipper uploadStatus;
	private String choosePhotoLabel;
	private String changePhotoLabel;
	/**
	 * Records which source was opened last and is passed along with the upload.
	 */
	private boolean from_camera;

	public ImageUploadView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_upload_component, this, true);
		init(context);
		// Only this constructor starts localPath as "". The XML constructor leaves it null, and
		// uploadImage does nothing until getImage sets it.
		this.localPath = "";
	}

	public ImageUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_upload_component, this, true);
		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(final Context ctx) {
		id += 2;
		result_code = id + RESULT_CODE_BASE;

		imagePlaceHolder = (ImageView) view.findViewById(R.id.imageHolder);
		final ImageButton uploadCameraButton = (ImageButton) view.findViewById(R.id.upload_photo2);
		imagePlaceHolder.setImageDrawable(ctx.getResources().getDrawable(R.drawable.upload_placeholder));
		largeImagePlaceHolder = (ImageView) view.findViewById(R.id.largeImageHolder);
		largeImagePlaceHolder.setImageDrawable(ctx.getResources().getDrawable(R.drawable.upload_placeholder));
		largeImagePlaceHolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				largeImagePlaceHolder.setVisibility(View.GONE);
			}
		});
		imagePlaceHolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until a server path exists, taps on the thumbnail are ignored.
				if (serverPath != null && serverPath.length() > 0) {
					if (largeImagePlaceHolder.getVisibility() == View.GONE) {
						largeImagePlaceHolder.setVisibility(View.VISIBLE);
						// Only spaces are encoded, so "a b.jpg" is fetched as "a%20b.jpg".
						new ImageDownload(serverPath.replace(" ", "%20"), largeImagePlaceHolder);
						largeImagePlaceHolder.setAdjustViewBounds(true);
					} else {
						largeImagePlaceHolder.setVisibility(View.GONE);
					}
				}
			}
		});
		uploadPhotoButton = (Button) view.findViewById(R.id.upload_photo);
		uploadStatus = (ViewFlipper) view.findViewById(R.id.buttonState);

		this.ctx = ctx;
		uploadPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context must be an Activity, or this cast throws ClassCastException.
				ImageUpload.showGallery((Activity) ctx, result_code);
				from_camera = false;
			}
		});
		uploadCameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageUpload.showCamera((Activity) ctx, result_code);
				from_camera = true;
			}
		});

		// Read once here and sent with every upload from this view.
		this.udid = SessionManager.getDeviceId(ctx);
		setPhotoName("");
		changeLabel();
	}

	/**
	 * Stores the picked path and shows the flipper's second child. The first child comes back on
	 * every outcome of the upload.
	 */
	public void getImage(String selectedImageUri) {
		this.localPath = selectedImageUri;
		Log.d("localPath1 : " + localPath);
		this.uploadStatus.setDisplayedChild(1);
	}

	public void uploadImage() {
		// Only a null path skips the upload; an empty string is still sent.
		if (localPath != null) {
			ImageUploadListener uploadListener = new ImageUploadListener() {
				public void onPreExecute() {
					pendingUpload = true;
				}

				public void onPostExecute(String data) {
					pendingUpload = false;
					// Check if there is any data
					if (data == null || data.length() <= 0) {
						Toast.makeText(ctx, ctx.getString(R.string.PHOTO_ERROR_UPLOAD), Toast.LENGTH_LONG).show();
						uploadStatus.setDisplayedChild(0);
						return;
					}

					changeLabel();
					uploadStatus.setDisplayedChild(0);
					Log.d("ImageUploadView data: " + data);
					try {
						JSONObject response = new JSONObject(data);
						// Expects {"status":"ok","data":{"file":name}}. The name is appended to
						// the fixed host prefix, so "a.jpg" becomes that prefix plus "a.jpg". Any
						// other status, or a missing key that throws JSONException, shows the
						// error toast.
						if (response.getString("status").equalsIgnoreCase("ok")) {
							serverPathUpdate = response.getJSONObject("data").getString("file");
							serverPath = "http://static.media-host.example/" + serverPathUpdate;
							serverPathUpdate = serverPath;
							setImageFromServer(serverPath);
						} else {
							Toast.makeText(ctx, ctx.getString(R.string.PHOTO_ERROR_UPLOAD), Toast.LENGTH_LONG).show();
							uploadStatus.setDisplayedChild(0);
						}
					} catch (JSONException e) {
						Log.printStackTrace(e);
						Toast.makeText(ctx, ctx.getString(R.string.PHOTO_ERROR_UPLOAD), Toast.LENGTH_LONG).show();
						uploadStatus.setDisplayedChild(0);
					}
				}

				@Override
				public void onInvalidRequest() {
					uploadStatus.setDisplayedChild(0);
				}

				@Override
				public void onError(String statusCode) {
					pendingUpload = false;
					uploadStatus.setDisplayedChild(0);
					Toast.makeText(ctx, ctx.getString(R.string.PHOTO_ERROR_UPLOAD), Toast.LENGTH_LONG).show();
				}
			};

			// Hands the device id, path, listener and source flag to ImageUploadUtils to perform
			// the transfer.
			new ImageUploadUtils(this.udid, this.localPath, uploadListener, from_camera);
		}
	}

	/**
	 * Picks the "choose" or "change" label depending on whether a local path is set.
	 */
	private void changeLabel() {
		if (localPath == null || localPath.equalsIgnoreCase("")) {
			this.uploadPhotoButton.setText(choosePhotoLabel);
		} else {
			this.uploadPhotoButton.setText(changePhotoLabel);
		}
	}

	public void setPhotoName(String photoName) {
		String optional_text = "";
		if (optional) {
			optional_text = " " + ctx.getResources().getString(R.string.D_REG_IF_APPLICABLE);
		}
		// Each string resource is a format pattern filled with photoName; the optional suffix is
		// added after formatting.
		this.choosePhotoLabel = String.format(ctx.getResources().getString(R.string.PHOTO_CHOOSE_X), photoName) + optional_text;
		this.changePhotoLabel = String.format(ctx.getResources().getString(R.string.PHOTO_CHANGE_X), photoName) + optional_text;
		changeLabel();

	}

	public void setImageFromServer(String path) {
		this.serverPath = path;
		new ImageDownload(serverPath.replace(" ", "%20"), imagePlaceHolder);
		imagePlaceHolder.setAdjustViewBounds(true);
		// Caps the thumbnail at 40 by 40 pixels; the caps apply because adjustViewBounds is on.
		imagePlaceHolder.setMaxHeight(40);
		imagePlaceHolder.setMaxWidth(40);
	}

	public boolean isFromCamera() {
		return from_camera;
	}
}
