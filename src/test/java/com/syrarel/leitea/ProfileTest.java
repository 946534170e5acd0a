/*
 * Signs in, opens the profile from the drawer picture, edits the email through its input dialog
 * and confirms the profile. It then rebuilds the manager factory after ending the process, which
 * shows the new email was stored and not only held in memory.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.PersonalActivity;
import com.syrarel.leitea.manager.ManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The teacher's own profile, opened from the drawer's picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void anEditedEmailIsSavedAndStillThereAfterARestart() {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.header_imageview).performClick();
        PersonalActivity profile = app.waitFor(PersonalActivity.class, 10000);

        profile.findViewById(R.id.ll_email).performClick();
        // The latest dialog is the email editor opened by the tap on the email row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_text)).setText("wang@lei.com");
        dialog.findViewById(R.id.confirm_text).performClick();
        // Confirming the dialog only fills the field; tv_confirm saves the profile, which the
        // success toast then shows.
        profile.findViewById(R.id.tv_confirm).performClick();
        assertTrue(app.toastShown("个人资料修改成功!"));

        // The factory is rebuilt from the application after the process ends, so the account's
        // email must come back from what was saved.
        AppDriver.endProcess();
        ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
        assertEquals("wang@lei.com", ManagerFactory.managerFactory().accountManager().getUser().getEmail());
    }
}
