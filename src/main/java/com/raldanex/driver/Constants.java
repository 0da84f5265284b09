package com.raldanex.driver;

/**
 * Server addresses and settings. URL_WS is not final: a run can point the socket elsewhere.
 */
public class Constants {
    /**
     * Not final, so code may point the socket elsewhere at run time; readers get whatever value is
     * current then.
     */
    public static String URL_WS = "wss://app.dispatch.example/ws";
    public static final String URL_RECOVER_PASSWORD = "http://driverapp.example/driver-forgot-password.php?lang=";

    public static final String PARSE_APPLICATION_ID = "com.raldanex.driver";
    public static final String PARSE_SERVER = "https://app.driverapp.example/parse/";
}
