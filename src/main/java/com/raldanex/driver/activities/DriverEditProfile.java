/*
 * Lets a signed-in driver edit their profile on the registration layout, with text fields, country
 * and city spinners and eight photo uploaders filled from the driver profile cached in ServerData.
 * onCreate shows a blocking progress dialog, starts a GPS provider and sets up the uploaders at
 * once. The text form is built only after the location details load, and the screen closes if they
 * fail. The save button runs verifiyMandatoryFields, then a confirmation dialog, then
 * buildEditRequest, which posts the edited values as name/value pairs. On success continueToMain
 * reloads the profile and the current city before finishing, and onActivityResult hands each
 * picked image to the uploader registered under its request code.
 */
package com.raldanex.driver.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.net.imageupload.ImageUpload;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.components.ImageUploadView;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.server.ServerErrorsManager;
import com.raldanex.driver.utils.GPSProvider;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverEditProfile extends FragmentActivity {

    /**
     * buildEditRequest replaces this with a second provider, so onDestroy disconnects whichever
     * provider the field holds last.
     */
    private GPSProvider gpsLocation;
    /**
     * Stays null until the provider started in onCreate reports a fix.
     */
    private Location location;
    /**
     * Blocking dialog shown from onCreate until the location-details request answers.
     */
    private ProgressDialog pd;

    /**
     * Text fields that must be non-empty. They are added in initVisualElements, so the list stays
     * empty until the location details load.
     */
    private final ArrayList<EditText> mandatoryFields = new ArrayList<EditText>();
    /**
     * Profile, ID, licence and authority-licence uploaders, each of which must hold a server path
     * before saving; the other four uploaders are marked optional.
     */
    private final ArrayList<ImageUploadView> mandatoryImageFields = new ArrayList<ImageUploadView>();

    private EditText editTextCarModel;
    private EditText editTextPhone;
    private EditText editTextEmail;
    private EditText editTextRate;
    private EditText editTextName;
    private EditText editTextSurname;
    private EditText editTextPassword;
    private EditText editTextCompany;
    private EditText editTextRegNumber;
    private Spinner editCity;
    private Spinner editCountry;
    /**
     * Shows the dial prefix with a leading plus sign; its key listener is removed so it cannot be
     * typed into.
     */
    private TextView editPrefix;
    /**
     * Set true only after a successful save, which makes continueToMain return result 201.
     */
    private boolean deactivateAccount;

    private ImageUploadView driver_photo_profile;

    private ImageUploadView driver_photo_id;

    private ImageUploadView driver_photo_licence;

    private ImageUploadView driver_photo_auth_licence;

    private ImageUploadView driver_photo_certificate;

    private ImageUploadView driver_photo_licence_number;

    private ImageUploadView permis_otopeni_photo;
    private ImageUploadView permis_otopeni_auto_photo;

    /**
     * Every uploader keyed by its result_code, so onActivityResult can pass a returned image to
     * the view that asked for it and validation can scan all pending uploads.
     */
    private HashMap<Integer, ImageUploadView> imageUploaders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_register);

        imageUploaders = new HashMap<Integer, ImageUploadView>();

        // The user cannot dismiss this dialog, so the screen stays blocked until the
        // location-details callback dismisses it.
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.PLEASE_WAIT));
        pd.show();

        // The fix from this provider is read only in continueToMain, after a save.
        gpsLocation = new GPSProvider(this, new GPSProvider.LocationResult() {

            @Override
            public void gotLocation(Location location) {
                // Only the first non-null fix is kept and updates are stopped. While location is
                // still null, continueToMain passes the last known location to getCurrentCity.
                if (location != null) {
                    DriverEditProfile.this.location = location;
                    gpsLocation.disconnect();
                }
            }
        });

        // The image views need only the cached profile, so they are prepared before the network
        // call, unlike the text form.
        initImageElements();

        // Loads the countries and cities that the spinners read from ServerData once this call
        // succeeds.
        ServerData.getInstance().getLocationDetails(new JSONReader.OnCompleteListener() {

            @Override
            public void onComplete(JSONObject result, boolean status) {
                // The isFinishing check avoids dismissing a dialog on a screen that is already
                // closing.
                if (pd.isShowing() && !isFinishing()) {
                    pd.dismiss();
                }
                if (status) {
                    // The form and the save button are set up only when the location details load,
                    // because the country and city spinners depend on that data; without them the
                    // screen shows an error and closes.
                    initVisualElements();
                } else {
                    showErrorMsg(getResources().getString(R.string.SERVER_ERR) + " " + getResources().getString(R.string.TRY_AGAIN_LATER));
                    finish();
                }
            }
        });

        deactivateAccount = false;
    }

    private void initImageElements() {
        // Sets the static id on ImageUploadView to 100 before the uploader views are looked up.
        ImageUploadView.id = 100;
        // Each block follows the same order: find the view, register it under its result_code, set
        // its label, show the stored image and seed serverPathUpdate with the stored path, so an
        // unchanged photo still counts as present when saving.
        driver_photo_profile = (ImageUploadView) findViewById(R.id.driver_photo_profile);
        imageUploaders.put(driver_photo_profile.result_code, driver_photo_profile);
        driver_photo_profile.setPhotoName(getResources().getString(R.string.PROFILE));
        driver_photo_profile.setImageFromServer(ServerData.getInstance().getDriverProfile().photo);
        driver_photo_profile.serverPathUpdate = ServerData.getInstance().getDriverProfile().photo;

        driver_photo_id = (ImageUploadView) findViewById(R.id.driver_photo_id);
        imageUploaders.put(driver_photo_id.result_code, driver_photo_id);
        driver_photo_id.setPhotoName(getResources().getString(R.string.D_ID));
        driver_photo_id.setImageFromServer(ServerData.getInstance().getDriverProfile().driver_id_photo);
        driver_photo_id.serverPathUpdate = ServerData.getInstance().getDriverProfile().driver_id_photo;

        driver_photo_licence = (ImageUploadView) findViewById(R.id.driver_photo_licence);
        imageUploaders.put(driver_photo_licence.result_code, driver_photo_licence);
        driver_photo_licence.setPhotoName(getResources().getString(R.string.D_LICENCE));
        driver_photo_licence.setImageFromServer(ServerData.getInstance().getDriverProfile().driver_license_photo);
        driver_photo_licence.serverPathUpdate = ServerData.getInstance().getDriverProfile().driver_license_photo;

        driver_photo_auth_licence = (ImageUploadView) findViewById(R.id.driver_photo_auth_licence);
        imageUploaders.put(driver_photo_auth_licence.result_code, driver_photo_auth_licence);
        driver_photo_auth_licence.setPhotoName(getResources().getString(R.string.D_AUTH_PHOT));
        driver_photo_auth_licence.setImageFromServer(ServerData.getInstance().getDriverProfile().authority_license_photo);
        driver_photo_auth_licence.serverPathUpdate = ServerData.getInstance().getDriverProfile().authority_license_photo;

        driver_photo_certificate = (ImageUploadView) findViewById(R.id.driver_photo_certificate);
        imageUploaders.put(driver_photo_certificate.result_code, driver_photo_certificate);
        // Marked optional and not added to mandatoryImageFields below.
        driver_photo_certificate.optional = true;
        driver_photo_certificate.setPhotoName(getResources().getString(R.string.D_CERT_PHOTO));
        driver_photo_certificate.setImageFromServer(ServerData.getInstance().getDriverProfile().taxi_driver_certificate_photo);
        driver_photo_certificate.serverPathUpdate = ServerData.getInstance().getDriverProfile().taxi_driver_certificate_photo;

        driver_photo_licence_number = (ImageUploadView) findViewById(R.id.driver_photo_licence_number);
        imageUploaders.put(driver_photo_licence_number.result_code, driver_photo_licence_number);
        driver_photo_licence_number.optional = true;
        driver_photo_licence_number.setPhotoName(getResources().getString(R.string.D_LICENCE_NR_PHOTO));
        driver_photo_licence_number.setImageFromServer(ServerData.getInstance().getDriverProfile().taxi_license_number_photo);
        driver_photo_licence_number.serverPathUpdate = ServerData.getInstance().getDriverProfile().taxi_license_number_photo;

        permis_otopeni_photo = (ImageUploadView) findViewById(R.id.permis_otopeni_photo);
        imageUploaders.put(permis_otopeni_photo.result_code, permis_otopeni_photo);
        permis_otopeni_photo.optional = true;
        permis_otopeni_photo.setPhotoName(getString(R.string.permis_otopeni_photo));
        permis_otopeni_photo.setImageFromServer(ServerData.getInstance().getDriverProfile().permis_otopeni_photo);
        permis_otopeni_photo.serverPathUpdate = ServerData.getInstance().getDriverProfile().permis_otopeni_photo;

        permis_otopeni_auto_photo = (ImageUploadView) findViewById(R.id.permis_otopeni_auto_photo);
        imageUploaders.put(permis_otopeni_auto_photo.result_code, permis_otopeni_auto_photo);
        permis_otopeni_auto_photo.optional = true;
        permis_otopeni_auto_photo.setPhotoName(getString(R.string.permis_otopeni_auto_photo));
        permis_otopeni_auto_photo.setImageFromServer(ServerData.getInstance().getDriverProfile().permis_otopeni_auto_photo);
        permis_otopeni_auto_photo.serverPathUpdate = ServerData.getInstance().getDriverProfile().permis_otopeni_auto_photo;

        // Only these four are checked for a server path in verifiyMandatoryFields.
        mandatoryImageFields.add(driver_photo_profile);
        mandatoryImageFields.add(driver_photo_id);
        mandatoryImageFields.add(driver_photo_licence);
        mandatoryImageFields.add(driver_photo_auth_licence);
    }

    /**
     * Turns the registration layout into an edit form. It relabels the button and title, hides the
     * terms block, fills the fields from the cached profile, and wires the country and city
     * spinners and the save button.
     */
    private void initVisualElements() {
        Button register = (Button) findViewById(R.id.register_button);
        register.setText(getString(R.string.D_SAVE_CHANGES));

        TextView registerTag = (TextView) findViewById(R.id.registerTag);
        registerTag.setText(getString(R.string.title_edit_profile));

        findViewById(R.id.termsAndCondtionsWrapper).setVisibility(View.GONE);

        editPrefix = (TextView) findViewById(R.id.prefixes_textview);
        editPrefix.setKeyListener(null);

        editTextName = (EditText) findViewById(R.id.reg_first_name);
        editTextName.setText(ServerData.getInstance().getDriverProfile().name);
        editTextSurname = (EditText) findViewById(R.id.reg_last_name);
        editTextSurname.setText(ServerData.getInstance().getDriverProfile().surname);
        editTextEmail = (EditText) findViewById(R.id.reg_email);
        editTextEmail.setText(ServerData.getInstance().getDriverProfile().email);
        // Password and phone are not filled here; the phone is set further down, after its prefix
        // is stripped.
        editTextPassword = (EditText) findViewById(R.id.reg_password);
        editTextPhone = (EditText) findViewById(R.id.reg_phone);
        editTextCarModel = (EditText) findViewById(R.id.reg_car_model);
        editTextCarModel.setText(ServerData.getInstance().getDriverProfile().car_model);
        editTextRate = (EditText) findViewById(R.id.reg_rate);
        // Concatenating with an empty string turns the stored rate into text for the field.
        editTextRate.setText("" + ServerData.getInstance().getDriverProfile().rate);
        editCity = (Spinner) findViewById(R.id.city_spinner);
        editTextCompany = (EditText) findViewById(R.id.reg_company);
        editTextCompany.setText(ServerData.getInstance().getDriverProfile().company);
        editTextRegNumber = (EditText) findViewById(R.id.registration_number);
        editTextRegNumber.setText(ServerData.getInstance().getDriverProfile().registration_number);

        editCountry = (Spinner) findViewById(R.id.location_spinner);

        // Countries come from the location details just loaded, and the spinner starts on the
        // first entry.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item, ServerData.getInstance()
                .getCountries());
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        editCountry.setAdapter(dataAdapter);
        editCountry
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // Each country selection installs a new city list for that country and
                        // updates the prefix from its phone_code; a phone_code of 40 shows "+40".
                        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
                                DriverEditProfile.this,
                                android.R.layout.simple_spinner_item,
                                ServerData
                                        .getInstance()
                                        .getCities(
                                                editCountry
                                                        .getSelectedItem()
                                                        .toString()));
                        cityAdapter
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        editCity.setAdapter(cityAdapter);
                        editPrefix.setText("+"
                                + ServerData.getInstance().getCountry(
                                editCountry.getSelectedItem()
                                        .toString()).phone_code);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // Looks for the driver's stored city, ignoring case, in the list for the currently
        // selected country. If several entries match, the last one wins; with no match, the first
        // city (index 0) is used.
        int pos = 0;
        ArrayList<String> cities = ServerData.getInstance().getCities(
                editCountry.getSelectedItem().toString());
        for (int i = 0; i < cities.size(); i++) {
            if (ServerData.getInstance().getDriverProfile().city.equalsIgnoreCase(cities.get(i))) {
                pos = i;
                Log.d("EDITPROFILE" + pos);
            }
        }
        final int finalPos = pos;
        // The selection runs 500 ms later, after the country listener has had time to replace the
        // city adapter; a selection set on the old adapter would be lost when the new one is
        // installed.
        editCity.postDelayed(new Runnable() {

            @Override
            public void run() {
                editCity.setSelection(finalPos);
            }
        }, 500);

        // The prefix starts as +40 and the stored phone is shown without it, so "+40721000000"
        // appears as "721000000". replace removes every occurrence of the prefix, not only a
        // leading one. The country listener may later change the prefix text.
        editPrefix.setText("+40");
        if (ServerData.getInstance().getDriverProfile().phone.contains(editPrefix.getText().toString())) {
            String tel = ServerData.getInstance().getDriverProfile().phone;
            tel = tel.replace(editPrefix.getText().toString(), "");
            editTextPhone.setText(tel);
        } else
            editTextPhone.setText(ServerData.getInstance().getDriverProfile().phone);
        // Password, car model, company and registration number are not in this list, so they may
        // stay empty.
        mandatoryFields.add(editTextName);
        mandatoryFields.add(editTextSurname);
        mandatoryFields.add(editTextEmail);
        mandatoryFields.add(editTextPhone);
        mandatoryFields.add(editTextRate);

        register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation runs first, and only a valid form reaches the confirmation dialog.
                if (verifiyMandatoryFields()) {
                    saveDataAlert();
                }
            }

        });
    }

    /**
     * Validates all fields and returns true if the user can continue
     */
    private boolean verifiyMandatoryFields() {
        // The checks run in a fixed order and stop at the first failure, each with its own toast.
        for (EditText field : mandatoryFields) {
            if (field.getText().length() <= 0) {
                Toast.makeText(this, getString(R.string.EMPTY_FIELD), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // The phone is counted without the prefix and must have at least 6 characters.
        if (editTextPhone.getText().length() < 6) {
            Toast.makeText(this, getString(R.string.short_phone_nr), Toast.LENGTH_SHORT).show();
            return false;
        }

        // An empty password keeps the current one, 1 to 5 characters are rejected, and 6 or more
        // are sent by buildEditRequest.
        if (editTextPassword.getText().length() < 6
                && editTextPassword.getText().length() != 0) {
            Toast.makeText(this, getString(R.string.short_pwd), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!isValidEmailAddress(editTextEmail.getText().toString())) {
            Toast.makeText(this, getString(R.string.EMAIL_NOT_FORMATED), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Any uploader still uploading blocks the save, whether optional or not.
        for (ImageUploadView image : imageUploaders.values()) {
            if (image.pendingUpload) {
                Toast.makeText(this, getString(R.string.upload_photos_err), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // serverPathUpdate starts as the stored path, so a mandatory photo already on the server
        // passes without a new upload.
        for (ImageUploadView image : mandatoryImageFields) {
            if (image.serverPathUpdate == null) {
                Toast.makeText(this, getString(R.string.upload_photos_err2), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    private boolean isValidEmailAddress(String email) {
        String ePattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern p = Pattern.compile(ePattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Collects the form into name/value pairs and starts a second GPS provider whose fix appends
     * lat and lng to the same list. It then creates the request with a blocking progress dialog.
     */
    private void buildEditRequest() {
        // Declared final so the GPS callback below can append to it.
        final List<Pair<String, String>> request = new ArrayList<Pair<String, String>>();

        request.add(new Pair<String, String>("token", SessionManager.getToken()));

        request.add(new Pair<String, String>("name", editTextName.getText()
                .toString()));
        request.add(new Pair<String, String>("surname", editTextSurname.getText()
                .toString()));
        request.add(new Pair<String, String>("email", editTextEmail.getText()
                .toString()));
        // The password is sent only at 6 or more characters, so an empty field leaves it out of
        // the request.
        if (editTextPassword.getText().length() >= 6)
            request.add(new Pair<String, String>("password", editTextPassword
                    .getText().toString()));

        request.add(new Pair<String, String>("city", editCity.getSelectedItem()
                .toString()));

        // A phone field that already contains the prefix is sent as typed; otherwise the prefix is
        // put in front, so "721000000" with "+40" becomes "+40721000000".
        if (editTextPhone.getText().toString()
                .contains(editPrefix.getText().toString()))
            request.add(new Pair<String, String>("phone", editTextPhone.getText()
                    .toString()));
        else
            request.add(new Pair<String, String>("phone", editPrefix.getText().toString() + editTextPhone.getText()
                    .toString()));

        request.add(new Pair<String, String>("car_model", editTextCarModel
                .getText().toString()));
        request.add(new Pair<String, String>("rate", editTextRate
                .getText().toString()));
        request.add(new Pair<String, String>("company", editTextCompany
                .getText().toString().toUpperCase()));
        request.add(new Pair<String, String>("registration_number", editTextRegNumber
                .getText().toString()));
        request.add(new Pair<String, String>("indicative", ""));

        // device id
        if (SessionManager.getDeviceId(this).length() > 0) {
            request.add(new Pair<String, String>("udid", SessionManager.getDeviceId(this)));
        }

        // status
        request.add(new Pair<String, String>("taxi", "1"));
        request.add(new Pair<String, String>("active", "0"));

        // Each photo key is sent only when its uploader holds a path, so an optional photo with
        // none is left out.
        if (driver_photo_profile.serverPathUpdate != null)
            request.add(new Pair<String, String>("photo", driver_photo_profile.serverPathUpdate));
        if (driver_photo_id.serverPathUpdate != null)
            request.add(new Pair<String, String>("driver_id_photo", driver_photo_id.serverPathUpdate));
        if (driver_photo_licence.serverPathUpdate != null)
            request.add(new Pair<String, String>("driver_license_photo", driver_photo_licence.serverPathUpdate));
        if (driver_photo_certificate.serverPathUpdate != null)
            request.add(new Pair<String, String>("taxi_driver_certificate_photo", driver_photo_certificate.serverPathUpdate));
        if (driver_photo_licence_number.serverPathUpdate != null)
            request.add(new Pair<String, String>("taxi_license_number_photo", driver_photo_licence_number.serverPathUpdate));
        if (driver_photo_auth_licence.serverPathUpdate != null)
            request.add(new Pair<String, String>("authority_license_photo", driver_photo_auth_licence.serverPathUpdate));
        if (permis_otopeni_photo.serverPathUpdate != null)
            request.add(new Pair<String, String>("permis_otopeni_photo", permis_otopeni_photo.serverPathUpdate));
        if (permis_otopeni_auto_photo.serverPathUpdate != null)
            request.add(new Pair<String, String>("permis_otopeni_auto_photo", permis_otopeni_auto_photo.serverPathUpdate));

        // Save device location

        gpsLocation = new GPSProvider(this, new GPSProvider.LocationResult() {

            @Override
            public void gotLocation(Location location) {
                if (location != null) {
                    gpsLocation.disconnect();

                    request.add(new Pair<String, String>("lat", "" + location.getLatitude()));
                    request.add(new Pair<String, String>("lng", "" + location.getLongitude()));
                }
            }
        });

        Log.d("EDITPROFILE sending " + request.size() + " fields");

        // Indeterminate dialog shown until the response arrives, and dismissed only if the screen
        // is not finishing.
        final ProgressDialog progress = ProgressDialog.show(this, "",
                getResources().getString(R.string.PLEASE_WAIT), true);

        new JSONReader("https://app.driver-portal.example/api/driver-register.php", request,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if (progress != null && !isFinishing()) {
                            progress.dismiss();
                        }
                        Log.d("EDITPROFILE " + result.toString());
                        // Success marks the account for the 201 result and hands over to
                        // continueToMain, which closes the screen once its reloads succeed.
                        if (status) {
                            deactivateAccount = true;
                            continueToMain();
                        } else {
                            try {

                                // On failure only the first entry of the errors array is used. Its
                                // code is looked up in ServerErrorsManager, and when that returns
                                // null the server's own msg text is shown.
                                JSONArray errors = result.getJSONArray("errors");

                                String code = errors.getJSONObject(0).getString(
                                        "code");

                                String errormsg = ServerErrorsManager.getServerError(DriverEditProfile.this, code);
                                if (errormsg == null) {
                                    errormsg = errors.getJSONObject(0).getString(
                                            "msg");
                                }

                                showErrorMsg(errormsg);

                            } catch (JSONException e) {

                                Log.printStackTrace(e);
                                showErrorMsg(getResources().getString(R.string.SERVER_ERR) + " " + getResources().getString(R.string.TRY_AGAIN_LATER));
                            }
                        }
                    }
                });

    }

    /**
     * Uses the application context, so the toast does not depend on this activity staying open;
     * onCreate calls this just before finish().
     */
    private void showErrorMsg(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * When no token is held, the session is set up again before any handling. A result whose two
     * codes both equal RESULT_OK passes RESULT_OK to the caller and closes this screen. Any other
     * RESULT_OK result goes to the uploader registered under its request code, which takes the
     * resolved image path and starts its upload. Unknown request codes and unsuccessful results
     * are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (SessionManager.getToken() == null) {
            SessionManager.init(getApplicationContext());
        }
        if (resultCode == RESULT_OK && requestCode == RESULT_OK) {

            setResult(RESULT_OK);
            finish();

        } else if (resultCode == RESULT_OK) {
            if (imageUploaders.containsKey(requestCode)) {
                ImageUploadView uploader = imageUploaders.get(requestCode);

                String path = ImageUpload.onActivityResult(this, requestCode,
                        resultCode, data, uploader.isFromCamera());

                uploader.getImage(path);
                uploader.uploadImage();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // A provider still waiting for its first fix stops listening with the screen.
        gpsLocation.disconnect();
        super.onDestroy();
    }

    /**
     * Chains two requests: it reloads the driver profile, then resolves the current city from the
     * onCreate fix or, if none arrived, from the last known location. Only when both succeed is
     * the result set (201 when deactivateAccount is true) and the screen finished with an
     * updated-profile toast. If either request fails, the screen stays open with no message.
     */
    private void continueToMain() {
        ServerData.getInstance().getDriverProfile(
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if (status) {
                            ServerData
                                    .getInstance()
                                    .getCurrentCity(
                                            location != null ? location : GPSProvider.getLastLocation(DriverEditProfile.this),
                                            new JSONReader.OnCompleteListener() {

                                                @Override
                                                public void onComplete(
                                                        JSONObject result,
                                                        boolean status) {
                                                    if (status) {
                                                        if (deactivateAccount)
                                                            setResult(201);
                                                        finish();
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                getApplicationContext()
                                                                        .getString(
                                                                                R.string.D_UDATED_PROFILE_INFO),
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                            });
                        }
                    }
                });

    }

    /**
     * Asks for confirmation in a non-cancelable dialog. OK builds and sends the request, while
     * Cancel only closes the dialog and leaves the form unchanged.
     */
    private void saveDataAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.D_UNDER_REREVIEW_MSG));
        builder.setTitle(getString(R.string.EDIT_PROFILE));

        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        buildEditRequest();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

}
