/*
 * Tests the vote screens against the test server's shared JSON state. Each test signs in, opens a
 * class's vote list from the main screen, acts on views directly, and then asserts on texts,
 * toasts and activities. It also reads or edits the server's "votes" array, holding the server's
 * lock while it does. Helpers build list rows off screen to read their texts, drag picker wheels
 * with synthetic touches, write JPEG files for the gallery and camera paths, and register a
 * minimal media provider. Several tests rely on the seeded data: 英语一班 has three votes, newest
 * first: a draft, an ongoing vote, and a finished one.
 */
package com.syrarel.leitea;

import static com.syrarel.leitea.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.vote.ui.activity.PictureActivity;
import com.syrarel.leitea.vote.ui.activity.VoteChooseActivity;
import com.syrarel.leitea.vote.ui.activity.VoteGradeActivity;
import com.syrarel.leitea.vote.ui.activity.VoteHistoryListActivity;
import com.syrarel.leitea.vote.ui.activity.VoteStyleActivity;
import com.syrarel.leitea.vote.ui.activity.Vote_options_detailActivity;
import com.syrarel.leitea.vote.ui.activity.VoteitemDetailActivity;
import com.syrarel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Votes, opened from a class's 投票 button on the main screen: the class's vote list, a vote's detail and the
 * students behind an option, deleting, publishing a draft, and making a new vote (options, mode, duration,
 * classes, picture) that is saved as a draft or published into the classes' chats.
 */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {

    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Set before each test and used to read and edit the server state, always inside
     * synchronized(server) blocks.
     */
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void theClassVotesAreListedNewestFirstWithTheClassCounts() {
        VoteHistoryListActivity list = openVotes("英语一班");
        ListView rows = list.findViewById(R.id.vote_listview);
        // The list fills asynchronously, so the test waits up to 15 seconds for the three seeded
        // votes.
        assertTrue(app.waitUntil(() -> rows.getAdapter().getCount() == 3, 15000));

        List<String> draft = rowTexts(rows, 0);
        assertTrue(draft.containsAll(List.of("班级口号征集", "单选", "0/2", "坚持就是胜利", "熟能生巧", "发布")));
        List<String> ongoing = rowTexts(rows, 1);
        assertTrue(ongoing.containsAll(List.of("英语角活动时间", "最多 2 个选项", "1/2", "周三下午", "周五晚上")));
        assertFalse(ongoing.contains("发布"));
        // a finished vote keeps only its title: its options are behind the row
        List<String> finished = rowTexts(rows, 2);
        assertTrue(finished.contains("期中复习重点"));
        assertFalse(finished.contains("语法") || finished.contains("2/2"));
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsTheNextPage() {
        // Holding the server's lock keeps these edits from interleaving with other code that
        // synchronizes on the same object.
        synchronized (server) {
            JsonArray votes = server.state().getAsJsonArray("votes");
            for (int i = 0; i < 20; i++) { // older votes of the class
                // deepCopy leaves the seeded finished vote as it is; each copy gets its own id,
                // title and option ids.
                JsonObject old = vote("期中复习重点").deepCopy();
                old.addProperty("id", 100 + i);
                old.addProperty("title", "旧投票" + i);
                // Each copy starts one more day (86,400,000 ms) earlier than the finished vote, so
                // copy 0 is the newest and copy 19 the oldest.
                old.addProperty("startDate", old.get("startDate").getAsLong() - (i + 1) * 86400000L);
                int option = 0;
                for (JsonElement o : old.getAsJsonArray("options")) {
                    // Option ids are 1000 + 10·i + k, so they stay unique across copies; for
                    // example, copy 3's second option gets 1031.
                    o.getAsJsonObject().addProperty("id", 1000 + 10 * i + option++);
                }
                votes.add(old);
            }
        }
        VoteHistoryListActivity list = openVotes("英语一班");
        ListView rows = list.findViewById(R.id.vote_listview);
        // Three seeded votes plus 20 copies make 23, but only the first page of 20 rows is
        // expected here.
        assertTrue(app.waitUntil(() -> rows.getAdapter().getCount() == 20, 15000));
        app.run(2500);

        // Position 19 is the last loaded row, and reaching it must load the remaining three.
        rows.smoothScrollToPosition(19);
        assertTrue(app.waitUntil(() -> rows.getAdapter().getCount() == 23, 15000));
        // Newest first, the three seeded votes take rows 0–2, so row 19 holds copy 16 (3 + 16) and
        // row 22 holds copy 19.
        assertTrue(rowTexts(rows, 19).contains("旧投票16"));
        assertTrue(rowTexts(rows, 22).contains("旧投票19"));
    }

    @Test
    public void aVoteDetailShowsTheClassCountsWhoHasNotVotedAndWhoChoseAnOption() {
        VoteitemDetailActivity detail = openVote("英语一班", "英语角活动时间");
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.containsAll(List.of("投票详情", "王老师", "英语角活动时间", "最多 2 个选项", "1/2",
                "有1人未投票", "刘洋")));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("截止日期: 2100-06-")));

        // An option nobody chose only shows a toast and opens no screen.
        optionRow(detail, "周六上午").performClick();
        assertTrue(app.toastShown("当前项暂无人投票!"));

        optionRow(detail, "周三下午").performClick();
        Vote_options_detailActivity voters = app.waitFor(Vote_options_detailActivity.class, 10000);
        // The voter screen loads its count asynchronously, so the test waits for the vote-count
        // text before reading the names.
        assertTrue(app.waitUntil(() -> AppDriver.texts(voters).contains("1票"), 10000));
        List<String> voterTexts = AppDriver.texts(voters);
        // 陈静 chose it too, in 英语二班: only this class's students count here
        assertTrue(voterTexts.containsAll(List.of("查看选项", "周三下午", "张伟")));
        assertFalse(voterTexts.contains("陈静"));
    }

    @Test
    public void deletingAVoteTakesItOutOfTheClassOnly() {
        VoteitemDetailActivity detail = openVote("英语一班", "英语角活动时间");
        // tv_confirm is the delete action here; it opens a confirmation dialog whose text and
        // button are checked through the latest dialog.
        detail.findViewById(R.id.tv_confirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除当前投票?", text(confirm.findViewById(R.id.forward_name)));
        confirm.findViewById(R.id.forward_confirm).performClick();
        assertTrue(app.toastShown("删除投票成功!"));

        VoteHistoryListActivity list = app.waitFor(VoteHistoryListActivity.class, 10000);
        ListView rows = list.findViewById(R.id.vote_listview);
        // After deletion the app returns to the list, which must reload to the two remaining
        // votes.
        assertTrue(app.waitUntil(() -> rows.getAdapter().getCount() == 2, 10000));
        assertFalse(rowTexts(rows, 0).contains("英语角活动时间") || rowTexts(rows, 1).contains("英语角活动时间"));
        // Only class id 12 remains, so the vote is taken out of this class's ids and kept on the
        // server for the other class.
        assertEquals("[12]", vote("英语角活动时间").get("classIds").toString());
    }

    @Test
    public void publishingADraftOpensTheClassChatWithTheVoteCard() {
        VoteitemDetailActivity detail = openVote("英语一班", "班级口号征集");
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.contains("发布"));
        // A draft shows no line about students who have not voted.
        assertFalse(texts.contains("有1人未投票") || texts.contains("有2人未投票"));
        optionRow(detail, "熟能生巧").performClick();
        assertTrue(app.toastShown("当前投票尚未发布!"));

        detail.findViewById(R.id.release_button).performClick();
        ChatActivity chat = app.waitFor(ChatActivity.class, 10000);
        assertTrue(AppDriver.texts(chat).containsAll(List.of("英语一班", "投票", "班级口号征集", "1.坚持就是胜利",
                "2.熟能生巧")));
        JsonObject vote = vote("班级口号征集");
        // Publishing sets state 2; drafts saved in these tests carry state 1.
        assertEquals(2, vote.get("state").getAsInt());
        // The draft is published for 86,400,000 ms, one day, which matches the new-vote screen's
        // default of 1天0小时0分钟.
        assertEquals(24 * 3600 * 1000L, vote.get("endDate").getAsLong() - vote.get("startDate").getAsLong());
        // The start date is set at publish time, so it must fall within the last minute.
        assertTrue(vote.get("startDate").getAsLong() > System.currentTimeMillis() - 60000);
    }

    @Test
    public void aNewVoteIsPublishedToTheChosenClassesWithItsOptionsModeAndDuration() {
        VoteChooseActivity choose = openNewVote("英语一班");
        ((TextView) choose.findViewById(R.id.vote_title)).setText("春游去哪里");
        // a finger lifting off an option field, as when starting to type in it
        View first = option(choose, 0);
        // A down and up touch at y = 5 on the first option field, before text is set in it.
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5));
        ((TextView) first).setText("植物园");
        ((TextView) option(choose, 1)).setText("动物园");
        // The add button appends a third option row; the 200 ms run lets the list lay it out,
        // because option() finds rows by child index.
        choose.findViewById(R.id.add).performClick();
        app.run(200);
        ((TextView) option(choose, 2)).setText("博物馆");

        choose.findViewById(R.id.vote_style_choose).performClick();
        VoteStyleActivity style = app.waitFor(VoteStyleActivity.class, 10000);
        ListView modes = style.findViewById(R.id.vote_ltview_style);
        assertEquals(2, modes.getAdapter().getCount());
        // Mode row 1 is the one that limits choices to two, which is stored below as
        // selectableCount 2.
        tapRow(modes, 1);
        app.waitFor(VoteChooseActivity.class, 10000);
        assertEquals("最多2个选项", text(choose.findViewById(R.id.vote_style)));

        // The wheels start at 1 day, 0 hours and 0 minutes; one day down and one hour up give
        // 0天1小时0分钟, stored below as 3,600,000 ms.
        choose.findViewById(R.id.vote_time_choose).performClick();
        View picker = latestPopup().getContentView();
        drag(picker.findViewById(R.id.day_pv), 1);   // 1 → 0 days
        drag(picker.findViewById(R.id.hour_pv), -1); // 00 → 01 hours
        picker.findViewById(R.id.btnSubmit).performClick();
        assertEquals("0天1小时0分钟", text(choose.findViewById(R.id.vote_time)));

        choose.findViewById(R.id.vote_grade_choose).performClick();
        VoteGradeActivity grade = app.waitFor(VoteGradeActivity.class, 10000);
        AdapterView<?> classes = grade.findViewById(R.id.vote_classes);
        // The year row is tapped first, and given 200 ms before the class rows are tapped.
        tapRow(classes, rowWith(classes, "2016年"));
        app.run(200);
        tapRow(classes, rowWith(classes, "英语一班")); // the vote's own class stays chosen
        tapRow(classes, rowWith(classes, "英语二班"));
        grade.findViewById(R.id.ib_leftview).performClick();
        app.waitFor(VoteChooseActivity.class, 10000);

        // Publishing goes to the chat of the class the vote was made in, and its card lists the
        // options.
        choose.findViewById(R.id.vote_btn_publish).performClick();
        ChatActivity chat = app.waitFor(ChatActivity.class, 15000);
        assertTrue(AppDriver.texts(chat).containsAll(List.of("英语一班", "投票", "春游去哪里", "1.植物园", "2.动物园")));

        JsonObject vote = vote("春游去哪里");
        assertEquals(2, vote.get("state").getAsInt());
        assertEquals(2, vote.get("selectableCount").getAsInt());
        // Ids 11 and 12 are stored in this order.
        assertEquals("[11,12]", vote.get("classIds").toString());
        assertEquals(3600 * 1000L, vote.get("endDate").getAsLong() - vote.get("startDate").getAsLong());
        List<String> values = new ArrayList<>();
        for (JsonElement o : vote.getAsJsonArray("options")) {
            values.add(o.getAsJsonObject().get("value").getAsString());
        }
        assertEquals(List.of("植物园", "动物园", "博物馆"), values);
        // the other class's chat holds the card too
        List<EMMessage> other = EMChatManager.getInstance().getConversation("class-group-12").getAllMessages();
        assertEquals(1, other.size());
        assertEquals("vote_start_flag", other.get(0).getStringAttribute("addflag", null));
        assertEquals(vote.get("id").getAsString(), other.get(0).getStringAttribute("addid", null));
    }

    @Test
    public void aDraftWithAPictureFromTheGalleryIsSavedWithThePictureUploaded() throws Exception {
        VoteChooseActivity choose = openNewVote("英语一班");
        ((TextView) choose.findViewById(R.id.vote_title)).setText("班服颜色");
        ((TextView) option(choose, 0)).setText("蓝色");
        ((TextView) option(choose, 1)).setText("白色");

        choose.findViewById(R.id.image_focus).performClick();
        latestPopup().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        // The gallery choice starts an activity for a result with ACTION_PICK; the test answers it
        // with a file address to a JPEG it wrote.
        Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryPicture())));
        // The hint changes once a picture is attached.
        assertEquals("长按图片点击删除", text(choose.findViewById(R.id.texthint)));

        choose.findViewById(R.id.vote_btn_draft).performClick();
        assertTrue(app.toastShown("保存草稿成功~~"));
        VoteHistoryListActivity list = app.waitFor(VoteHistoryListActivity.class, 10000);

        JsonObject vote = vote("班服颜色");
        assertEquals(1, vote.get("state").getAsInt());
        String picture = vote.get("picture").getAsString();
        // The stored picture is an address on the test server, under the media path shown here.
        assertTrue(picture, picture.startsWith(server.base() + "/media/lei/vote/pic/1001/IMG_"));
        byte[] served = fetch(picture);
        // The fetched file must start with the JPEG start-of-image marker, FF D8, so the server
        // serves the uploaded image.
        assertEquals((byte) 0xFF, served[0]);
        assertEquals((byte) 0xD8, served[1]);

        ListView rows = list.findViewById(R.id.vote_listview);
        // The new draft makes four votes and sorts first, at row 0.
        assertTrue(app.waitUntil(() -> rows.getAdapter().getCount() == 4, 10000));
        tapRow(rows, 0);
        VoteitemDetailActivity detail = app.waitFor(VoteitemDetailActivity.class, 10000);
        View linkpic = detail.findViewById(R.id.vote_item_linkpic);
        assertEquals(View.VISIBLE, linkpic.getVisibility());
        linkpic.performClick();
        PictureActivity preview = app.waitFor(PictureActivity.class, 10000);
        // The preview gets the same address that the server stored.
        assertEquals(picture, preview.getIntent().getStringExtra("picUrl"));
        assertEquals("图片预览", text(preview.findViewById(R.id.tv_midtext)));
    }

    @Test
    public void aPhotoFromTheCameraIsPreviewedAndALongPressLetsItBeRemoved() throws Exception {
        VoteChooseActivity choose = openNewVote("英语一班");
        ((TextView) choose.findViewById(R.id.vote_title)).setText("运动会项目");
        ((TextView) option(choose, 0)).setText("跳绳");
        ((TextView) option(choose, 1)).setText("拔河");

        // the phone has an SD card, and a media provider that hands the camera a file's content address
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        choose.findViewById(R.id.image_focus).performClick();
        latestPopup().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        Intent capture = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is answered with null data, so the photo is written beforehand to image.jpg
        // in the external storage root, where the app reads it.
        writeJpeg(new File(Environment.getExternalStorageDirectory(), "image.jpg")); // the camera's photo
        shadowOf(choose).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("长按图片点击删除", text(choose.findViewById(R.id.texthint)));

        View delete = choose.findViewById(R.id.img_del);
        // The delete button stays hidden until the picture is long-pressed.
        assertEquals(View.GONE, delete.getVisibility());
        choose.findViewById(R.id.image_focus).performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals("请添加一张主题图片", text(choose.findViewById(R.id.texthint)));

        choose.findViewById(R.id.vote_btn_draft).performClick();
        assertTrue(app.toastShown("保存草稿成功~~"));
        // A removed picture is saved as an empty string.
        assertEquals("", vote("运动会项目").get("picture").getAsString());
    }

    @Test
    public void theNewVoteScreenRefusesWhatItCannotSave() {
        VoteChooseActivity choose = openNewVote("英语一班");
        // Validation checks the title first, then the options, and each refusal is a toast.
        choose.findViewById(R.id.vote_btn_publish).performClick();
        assertTrue(app.toastShown("主题说明不能为空"));

        ((TextView) choose.findViewById(R.id.vote_title)).setText("午休时间");
        ((TextView) option(choose, 0)).setText("半小时");
        choose.findViewById(R.id.vote_btn_publish).performClick();
        assertTrue(app.toastShown("选项描述不能为空"));
        choose.findViewById(R.id.add).performClick();
        assertTrue(app.toastShown("上面选项描述不为空才可添加选票"));
        // The refused add leaves the list at its two option rows.
        assertEquals(2, ((ListView) choose.findViewById(R.id.vote_add_listview)).getAdapter().getCount());

        choose.findViewById(R.id.vote_time_choose).performClick();
        PopupWindow popup = latestPopup();
        // Zero days, hours and minutes is refused: the popup stays open and the duration text
        // keeps its default.
        drag(popup.getContentView().findViewById(R.id.day_pv), 1); // 1 → 0 days, with 0 hours and 0 minutes
        popup.getContentView().findViewById(R.id.btnSubmit).performClick();
        assertTrue(app.toastShown("有效时间不能为 0"));
        assertTrue(popup.isShowing());
        assertEquals("1天0小时0分钟", text(choose.findViewById(R.id.vote_time)));

        // Nothing reached the server, and the new-vote screen is still on top.
        assertNull(findVote("午休时间"));
        assertTrue(choose == app.top());
    }

    @Test
    public void whenAVoteWasChangedElsewhereItsScreensSayTheRequestFailed() {
        VoteitemDetailActivity detail = openVote("英语一班", "班级口号征集");
        synchronized (server) { // published from another device meanwhile
            // Setting state 2 on the server marks the draft as already published, while the detail
            // screen still shows it as a draft.
            vote("班级口号征集").addProperty("state", 2);
        }
        detail.findViewById(R.id.release_button).performClick();
        assertTrue(app.toastShown("发布投票失败~~"));
        // On failure the detail screen stays on top.
        assertTrue(detail == app.top());

        detail.findViewById(R.id.ib_leftview).performClick();
        VoteHistoryListActivity list = app.waitFor(VoteHistoryListActivity.class, 10000);
        ListView rows = list.findViewById(R.id.vote_listview);
        // The list is given 500 ms to load before the server state changes.
        app.run(500);
        synchronized (server) { // deleted from another device
            // vote() returns the object held in the array, so remove finds and drops that very
            // element.
            server.state().getAsJsonArray("votes").remove(vote("期中复习重点"));
        }
        // Row 2 still shows the finished vote, which is gone from the server, so opening it fails
        // with a toast and the list stays on top.
        tapRow(rows, 2);
        assertTrue(app.toastShown("请求数据失败!"));
        app.run(500);
        assertTrue(list == app.top());
    }

    // ---- the way there ----

    /** Signs in, and taps 投票 on the class's card on the main screen. */
    private VoteHistoryListActivity openVotes(String className) {
        // Every test signs in as the same teacher, then taps the vote button on the class's card.
        return app.openFromClassList(app.signIn("teacher", "123456"), className, R.id.class_item_vote,
                VoteHistoryListActivity.class);
    }

    /** Opens the class's vote list and taps the vote's row. */
    private VoteitemDetailActivity openVote(String className, String title) {
        VoteHistoryListActivity list = openVotes(className);
        ListView rows = list.findViewById(R.id.vote_listview);
        // The row is found by its title, after waiting for it to load.
        assertTrue(app.waitUntil(() -> rowWith(rows, title) >= 0, 15000));
        tapRow(rows, rowWith(rows, title));
        return app.waitFor(VoteitemDetailActivity.class, 10000);
    }

    /** Opens the class's vote list and taps its add button. */
    private VoteChooseActivity openNewVote(String className) {
        VoteHistoryListActivity list = openVotes(className);
        // The list gets 500 ms before the add button is tapped.
        app.run(500);
        list.findViewById(R.id.fab).performClick();
        VoteChooseActivity choose = app.waitFor(VoteChooseActivity.class, 10000);
        app.run(200);
        return choose;
    }

    // ---- acting on the screens ----

    /** The texts of the list's row, laid out at the list's width as the list would. */
    private static List<String> rowTexts(AdapterView<?> list, int position) {
        // A null convertView builds a new row, so rows scrolled off screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        // The width is the list's width, but at least 320 px, so a list not yet laid out (width 0)
        // still gives rows room; the height is left unbounded.
        row.measure(View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 320), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return AppDriver.texts(row);
    }

    /**
     * Returns the first position whose row has a text exactly equal to the given one, or -1; each
     * call rebuilds every row.
     */
    private static int rowWith(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTexts(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private void tapRow(AdapterView<?> list, int position) {
        // A -1 from rowWith fails here instead of tapping a wrong row.
        assertTrue(position >= 0);
        AppDriver.tapRow(list, position);
        app.run(100);
    }

    /** The detail screen's row of the option (the rows are clickable, not the list). */
    private static View optionRow(VoteitemDetailActivity detail, String option) {
        return AppDriver.row(detail.findViewById(R.id.vote_cate_listview), option);
    }

    /** The option field in the new vote's list of options. */
    private static View option(VoteChooseActivity choose, int index) {
        ListView options = choose.findViewById(R.id.vote_add_listview);
        // getChildAt counts the list's shown children, so the index works only for rows currently
        // laid out on screen.
        View row = options.getChildAt(index);
        assertNotNull("option row " + index, row);
        return row.findViewById(R.id.edit);
    }

    private static PopupWindow latestPopup() {
        // The latest popup is taken from the application's shadow, and must exist.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    /** Drags a picker wheel by whole items: positive moves the finger down (to the previous item). */
    private void drag(View picker, int items) {
        // An unmeasured wheel is treated as 320 px tall, which gives a step of 2.8 · 320 / 8 = 112
        // px; one item down moves the finger from y 100 to 212 and lifts it there, while one item
        // up ends at y −12.
        int height = picker.getMeasuredHeight() > 0 ? picker.getMeasuredHeight() : 320;
        float step = 2.8f * height / 8f; // the wheel's item spacing
        picker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        float y = 100;
        for (int i = 0; i < Math.abs(items); i++) {
            y += Math.signum(items) * step;
            picker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, y));
        }
        picker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, y));
        // The wheel is given 300 ms to settle before the next step.
        app.run(300);
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; x is fixed at 10, and the meta state is 0.
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    /** A photo as the gallery hands it over: a JPEG file. */
    private static File galleryPicture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writeJpeg(file);
        return file;
    }

    private static void writeJpeg(File file) throws Exception {
        // A 120×90 solid-blue bitmap, compressed as JPEG at quality 90; the parent directory is
        // created first because the camera path writes to external storage.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The response must be 200 before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The phone's media provider, as far as Android asks it when an app hands the camera a file address. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the server's state ----

    private JsonObject findVote(String title) {
        // The first vote with an equal title is returned under the server's lock, or null if none
        // matches; it is the live object from the state, so changes made through it change the
        // server's data.
        synchronized (server) {
            for (JsonElement e : server.state().getAsJsonArray("votes")) {
                if (title.equals(e.getAsJsonObject().get("title").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }
    }

    private JsonObject vote(String title) {
        // Like findVote, but a missing vote fails the test with its title.
        JsonObject vote = findVote(title);
        assertNotNull("vote " + title, vote);
        return vote;
    }
}
