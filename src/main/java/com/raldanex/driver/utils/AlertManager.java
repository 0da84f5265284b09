/*
 * Static helpers that build the app's dialogs with one shared style. Questions answer through a
 * JSONReader.OnCompleteListener: the boolean is the driver's choice, and the JSON object carries
 * any picked value. Some dialogs act themselves instead, for example saving a setting to
 * SessionManager, calling a DriverActivity method or sending a request. Two static fields carry
 * state between calls: the GPS dialog now shown, and a one-time flag that skips the next
 * activation alert.
 */
package com.raldanex.driver.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.activities.DriverRadar;
import com.raldanex.driver.activities.LoginActivity;
import com.raldanex.driver.activities.ObservationsActivity;
import com.raldanex.driver.pojos.Order;
import com.raldanex.driver.server.ServerData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's dialogs. Those that ask for something answer through the listener they are given.
 */
public class AlertManager {

    /**
     * Set by DriverActivity when it was started with extras; the next "account activated" alert is
     * then skipped.
     */
    public static boolean silentActivationAlert = false;

    /**
     * Last GPS dialog shown, kept so a new one isn't stacked while it is still on screen.
     */
    private static AlertDialog locationDialog;

    public interface OnAlertPermissionListener {
        void onPositiveClick();
    }

    /**
     * Every dialog here goes through this so they all use DialogStyle.
     */
    private static AlertDialog.Builder builder(Context ctx) {
        return new AlertDialog.Builder(ctx, R.style.DialogStyle);
    }

    /**
     * Plain notice titled with the app name; OK only closes it.
     */
    private static void info(Context ctx, String message) {
        builder(ctx).setTitle(R.string.APP_NAME).setMessage(message).setPositiveButton(R.string.OK, null).show();
    }

    /**
     * One-key JSON answer; if put throws, the error is logged and an empty object is returned.
     */
    private static JSONObject result(String key, Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put(key, value);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return result;
    }

