/*
 * Checks the login screen: the right credentials reach the main screen, while one test fills in
 * one more field before each tap of the confirm button, so an empty name, an empty password and a
 * wrong password are each refused with their own message.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Only starts the server; these tests never read it.
     */
    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void theRightPasswordOpensTheMainScreen() {
        MainActivity main = app.signIn("teacher", "123456");
        assertEquals(main, app.top());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        LoginActivity login = app.launch(LoginActivity.class);
        TextView name = login.findViewById(R.id.login_name_text_edit);
        TextView password = login.findViewById(R.id.login_password_text_edit);

        // With both fields empty, the name message comes first, so the password check is reached
        // only once a name is given.
        login.findViewById(R.id.login_confirm_button).performClick();
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());

        name.setText("teacher");
        login.findViewById(R.id.login_confirm_button).performClick();
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());

        password.setText("654321");
        login.findViewById(R.id.login_confirm_button).performClick();
        // The wrong password is refused through an alert dialog that comes after the server
        // answers, so the test waits for it, and the login screen stays on top.
        assertTrue(app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码错误，请重新输入", shadowOf(dialog).getMessage().toString());
        assertEquals(login, app.top());
    }
}
