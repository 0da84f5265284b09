/*
 * Fetches reference data over HTTP through JSONReader and keeps it in one lazily created shared
 * instance: the countries with their cities, the driver profile, and the city for a location. Each
 * fetch parses the reply inside the JSONReader callback. It then calls the caller's listener with
 * the raw result and success flag, whether or not parsing worked. The getters read only what the
 * last completed fetch left, so they give empty lists or null until the matching fetch has
 * finished. getDriverProfile also copies profile fields into SessionManager, which MessageFactory
 * reads for the init message.
 */
package com.raldanex.driver.server;

import android.location.Location;
import android.util.Pair;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.pojos.City;
import com.raldanex.driver.pojos.Country;
import com.raldanex.driver.pojos.ProfileDetails;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerData {
	/**
	 * Created on the first getInstance call and kept for the life of the process, so every caller
	 * shares the parsed countries and current city.
	 */
	private static ServerData mInstance = null;
	/**
	 * Set only by the location-based getCurrentCity callback. It stays null until a reply parses
	 * far enough to create it.
	 */
	private City currentCity;
	
	public static ServerData getInstance(){
		if(mInstance == null)
		{
			mInstance = new ServerData();
		}
		return mInstance;
	}

	/**
	 * Null until the first getLocationDetails reply arrives; afterwards it is a list, possibly
	 * empty.
	 */
	private ArrayList<Country> countries;
	
	
	public void getLocationDetails(final JSONReader.OnCompleteListener onCompleteListener) {
		
		new JSONReader("https://app.driver-service.example/api/driver-locations-get.php", null, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean success) {
				// The list is replaced before success is checked, so a failed or empty reply
				// clears any countries loaded earlier and leaves an empty list.
				countries = new ArrayList<Country>();
				if(success && result != null && result.length()>0){
					Log.d(result.toString());
					// Countries are appended as they parse. A missing key throws out of both
					// loops, which keeps the countries already added but drops the one being read
					// and all after it.
					try {
						JSONArray dataArray = result.getJSONArray("data");
						for (int i = 0; i < dataArray.length(); i++){
							JSONObject curentCountryObject = dataArray.getJSONObject(i);
							
							Country country = new Country();
							country.name = curentCountryObject.getString("name");
							country.shortname = curentCountryObject.getString("shortname");
							country.phone_code = curentCountryObject.getString("phone_code");
							country.currency = curentCountryObject.getString("currency");
							country.call_center = curentCountryObject.getString("call_center");
							country.units = curentCountryObject.getString("units");
							country.cities = new ArrayList<City>();
							
							JSONArray array = curentCountryObject.getJSONArray("cities");
							for (int j = 0; j < array.length(); j++)
							{
								JSONObject jsonObject = array.getJSONObject(j);
								City city = new City();
								city.name = jsonObject.getString("city");
								city.payment_methods = jsonObject.getInt("payment_methods");
								city.taxi_type = jsonObject.getInt("taxi_type");
								// The keys time1 to time4 fill indexes 0 to 3 in that order.
								city.time[0] = jsonObject.getInt("time1");
								city.time[1] = jsonObject.getInt("time2");
								city.time[2] = jsonObject.getInt("time3");
								city.time[3] = jsonObject.getInt("time4");
								city.tips = jsonObject.getInt("tips");
								city.sms = jsonObject.getInt("sms");
								country.cities.add(city);
							}
							countries.add(country);
						}
						Log.d("countries size" + countries.size());
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				
				// The listener gets the unparsed result and the original success flag, so it
				// cannot tell whether parsing failed.
				if(onCompleteListener != null){
					onCompleteListener.onComplete(result, success);
				}
			}
		});
	}

	
	public ArrayList<String> getCountries() {
		ArrayList<String> countryNames;
		// Before any fetch completes, the result is an empty list rather than null.
		if(countries != null){
			Log.d("countries size" + countries.size());
			countryNames = new ArrayList<String>();
			for(Country country:countries){
				countryNames.add(country.name);
			}
			Log.d(countryNames.toString());
		}else{
			countryNames = new ArrayList<String>();
		}
		return countryNames;
	}
	
	public Country getCountry(String currentCountry) {
		if(countries != null){
			for(Country country:countries){
				// The name comparison ignores case and the first match wins. It returns null when
				// nothing matches or nothing is loaded.
				if(country.name.equalsIgnoreCase(currentCountry)){
					return country;
				}
			}
		}
		
		return null;
	}

	public ArrayList<String> getCities(String currentCountry) {
		ArrayList<String> cityNames;
		if(countries != null){
			Log.d("countries size" + countries.size());
			cityNames = new ArrayList<String>();
			// Every country whose name matches, ignoring case, adds its cities, so duplicate
			// country names give one merged list.
			for(Country c:countries){
				if(c.name.equalsIgnoreCase(currentCountry)){
					Log.d("cities size:" + c.cities.size());
					for(City city:c.cities){
						cityNames.add(city.name);
					}
				}
			}
			Log.d(cityNames.toString());
		}else{
			cityNames = new ArrayList<String>();
		}
		return cityNames;
	}

	public void getDriverProfile(final JSONReader.OnCompleteListener onCompleteListener) {
		ArrayList<Pair<String, String>> getProfileDetials = new ArrayList<Pair<String,String>>();
		getProfileDetials.add(new Pair<String, String>("token", SessionManager.getToken()));

		
		new JSONReader("https://app.driver-service.example/api/profile-driver-get.php", getProfileDetials, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean success) {
				if(success && result != null){
					try {
						Log.d(result.toString());
						// setData has to run first, because the getters below read what it has
						// just stored in the shared ProfileDetails instance.
						ProfileDetails.getInstance().setData(result.getJSONObject("data"));
						// These static fields supply the name sent by
						// MessageFactory.createInitMessage.
						SessionManager.userEmail = ProfileDetails.getInstance().getEmail(); 
						SessionManager.userName = ProfileDetails.getInstance().getName();
						SessionManager.userSurname = ProfileDetails.getInstance().getSurname();
						SessionManager.id = ProfileDetails.getInstance().getId();
						
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				
				if (onCompleteListener != null){
					onCompleteListener.onComplete(result, success);
				}
			}
		});
	}

	public void getCurrentCity(Location location, final JSONReader.OnCompleteListener onCompleteListener) {
		List<Pair<String, String>> getClientLocationRequest = new ArrayList<Pair<String,String>>();
		getClientLocationRequest.add(new Pair<String, String>("lat", location.getLatitude() + ""));
		getClientLocationRequest.add(new Pair<String, String>("lng", location.getLongitude() + ""));

		new JSONReader("https://app.driver-service.example/api/city-details-get.php", getClientLocationRequest, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean success) {
				if(success){
					try {
						JSONArray jsonArray = result.getJSONArray("data");

						// Only the first entry of data is used. An empty array throws here, the
						// exception is logged, and the previous currentCity stays.
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						Log.d(jsonObject.toString());

						// currentCity is replaced before its fields are read, so a missing
						// required key later on leaves a partly filled City in place.
						currentCity = new City();
						currentCity.name = jsonObject.getString("city");
						currentCity.tel = jsonObject.getString("tel");
						currentCity.payment_methods = jsonObject.getInt("payment_methods");
						currentCity.taxi_type = jsonObject.getInt("taxi_type");
						currentCity.time[0] = jsonObject.getInt("time1");
						currentCity.time[1] = jsonObject.getInt("time2");
						currentCity.time[2] = jsonObject.getInt("time3");
						currentCity.time[3] = jsonObject.getInt("time4");
						currentCity.tips = jsonObject.getInt("tips");
						currentCity.sms = jsonObject.getInt("sms");

						// wait_time is required. The values below fall back to 8, 2 and 300 when
						// absent, and balanta becomes true only when the reply holds 1.
						currentCity.wait_time = jsonObject.getInt("wait_time");
						currentCity.ignore_time = jsonObject.optInt("ignore_time", 8);
						currentCity.extra_time = jsonObject.optInt("extra_time", 2);
						currentCity.pickup_radius = jsonObject.optInt("pickup_radius", 300);
						currentCity.balanta = jsonObject.optInt("balanta", 0) == 1;
						currentCity.routeTask = jsonObject.optString("routeTask");
						// A non-empty mapSource gives a single tile source; otherwise three fixed
						// tile server addresses are used.
						if(jsonObject.optString("mapSource") != null && jsonObject.optString("mapSource").length()>0){
							currentCity.mapSource = new String[]{jsonObject.optString("mapSource")};
						}else{
							currentCity.mapSource = new String[]{"https://a.tile.openstreetmap.org/",
									"https://b.tile.openstreetmap.org/",
									"https://c.tile.openstreetmap.org/"};
						}

					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				
				// This runs even when success is false, so listeners must check the flag before
				// reading getCurrentCity.
				if(onCompleteListener != null){
					onCompleteListener.onComplete(result, success);
				}
			}
		});
	}

	public City getCurrentCity() {
		return currentCity;
	}
	/**
	 * Returns the shared ProfileDetails instance itself, holding whatever the last profile reply
	 * set.
	 */
	public ProfileDetails getDriverProfile() {
		return ProfileDetails.getInstance();
	}
}
