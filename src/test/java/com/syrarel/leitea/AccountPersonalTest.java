/*
 * Drives the app under Robolectric against a stub server to check another user's profile, reached
 * from a group chat. The test first edits the stub server's data and signs in. It then creates a
 * chat group holding that user, taps his cell in the group's member grid, and checks the profile's
 * fields and that none of them can be edited. Finally it deletes the group and checks that
 * reopening the group's details fails with a toast and the details screen closes again.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.PersonalActivity;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.message.activity.GroupDetailsActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Another user's profile, opened from a group chat's member grid (GroupDetailsActivity). */
@RunWith(RobolectricTestRunner.class)
public class AccountPersonalTest {

    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void aGroupMembersProfileShowsHisLoginNameAndNameFromTheServerReadOnly() throws Exception {
        // Sets user 2001's email in the server state before sign-in, so the email the profile
        // later shows can only have come from the server.
        for (JsonElement e : server.state().getAsJsonArray("users")) {
            if (((JsonObject) e).get("userID").getAsInt() == 2001) {
                ((JsonObject) e).addProperty("email", "zhangwei@lei.example");
            }
        }
        MainActivity main = app.signIn("teacher", "123456");
        // The contact loader must have its contact before the group screens are used; up to 15 s
        // are allowed for it.
        assertTrue(app.waitUntil(() -> ContactLoader.getLoader(main).getContact() != null, 15000));
        // the teacher's group chat with a student, on the chat service; its details page lists the members
        EMGroup group = EMGroupManager.getInstance().createPublicGroup("英语一班讨论", "syrarel_lei_temp_group|11",
                new String[]{"2001"}, false);
        main.startActivity(new Intent(main, GroupDetailsActivity.class).putExtra("groupname", group.getGroupId()));
        GroupDetailsActivity details = app.waitFor(GroupDetailsActivity.class, 10000);
        GridView grid = details.findViewById(R.id.gridview_icon);
        // The grid fills asynchronously, so the test waits for at least two cells before scanning
        // it.
        assertTrue(app.waitUntil(() -> grid.getChildCount() >= 2, 10000));
        int member = -1;
        // Finds the cell whose texts include the member's name. If several match, the last index
        // wins; -1 means no cell matched.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.texts(grid.getChildAt(i)).contains("张伟")) {
                member = i;
            }
        }
        assertNotEquals(-1, member);
        // The cell index is passed as both the position and the id.
        grid.performItemClick(grid.getChildAt(member), member, member);

        PersonalActivity profile = app.waitFor(PersonalActivity.class, 10000);
        TextView email = profile.findViewById(R.id.tv_email1);
        // The email arrives after the screen opens, so its text is polled until it matches rather
        // than read once.
        assertTrue(app.waitUntil(() -> "zhangwei@lei.example".equals(email.getText().toString()), 10000));
        assertEquals("s2001", AppDriver.text(profile.findViewById(R.id.tv_username1)));
        assertEquals("张伟", AppDriver.text(profile.findViewById(R.id.tv_realname1)));
        assertEquals("男", AppDriver.text(profile.findViewById(R.id.sex1)));
        // read-only: no 确定, and tapping a row opens no editor
        assertEquals(View.GONE, profile.findViewById(R.id.tv_confirm).getVisibility());
        // If tapping the email row opened an editor, ShadowDialog's latest dialog would differ
        // from the one recorded here.
        Dialog before = ShadowDialog.getLatestDialog();
        profile.findViewById(R.id.ll_email).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());

        // once its owner has dissolved the group, its details say so and close
        EMGroupManager.getInstance().exitAndDeleteGroup(group.getGroupId());
        main.startActivity(new Intent(main, GroupDetailsActivity.class).putExtra("groupname", group.getGroupId()));
        assertTrue(app.toastShown("获取群组信息失败!"));
        // The details screen finishes itself after the toast, which leaves the profile as the top
        // activity.
        assertEquals(profile, app.top());
    }
}
