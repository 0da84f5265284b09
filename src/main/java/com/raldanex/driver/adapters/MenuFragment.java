/*
 * Builds the driver's side menu as a list of nine labels and maps each tapped position to an
 * action on the hosting DriverActivity: opening a screen, changing orientation, dialing the
 * current city's support number, or asking to log out. The switch depends on the order of the
 * entries list, so inserting or moving a label shifts every later case. Each case first checks
 * that the host is a DriverActivity and does nothing otherwise.
 */
package com.raldanex.driver.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldanex.driver.R;
import com.raldanex.driver.activities.ApplicationUpdateActivity;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.activities.DriverEditProfile;
import com.raldanex.driver.activities.DriverOrders;
import com.raldanex.driver.activities.DriverReview;
import com.raldanex.driver.activities.DriverRules;
import com.raldanex.driver.activities.SearchActivity;
import com.raldanex.driver.pojos.City;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.AlertManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuFragment extends ListFragment {

	public MenuFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Positions in this list are the case numbers in onListItemClick, from 0 for the profile
		// entry to 8 for logout.
		List<String> entries = new ArrayList<String>(Arrays.asList(
				getString(R.string.EDIT_PROFILE),
				getString(R.string.D_ORDER_HISTORY),
				getString(R.string.REVIEWS),
				"Cauta adresa",
				getString(R.string.D_RULES),
				getString(R.string.APPUP_UPDATE_TITLE),
				getString(R.string.change_orientation),
				getString(R.string.D_CALL_SUPPORT),
				getString(R.string.LOGOUT)));

		ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(
				getActivity(),
				R.layout.menu_item,
				android.R.id.text1,
				entries
				);
		// With notify-on-change, adding or removing entries through the adapter refreshes the list
		// without an explicit notifyDataSetChanged call.
		menuAdapter.setNotifyOnChange(true);
		setListAdapter(menuAdapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		switch (position) {
			case 0:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					if (activity.canEditProfile()) {
						// Started through the fragment, so the result goes to the fragment. When
						// canEditProfile is false, an alert is shown and no screen opens.
						startActivityForResult(new Intent(activity, DriverEditProfile.class), 200);
					} else {
						AlertManager.cannotEditProfile(activity);
					}
				}
				break;
			case 1:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					startActivity(new Intent(activity, DriverOrders.class));
				}
				break;
			case 2:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					startActivity(new Intent(activity, DriverReview.class));
				}
				break;
			case 3:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					// Started through the host activity instead of the fragment, so DriverActivity
					// receives request code 428 unchanged in its own result handling.
					activity.startActivityForResult(new Intent(activity, SearchActivity.class), 428);
				}
				break;

			case 4:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					startActivity(new Intent(activity, DriverRules.class));
				}
				break;
			case 5:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					startActivity(new Intent(activity, ApplicationUpdateActivity.class));
				}
				break;
			case 6:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					activity.changeOrientation();
				}
				break;
			case 7:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					City currentCity = ServerData.getInstance().getCurrentCity();
					// Nothing happens when there is no usable SIM or no current city. A number of
					// four characters or fewer counts as missing, so "1234" shows the
					// noPhoneSupport alert.
					if (CallManager.simCardAvailable(activity) && currentCity != null) {
						if (currentCity.tel.length() > 4) {
							CallManager.callPhone(currentCity.tel, activity);
						} else {
							AlertManager.noPhoneSupport(activity);
						}
					}
				}
				break;
			case 8:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					AlertManager.alertLogout(activity);
				}
				break;
			case 9:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity activity = (DriverActivity) getActivity();
					AlertManager.alertReferral(activity);
				}
				break;
		}
	}
}
