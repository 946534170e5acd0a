/*
 * Drives the feedback screen against the stub server and checks what the server stored.
 * openFeedback signs in, opens Settings and taps 意见反馈; feedbacks reads back the array the server
 * keeps in its state. The tests cover a sent feedback's fields, the empty-text check and a refused
 * send, and feedbacks overlapping with update checks on the same manager.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrarel.leitea.activity.FeedbackActivity;
import com.syrarel.leitea.activity.SettingActivity;
import com.syrarel.leitea.manager.FeedsManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** 意见反馈, opened from Settings: the text goes to the server with the sender and the app's version. */
@RunWith(RobolectricTestRunner.class)
public class AccountFeedbackTest {

    /**
     * AppDriver runs the app under Robolectric and offers the sign-in, tap and wait helpers used
     * below.
     */
    @Rule
    public AppDriver app = new AppDriver();

    private StubServer server;

    @Before
    public void server() throws Exception {
        // The stub server is set up before each test; the assertions read its JSON state to see
        // what the app sent.
        server = AppDriver.server();
    }

    /**
     * A full sign-in comes first, so every test starts from a fresh session.
     */
    private FeedbackActivity openFeedback() {
        SettingActivity settings = AccountSettingsTest.openSettings(app);
        AppDriver.tap(settings, "意见反馈");
        return app.waitFor(FeedbackActivity.class, 10000);
    }

    private static void type(FeedbackActivity feedback, String text) {
        ((TextView) feedback.findViewById(R.id.feedback_content_edittext)).setText(text);
    }

    /**
     * Holds one entry per feedback the server accepted, so its size counts successful sends.
     */
    private JsonArray feedbacks() {
        return server.state().getAsJsonArray("feedbacks");
    }

    @Test
    public void aFeedbackIsSentWithTheSenderAndTheAppVersion() {
        FeedbackActivity feedback = openFeedback();
        // The field is tapped on screen before text is entered, as a user would do.
        AppDriver.tapOnScreen(feedback, feedback.findViewById(R.id.feedback_content_edittext));
        type(feedback, "希望能按班级导出成绩");
        AppDriver.tapOnScreen(feedback, feedback.findViewById(R.id.feedback_send_button));

        assertTrue(app.toastShown("反馈已发送，谢谢您的意见！"));
        // On success the screen closes itself after the toast.
        assertTrue(app.waitUntil(feedback::isDestroyed, 10000));
        assertEquals(1, feedbacks().size());
        JsonObject sent = feedbacks().get(0).getAsJsonObject();
        // Expected to be the signed-in sender's user id.
        assertEquals(1001, sent.get("userID").getAsInt());
        assertEquals("希望能按班级导出成绩", sent.get("content").getAsString());
        // The installed app's version name, the same one About shows as V 1.0.
        assertEquals("1.0", sent.get("versionName").getAsString());
    }

    @Test
    public void anEmptyFeedbackIsNotSentAndARefusedOneCanBeSentAgain() throws Exception {
        FeedbackActivity feedback = openFeedback();
        // Spaces alone count as empty text, so nothing is sent.
        type(feedback, "   ");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());

        // the server no longer knows the session: it refuses the feedback
        AppDriver.server();
        type(feedback, "录音评分偏低");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        // The button is disabled while the request is pending and enabled again once the failure
        // arrives, so the user can retry.
        assertFalse(feedback.findViewById(R.id.feedback_send_button).isEnabled());
        assertTrue(app.toastShown("反馈发送失败，请检查网络后重试！"));
        assertTrue(feedback.findViewById(R.id.feedback_send_button).isEnabled());
        assertFalse(feedback.isFinishing());
        // The refused feedback must not have been stored.
        assertEquals(0, feedbacks().size());
    }

    @Test
    public void aFeedbackSentWhileAnUpdateCheckIsUnderWayStillGetsItsAnswer() {
        FeedbackActivity feedback = openFeedback();
        List<String> checks = new ArrayList<>();
        FeedsManager.FeedsUpgradeCallback check = new FeedsManager.FeedsUpgradeCallback() {
            @Override
            public void onUpgradeSucceed(JSONObject versionMap) {
                checks.add("version " + versionMap.optInt("versionCode"));
            }

            @Override
            public void onUpgradeFail(String error) {
                checks.add("failed");
            }
        };
        // an update check (as the main screen makes at start, or About's 检查更新) has not been answered yet
        ManagerFactory.managerFactory().feedbackManager().requestUpgrade(check);
        type(feedback, "第一条");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        assertTrue(app.toastShown("反馈已发送，谢谢您的意见！"));
        assertTrue(app.waitUntil(() -> !checks.isEmpty(), 10000));
        // Remembers how many check answers had arrived, so the second half can wait for a new one.
        int answered = checks.size();

        // and the other way round: a check made while a feedback is on its way
        feedback = openFeedbackAgain();
        type(feedback, "第二条");
        feedback.findViewById(R.id.feedback_send_button).performClick();
        // This check is requested after the feedback has left, the reverse order of the first
        // half.
        ManagerFactory.managerFactory().feedbackManager().requestUpgrade(check);
        assertTrue(app.waitUntil(() -> app.top() instanceof SettingActivity, 10000));
        assertTrue(app.waitUntil(() -> checks.size() > answered, 10000));
        assertEquals(2, feedbacks().size());
        // Every answer must be the version data (versionCode 7), showing neither request's reply
        // went to the other callback.
        assertTrue(checks.stream().allMatch("version 7"::equals));
    }

    /**
     * Settings is still open below the closed feedback screen, so no new sign-in is done.
     */
    private FeedbackActivity openFeedbackAgain() {
        SettingActivity settings = app.waitFor(SettingActivity.class, 10000);
        AppDriver.tap(settings, "意见反馈");
        return app.waitFor(FeedbackActivity.class, 10000);
    }
}
