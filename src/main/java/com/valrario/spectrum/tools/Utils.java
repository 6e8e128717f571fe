/*
 * Static helpers built around Joda-Time, SimpleDateFormat and the Constants patterns for date
 * text. Also covers keyboard hiding, dp and pixel conversion, bitmap scaling, Base64 encoding,
 * blank-bitmap checks, summing new-message counts, storing doubles in SharedPreferences and
 * reading the API base URL. Every formatter is built per call.
 */
package com.valrario.spectrum.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.messages.GetCountsResponse;
import com.valrario.spectrum.models.responses.messages.MessageCountModel;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utils {

    static String TAG = "Utils";

    /**
     * Uses the device's zone and locale; 9:05 in the morning prints its time part as 09:05AM.
     */
    public static String getTodayString(){
        DateTime today = new DateTime();
        DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMM d, hh':'mmaaa");
        return fmt.print(today);
    }

    /**
     * dateOnly true gives the date pattern; false gives only the time with seconds, such as
     * 02:07:09PM.
     */
    public static String getTodayStringInbox(boolean dateOnly){
        DateTime today = new DateTime();
        DateTimeFormatter formatDate = DateTimeFormat.forPattern("MMM d, yyy");
        DateTimeFormatter formatTime = DateTimeFormat.forPattern("hh':'mm':'ssaaa");
        if (dateOnly)
            return formatDate.print(today);
        else
            return formatTime.print(today);
    }

    public static String getCovidResponseDate(){
        DateTime today = new DateTime();
        DateTimeFormatter fmt = DateTimeFormat.forPattern(Constants.DATE_FORMAT);
        return fmt.print(today);
    }

    public static Date getFullDate() {
        return new Date();
    }

    /**
     * With nothing focused, a new unattached View is made so getWindowToken has an object to be
     * called on.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (null == v) v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * An empty outputPattern falls back to the getTodayString pattern, and an empty inputPattern
     * parses through the DateTime constructor as ISO text. Otherwise the text must match
     * inputPattern or Joda throws IllegalArgumentException.
     */
    public static String getFormattedDate(String date, String inputPattern, String outputPattern) {
        DateTimeFormatter fmt;
        DateTime dateTime;

        if (outputPattern.equalsIgnoreCase(""))
            fmt = DateTimeFormat.forPattern("EEEE, MMM d, hh':'mmaaa");
        else
            fmt = DateTimeFormat.forPattern(outputPattern);

        if (inputPattern.equalsIgnoreCase("")) {
            dateTime = new DateTime(date);
        } else {
            dateTime = DateTimeFormat.forPattern(inputPattern).parseDateTime(date);
        }

        return fmt.print(dateTime);
    }

    /**
     * SimpleDateFormat uses the device's default zone, so the text shows local time with its
     * offset.
     */
    public static String getStringFromCalendar(Calendar calendar){
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT);
        return sdf.format(calendar.getTime());
    }

    public static String getTimeString(String date){
        return getFormattedDate(date, Constants.DATE_FORMAT, "h:mm a");
    }

    /**
     * Reads the input as UTC and rewrites it in device time via getStringFromCalendar. With the
     * device at UTC+2, a time of 10:00:00.000 comes back as 12:00:00 with offset +0200. Text after
     * the parsed part is ignored, and unparseable input is returned unchanged.
     */
    public static String getLocalFromUTC(String utcString){
        Calendar calendar;
        int offsetFromUtc  = TimeZone.getDefault().getOffset( new Date().getTime() ) / 1000 / 60 / 60;
        DateFormat utcFormat = new SimpleDateFormat(Constants.DATE_FORMAT_NO_Z, Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = utcFormat.parse(utcString);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            return Utils.getStringFromCalendar(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return utcString;
    }

    /**
     * Both conversions scale by the screen's horizontal xdpi over 160 and round: at xdpi 320, 10
     * dp becomes 20 px and 20 px becomes 10 dp.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / 160f));
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / 160f));
    }

    /**
     * The longer side becomes maxSize and the other side keeps the ratio, truncated, so 400x200
     * with maxSize 100 gives 100x50. A square takes the else branch and comes out maxSize by
     * maxSize, and smaller images are scaled up.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks; quality is passed to compress unchanged.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Adds NewCount over every entry, so counts 2, 0 and 3 give 5; an empty array gives 0, and
     * MessageCounts must be non-null.
     */
    public static int calculateNewMessages(GetCountsResponse response){
        int total = 0;

        MessageCountModel[] models = response.getMessageCounts();

        for (MessageCountModel m :
                models) {
            total += m.getNewCount();
        }
        return total;
    }

    /**
     * A pixel counts as blank when it is fully transparent or pure white at any other alpha, and
     * the first other pixel returns false. So 0x80FFFFFF is blank and 0xFF000000 is not.
     */
    public static boolean isEmpty(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        int pixels[] = new int[size];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (Color.alpha(pixel) != 0) {
                if (Color.blue(pixel) != 255 || Color.red(pixel) != 255
                || Color.green(pixel) != 255) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * SharedPreferences has no double type, so the 64-bit pattern is stored as a long and
     * retrieveDouble converts it back, giving an exact round trip; a missing key yields def.
     */
    public static SharedPreferences.Editor storeDouble(SharedPreferences.Editor edit, String key, double value){
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    public static double retrieveDouble(SharedPreferences preferences, String key, double def){
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(def)));
    }

    public static String determineBaseURL(Context context){

        return context.getResources().getString(R.string.api_base_url);
    }
}
