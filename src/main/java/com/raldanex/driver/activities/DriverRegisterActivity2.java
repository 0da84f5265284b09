/*
 * Collects a new driver's sign-up details and document photos, checks them, and posts them with
 * the device's GPS coordinates to a registration endpoint. onCreate shows a blocking dialog and
 * binds the eight photo uploaders, then waits for location details before it wires the spinners,
 * text fields and buttons. A register click runs the validation chain, builds the parameter list,
 * and waits for the first GPS fix to add lat/lng and send it. On success the returned token is
 * saved and continueToMain waits for another fix, then loads the driver profile and current city
 * before opening DriverActivity. Picked photos return through onActivityResult and are routed to
 * their uploader by request code.
 */
package com.raldanex.driver.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverRegisterActivity2 extends FragmentActivity {

    private EditText editTextName, editTextSurname, editTextEmail, editTextPassword, editTextPhone, editTextCarModel, editTextRate, editTextCompany, editTextRegNumber, editTextIndicative;
    /**
     * Filled in initVisualElements and checked in list order, so the first empty field stops
     * validation with a single toast.
     */
    private final ArrayList<EditText> mandatoryFields = new ArrayList<>();

    private Spinner editCity, editCountry;
    private TextView editPrefix;

    private CheckBox checkbox;

    private ImageUploadView driver_photo_profile, driver_photo_id, driver_photo_licence, driver_photo_certificate, driver_photo_licence_number, driver_photo_auth_licence, permis_otopeni_photo, permis_otopeni_auto_photo;
    /**
     * Maps each uploader's result_code to its view so onActivityResult can route a returned photo
     * to the uploader that asked for it; it must be created before initImageElements fills it.
     */
    private HashMap<Integer, ImageUploadView> imageUploaders;

    /**
     * Only these four photos must have an uploaded server path before registering; the other four
     * uploaders are marked optional.
     */
    private final ArrayList<ImageUploadView> mandatoryImageFields = new ArrayList<>();

    /**
     * Holds the most recent provider; buildRegisterRequest and continueToMain each replace it, so
     * onDestroy only disconnects the latest one.
     */
    private GPSProvider gpsLocation;
    /**
     * Blocking dialog shown while the location details load; continueToMain declares its own local
     * dialog with the same name.
     */
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.driver_register);

        // Not cancelable by back or outside touch, so the form can't be used before the callback
        // below has run initVisualElements.
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.PLEASE_WAIT));
        pd.show();

        // Must exist before initImageElements, which puts every uploader into it.
        imageUploaders = new HashMap<>();
        initImageElements();


        // Spinners are only populated once the location details have loaded, because the country
        // and city lists come from ServerData. If the request fails, the dialog is dismissed, an
        // error is shown and the screen closes, since the form cannot be wired up without them.
        ServerData.getInstance().getLocationDetails(new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (pd.isShowing() && !isFinishing()) {
                    pd.dismiss();
                }
                if (status) {

                    initVisualElements();

                } else {
                    showErrorMsg(getResources().getString(R.string.SERVER_ERR) + " " + getResources().getString(R.string.TRY_AGAIN_LATER));
                    finish();
                }
            }
        });

    }

    private void initImageElements() {
        ImageUploadView.id = 100;
        // Each uploader is registered under its own result_code, so two views with the same code
        // would overwrite each other in the map and only the later one would receive photos.
        driver_photo_profile = (ImageUploadView) findViewById(R.id.driver_photo_profile);
        imageUploaders.put(driver_photo_profile.result_code, driver_photo_profile);
        driver_photo_profile.setPhotoName(getResources().getString(R.string.PROFILE));
        driver_photo_id = (ImageUploadView) findViewById(R.id.driver_photo_id);
        imageUploaders.put(driver_photo_id.result_code, driver_photo_id);
        driver_photo_id.setPhotoName(getResources().getString(R.string.D_ID));

        driver_photo_licence = (ImageUploadView) findViewById(R.id.driver_photo_licence);
        imageUploaders.put(driver_photo_licence.result_code, driver_photo_licence);
        driver_photo_licence.setPhotoName(getResources().getString(R.string.D_LICENCE));

        driver_photo_auth_licence = (ImageUploadView) findViewById(R.id.driver_photo_auth_licence);
        imageUploaders.put(driver_photo_auth_licence.result_code, driver_photo_auth_licence);
        driver_photo_auth_licence.setPhotoName(getResources().getString(R.string.D_AUTH_PHOT));

        driver_photo_certificate = (ImageUploadView) findViewById(R.id.driver_photo_certificate);
        imageUploaders.put(driver_photo_certificate.result_code, driver_photo_certificate);
        // Optional uploaders are still checked for pending uploads in verifiyMandatoryFields; they
        // are only exempt from needing a server path.
        driver_photo_certificate.optional = true;
        driver_photo_certificate.setPhotoName(getResources().getString(R.string.D_CERT_PHOTO));

        driver_photo_licence_number = (ImageUploadView) findViewById(R.id.driver_photo_licence_number);
        imageUploaders.put(driver_photo_licence_number.result_code, driver_photo_licence_number);
        driver_photo_licence_number.optional = true;
        driver_photo_licence_number.setPhotoName(getResources().getString(R.string.D_LICENCE_NR_PHOTO));

        permis_otopeni_photo = (ImageUploadView) findViewById(R.id.permis_otopeni_photo);
        imageUploaders.put(permis_otopeni_photo.result_code, permis_otopeni_photo);
        permis_otopeni_photo.optional = true;
        permis_otopeni_photo.setPhotoName(getString(R.string.permis_otopeni_photo));

        permis_otopeni_auto_photo = (ImageUploadView) findViewById(R.id.permis_otopeni_auto_photo);
        imageUploaders.put(permis_otopeni_auto_photo.result_code, permis_otopeni_auto_photo);
        permis_otopeni_auto_photo.optional = true;
        permis_otopeni_auto_photo.setPhotoName(getString(R.string.permis_otopeni_auto_photo));

        // Profile, ID, licence and authority licence photos are the required set checked against
        // serverPathUpdate before sending.
        mandatoryImageFields.add(driver_photo_profile);
        mandatoryImageFields.add(driver_photo_id);
        mandatoryImageFields.add(driver_photo_licence);
        mandatoryImageFields.add(driver_photo_auth_licence);
    }

    private void initVisualElements() {

        Button register = (Button) findViewById(R.id.register_button);

        editTextName = (EditText) findViewById(R.id.reg_first_name);
        editTextSurname = (EditText) findViewById(R.id.reg_last_name);
        editTextEmail = (EditText) findViewById(R.id.reg_email);
        editTextPassword = (EditText) findViewById(R.id.reg_password);
        editTextPhone = (EditText) findViewById(R.id.reg_phone);
        editTextCarModel = (EditText) findViewById(R.id.reg_car_model);
        editTextRate = (EditText) findViewById(R.id.reg_rate);

        editCity = (Spinner) findViewById(R.id.city_spinner);
        editPrefix = (TextView) findViewById(R.id.prefixes_textview);
        // With no key listener the prefix can't be typed into; it changes only through setText
        // from this class.
        editPrefix.setKeyListener(null);
        editTextCompany = (EditText) findViewById(R.id.reg_company);
        editTextRegNumber = (EditText) findViewById(R.id.registration_number);

        editCountry = (Spinner) findViewById(R.id.location_spinner);
        // The country list is read from ServerData here, which is why this method runs only after
        // getLocationDetails succeeds.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, ServerData.getInstance().getCountries());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        editCountry.setAdapter(dataAdapter);

        editCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection rebuilds the city adapter for the chosen country and replaces the
                // shown phone prefix with that country's phone_code, so city and prefix follow the
                // country spinner.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                        DriverRegisterActivity2.this, android.R.layout.simple_spinner_item, ServerData.getInstance().getCities(editCountry.getSelectedItem().toString()));
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                editCity.setAdapter(dataAdapter);

                editPrefix.setText("+" + ServerData.getInstance().getCountry(editCountry.getSelectedItem().toString()).phone_code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        checkbox = (CheckBox) findViewById(R.id.termsAndCondtions);

        // Adds density-scaled left padding to the checkbox; at density 2.0 that is (int)(2 + 30 ×
        // 2) = 62 extra pixels.
        float scale = getResources().getDisplayMetrics().density;
        checkbox.setPadding(checkbox.getPaddingLeft() + (int) (2.0f + 30 * scale), checkbox.getPaddingTop(), checkbox.getPaddingRight(), checkbox.getPaddingBottom());

        // "+40" is the prefix shown by default; any later country selection overwrites it through
        // the listener above.
        editPrefix.setText("+40");

        // Car model, company, registration number and indicative are left out here, so they may be
        // sent empty.
        mandatoryFields.add(editTextName);
        mandatoryFields.add(editTextSurname);
        mandatoryFields.add(editTextEmail);
        mandatoryFields.add(editTextPassword);
        mandatoryFields.add(editTextPhone);
        mandatoryFields.add(editTextRate);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is built and sent only when every check passes; each failed check
                // has already shown its own toast.
                if (verifiyMandatoryFields()) {
                    buildRegisterRequest();
                }
            }
        });

        TextView termsAndCondtionsText = (TextView) findViewById(R.id.termsAndCondtionsText);
        termsAndCondtionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the terms page in whatever app handles ACTION_VIEW for the URL; with
                    // no such app the exception is only logged.
                    String url = "http://app.driver-portal.example/api/terms-get.php";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.printStackTrace(e);
                }
            }
        });

        // Looked up at the end of setup but still before any register click, since this method
        // runs synchronously.
        editTextIndicative = (EditText) findViewById(R.id.reg_indicative);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty mandatory text, phone under
     * 6 chars, password under 6 chars, bad email, unticked terms, any upload still pending, then
     * any required photo without a server path.
     */
    private boolean verifiyMandatoryFields() {
        for (EditText field : mandatoryFields) {
            if (field.getText().length() <= 0) {
                Toast.makeText(this, getString(R.string.EMPTY_FIELD), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // The length counts the typed text only, without the prefix; "12345" fails, "123456"
        // passes.
        if (editTextPhone.getText().length() < 6) {
            Toast.makeText(this, getString(R.string.short_phone_nr), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (editTextPassword.getText().length() < 6) {
            Toast.makeText(this, getString(R.string.short_pwd), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!isValidEmailAddress(editTextEmail.getText().toString())) {
            Toast.makeText(this, getString(R.string.EMAIL_NOT_FORMATED), Toast.LENGTH_SHORT).show();
            return false;
        }


        if (!checkbox.isChecked()) {
            Toast.makeText(this, getString(R.string.D_TERMS_ALERT), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Covers all eight uploaders, optional ones included, so an optional photo still uploading
        // blocks registration too.
        for (ImageUploadView photo_upload : imageUploaders.values()) {
            if (photo_upload.pendingUpload) {
                Toast.makeText(this, getString(R.string.upload_photos_err), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        for (ImageUploadView photo_upload : mandatoryImageFields) {
            if (photo_upload.serverPathUpdate == null) {
                Toast.makeText(this, getString(R.string.upload_photos_err2), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    private boolean isValidEmailAddress(String email) {

        String ePattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern, java.util.regex.Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Builds the form parameters into a final list that the GPS callback later completes with
     * lat/lng and posts; nothing is sent until a non-null location arrives.
     */
    private void buildRegisterRequest() {
        final List<Pair<String, String>> request = new ArrayList<>();

        request.add(new Pair<>("name", editTextName.getText().toString()));
        request.add(new Pair<>("surname", editTextSurname.getText().toString()));
        request.add(new Pair<>("email", editTextEmail.getText().toString()));
        request.add(new Pair<>("password", editTextPassword.getText().toString()));
        // The city is the selected item of the city spinner, which the country listener fills.
        request.add(new Pair<>("city", editCity.getSelectedItem().toString()));
        // Uses contains, not a prefix test: with prefix "+40", "712345678" is sent as
        // "+40712345678", while "+40712345678" is sent unchanged because "+40" is already in it.
        if (editTextPhone.getText().toString().contains(editPrefix.getText().toString()))
            request.add(new Pair<>("phone", editTextPhone.getText().toString()));
        else
            request.add(new Pair<>("phone", editPrefix.getText().toString() + editTextPhone.getText().toString()));

        request.add(new Pair<>("car_model", editTextCarModel.getText().toString()));
        request.add(new Pair<>("rate", editTextRate.getText().toString()));
        // Company is uppercased with the device's default locale before sending.
        request.add(new Pair<>("company", editTextCompany.getText().toString().toUpperCase()));
        request.add(new Pair<>("registration_number", editTextRegNumber.getText().toString()));
        request.add(new Pair<>("indicative", editTextIndicative.getText().toString()));

        // The device id is only sent when non-empty; SessionManager.getDeviceId is called twice,
        // once to test and once for the value.
        if (SessionManager.getDeviceId(this).length() > 0)
            request.add(new Pair<>("udid", SessionManager.getDeviceId(this)));

        // Fixed values on every registration: taxi is "1" and active is "0".
        request.add(new Pair<>("taxi", "1"));
        request.add(new Pair<>("active", "0"));


        // Photo keys are added only for uploaders whose upload produced a server path, so optional
        // photos not taken are simply absent from the request.
        if (driver_photo_profile.serverPathUpdate != null)
            request.add(new Pair<>("photo", driver_photo_profile.serverPathUpdate));

        if (driver_photo_id.serverPathUpdate != null)
            request.add(new Pair<>("driver_id_photo", driver_photo_id.serverPathUpdate));

        if (driver_photo_licence.serverPathUpdate != null)
            request.add(new Pair<>("driver_license_photo", driver_photo_licence.serverPathUpdate));

        if (driver_photo_certificate.serverPathUpdate != null)
            request.add(new Pair<>("taxi_driver_certificate_photo", driver_photo_certificate.serverPathUpdate));

        if (driver_photo_licence_number.serverPathUpdate != null)
            request.add(new Pair<>("taxi_license_number_photo", driver_photo_licence_number.serverPathUpdate));

        if (driver_photo_auth_licence.serverPathUpdate != null) {
            request.add(new Pair<>("authority_license_photo", driver_photo_auth_licence.serverPathUpdate));
        }

        if (permis_otopeni_photo.serverPathUpdate != null)
            request.add(new Pair<>("permis_otopeni_photo", permis_otopeni_photo.serverPathUpdate));

        if (permis_otopeni_auto_photo.serverPathUpdate != null)
            request.add(new Pair<>("permis_otopeni_auto_photo", permis_otopeni_auto_photo.serverPathUpdate));

        // Shown before waiting for the GPS fix, so it also covers the time spent getting the
        // location, not only the server call.
        final ProgressDialog progress = ProgressDialog.show(this, "", getResources().getString(R.string.PLEASE_WAIT), true);

        // The register call is sent from the location callback below, once the coordinates are in
        // the list. A blocking progress dialog stays up until the server answers.
        final JSONReader.OnCompleteListener registered = new JSONReader.OnCompleteListener() {

            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Dismissed first in both branches, so the dialog never outlives the answer.
                if (progress != null && !isFinishing())
                    progress.dismiss();

                if (status) {
                    if (result != null) {
                        try {
                            // On success the "data" field is taken as the session token and saved
                            // with the email typed in the form; if it is missing, the
                            // JSONException is only logged and the screen stays open with no
                            // message.
                            final String token = result.getString("data");
                            SessionManager.saveSession(editTextEmail.getText().toString(), token, getApplicationContext());
                            continueToMain();
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                        }
                    }
                } else {
                    if (result != null) {
                        try {
                            JSONArray errors = result.getJSONArray("errors");
                            // Only the first error is shown: its code is mapped through
                            // ServerErrorsManager, and when that returns null the server's own
                            // "msg" text is used instead.
                            String code = errors.getJSONObject(0).getString("code");
                            String errormsg = ServerErrorsManager.getServerError(DriverRegisterActivity2.this, code);
                            if (errormsg == null) {
                                errormsg = errors.getJSONObject(0).getString("msg");
                            }
                            showErrorMsg(errormsg);
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                            // A malformed error body or a null result both end in the same generic
                            // server error toast.
                            showErrorMsg(getResources().getString(R.string.SERVER_ERR) + " " + getResources().getString(R.string.TRY_AGAIN_LATER));
                        }
                    } else {
                        showErrorMsg(getResources().getString(R.string.SERVER_ERR) + " " + getResources().getString(R.string.TRY_AGAIN_LATER));
                    }
                }
            }
        };

        // The coordinates are appended to the request list from the location callback, which
        // then sends it. A null location adds nothing and leaves the provider connected.
        gpsLocation = new GPSProvider(this, new GPSProvider.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // A null fix is ignored, and the provider keeps listening for a later one.
                if (location == null)
                    return;

                // The provider is disconnected after the first non-null fix, so the coordinates
                // are added and the request sent only once.
                gpsLocation.disconnect();

                // Coordinates are turned into strings by concatenation, then appended after all
                // form fields just before the post.
                request.add(new Pair<>("lat", location.getLatitude() + ""));
                request.add(new Pair<>("lng", location.getLongitude() + ""));
                new JSONReader("https://app.driver-portal.example/api/driver-register.php", request, registered);
            }
        });
    }

    private void showErrorMsg(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Makes sure SessionManager is set up before anything below, for example when the activity
        // was recreated while the picker or camera was open.
        if (SessionManager.getToken() == null) {
            SessionManager.init(getApplicationContext());
        }

        // Cancelled or failed results are ignored here and only reach the superclass call.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (imageUploaders.containsKey(requestCode)) {
                ImageUploadView uploader = imageUploaders.get(requestCode);

                String path = ImageUpload.onActivityResult(this, requestCode, resultCode, data, uploader.isFromCamera());

                uploader.getImage(path);
                uploader.uploadImage();

            }
        }
        // Runs for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // A provider still waiting for its first fix stops listening with the screen.
        if (gpsLocation != null)
            gpsLocation.disconnect();
        super.onDestroy();
    }

    /**
     * After registering, the app moves on only once a non-null location arrives, the driver
     * profile loads and the current city resolves. If either server call fails, the dialog is
     * dismissed with an error and the screen stays open.
     */
    private void continueToMain() {
        // Local dialog that shadows the field pd; it is dismissed on each branch that ends the
        // chain, but stays up while no non-null location has arrived.
        final ProgressDialog pd = ProgressDialog.show(DriverRegisterActivity2.this, "", getResources().getString(R.string.PLEASE_WAIT_3), true);

        // Replacing gpsLocation here is safe for the first provider, which disconnected itself on
        // its fix; onDestroy now stops this one.
        gpsLocation = new GPSProvider(DriverRegisterActivity2.this, new GPSProvider.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                if (location == null)
                    return;

                gpsLocation.disconnect();

                ServerData.getInstance().getDriverProfile(new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if (status) {
                            // The city lookup uses the same fix that triggered this chain, so the
                            // profile and the city both come from one location.
                            ServerData.getInstance().getCurrentCity(location, new JSONReader.OnCompleteListener() {
                                @Override
                                public void onComplete(JSONObject result, boolean status) {
                                    if (status) {
                                        if (pd != null && !isFinishing())
                                            pd.dismiss();

                                        // DriverActivity is started before this screen finishes
                                        // with RESULT_OK, so the caller sees a successful result
                                        // as this screen closes.
                                        startActivity(new Intent(DriverRegisterActivity2.this, DriverActivity.class));
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        if (pd != null && !isFinishing())
                                            pd.dismiss();
                                        // A failed lookup leaves the user on this screen, already
                                        // registered with a saved session, but with no retry
                                        // started here.
                                        showErrorMsg(getResources().getString(R.string.SERVER_ERR) + " " + getResources().getString(R.string.TRY_AGAIN_LATER));
                                    }
                                }
                            });
                        } else {
                            if (pd != null && !isFinishing())
                                pd.dismiss();
                            showErrorMsg(getResources().getString(R.string.SERVER_ERR) + " " + getResources().getString(R.string.TRY_AGAIN_LATER));
                        }
                    }
                });
            }
        });
    }
}
