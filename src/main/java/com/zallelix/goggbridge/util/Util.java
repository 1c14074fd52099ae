package com.zallelix.goggbridge.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akamai.authentication.URLToken.URLTokenFactory;
import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.Settings;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.Nav;
import com.zallelix.goggbridge.models.other.settings.Setting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * The Class Util.
 */
public final class Util
{

    private static final String CLASSTAG = Util.class.getSimpleName();

    // Akamai SDK token
    private static final String AKAMAI_TOKEN       = "token";
    private static final String DATE_FORMAT        = "yyyy-MM-dd HH:mm:ss.S'Z'";

    private static final int IO_BUFFER_SIZE = 4 * 1024;

    private static Boolean isTablet = null;
    private static Boolean isGoogleTv = null;

    /**
     * Checks for Internet Connection.
     * 
     * @return true if connection is available
     */
    public static boolean hasInternetConnection()
    {
        final ConnectivityManager cm = (ConnectivityManager) AppResource
                .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Checks if is screen on.
     * 
     * @return true, if is screen on
     */
    public static boolean isScreenOn()
    {
        final PowerManager pm = (PowerManager) AppResource.getInstance()
                .getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * This handles showing the Disclosure Chevron in controls that the
     * application uses.
     * 
     * @param ctx
     *            the ctx
     * @param layout
     *            the layout
     */
    public static void setDisclosureIndicator(Context ctx, LinearLayout layout)
    {
        layout.setPadding(2, 0, 6, 0);
        /*
         * setting up right disclosure
         */
        TextView textview = new TextView(ctx);
        textview.setText(" > ");
        textview.setTextAppearance(ctx, R.style.Theme_DisclosureIndicator);
        layout.addView(textview);
    }

    /**
     * Gets the bool.
     * 
     * @param boolString
     *            the bool string
     * @return the bool
     */
    public static final boolean getBool(String boolString)
    {
        // Only "yes" and "true" (in any case) and "1" are true. Null, empty and every other string
        // are false.
        return boolString != null && boolString.length() > 0 && 
                ("yes".equalsIgnoreCase(boolString) || "true".equalsIgnoreCase(boolString) ||
                "1".equals(boolString));
    }

    /**
     * Blank if null.
     * 
     * @param str
     *            the str
     * @return the string
     */
    public static final String blankIfNull(String str)
    {
        // Null and empty input both become "". Other input is trimmed.
        return TextUtils.isEmpty(str) ? "" : str.trim();
    }

    /**
     * Zero if not valid.
     * 
     * @param str
     *            the str
     * @return the int
     */
    public static final int zeroIfNotValid(String str)
    {
        // Null, empty and unparsable input all give 0, so a real 0 cannot be told apart from an
        // invalid value.
        int i = 0;
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                i = Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return i;
    }

    /**
     * Zero float if not valid.
     * 
     * @param str
     *            the str
     * @return the float
     */
    public static final float zeroFloatIfNotValid(String str)
    {
        float f = 0;
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                f = Float.parseFloat(str);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return f;
    }

    /**
     * Zero double if not valid.
     * 
     * @param str
     *            the str
     * @return the double
     */
    public static final double zeroDoubleIfNotValid(String str)
    {
        double f = 0;
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                f = Double.parseDouble(str);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return f;
    }

    /**
     * Zero long if not valid.
     * 
     * @param str
     *            the str
     * @return the long
     */
    public static final long zeroLongIfNotValid(String str)
    {
        long i = 0;
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                i = Long.parseLong(str);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return i;
    }

    /**
     * Gets the micro degree.
     * 
     * @param f
     *            the f
     * @return the micro degree
     */
    public static final int getMicroDegree(float f)
    {
        // Degrees become integer millionths, truncated: 37.5 becomes 37500000.
        return (int) (f * 1E6);
    }

    /**
     * This is a hack to support the RGBA formatted HTML hex string which the
     * backend sends.
     * 
     * @param htmlHex
     *            html hex color
     * @return the android color format
     */
    public static final int parseColor(String htmlHex)
    {
        // Empty input and anything Color.parseColor rejects both yield 0, which is fully
        // transparent black.
        int color = 0;
        if (!TextUtils.isEmpty(htmlHex))
        {
            if (htmlHex.length() == 9)
            {
                StringBuilder stringBdr = new StringBuilder(htmlHex);
                // A nine-character value is taken as "#RRGGBBAA". The alpha is averaged with 255
                // and put in front as "#AARRGGBB". For example, "#11223380" has alpha 0x80 = 128,
                // giving (128 + 255) / 2 = 191 = "bf". The builder then holds "#bf11223380".
                stringBdr.insert(1, Integer.toHexString((Integer.parseInt(stringBdr.substring(7), 16) + 255) / 2));
                // Inserting two characters at index 1 shifted the trailing alpha to 9..10, so this
                // removes it, leaving "#bf112233". The averaged alpha is never below 127, so the
                // inserted hex is always two digits.
                stringBdr.delete(9, 11);
                htmlHex = stringBdr.toString();
            }
            
            try {
                color = Color.parseColor(htmlHex);
            }
            catch(IllegalArgumentException e )
            {
                LogMgr.warn(CLASSTAG, "Invalid Color: " + htmlHex);
            }
        }
        return color;
    }

    /**
     * Converts integer to html hex string.
     * 
     * @param androidColor
     *            android color integer
     * @return the html hex string
     */
    public static final String intToHtmlHex(int androidColor)
    {

        // Only the first "ff" is replaced, which is the alpha of an opaque color: 0xff112233
        // becomes "#112233". A non-opaque color, or one whose hex string has no leading "ff", is
        // not turned into this form.
        return Integer.toHexString(androidColor).replaceFirst("ff", "#");
    }

    /**
     * Gets the raw raesource id.
     * 
     * @param filename
     *            the filename
     * @return the raw raesource id
     */
    @SuppressWarnings("unchecked")
    public static final int getRawRaesourceId(String filename)
    {
        int res_id = -1;
        try
        {
            if (filename != null && filename.length() > 0)
            {
                Class c = android.R.drawable.class;
                Field f;

                // The field name is the file name up to its first dot. A name without a dot makes
                // substring throw, which is logged, and -1 is returned.
                f = c.getField(filename.substring(0, filename.indexOf(".")));

                res_id = Integer.valueOf(f.getInt(c));
            }
        }
        catch (Exception e)
        {
            LogMgr.error(CLASSTAG, e);
        }

        return res_id;
    }

    /**
     * Checks if is local file url.
     * 
     * @param url
     *            the url
     * @return true, if is local file url
     */
    public static final boolean isLocalFileURL(String url)
    {
        // Null, or any string without "://", counts as a local file.
        return (url == null || !url.contains("://"));
    }

    /**
     * Copy the content of the input stream into the output stream, using a temporary
     * byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
     * 
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     * 
     * @throws IOException If any error occurs during the copy.
     */
    public static void copyInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // The copy runs until end of stream. The streams are neither closed nor flushed here.
        while ((read = in.read(b)) != -1)
        {
            out.write(b, 0, read);
        }
    }

    /**
     * Converts the file to text.
     * 
     * @param is
     *            the is
     * @return the string
     */
    public static String convertStreamToString(InputStream is)
    {
        String retString = "";

        if (is != null)
        {
            final StringBuilder sb = new StringBuilder();
            String line;
            try
            {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null)
                {
                    // Every line, including the last, ends with "\n". Original line endings are
                    // not kept.
                    sb.append(line).append("\n");
                }
            }
            catch (final Exception e)
            {
                LogMgr.error(CLASSTAG, e);
            }
            finally
            {
                // The stream is always closed here, even after a read error. In that case the text
                // read so far is returned.
                BitmapUtil.closeStream(is);
            }
            retString = sb.toString();
        }
        return retString;
    }

