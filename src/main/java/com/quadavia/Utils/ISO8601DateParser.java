package com.quadavia.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts ISO Dates Received from the server to Date objects
 */
public class ISO8601DateParser {

    // Sample: "2010-05-23T09:01:02.123-06:00"
    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");

    /**
     * Expects input ending in "Z" or a six-character offset such as "-06:00".
     * "2010-05-23T09:01:02.123-06:00" becomes "2010-05-23T09:01:02.123GMT-06:00". Input shorter
     * than six characters throws StringIndexOutOfBoundsException, which parse does not catch.
     */
    public static synchronized Date _parse(String input) throws ParseException {
        //Java doesn't like timezones in the form: "-08:00"
        //So "GMT" is put in front of the offset

        //A trailing Z: "2010-05-23T09:01:02.123Z"
        //Remove the Z from the input
        //Append the following to the output: "GMT-00:00"
        String date;
        if(input.endsWith("Z")){
            date = input.substring(0 , input.length()-1)
                    + "GMT-00:00" ;
        }else{
            date = input.substring(0, input.length()-6)
                    + "GMT"
                    + input.substring(input.length()-6, input.length());
        }

        return df.parse(date);
    }

    public static synchronized Date parse(String input) throws ParseException {
        try {
            return _parse(input);
        }
        catch (ParseException ex) {
            // Possibly in a different format, try that:
            return CmnUtils.serverDateTimeFormat.parse(input);
        }
    }
}
