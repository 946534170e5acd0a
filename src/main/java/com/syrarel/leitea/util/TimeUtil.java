/*
 * Formats durations as zero-padded clock strings and converts between Date values and text with
 * SimpleDateFormat.
 */
package com.syrarel.leitea.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil
{

    public static String longTimeToString(long longTime)
    {
        String stringTime = "";
        // The variable millisecond holds whole seconds after the division by 1000. For example,
        // 3725000 gives 3725 s, which prints as 01:02:05; hours are not capped, so 100 hours
        // prints 100:00:00.
        long millisecond = longTime / 1000;
        int second = (int) (millisecond % 60);
        int minutes = (int) (millisecond / 60 % 60);
        int h = (int) (millisecond / 60 / 60);

        if (h > 9)
        {
            stringTime = stringTime + h + ":";
        }
        else
        {
            stringTime = stringTime + "0" + h + ":";
        }

        if (minutes > 9)
        {
            stringTime = stringTime + minutes + ":";
        }
        else
        {
            stringTime = stringTime + "0" + minutes + ":";
        }

        if (second > 9)
        {
            stringTime = stringTime + second;
        }
        else
        {
            stringTime = stringTime + "0" + second;
        }

        return stringTime;
    }

    public static String lToS(long longTime)
    {
        String stringTime = "";
        long millisecond = longTime / 1000;
        int second = (int) (millisecond % 60);
        // Minutes are not wrapped at 60 and there is no hour field, so 3725000 ms prints 62:05.
        int minutes = (int) (millisecond / 60);
        if (minutes > 9)
        {
            stringTime = stringTime + minutes + ":";
        }
        else
        {
            stringTime = stringTime + "0" + minutes + ":";
        }

        if (second > 9)
        {
            stringTime = stringTime + second;
        }
        else
        {
            stringTime = stringTime + "0" + second;
        }
        return stringTime;
    }

    public static String secondToString(long second)
    {
        String stringTime = "";
        // Same layout as longTimeToString, but the input is already in seconds, so 3725 prints
        // 01:02:05.
        int second1 = (int) (second % 60);
        int minutes = (int) (second / 60 % 60);
        int h = (int) (second / 60 / 60);

        if (h > 9)
        {
            stringTime = stringTime + h + ":";
        }
        else
        {
            stringTime = stringTime + "0" + h + ":";
        }

        if (minutes > 9)
        {
            stringTime = stringTime + minutes + ":";
        }
        else
        {
            stringTime = stringTime + "0" + minutes + ":";
        }

        if (second1 > 9)
        {
            stringTime = stringTime + second1;
        }
        else
        {
            stringTime = stringTime + "0" + second1;
        }

        return stringTime;
    }

    public static String loadTime(Date date)
    {
        // Uses the default locale and time zone, so the same Date can print a different day on
        // devices in other zones.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        String d1 = simpleDateFormat.format(date);
        return d1;
    }

    public static long strToDate(String format, String dateString)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = null;
        long dateLong = 0;
        try
        {
            // Text that does not fit the given pattern throws here and falls through to the catch
            // below.
            date = sdf.parse(dateString);
            dateLong = date.getTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On a parse failure the current time is returned, so a caller cannot tell a bad
            // string from the present moment.
            date = new Date();
            dateLong = date.getTime();
        }
        return dateLong;

    }
}
