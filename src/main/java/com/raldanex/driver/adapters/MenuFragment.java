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

		ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(
				getActivity(),
				R.layout.menu_item,
				android.R.id.text1,
				entries
				);
		colorAdapter.setNotifyOnChange(true);
		setListAdapter(colorAdapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		switch (position) {
			case 0:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					if (fca.canEditProfile()) {
						startActivityForResult(new Intent(fca, DriverEditProfile.class), 200);
					} else {
						AlertManager.cannotEditProfile(fca);
					}
				}
				break;
			case 1:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					startActivity(new Intent(fca, DriverOrders.class));
				}
				break;
			case 2:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					startActivity(new Intent(fca, DriverReview.class));
				}
				break;
			case 3:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					fca.startActivityForResult(new Intent(fca, SearchActivity.class), 428);
				}
				break;

			case 4:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					startActivity(new Intent(fca, DriverRules.class));
				}
				break;
			case 5:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					startActivity(new Intent(fca, ApplicationUpdateActivity.class));
				}
				break;
			case 6:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					fca.changeOrientation();
				}
				break;
			case 7:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					City currentCity = ServerData.getInstance().getCurrentCity();
					if (CallManager.simCardAvailable(fca) && currentCity != null) {
						if (currentCity.tel.length() > 4) {
							CallManager.callPhone(currentCity.tel, fca);
						} else {
							AlertManager.noPhoneSupport(fca);
						}
					}
				}
				break;
			case 8:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					AlertManager.alertLogout(fca);
				}
				break;
			case 9:
				if (getActivity() instanceof DriverActivity) {
					DriverActivity fca = (DriverActivity) getActivity();
					AlertManager.alertReferral(fca);
				}
				break;
		}
	}
}
