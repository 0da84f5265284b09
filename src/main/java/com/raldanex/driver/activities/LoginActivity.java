/*
 * Shows the driver login form, posts the entered email and password to the login endpoint, and on
 * success stores the returned token through SessionManager before moving on. continueToMain then
 * waits for a location fix from GPSProvider and fetches, in that order, the driver profile and the
 * current city through ServerData. Only after both succeed does it start DriverActivity and finish
 * this screen with RESULT_OK. A failure in either fetch shows a retry alert whose listener,
 * retryListener, reruns continueToMain or closes the activity. Sign-up opens the registration
 * screen for a result, and a RESULT_OK from that screen also finishes this activity.
 */
package com.raldanex.driver.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.Constants;
import com.raldanex.driver.R;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.controllers.LanguageControler;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.GPSProvider;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Set by buidLoginRequest from the email field and read again when the login response arrives,
     * so the session is saved under the address that was actually sent.
     */
    private String email;
    private Button loginButton;
    private EditText editTextEmail;
    private EditText editTextPassword;
    private TextView signUp;
    private ProgressDialog progress;
    /**
     * Shared by both failure branches of continueToMain; it is built in onCreate, so it exists
     * before any login can complete.
     */
    private JSONReader.OnCompleteListener retryListener;
    /**
     * Kept in a field so the location callback can disconnect the same provider once a fix
     * arrives.
     */
    private GPSProvider gpsLocation;
    /**
     * Guards against opening registration twice from repeated taps; cleared in onActivityResult
     * when that screen returns.
     */
    private boolean signUpClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageControler.setLanguage(this);
        setContentView(R.layout.login);
        Log.d("onCreate");

        // Handed to AlertManager.alertRetry: a true status runs the whole post-login sequence
        // again, while anything else closes the login screen.
        retryListener = new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (status) {
                    continueToMain();
                } else {
                    LoginActivity.this.finish();
                }
            }
        };

        editTextEmail = (EditText) findViewById(R.id.editTextUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        loginButton = (Button) findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(this);

        signUp = (TextView) findViewById(R.id.signup);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is disabled and the flag set on every tap, so a second tap before the
                // registration screen appears starts nothing; both are restored in
                // onActivityResult.
                signUp.setEnabled(false);
                if (!signUpClicked) {
                    Intent intent = new Intent(LoginActivity.this, DriverRegisterActivity2.class);
                    // Request code 200 is not checked on return; onActivityResult looks only at
                    // the result code.
                    startActivityForResult(intent, 200);
                }
                signUpClicked = true;
            }
        });


        TextView recoverPass = (TextView)findViewById(R.id.recoverPass);
        recoverPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored language code is appended to the recovery address as a query value,
                // and the result is opened in a browser.
                String lang = getCurrentLanguage();
                Uri myUri = Uri.parse("http://driverapp.example/driver-forgot-password.php?lang=" + lang );
                Log.d("Recover" + lang +  myUri.toString());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_RECOVER_PASSWORD + lang));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Reads the Language key from the CommonPrefs preferences file, yielding en when nothing has
     * been stored yet.
     */
    private String getCurrentLanguage() {
        String langPref = "Language";
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", MODE_PRIVATE);

        return prefs.getString(langPref, "en");
    }

    @Override
    public void onClick(View view) {
        Log.d("onClick");
        if (view == loginButton) {
            // Disabled at once so a double tap cannot send two login requests; invalid input and
            // both response branches each turn it back on.
            loginButton.setEnabled(false);
            hidekeyboard();
            List<Pair<String, String>> loginRequest = buidLoginRequest();
            if (loginRequest != null) {
                // The wait dialog is kept in a field so the response listener can dismiss it.
                progress = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.PLEASE_WAIT), true);
                new JSONReader("https://app.driverapp.example/api/driver-login.php", loginRequest,
                        new JSONReader.OnCompleteListener() {
                            @Override
                            public void onComplete(JSONObject result, boolean status) {
                                // Dismissal is skipped when the activity is already finishing,
                                // since the response can arrive after the user has left the
                                // screen.
                                if (!LoginActivity.this.isFinishing()) {
                                    progress.dismiss();
                                }
                                loginButton.setEnabled(true);
                                if (status) {
                                    if (result != null) {
                                        try {
                                            // On success the data field carries the session token.
                                            // If the field is missing, the catch only logs it and
                                            // the user stays on the form with the button enabled
                                            // and no message.
                                            String token = result.getString("data");
                                            SessionManager.saveSession(email, token, getApplicationContext());
                                            continueToMain();

                                        } catch (JSONException e) {
                                            Log.d("Possibly server issue status ok missing DATA from result - possibly parsing error");
                                            Log.printStackTrace(e);
                                        }
                                    } else {
                                        Log.d("Possibly server issue status ok but no result info");

                                    }
                                } else {
                                    if (result != null) {
                                        try {
                                            // Only the first entry of the errors array is shown;
                                            // for example, errors [{msg: "wrong password"}, {msg:
                                            // "x"}] toasts just "wrong password". A null result is
                                            // reported as a network problem instead.
                                            JSONArray errors = result.getJSONArray("errors");
                                            String errormsg = errors.getJSONObject(0).getString("msg");
                                            Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            Log.printStackTrace(e);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.NET_UN_ERR)
                                                + " " + getResources().getString(R.string.NET_ALERT_MSG), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
            } else {
                // Invalid input: let the user correct it and try again
                loginButton.setEnabled(true);
            }
        }
    }

    /**
     * Hides the keyboard for both fields, because either one may hold focus when the button is
     * pressed.
     */
    private void hidekeyboard() {
        Log.d("hidekeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
    }

    /**
     * Returns the POST parameters, or null after a toast when the email or password is empty. Only
     * one message appears per attempt, so an empty email is reported even when the password is
     * empty too. Only emptiness is checked: a single space passes. The email field is stored even
     * when the input is rejected.
     */
    private List<Pair<String, String>> buidLoginRequest() {
        Log.d("buidLoginRequest");
        email = editTextEmail.getText().toString();
        String password = editTextPassword.getText().toString();
        boolean checkValidity = true;
        if (email.length() == 0) {
            checkValidity = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.D_EMPTY_EMAIL_ERR), Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            checkValidity = false;
            Toast.makeText(getApplicationContext(),
                    String.format(getResources().getString(R.string.D_EMPTY_FIELD), getResources().getString(R.string.PASSWORD)),
                    Toast.LENGTH_SHORT).show();
        }

        List<Pair<String, String>> loginRequest = null;
        if (checkValidity) {
            loginRequest = new ArrayList<Pair<String, String>>();
            loginRequest.add(new Pair<String, String>("email", email));
            loginRequest.add(new Pair<String, String>("password", password));
            loginRequest.add(new Pair<String, String>("requestToken", "1"));
        }
        return loginRequest;
    }

    /**
     * Runs after a successful login or a confirmed retry. The non-cancelable dialog stays up until
     * the profile and city fetches both finish. A null location leaves everything as it is,
     * including the dialog.
     */
    private void continueToMain() {
        final ProgressDialog pd = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.PLEASE_WAIT_3), true, false);
        gpsLocation = new GPSProvider(LoginActivity.this, new GPSProvider.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                if (location != null) {
                    // Disconnecting on the first usable fix keeps later fixes from starting the
                    // fetch chain again.
                    gpsLocation.disconnect();

                    ServerData.getInstance().getDriverProfile(new JSONReader.OnCompleteListener() {
                        @Override
                        public void onComplete(JSONObject result, boolean status) {
                            if (status) {
                                // The city lookup uses the fix captured above and starts only
                                // after the profile has loaded successfully.
                                ServerData.getInstance().getCurrentCity(location,
                                        new JSONReader.OnCompleteListener() {
                                            @Override
                                            public void onComplete(JSONObject result, boolean status) {
                                                if (status) {
                                                    if (!LoginActivity.this.isFinishing()) {
                                                        pd.dismiss();
                                                    }
                                                    Log.d("continueToMain");
                                                    Intent i = new Intent(LoginActivity.this, DriverActivity.class);
                                                    i.putExtra("login", "true");
                                                    startActivity(i);
                                                    // Lets whatever started this screen for a result
                                                    // know that login finished before the screen closes.
                                                    setResult(RESULT_OK);

                                                    LoginActivity.this.finish();
                                                } else {
                                                    // Either failure closes the wait dialog and offers a
                                                    // retry; a retry calls continueToMain again, which
                                                    // opens a new dialog and a new GPSProvider.
                                                    pd.dismiss();
                                                    AlertManager.alertRetry(LoginActivity.this, retryListener);
                                                }
                                            }
                                        });
                            } else {
                                pd.dismiss();
                                AlertManager.alertRetry(LoginActivity.this, retryListener);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restores the login button and the sign-up link however the started screen ended. A
        // RESULT_OK from it is passed on to this screen's caller, and this screen closes.
        Log.d("onActivityResult" + requestCode + " " + resultCode);
        loginButton.setEnabled(true);
        signUpClicked = false;
        signUp.setEnabled(true);
        switch (resultCode) {
            case RESULT_OK:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
