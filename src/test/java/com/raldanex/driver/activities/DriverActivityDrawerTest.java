/*
 * Tests the drawer rows that act on the driver screen itself, each on a fresh host. Choosing an
 * orientation saves it, turns the screen and relays out offer rows. The WhatsApp row creates the
 * support contact, then opens the store or a chat. Calling support dials only with a ready SIM and
 * a long enough number. Logout asks first, then clears the session, and the icon row broadcasts a
 * launcher shortcut. Results are read from Robolectric's records of started activities,
 * broadcasts, content operations, dialogs and toasts.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseInstallation;
import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.ParseApplicationManager;
import com.raldanex.driver.utils.SessionManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's rows that act on the driver's screen itself: orientation, support, logout, the launcher icon. */
public class DriverActivityDrawerTest extends Drawer {
    /**
     * Removes and returns the next activity the app started, or null; each call consumes one, so
     * consecutive calls see successive starts.
     */
    private Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void orientationIsSavedAndTheScreenAndOfferRowsFollowIt() throws Exception {
        DriverActivity driver = host.startDriverScreenLocated();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, driver.getRequestedOrientation());
        tap(driver, R.id.orientation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(driver.getString(R.string.change_orientation), shadowOf(dialog).getTitle().toString());
        // Item 1 of the orientation dialog is landscape, as both the saved orientation and the
        // requested one then show.
        shadowOf(dialog).clickOnItem(1);
        assertFalse(dialog.isShowing());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, SessionManager.getOrientation(driver));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, driver.getRequestedOrientation());

        // The order lies 0.002 degrees of latitude, about 220 m, north of the host's position and
        // is awaited in the offer list.
        host.server.placeOrder(501, AppHost.LAT + 0.002, AppHost.LNG, "Calea Victoriei", "12");
        ListView offers = driver.findViewById(R.id.listView);
        assertTrue(host.await(() -> offers.getChildCount() == 1));
        View address = offers.getChildAt(0).findViewById(R.id.address);
        // the landscape row: the order's details beside its buttons, not above them
        assertNull(((ViewGroup) address.getParent()).findViewById(R.id.orderEstimateButton1));
        // The estimate button is still in the row, only not inside the address's parent.
        assertTrue(offers.getChildAt(0).findViewById(R.id.orderEstimateButton1) != null);
    }

    @Test
    public void whatsAppCreatesTheSupportContactThenOpensWhatsAppOrTheStore() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        tap(driver, R.id.whatsapp);
        // Three batched operations under the contacts authority, the first inserting a raw
        // contact; the second's phone number is read after resolving its back reference against a
        // faked raw-contact result with id 7.
        List<ContentProviderOperation> ops = shadowOf(host.app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(3, ops.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        ContentProviderResult[] raw = {new ContentProviderResult(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "7"))};
        assertEquals("+40213100100", ops.get(1).resolveValueBackReferences(raw, 1).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // With WhatsApp not installed, the tap ends in the store's page for it.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.whatsapp", store.getDataString());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // A package record named com.whatsapp is enough for the next tap to open a chooser
        // wrapping an SMS-to chat aimed at that package.
        shadowOf(host.app.getPackageManager()).installPackage(whatsapp);
        tap(driver, R.id.whatsapp);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent chat = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals("smsto:+40213100100", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());

        // no current city known, as in a process started afresh under the screen: nothing happens
        java.lang.reflect.Field city = ServerData.class.getDeclaredField("currentCity");
        // currentCity is private, so it is cleared by reflection on the ServerData singleton.
        city.setAccessible(true);
        city.set(ServerData.getInstance(), null);
        tap(driver, R.id.whatsapp);
        assertNull(nextStarted());
    }

    /**
     * Phone type and SIM state are set before the driver screen starts, so they hold from its
     * first moment.
     */
    private DriverActivity withSim(int simState) throws Exception {
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(simState);
        return host.startDriverScreen();
    }

    @Test
    public void callSupportDialsTheCitysNumberAndNothingWithoutASim() throws Exception {
        DriverActivity driver = withSim(TelephonyManager.SIM_STATE_ABSENT);
        tap(driver, R.id.call_support);
        assertNull(nextStarted());
        assertNull(alert());
        // The SIM turns ready on the same screen, without restarting it, so the tap that then
        // dials shows the state is read at each tap.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        tap(driver, R.id.call_support);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+40213100100", dial.getDataString());
    }

    @Test
    public void aShortSupportNumberShowsTheNoSupportDialog() throws Exception {
        // A three-digit number for Bucuresti, set before the screen starts, takes the no-support
        // dialog instead of dialing.
        host.server.setCity("Bucuresti", "tel", "112");
        DriverActivity driver = withSim(TelephonyManager.SIM_STATE_READY);
        tap(driver, R.id.call_support);
        assertNull(nextStarted());
        assertEquals(driver.getString(R.string.dlg_no_phone_support), alert());
    }

    @Test
    public void logoutAsksThenClearsTheSessionLeavesTheChannelsStopsTheServiceAndShowsLogin() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        tap(driver, R.id.logout);
        assertEquals(driver.getString(R.string.dlg_logout_msg), alert());
        // The negative button leaves the driver logged in and the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertFalse(driver.isFinishing());
        assertTrue(SessionManager.isLoggedIn());

        tap(driver, R.id.logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        // Confirming clears the token in memory and in the SessionPrefs file, empties the Parse
        // channels, resets the city subscription flag and starts login; the server's view of the
        // disconnect comes later, so it is awaited.
        assertNull(SessionManager.getToken());
        assertNull(host.app.getSharedPreferences("SessionPrefs", Context.MODE_PRIVATE).getString("token", null));
        assertNull(ParseInstallation.getCurrentInstallation().getList("channels"));
        assertFalse(ParseApplicationManager.isSubscribedtoCity);
        assertTrue(driver.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(host.await(() -> !host.server.isConnected(AppHost.EMAIL)));
    }

    @Test
    public void addIconAsksTheLauncherForAShortcutAndSaysSo() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        tap(driver, R.id.icon);
        // The shortcut request is taken as the last broadcast the app sent.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent add = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        assertEquals(driver.getString(R.string.APP_NAME), add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The default of true makes this fail unless the app put duplicate as false.
        assertFalse(add.getBooleanExtra("duplicate", true));
        Intent shortcut = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
        assertEquals(LoadingScreenActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("Icon-ul a fost adaugat", ShadowToast.getTextOfLatestToast());
    }
}