    /**
     * A question the driver must answer: true for the positive button, false for cancel.
     */
    private static void ask(Activity activity, int title, int message, int positive, final JSONReader.OnCompleteListener listener) {
        // One listener serves both buttons; which tells them apart, and the JSON object is always
        // empty.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onComplete(new JSONObject(), which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        // Not cancelable, so the back key and outside taps don't close it; the driver has to pick
        // a button.
        builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, answer).setNegativeButton(R.string.CANCEL, answer).show();
    }

    /**
     * Logs out and opens the login screen.
     */
    private static void logoutToLogin(DriverActivity activity) {
        // Logs out first, then opens login; this activity itself isn't finished here.
        activity.logout();
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void alertPermissions(Activity activity, final OnAlertPermissionListener listener) {
        // Not cancelable and with one button, so the listener runs when the driver closes the
        // dialog by hand.
        builder(activity).setTitle(R.string.dlg_permissions_title)
                .setMessage(R.string.dlg_permissions_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveClick();
                    }
                }).show();
    }

    public static void alertMockLocations(DriverActivity activity) {
        info(activity, activity.getString(R.string.dlg_mock_location_msg));
    }

    public static void pushAlert(DriverActivity activity, String message) {
        info(activity, message);
    }

    /**
     * Offers the location settings when GPS is off; one dialog at a time.
     */
    public static void verifyAccesLocationEnabled(final DriverActivity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Nothing is shown when GPS is already on or a GPS dialog is still showing.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || (locationDialog != null && locationDialog.isShowing()))
            return;
        // Stored so the check above can see this dialog on the next call.
        locationDialog = builder(activity).setTitle(R.string.dlg_gps_title)
                .setMessage(R.string.dlg_gps_msg)
                .setPositiveButton(R.string.dlg_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    /**
     * Asks to open the location settings: true for yes, false for no.
     */
    public static void verifyAccesLocationEnabled(Activity activity, JSONReader.OnCompleteListener listener) {
        // Version for any Activity, without the one-dialog check; the answer goes to the listener.
        ask(activity, R.string.dlg_gps_title, R.string.dlg_gps_msg, R.string.dlg_settings, listener);
    }

    public static void alertExit(final DriverActivity activity) {
        builder(activity).setTitle(R.string.APP_NAME)
                .setMessage(R.string.dlg_exit_msg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.exit();
                    }
                })
                .setNegativeButton(R.string.NO, null).show();
    }

    public static void alertLogout(final DriverActivity activity) {
        builder(activity).setTitle(R.string.LOGOUT)
                .setMessage(R.string.dlg_logout_msg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutToLogin(activity);
                    }
                })
                .setNegativeButton(R.string.NO, null).show();
    }

    public static void alertForceLogout(final DriverActivity activity) {
        // Not cancelable and with only OK, so the dialog ends in logout unless it is closed
        // another way.
        builder(activity).setTitle(R.string.LOGOUT)
                .setMessage(R.string.dlg_force_logout_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutToLogin(activity);
                    }
                }).show();
    }

    /**
     * The timestamp is the ban's end in Unix seconds.
     */
    public static void alertUserBanned(DriverActivity activity, String timestamp) {
        String message = activity.getString(R.string.USER_BANNED);
        try {
            // Parsed as a double so fractional seconds are accepted, then turned into
            // milliseconds: "90.5" becomes 90500 ms. If parsing fails, the message is shown
            // without an end time.
            Date end = new Date((long) (Double.parseDouble(timestamp) * 1000));
            message += " " + activity.getString(R.string.dlg_banned_until,
                    new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(end));
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        info(activity, message);
    }

    /**
     * Saves the chosen orientation and requests it; the activity is created again in it.
     */
    public static void alertChangeOrientation(final DriverActivity activity) {
        // The indexes of orientations and labels match, so which picks the right value.
        final int[] orientations = {Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE};
        String[] labels = {activity.getString(R.string.dlg_portrait), activity.getString(R.string.dlg_landscape)};
        // Landscape marks the second item; anything else marks portrait.
        int checked = TabletUtils.getSavedOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        builder(activity).setTitle(R.string.change_orientation)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closed before applying, as applying the orientation can recreate the
                        // activity.
                        dialog.dismiss();
                        SessionManager.setOrientation(activity, orientations[which]);
                        TabletUtils.applyOrientation(activity);
                    }
                })
                .setNegativeButton(R.string.CANCEL, null).show();
    }

    /**
     * Saves the chosen index of R.array.orderRadiusLabels and answers {"radius": index}.
     */
    public static void alertRadius(final DriverActivity activity, final JSONReader.OnCompleteListener listener) {
        builder(activity).setTitle(R.string.dlg_radius_title)
                .setSingleChoiceItems(R.array.orderRadiusLabels, SessionManager.getRadius(activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SessionManager.setRadius(activity, which);
                        listener.onComplete(result("radius", which), true);
                    }
                })
                .setNegativeButton(R.string.CANCEL, null).show();
    }

    public static void cannotEditProfile(DriverActivity activity) {
        info(activity, activity.getString(R.string.dlg_cannot_edit_profile));
    }

    public static void noPhoneSupport(DriverActivity activity) {
        info(activity, activity.getString(R.string.dlg_no_phone_support));
    }

    public static void alertReferral(DriverActivity activity) {
        info(activity, activity.getString(R.string.dlg_referral_msg));
    }

    public static void receiveParseMessage(DriverActivity activity, double value, String currency, String code) {
        // value, currency and code fill the three placeholders of the reward text, in that order.
        info(activity, activity.getString(R.string.dlg_reward_msg, value, currency, code));
    }

    /**
     * Shows a chat line from the client, with a reply button.
     */
    public static void receiveMessage(final DriverActivity activity, String message, final Order order) {
        // The title names the client from the order.
        builder(activity).setTitle(activity.getString(R.string.CHAT_TITLE_FROM, order.name))
                .setMessage(message)
                .setPositiveButton(R.string.dlg_reply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMessage(activity, order);
                    }
                })
                .setNegativeButton(R.string.OK, null).show();
    }

    public static void sendMessage(final DriverActivity activity, final Order order) {
        final EditText input = new EditText(activity);
        builder(activity).setTitle(R.string.dlg_message_title)
                .setView(input)
                .setPositiveButton(R.string.dlg_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so blank or space-only text sends nothing.
                        String text = input.getText().toString().trim();
                        if (text.length() > 0)
                            activity.sendChatMessage(order.id_order, text);
                    }
                })
                .setNegativeButton(R.string.CANCEL, null).show();
    }

    /**
     * Tells the driver that the client cancelled the order in progress; the listener runs when
     * the driver closes the dialog.
     */
    public static void reportClient(DriverActivity activity, final JSONReader.OnCompleteListener listener) {
        builder(activity).setTitle(R.string.D_CLT_CANCEL_ALERT)
                .setMessage(R.string.dlg_client_canceled_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called with an empty object and true; the dialog has no other button.
                        listener.onComplete(new JSONObject(), true);
                    }
                }).show();
    }

    public static void subventionAlert(DriverActivity activity) {
        info(activity, activity.getString(R.string.dlg_subvention_msg));
    }

    public static void lateSubventionAlert(DriverActivity activity, String address, String nr) {
        info(activity, activity.getString(R.string.dlg_late_subvention_msg, address, nr));
    }

    public static void driverNetError(Activity activity) {
        info(activity, activity.getString(R.string.NET_UN_ERR) + " " + activity.getString(R.string.NET_ALERT_MSG));
    }

    /**
     * Answers true for retry and false for cancel.
     */
    public static void alertRetry(Activity activity, JSONReader.OnCompleteListener listener) {
        ask(activity, R.string.APP_NAME, R.string.dlg_retry_msg, R.string.dlg_retry, listener);
    }

    /**
     * Asks for the text, then the alarm's date and time; answers "observations" and
     * "date_alert" (yyyy-MM-dd HH:mm:ss).
     */
    public static void addObservation(final ObservationsActivity activity, final JSONReader.OnCompleteListener listener) {
        // Three steps: text, then date picker, then time picker. Cancelling the date or the time
        // picker ends the flow without calling the listener.
        final EditText input = new EditText(activity);
        input.setHint(R.string.driver_orders_observations);
        builder(activity).setTitle(R.string.dlg_add_observation)
                .setView(input)
                .setPositiveButton(R.string.dlg_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String observations = input.getText().toString();
                        // Starts at the current moment so the pickers open on today's date and
                        // time.
                        final Calendar alarm = Calendar.getInstance();
                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // DatePicker and Calendar both count months from 0, so month goes
                                // in unchanged.
                                alarm.set(year, month, day);
                                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hour, int minute) {
                                        alarm.set(Calendar.HOUR_OF_DAY, hour);
                                        alarm.set(Calendar.MINUTE, minute);
                                        // Seconds are zeroed so the text always ends in ":00",
                                        // e.g. 9:05 becomes "09:05:00".
                                        alarm.set(Calendar.SECOND, 0);
                                        JSONObject result = result("observations", observations);
                                        try {
                                            // Locale.US keeps ASCII digits whatever the phone's
                                            // language.
                                            result.put("date_alert", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(alarm.getTime()));
                                        } catch (JSONException e) {
                                            Log.printStackTrace(e);
                                        }
                                        listener.onComplete(result, true);
                                    }
                                }, alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE), true).show();
                            }
                        }, alarm.get(Calendar.YEAR), alarm.get(Calendar.MONTH), alarm.get(Calendar.DAY_OF_MONTH)).show();
                    }
                })
                .setNegativeButton(R.string.CANCEL, null).show();
    }

    /**
     * On confirmation asks the server to delete the report and answers with its reply.
     */
    public static void deleteObservation(ObservationsActivity activity, final String id, final JSONReader.OnCompleteListener listener) {
        builder(activity).setTitle(R.string.APP_NAME)
                .setMessage(R.string.dlg_delete_observation_msg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                        params.add(new Pair<String, String>("token", SessionManager.getToken()));
                        params.add(new Pair<String, String>("id", id));
                        // The listener is handed to the request, so it gets the server's reply,
                        // not the dialog's.
                        new JSONReader("https://app.driverapp.example/api/driver-indicative-reports-delete.php", params, listener);
                    }
                })
                .setNegativeButton(R.string.NO, null).show();
    }

    public static void alertAccountActivated(DriverActivity activity) {
        // One-shot: the flag is cleared the first time it skips an alert.
        if (silentActivationAlert) {
            silentActivationAlert = false;
            return;
        }
        info(activity, activity.getString(R.string.dlg_account_activated));
    }

    public static void alertUserNotActivated(DriverActivity activity) {
        info(activity, activity.getString(R.string.USER_NOT_ACTIVATED));
    }

    /**
     * Lets the driver pick an estimate in minutes, starting at the city's fourth time; answers
     * {"value": minutes}. Returns the dialog shown.
     */
    public static AlertDialog extraTime(DriverActivity activity, final JSONReader.OnCompleteListener listener) {
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(1);
        // Range 1 to 60 minutes.
        picker.setMaxValue(60);
        // The starting value is the current city's time[3], or 10 when no city is known.
        picker.setValue(ServerData.getInstance().getCurrentCity() != null
                ? ServerData.getInstance().getCurrentCity().time[3] : 10);
        // The dialog is returned so the caller can dismiss it.
        return builder(activity).setTitle(R.string.dlg_extra_time_title)
                .setView(picker)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(result("value", picker.getValue()), true);
                    }
                })
                .setNegativeButton(R.string.CANCEL, null).show();
    }

    public static void alert3Minutes(DriverActivity activity) {
        info(activity, activity.getString(R.string.dlg_3_minutes_msg));
    }

    /**
     * On confirmation reports the no-show to the server and answers true.
     */
    public static void clientNotPresent(final DriverActivity activity, final int idOrder, final JSONReader.OnCompleteListener listener) {
        builder(activity).setTitle(R.string.APP_NAME)
                .setMessage(R.string.dlg_client_not_present_msg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The report is sent first; the listener then gets true and an empty
                        // object, not a server reply.
                        activity.sendClientNotShow(idOrder);
                        listener.onComplete(new JSONObject(), true);
                    }
                })
                .setNegativeButton(R.string.NO, null).show();
    }

    /**
     * Offers to navigate to the point with any navigation app.
     */
    public static void alertNavigation(final DriverActivity activity, final double lat, final double lng) {
        builder(activity).setTitle(R.string.dlg_navigation_title)
                .setMessage(R.string.dlg_navigation_msg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adding q drops a pin at the point, e.g. "geo:1.5,2.5?q=1.5,2.5"; the
                        // chooser lets the driver pick the app every time.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng));
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dlg_navigation_title)));
                    }
                })
                .setNegativeButton(R.string.NO, null).show();
    }

    /**
     * Opens the orders or the reports of the driver tapped on the radar; snippet is the driver's
     * id and title the name.
     */
    public static void showDriverInfo(final DriverRadar activity, final String snippet, String title) {
        String[] items = {activity.getString(R.string.dlg_driver_orders), activity.getString(R.string.dlg_driver_observations)};
        builder(activity).setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is orders and item 1 is reports, matching the items array.
                        if (which == 0)
                            activity.goToDriverOrders(snippet);
                        else
                            activity.goToDriverObservations(snippet);
                    }
                })
                .setNegativeButton(R.string.CANCEL, null).show();
    }
}