    /**
     * Gets the string from raw directory file.
     * 
     * @param id
     *            the id
     * @return the string from raw directory file
     */
    public static String getStringFromRawDirectoryFile(int id)
    {
        String retString = "";
        try
        {
            retString = convertStreamToString(AppResource.getInstance().getResources().openRawResource(id));
        }
        catch (Exception e)
        {
            LogMgr.error(CLASSTAG, e);
        }

        return retString;
    }

    /**
     * Create and return a drawable from a file in the 'assets' folder.
     * 
     * @param imagename
     *            name
     * @return the drawable from asset
     */
    public static final Drawable getDrawableFromAsset(String imagename)
    {
        Drawable d = null;

        InputStream is;

        try
        {
            is = AppResource.getInstance().getResources().getAssets().open(imagename);
            // The stream is not closed here once the drawable has been created from it.
            if (is != null)
            {
                d = Drawable.createFromStream(is, "src");
            }
        }
        catch (MalformedURLException e)
        {
            LogMgr.error(CLASSTAG, e);
        }
        catch (IOException e)
        {
            LogMgr.error(CLASSTAG, e);
        }

        return d;
    }

    /**
     * Sql encode.
     * 
     * @param sql
     *            the sql
     * @return the string
     */
    public static final String sqlEncode(String sql)
    {
        String retString = sql;
        if (sql != null)
        {
            // Single quotes are doubled for SQL string literals: "O'Neil" becomes "O''Neil". Null
            // is returned as null.
            retString = sql.replace("'", "''");
        }

        return retString;
    }

