/*
 * Checks whether the server offers a newer build of the app and, if the driver asks, downloads the
 * apk and opens the system installer. onCreate shows the installed version, then calls
 * checkForUpdate. checkForUpdate sends the token and the installed versionCode and turns the reply
 * into a yes/no answer. On a yes, a button is revealed that calls downloadAndInstallUpdate. Once
 * the download ends, that method starts the installer or shows an error, then runs a callback that
 * puts the button back.
 */
package com.raldanex.driver.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.net.FileDownload;
import com.raldanex.driver.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifica daca exista o versiune noua a aplicatiei si o ofera spre instalare.
 */
public class ApplicationUpdateActivity extends FragmentActivity {

    /**
     * Has to match the authority the app declares for its FileProvider, or getUriForFile fails on
     * Android 7 and later.
     */
    private static final String PROVIDER_AUTHORITY = "com.raldanex.driver.provider";

    private TextView updateStatus;
    private Button updateButton;
    private View updateProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_update);

        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        // Fills the version-name and version-code placeholders of the label; if package info can't
        // be read, these show as an empty string and 0.
        appVersion.setText(String.format(getString(R.string.APPUP_CURRENT_VERSION), getApplicationVersionName(this), getApplicationVersionCode(this)));
        updateStatus = (TextView) findViewById(R.id.updateStatus);
        updateButton = (Button) findViewById(R.id.updateButton);
        updateProgress = findViewById(R.id.updateProgress);

        // The progress view stays visible until this callback hides it, whatever the outcome.
        checkForUpdate(this, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // The reply can arrive after the screen was closed; its views are left alone then.
                if (isFinishing()) {
                    return;
                }
                updateProgress.setVisibility(View.GONE);
                // checkForUpdate sets status only when data.driver_apk is non-empty and the
                // server's versionCode is higher, so the reads below should find both keys.
                if (status && result != null) {
                    try {
                        // Final so the click listener below can capture it.
                        final String url = result.getJSONObject("data").getString("driver_apk");
                        updateStatus.setText(R.string.APPUP_AVAILABLE);
                        updateButton.setVisibility(View.VISIBLE);
                        updateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabled while a download runs so a second tap can't start
                                // another; the Runnable passed below turns it back on.
                                updateButton.setEnabled(false);
                                updateProgress.setVisibility(View.VISIBLE);
                                updateStatus.setText(R.string.APPUP_DOWNLOADING);
                                downloadAndInstallUpdate(url, ApplicationUpdateActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        updateButton.setEnabled(true);
                                        updateProgress.setVisibility(View.GONE);
                                        updateStatus.setText(R.string.APPUP_AVAILABLE);
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                } else {
                    // A null result means no usable reply and shows a server error; a reply that
                    // isn't newer shows "no update".
                    updateStatus.setText(result == null ? R.string.SERVER_ERR : R.string.APPUP_NO_UPDATE);
                }
            }
        });
    }

    /**
     * Returns "" when the package info can't be read.
     */
    public static String getApplicationVersionName(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        return info != null ? info.versionName : "";
    }

    /**
     * Returns 0 when the package info can't be read, so any server versionCode above 0 then counts
     * as newer.
     */
    public static int getApplicationVersionCode(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        return info != null ? info.versionCode : 0;
    }

    /**
     * Flag 0 asks only for the basic package fields, which is enough for versionName and
     * versionCode.
     */
    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    /**
     * Cere serverului ultima versiune; raspunde cu true doar daca versionCode-ul ei e mai mare decat
     * al aplicatiei instalate, iar data.driver_apk este URL-ul apk-ului.
     */
    public static void checkForUpdate(final Context ctx, final JSONReader.OnCompleteListener onCompleteListener) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.getToken()));
        // Sent as text, e.g. "41" for an installed versionCode of 41.
        params.add(new Pair<>("versionCode", "" + getApplicationVersionCode(ctx)));
        new JSONReader("https://app.driver-service.example/api/driver-app-update-get.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // optJSONObject gives null if "data" is missing or isn't an object, so the test
                // below turns false instead of throwing.
                JSONObject data = result != null ? result.optJSONObject("data") : null;
                // Example: with 41 installed, a reply with versionCode 42 and a non-empty
                // driver_apk gives true; 41 or 40 gives false.
                boolean newer = status && data != null && data.optString("driver_apk").length() > 0
                        && data.optInt("versionCode") > getApplicationVersionCode(ctx);
                // The raw result is passed on even when newer is false, so the caller can tell a
                // missing reply (null) from an older or equal version.
                onCompleteListener.onComplete(result, newer);
            }
        });
    }

    /**
     * Public entry point with no follow-up callback.
     */
    public static void downloadAndInstallUpdate(String url, Activity activity) {
        downloadAndInstallUpdate(url, activity, null);
    }

    /**
     * descarca apk-ul si deschide instalarea lui; onFinished ruleaza dupa descarcare
     */
    private static void downloadAndInstallUpdate(String url, final Activity activity, final Runnable onFinished) {
        new FileDownload(activity, url, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // On success the download result carries the local file path under "apk".
                if (status && result != null) {
                    File apk = new File(result.optString("apk"));
                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? FileProvider.getUriForFile(activity, PROVIDER_AUTHORITY, apk) : Uri.fromFile(apk);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI; NEW_TASK starts it
                    // in a task of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.APPUP_DOWNLOAD_ERR), Toast.LENGTH_LONG).show();
                }
                // Runs after success and after failure alike, so the screen can restore its button
                // either way.
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        }).execute();
    }
}
