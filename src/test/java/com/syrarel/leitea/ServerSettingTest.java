/*
 * Checks that the backend base address, and each address built from it, follows the LEITEA_SERVER
 * environment variable and otherwise uses a local default on port 8686.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;

import com.syrarel.leitea.util.JNIUtil;
import com.syrarel.leitea.util.WebURLConstans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    @Test
    public void serverAddressesFollowTheSetting() {
        String server = System.getenv("LEITEA_SERVER") == null ? "http://127.0.0.1:8686"
                : System.getenv("LEITEA_SERVER").replaceAll("/+$", "");
        assertEquals(server, WebURLConstans.BACKEND_SERVICE_HOST);
        assertEquals(server + "/views/jsp/about/functionInstruction.html", WebURLConstans.HTML_VERSION_FUNCTION);
        assertEquals(server + "/mobile/forgotpassword.html", WebURLConstans.FORGETPWD);
        // The upload address is the base, then "/upload/", then the file name as given.
        assertEquals(server + "/upload/a.mp3", JNIUtil.getUploadUrl("a.mp3"));
    }
}