    /**
     * Gets the ellipsize string.
     * 
     * @param fontSpec
     *            the font spec
     * @param text
     *            the text
     * @param lines
     *            the lines
     * @param width
     *            the width
     * @return the ellipsize string
     */
    public static final String getEllipsizeString(FontSpec fontSpec, String text, int lines, int width)
    {
        final TextPaint tp = new TextPaint();
        if (fontSpec == null)
        {
            fontSpec = new FontSpec(null);
        }
        tp.setTypeface(fontSpec.getTypeface());
        tp.setTextSize(fontSpec.getPointSize());

        int breakindex = 0;
        String tmpText = text;
        int lastIndex = 0;
        int index = 0;
        int textwidth = width;

        for (int j = 0; j < lines; j++)
        {
            // breakText returns how many characters fit in the width. The break is then moved back
            // to the last space, unless the whole rest fits or the line has no space at all.
            lastIndex = tp.breakText(tmpText, true, textwidth, null);
            index = tmpText.substring(0, lastIndex).lastIndexOf(" ");
            if (tmpText.length() != lastIndex && index != -1)
            {
                lastIndex = index;
            }
            // The +1 skips the space the line broke on. A line broken mid-word also loses one
            // character here.
            breakindex += lastIndex + 1;
            if (breakindex < text.length())
            {
                tmpText = text.substring(breakindex, text.length());
            }
        }

        if (breakindex < text.length())
        {
            // Four characters are dropped before appending " ...", so the marker takes roughly the
            // room of the cut text. If breakindex is below 4, substring throws.
            return text.substring(0, breakindex - 4) + " ...";
        }
        else
        {
            return text;
        }
    }

