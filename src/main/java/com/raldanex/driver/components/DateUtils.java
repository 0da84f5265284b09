package com.raldanex.driver.components;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateUtils {

    /**
     * converteste o data GMT "yyyy-MM-dd HH:mm:ss" in ora locala a telefonului, in acelasi format
     */
    public static String convertToLocalTime(String gmtDate) throws ParseException {
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsed as GMT and formatted in the phone's zone: 12:00:00 GMT gives 14:00:00 at GMT+2,
        // and the day may roll over.
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        localFormat.setTimeZone(TimeZone.getDefault());
        return localFormat.format(gmtFormat.parse(gmtDate));
    }
}
