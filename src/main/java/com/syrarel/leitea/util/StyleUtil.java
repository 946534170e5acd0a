/*
 * Holds the text sizes, spacing and colours of the course learning pages as static state.
 * initialize converts the dip margin and spacing to pixels once, and checkSettingUpdate adjusts
 * the text size from a saved font preference. The getters only read the static fields, so a call
 * made before initialize sees a margin and spacing of 0.
 */
package com.syrarel.leitea.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class StyleUtil
{

    private static final int COURSE_LEARN_PAGE_MARGIN_DIP = 10;
    private static final int COURSE_LEARN_PAGE_SPACING_DIP = 5;
    private static final int COURSE_LEARN_PAGE_TEXT_SIZE_DIP = 17;
    private static final int COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP = 20;
    private static int mCourseLearnPageMargin = 0;
    private static int mCourseLearnPageSpacing = 0;
    private static float mCourseLearnPageTextSize = 0;

    public static void initialize(Context context)
    {
        mCourseLearnPageMargin = MetrisUtil.dip2Pixel(context,
                COURSE_LEARN_PAGE_MARGIN_DIP);
        mCourseLearnPageSpacing = MetrisUtil.dip2Pixel(context,
                COURSE_LEARN_PAGE_SPACING_DIP);
        // The text size is kept as a plain number and is not converted to pixels like the margin
        // and spacing.
        mCourseLearnPageTextSize = COURSE_LEARN_PAGE_TEXT_SIZE_DIP;
    }

    public static int getLearnPageMargin()
    {
        return mCourseLearnPageMargin;
    }

    public static int getLearnPageSpacing()
    {
        return mCourseLearnPageSpacing;
    }

    public static float getLearnPageLineSpacing()
    {

        return 4;
    }

    public static int getLearnPageTextColor()
    {

        // Colours are ARGB ints with a fully opaque 0xff alpha byte.
        return 0xff555555;
    }

    public static int getLearnPageLinkTextColor()
    {

        return 0xff2E9D5A;
    }

    public static int getLearnPageCorrectTextColor()
    {

        return 0xff2E9D5A;
    }

    public static int getLearnPageWrongTextColor()
    {

        return 0xffB33A3E;
    }

    public static int getLearnPageSelectedTextColor()
    {

        return 0xff2771B3;
    }

    public static float getLearnPageTextSize()
    {

        return mCourseLearnPageTextSize;

    }

    public static float getLearnPageButtonTextSize()
    {

        return COURSE_LEARN_PAGE_BUTTON_TEXT_SIZE_DIP;
    }

    public static void checkSettingUpdate(Context context)
    {

        SharedPreferences sharedPreferences = context
                .getSharedPreferences("BankAppSharedPreference",
                        Activity.MODE_PRIVATE);

        // Font setting 0 gives 16, and setting 1, which is also the default when nothing is saved,
        // gives 17. Setting 2 gives 18, and any other value leaves the current size unchanged.
        int font = sharedPreferences.getInt("BankAppSharedPreferenceKeySettingFont", 1);
        if (font == 0)
        {
            mCourseLearnPageTextSize = 16;
        }
        else if (font == 1)
        {
            mCourseLearnPageTextSize = COURSE_LEARN_PAGE_TEXT_SIZE_DIP;
        }
        else if (font == 2)
        {
            mCourseLearnPageTextSize = 18;
        }
    }
}