    /**
     * Calculate font height.
     * 
     * @param tv
     *            the tv
     * @return the int
     */
    public static final int calculateFontHeight(TextView tv)
    {
        final CharSequence origCS = tv.getText();
        final int maxHeight = 1280;
        // "Hy" covers both the ascender and descender height. The original text is put back
        // afterwards so the view is left unchanged.
        tv.setText("Hy");
        tv.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.UNSPECIFIED));
        final int height = tv.getMeasuredHeight();
        tv.setText((origCS == null) ? "" : origCS);
        return height;
    }

    /**
     * Calculate font height.
     * 
     * @param fontSpec
     *            the font spec
     * @return the int
     */
    public static final int calculateFontHeight(FontSpec fontSpec)
    {
        return calculateFontHeight("Hy", fontSpec);
    }

    /**
     * Calculate font height.
     * 
     * @param text
     *            the text
     * @param fontSpec
     *            the font spec
     * @return the int
     */
    public static final int calculateFontHeight(String text, FontSpec fontSpec)
    {
        int retVal;
        if (fontSpec == null)
        {
            retVal = calculateFontHeight(text, null, 0, false);
        }
        else
        {
            retVal = calculateFontHeight(text, fontSpec.getTypeface(), 
                    fontSpec.getPointSize(), (fontSpec.getStyle() % 2) == 1);
        }
        return retVal;
    }

    /**
     * Calculate font height.
     * 
     * @param text
     *            the text
     * @param typeface
     *            the typeface
     * @param textSize
     *            the text size
     * @param bold
     *            the bold
     * @return the int
     */
    public static final int calculateFontHeight(String text, Typeface typeface, int textSize, boolean bold)
    {
        if (text == null || text.length() <= 0)
        {
            return 0;
        }
        int fontHeight = 0;
        TextPaint tp = new TextPaint();
        Rect rect = new Rect();

        /*
         * if the bold is set, you need to set the flag to paint it. Since this
         * is not set, if you laid out a bold font over this, it would not
         * measure correctly.
         */
        if (bold)
        {
            tp.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        }

        if (typeface != null)
        {
            tp.setTypeface(typeface);
        }
        if (textSize > 0)
        {
            tp.setTextSize(textSize);
        }

        /* call measuretext */
        tp.getTextBounds(text, 0, text.length(), rect);
        final AppResource appResource = AppResource.getInstance();
        // asume height change for different resolution
        fontHeight = appResource.getScaledDimension(rect.height());

        return fontHeight;
    }

    /**
     * Put together by putting all the string array values together with a comma
     * delimiter.
     * 
     * @param list
     *            The String list to combine
     * @return comma delimited list
     */
    public static String commaDelimitArray(String[] list)
    {
        StringBuffer temp = null;
        for (final String str : list)
        {
            if (temp == null)
            {
                temp = new StringBuffer(str);
            }
            else
            {
                temp.append(",").append(str);
            }
        }
        // An empty array gives null, not "". Null elements are written as "null".
        return (temp == null) ? null : temp.toString();
    }

    /**
     * Parses the date.
     * 
     * @param dateStr
     *            the string containing the date to parse
     * @return the date object corresponding to the string
     */
    public static Date parseDate(String dateStr)
    {
        Date result = null;
        try
        {
            // Returns null when none of the Constants.METADATA_DATE_FORMATS patterns match.
            result = DateUtils.parseDate(dateStr, Constants.METADATA_DATE_FORMATS);
        }
        catch (DateParseException e)
        {
            LogMgr.error(CLASSTAG, e);
        }
        return result;
    }

    /**
     * Converts a local time to UTC.
     * 
     * @param time
     *            the time in millisecond to be
     *            converted
     * @return UTC time, or the given time if conversion fails
     */
    public static long convertLocalTimeToUTC(long time)
    {
        long utcTime = time;
        final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        final TimeZone timeZone = TimeZone.getTimeZone("UTC");

        // set this formatter to get time in UTC timezone
        formatter.setTimeZone(timeZone);
        // get calendar object and set with local timezone
        final Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(time);
        // The time is formatted as UTC wall-clock text and then parsed back in the default zone.
        // This shifts it by the local offset: at UTC+2, local 12:00 is printed as 10:00 and read
        // back as 10:00 local, two hours earlier. On failure the input is returned unchanged.
        try
        {
            // get system time in UCT timezone
            final String utcDate = formatter.format(utcCal.getTime());
            final Date utcTimeStr = new SimpleDateFormat(DATE_FORMAT).parse(utcDate);
            utcTime = utcTimeStr.getTime();
        }
        catch (final Exception e)
        {
            LogMgr.error(CLASSTAG, e);
        }
        return utcTime;
    }

    public static boolean setMenuItems(final Menu menu, final Resources resource, final int currentSelection,
            final List<Setting> locations, final boolean isNavSet)
    {
        // construct menu setting list
        final Nav nav = AppResource.getInstance().getApp().getNav(null);
        // This stays -1 when no settings are read.
        int instance = -1;
        // make a copy to avoid modification
        final ArrayList<Setting> settingList = new ArrayList<Setting>();

        if (isNavSet)
        {
            settingList.addAll(nav.getSettings());
        }
        // check if menu exists
        boolean hasMenu = true;
        // Items are only built when the menu is empty. For a menu that already has items, nothing
        // changes and true is returned.
        if (menu.size() <= 0)
        {
            menu.clear();
            final ArrayList<Integer> instanceList = new ArrayList<Integer>();
            MenuItem mi;

            if (locations != null)
            {
                settingList.addAll(locations);
            }

            for (final Setting setting : settingList)
            {
                // Every setting must carry a numeric "instance", or parseInt throws. The instance
                // serves as both the item id and the sort order.
                instance = Integer.parseInt(setting.getAttribute("instance"));

                // Only the first setting per instance is used, so nav settings, which are added
                // first, win over locations with the same instance.
                if (!instanceList.contains(instance))
                {
                    // create valid menu item depending on captions and images
                    instanceList.add(instance);
                    mi = null;

                    int imageResourceId = -1;
                    final String caption = setting.getAttribute("caption");
                    final String imageName = setting.getAttribute("sectionIcon");

                    if (imageName != null)
                    {
                        imageResourceId = AppImage.getResourceId(imageName);
                    }

                    if (!TextUtils.isEmpty(caption))
                    {
                        mi = menu.add(0, instance, instance, caption);
                    }

                    // An icon alone still gets an item, with an empty caption. A setting with
                    // neither caption nor icon adds no item.
                    if (imageResourceId > 0)
                    {
                        if (mi == null)
                        {
                            mi = menu.add(0, instance, instance, "");
                        }
                        mi.setIcon(imageResourceId);
                    }

                    // disable the currently selected item
                    if (instance == currentSelection && mi != null)
                    {
                        mi.setEnabled(false);
                    }
                }
            }
            /* show settings when push notifications are used or the
             * settings menu is not hidden
             */
            if (AppResource.getInstance().getApp().usesPushNotifications() || !AppResource.getInstance().getApp().isHideSettingsMenu())
            {
                // The settings item uses the fixed id 9999. Its order is one past the last
                // instance read from the list, or 0 when there are none.
                mi = menu.add(0, 9999, instance + 1, R.string.settings_menu_caption);
                mi.setIcon(android.R.drawable.ic_menu_preferences);
                // find current selection & disable it
                if (9999 == currentSelection)
                {
                    mi.setEnabled(false);
                }
            }
            
            hasMenu = (menu.size() == 0) ? false : true;
        }
        return hasMenu;
    }
    
    /**
     * Check the state of our storage
     * 
     * @param needsWrite true if write access is required
     * @return true if it is accessible for our purposes
     */
    public static boolean hasStorage(boolean needsWrite)
    {
        final String ext_stor_state = Environment.getExternalStorageState();
        
        if (LogMgr.isLoggable(Log.DEBUG))
        {
            LogMgr.debug(CLASSTAG, "storage state is " + ext_stor_state);
        }

        boolean fsWritable = false;
        boolean hasStorage = true;
        
        if (Environment.MEDIA_MOUNTED.equals(ext_stor_state))
        {
            if (!needsWrite)
            {
                // Medium is ok
                fsWritable = true;
            }
            else
            {
                // Check ourselves if we can write
                fsWritable = checkFsWritable();

                if (LogMgr.isLoggable(Log.DEBUG))
                {
                    LogMgr.debug(CLASSTAG, "storage writable is " + fsWritable);
                }
            }
        }
        // Read-only media is enough when no write access is needed.
        else if (!needsWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(ext_stor_state))
        {
            // We only need read access
            fsWritable = true;
        }

        if (!fsWritable)
        {
            hasStorage = false;
        }
        
        return hasStorage;
    }

    /**
     * Check that the file system is writable
     * 
     * @return true if the file system is considered writable
     */
    public static boolean checkFsWritable()
    {
        // Create a directory
        final String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        boolean result = false;
        final File directory = new File(directoryName);
        // The write probe runs inside the DCIM directory on external storage, creating that
        // directory if it is absent.
        if (directory.isDirectory() || directory.mkdirs())
        {
            // Create a file in the directory for write-probe
            final File f = new File(directoryName, ".probe");
            try
            {
                // Remove stale file if any
                if (f.exists())
                {
                    f.delete();
                }
                // The probe counts as writable only if a new file can actually be created there.
                // Any IOException leaves the result false.
                if (f.createNewFile())
                {
                    // Remove temp file
                    f.delete();
                    result = true;
                }
            }
            catch (final IOException ex)
            {
            }
        }
        return result;
    }

    /**
     * Shows the dialog through the hosting activity if it supports it.
     * 
     * @param context
     *            the activity
     * @param dialogId
     *            the dialog id
     * @param dialog
     *            the dialog
     */
    public static void showDialog(Activity context, int dialogId, Dialog dialog)
    {
        // The hosting activity types show the dialog through their own showDialog. Any other
        // activity shows it directly.
        if (context instanceof AppViewControllerActivity)
        {
            ((AppViewControllerActivity) context).showDialog(dialogId, dialog);
        }
        else if (context instanceof Settings)
        {
            ((Settings) context).showDialog(dialogId, dialog);
        }
        else
        {
            dialog.show();
        }
    }
    
    /**
     * Gets the eS private string and decodes it
     * @param pData the XOR-encoded characters, terminated by '\0' or the array end
     * @return the decoded string
     */
    public static String getESPrivateString(char[] pData) 
    {
        StringBuilder data = new StringBuilder();
        // Each character is XORed with 0xA3. Reading stops at the first '\0', or at the end of the
        // array.
        for (char character : pData) 
        {
                    if(character == '\0')
                    {
                            break;
                    }
                    data.append((char)(character ^ 0xA3));
            }
        return data.toString();
    }

    /**
     * sign URL with akamai token
     * @param context the context used to show a missing salt message
     * @param mediaUrl the url to sign
     * @return the signed url, or the given url if it could not be signed
     */
    public static String getAkamaiTokenUrl(Context context, String mediaUrl)
    {
        if(TextUtils.isEmpty(mediaUrl) || mediaUrl.length() <= 9) {
            return mediaUrl;
        }
        
        final int indexOfSlash = mediaUrl.indexOf("/", 10);
        final App app = AppResource.getInstance().getApp();
        final String domain = mediaUrl.substring(0, indexOfSlash);
        String path = mediaUrl.substring(indexOfSlash);
        
        // The device identifier is appended before signing, so it is part of the signed path.
        path += "?u=" + DictMgr.getInstance().getDictValueForKey("_deviceIdentifier");
        
        // The token factory is given the current time in whole seconds since the epoch.
        long currentEpoch = System.currentTimeMillis() / 1000;
        boolean hasKey = !TextUtils.isEmpty(app.getAkamaiSalt());
        
        if(hasKey == false) 
        {
            // Without a salt, the user is shown a message and the unsigned URL is returned.
            Toast.makeText(context, "Akamai Salt Missing", Toast.LENGTH_LONG).show();
        } 
        else 
        {
            // Sign URL with akamai SDK
            URLTokenFactory tokenFactory = new URLTokenFactory();
            String token = tokenFactory.generateURL(path, AKAMAI_TOKEN, app.getAkamaiAuthWindow(), 
                    app.getAkamaiSalt(), currentEpoch);
            
            mediaUrl = domain + token;
            
            if (LogMgr.isLoggable(Log.DEBUG))
            {
                LogMgr.debug(CLASSTAG, "Akamai Url: " + mediaUrl);
            }
        }
        return mediaUrl;
    }
    
    /**
     * return a map of key-value pair of query string in URL
     * @param queryString - URL query string
     * @return key-value map
     */
    public static HashMap<String, String> getMapWithQueryString(String queryString)
    {
        LinkedHashMap<String, String> keyValueMap = new LinkedHashMap<String, String>();
        // queryString must not be null.
        String[] params = queryString.split("&");
        for(String param : params)
        {
            String[] keyValue = param.split("=");
            // Parameters with no value, such as "d" or "d=", are left out. A repeated key keeps
            // its last value, and insertion order is preserved.
            if(keyValue.length > 1)
            {
                String key = keyValue[0];
                String value = keyValue[1];
                
                if(keyValue.length > 2)
                {
                    // Split on "=" breaks values that themselves contain "=", so the extra pieces
                    // are joined back: "a=b=c" maps "a" to "b=c".
                    for(int index = 2; index < keyValue.length; index++)
                    {
                        value += "=" + keyValue[index];
                    }
                }
                keyValueMap.put(key, value);
            }
        }
        return keyValueMap;
    }

    public static void clearCache() 
    {
        try 
        {
            File dir = AppResource.getInstance().getCacheDir();
            if (dir != null && dir.isDirectory()) 
            {
                deleteDir(dir);
            }
        } catch (Exception e) 
        { 
            LogMgr.error(CLASSTAG, e);
        }        
    }
    
    public static boolean deleteDir(File dir) 
    {
        if (dir != null && dir.isDirectory()) 
        {
            String[] children = dir.list();
            // Deletion stops at the first child that cannot be removed, so a failed call may leave
            // the tree partly deleted.
            for (int i = 0; i < children.length; i++) 
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) 
                {
                    return false;
                }
            }
        }
        // A file, or a directory that has been emptied, is removed here. The result reports only
        // this last delete.
        return dir.delete();
    }
    
    public static void vibrate(Context context) 
    {
        Vibrator vibrator = null;
    	try 
    	{
			// Vibration is skipped when the system haptic feedback setting is 0. If the setting
			// cannot be read, the exception leaves vibrator null and nothing happens.
			if ((android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED)) == 0) 
			{
				return;
			}
	    	vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    	} 
    	catch (Exception e)
    	{  
    		if (LogMgr.isLoggable(Log.INFO)) 
            {
    			LogMgr.info(CLASSTAG, "Vibrator Get error: " + e.getLocalizedMessage());
    		}
    	}
    	
	    try
	    {
	    	if (vibrator != null) 
	    	{
	    		// The vibration lasts 50 milliseconds.
	    		vibrator.vibrate(50);
	    	}
	    }
	    catch (Exception e1) 
    	{
            if (LogMgr.isLoggable(Log.INFO)) 
            {
            	LogMgr.info(CLASSTAG, "Vibrator Vibrate error: " + e1.getLocalizedMessage());
            }
    	}
    }

    public static void dismissKeyboard(View viewToFocus)
    {
        InputMethodManager imm = (InputMethodManager)viewToFocus.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewToFocus.getWindowToken(), 0);
    }
    
    public static void showKeyboard(View viewToFocus)
    {
        InputMethodManager imm = (InputMethodManager)viewToFocus.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard rather than forcing it open, so a keyboard that is already
        // showing may be hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void writeToSDTmp(String Text) {
        File myDir=new File("/sdcard/.eachscape_tmp/com.zallelix.goggbridge");
        
        if(!myDir.exists()){
            myDir.mkdirs();
        }
        
        try {
            PrintStream ps = new PrintStream(new File("/sdcard/.eachscape_tmp/com.zallelix.goggbridge/tmpText2.txt"));
            ps.print(Text);
            ps.flush();
            ps.close();
        } catch (Exception e) {  
            LogMgr.error(CLASSTAG, e);
        }  
    }

    /**
     * Converts a string appropriate for width to a dimension in pixels.
     * Currently only pixels and % are supported. Will always return pixels.
     * @param width A string that represents a width dimension.
     * @return Returns the width in pixels.
     */
    public static int getWidth(final String width) {

        int intDimension = 0;
        if (width != null && width.endsWith("%")) {
            final String percentage = width.substring(0, width.length() - 1);
            final BigDecimal decDimension = new BigDecimal(percentage);
            // A percentage is taken of the app width. For example, "50%" of 720 gives 360, with
            // the fraction truncated. A number that cannot be parsed before the "%" makes
            // BigDecimal throw.
            intDimension = decDimension.multiply(new BigDecimal(AppResource.getInstance().getWidth())).divide(new BigDecimal(100)).intValue();
        } else {
            // Plain values are scaled for resolution. Missing or non-numeric input gives the
            // scaled value of 0.
            intDimension =  AppResource.getInstance().getScaledDimension(zeroIfNotValid(width));
        }
        return intDimension;
    }
    
    /**
     * Converts a string appropriate for height to a dimension in pixels.
     * Currently only pixels and % are supported. Will always return pixels.
     * @param height A string that represents a height dimension.
     * @return Returns the height in pixels.
     */
    public static int getHeight(final String height) {
        int intDimension = 0;

        if (height != null && height.endsWith("%")) {
            final String percentage = height.substring(0, height.length() - 1);
            final BigDecimal decDimension = new BigDecimal(percentage);
            // A percentage is taken of the app height, so "25%" of 1280 gives 320.
            intDimension = decDimension.multiply(new BigDecimal(AppResource.getInstance().getHeight())).divide(new BigDecimal(100)).intValue();
        } else {
            intDimension = AppResource.getInstance().getScaledDimension(zeroIfNotValid(height));
        }
        
        return intDimension;
        
    }

    public static void setLayerTypeSoftware(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Checks for a large screen layout on Honeycomb devices; the result is cached.
     * @return true if the device is treated as a tablet
     */
    public static boolean isTablet()
    {
        if (isTablet == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                Configuration config = AppResource.getInstance().getResources().getConfiguration();
                // This is evaluated only on Honeycomb releases. Every other version counts as not
                // a tablet, and the answer is cached for the life of the process.
                isTablet = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            }
            else
            {
                isTablet = false;
            }
        }

        return isTablet.booleanValue();
    }

    public static boolean checkScreenSize(Activity activity, double screen_size){
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // The diagonal uses densityDpi for both axes. For example, 1280x800 at 160 dpi is 8 x 5
        // inches, about 9.43 inches.
        double widthInches = (double) outMetrics.widthPixels / outMetrics.densityDpi;
        double heightInches = (double) outMetrics.heightPixels / outMetrics.densityDpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        return (diagonalInches >= screen_size) ? true : false ;
    }
    
    public static boolean isGoogleTV()
    {
        // The answer is cached after the first check, whether true or false.
        if (isGoogleTv != null)
        {
            return isGoogleTv.booleanValue();
        }
        
        PackageManager pm = AppResource.getInstance().getPackageManager();

        try
        {
            ApplicationInfo info = pm.getApplicationInfo("com.zallelix.goggbridge",
                PackageManager.GET_SHARED_LIBRARY_FILES);
            final String[] libNames = info.sharedLibraryFiles;
            
            if (libNames != null)
            {
                // The device is treated as this platform when the package lists this shared
                // framework library.
                final String testPackage = "/system/framework/com.google.android.tv.jar";
                int i;
                
                for (i = 0; i < libNames.length; i++)
                {
                    if (libNames[i].equals(testPackage))
                    {
                        isGoogleTv = true;
                        return isGoogleTv.booleanValue();
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogMgr.warn(CLASSTAG, e);
        }
        
        isGoogleTv = false;
        return isGoogleTv.booleanValue();
    }
    
    public static int getScaledFontSize(int rawFontSize)
    {
        int result = rawFontSize;
        if (AppResource.getInstance().getApp().getDeviceClass() == App.DEVICE_CLASS.GTV)
        {
            // On the GTV device class, fonts are shrunk to three quarters and truncated: 20
            // becomes 15.
            result = (int) (rawFontSize * 0.75);
        }
        
        return result;
    }
    
    public static final String getMacAddr()throws Exception
    {
        char[] mac_addr_buff = new char[50];
        File mac_addr_fd = new File("/sys/class/net/eth0/address");
        InputStreamReader mac_addr_reader = new InputStreamReader(new FileInputStream(mac_addr_fd));
        mac_addr_reader.read(mac_addr_buff);
        // Seventeen characters is the length of a textual MAC address such as "00:11:22:33:44:55".
        String mac_addr = (new String(mac_addr_buff)).substring(0, 17);
        return mac_addr;
    }
    
    public static final String getTryOutDeviceID()
    {
        String ret;
        
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA");
                          
            md.reset();
            md.update(getMacAddr().getBytes());
            byte[] digest = md.digest();
            // The signum of 1 keeps the digest positive. BigInteger drops leading zero digits, so
            // one "0" is added back whenever the length is odd.
            BigInteger bi = new BigInteger(1, digest);
            ret = bi.toString(16);
            if( ret.length() % 2 != 0 )
                ret = "0" + ret;
        }
        catch( Exception e )
        {
            // Any failure, including a missing address file, yields the fixed id "unknown".
            ret = "unknown";
        }
            
        return ret;
    }
    
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try
        {
            int count;
            byte[] bytes = new byte[1024];
            while(true)
            {
                // Any read or write error ends the copy silently, so the output may be incomplete.
                // Neither stream is closed here.
                count = is.read(bytes, 0, 1024);
                if( count == -1 )
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception e) {}
    }
}
