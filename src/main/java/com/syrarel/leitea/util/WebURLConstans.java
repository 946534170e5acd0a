/*
 * Builds the app's web URL constants at class initialization from host strings that JNIUtil
 * returns, so the first use of this class loads the native library.
 */
package com.syrarel.leitea.util;

public class WebURLConstans
{
    public static final String BACKEND_SERVICE_HOST = JNIUtil.getServerHost();

    protected static final String BASEURL = JNIUtil.getWebHost();

    public static final String LEI_HOST = JNIUtil.getHost();

    public static final String FORGETPWD = LEI_HOST + "mobile/forgotpassword.html";

    public static final String HTML_VERSION_FUNCTION = BACKEND_SERVICE_HOST
            + "/views/jsp/about/functionInstruction.html";

    /**
     * Contains a %s placeholder that String.format fills before use.
     */
    public static final String REFRESH_COURSE = BACKEND_SERVICE_HOST + "/course/mycourses/resetcourse/%s";

    public static final String HTML_FAQ = "http://help.vendor.example/?page_id=2329";

    public static final String HTML_FUNCTION = "http://help.vendor.example/?page_id=2313";

}
