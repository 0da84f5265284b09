/*
 * Keeps one shared profile record, created lazily by getInstance, whose public fields setData
 * overwrites from a JSON object. Because the instance lives on, each setData call replaces only
 * the fields it reaches. A parse that stops on a missing key leaves the earlier fields new and the
 * later ones from the previous call. Getters expose name, surname, email and id, and the other
 * values are read directly from the fields.
 */
package com.raldanex.driver.pojos;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetails {
    /**
     * Shared instance, null until the first getInstance call.
     */
    private static ProfileDetails mInstance;
    public String name = "";
    public String surname = "";
    public String email = "";
    public String phone = "";
    public String photo = "";
    public String driver_id_photo = "";
    public String driver_license_photo = "";
    public String authority_license_photo = "";
    public String taxi_driver_certificate_photo = "";
    public String taxi_license_number_photo = "";
    public String registration_number = "";
    public String permis_otopeni_photo = "";
    public String permis_otopeni_auto_photo = "";
    public String company = "";
    public String city = "";
    public String car_model = "";
    public String indicative = "";
    public boolean permisOtopeni = false;
    public boolean controlor = false;
    public double rate = 0.0;

    /**
     * Stays -1 until a setData call reaches the "id" key.
     */
    private int id = -1;


    /**
     * Private, so other classes must go through getInstance.
     */
    private ProfileDetails() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ProfileDetails getInstance() {
        if (mInstance == null)
            mInstance = new ProfileDetails();
        return mInstance;
    }


    public void setData(JSONObject jsonObject) {
        // A null argument is ignored, and every field keeps its current value.
        if (jsonObject != null) {
            try {
                // Keys are required and read in this order. For example, with "company" missing,
                // name through permis_otopeni_auto_photo are updated, while company, city,
                // car_model, indicative, both flags, rate and id keep their earlier values.
                name = jsonObject.getString("name");
                surname = jsonObject.getString("surname");
                email = jsonObject.getString("email");
                phone = jsonObject.getString("phone");
                photo = jsonObject.getString("photo");
                driver_id_photo = jsonObject.getString("driver_id_photo");
                driver_license_photo = jsonObject.getString("driver_license_photo");
                authority_license_photo = jsonObject.getString("authority_license_photo");
                taxi_driver_certificate_photo = jsonObject.getString("taxi_driver_certificate_photo");
                taxi_license_number_photo = jsonObject.getString("taxi_license_number_photo");
                registration_number = jsonObject.getString("registration_number");
                // optString yields "" when these keys are missing, so these two never stop the
                // parse.
                permis_otopeni_photo = jsonObject.optString("permis_otopeni_photo");
                permis_otopeni_auto_photo = jsonObject.optString("permis_otopeni_auto_photo");
                company = jsonObject.getString("company");
                city = jsonObject.getString("city");
                car_model = jsonObject.getString("car_model");
                indicative = jsonObject.getString("indicative");
                // Each flag is true only for the integer 1, and a missing key counts as 0, so it
                // gives false.
                permisOtopeni = jsonObject.optInt("permisOtopeni", 0) == 1;
                controlor = jsonObject.optInt("controlor", 0) == 1;

                // rate has its own try, so a missing or non-numeric rate becomes 0 and id is still
                // read.
                try {
                    rate = jsonObject.getDouble("rate");
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                    rate = 0;
                }

                // id is read last, so any earlier failure leaves it at its previous value, which
                // is -1 on a fresh instance.
                id = jsonObject.getInt("id");

            } catch (JSONException ex) {
                Log.printStackTrace(ex);
            }
        }
    }


    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Returns -1 until a setData call parses an id.
     */
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ProfileDetails{" +
                "name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", photo='" + photo + '\'' +
                ", driver_id_photo='" + driver_id_photo + '\'' +
                ", driver_license_photo='" + driver_license_photo + '\'' +
                ", authority_license_photo='" + authority_license_photo + '\'' +
                ", taxi_driver_certificate_photo='" + taxi_driver_certificate_photo + '\'' +
                ", taxi_license_number_photo='" + taxi_license_number_photo + '\'' +
                ", registration_number='" + registration_number + '\'' +
                ", permis_otopeni_photo='" + permis_otopeni_photo + '\'' +
                ", permis_otopeni_auto_photo='" + permis_otopeni_auto_photo + '\'' +
                ", company='" + company + '\'' +
                ", city='" + city + '\'' +
                ", car_model='" + car_model + '\'' +
                ", indicative='" + indicative + '\'' +
                ", permisOtopeni=" + permisOtopeni +
                ", controlor=" + controlor +
                ", rate=" + rate +
                ", id=" + id +
                '}';
    }
}
