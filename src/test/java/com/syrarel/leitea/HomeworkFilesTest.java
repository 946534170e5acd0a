/*
 * Drives the homework web page through its native file plugins under Robolectric, with every test
 * signing in as the teacher and opening that page through openHomework. Each test asks the page to
 * run a plugin action, either firing it with exec or reading its immediate result with call, and
 * then waits for the JavaScript callbacks the page records, checking native screens such as the
 * file picker and the video player along the way. Test files are written to the shadowed external
 * storage, which is marked mounted before each test. Server content is read back over HTTP with
 * get, so an upload or a download can be compared byte for byte.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.syrarel.cordova.SelectFileActivity;
import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.activity.VideoPlayActivity;
import com.syrarel.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The homework page's files: a file of the device uploaded as homework, the homework's attachments downloaded. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkFilesTest {

    /**
     * Each test gets its own AppDriver through this JUnit rule, and reaches sign-in, activities
     * and timed waits through it.
     */
    @Rule
    public AppDriver app = new AppDriver();

    /**
     * Kept so tests can build URLs from its base address and read back what an upload left on it.
     */
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppDriver.server();
        // Without the mounted state, Environment.getExternalStorageState reports storage as
        // unavailable under Robolectric, so code that checks it before touching external storage
        // would not see the files the tests write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void aFileChosenOnTheDeviceIsUploadedAsHomeworkAndTheServerHoldsIt() throws Exception {
        // "My first essay." is 15 ASCII characters, so 15 bytes, which is the 15B the selection
        // callback must report below.
        byte[] essay = "My first essay.".getBytes(StandardCharsets.UTF_8);
        File file = new File(Environment.getExternalStorageDirectory(), "homework/essay.doc");
        // Files.write does not create folders, so the homework folder must exist first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), essay);
        WebPage page = openHomework();

        // The third argument is the JSON array of arguments for the plugin action, empty here.
        page.exec("UFilePlugin", "selectFile", "[]");
        SelectFileActivity select = app.waitFor(SelectFileActivity.class, 10000);
        ExpandableListView files = select.findViewById(R.id.selectfile_expandableListView);
        // The picker's list can fill after the screen opens, so the test waits until group 0 holds
        // exactly the one file written above.
        assertTrue(app.waitUntil(() -> files.getExpandableListAdapter().getChildrenCount(0) == 1, 10000));
        files.expandGroup(0);
        // Once group 0 is expanded, flat position 0 is its header and position 1 is its first
        // child, the essay.
        files.performItemClick(null, 1, 0);
        Button ok = select.findViewById(R.id.button1);
        // The confirm button shows the count of chosen files in parentheses.
        assertEquals("确定(1)", ok.getText().toString());
        ok.performClick();
        assertTrue(page.waitUntil(() -> app.top() == page.activity, 10000));
        assertTrue(page.waitUntil(() -> page.lastJs("onSelectedFiles") != null, 10000));
        // The failure message is the actual call, and its second argument must be the chosen size
        // in bytes followed by B.
        assertTrue(page.lastJs("onSelectedFiles"), page.lastJs("onSelectedFiles").startsWith("onSelectedFiles(1, \"15B\""));

        page.exec("UFilePlugin", "upload", "[]");
        assertTrue(page.waitUntil(() -> page.lastJs("onUploadSuccessed") != null, 20000));
        // The server serves an uploaded file under /media/ followed by this key, which the last
        // line of the test relies on.
        String key = "android/record/lei/homework/1001/essay.doc";
        assertEquals("onUploadSuccessed(" + JSONObject.quote(file.getAbsolutePath()) + ", " + JSONObject.quote(key) + ")",
                page.lastJs("onUploadSuccessed"));
        // Only the final progress call must reach 100; earlier ones may carry any percentage.
        List<String> total = page.jsCalls("uploadProgress");
        assertEquals("uploadProgress(100)", total.get(total.size() - 1));
        assertArrayEquals(essay, get(server.base() + "/media/" + key));
    }

    @Test
    public void theFileScreenSortsTheDevicesFilesByKindAndKeepsOneChoiceWhichBackDrops() throws Exception {
        // Each file's content is its own name, so none is empty; the list mixes several extensions
        // across two folders.
        for (String name : new String[]{"notes/plan.docx", "notes/slides.ppt", "notes/reading.pdf", "music/song.mp3",
                "notes/words.zip", "notes/readme.txt"}) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        WebPage page = openHomework();
        page.exec("UFilePlugin", "selectFile", "[]");
        SelectFileActivity select = app.waitFor(SelectFileActivity.class, 10000);
        ExpandableListView files = select.findViewById(R.id.selectfile_expandableListView);
        ExpandableListAdapter kinds = files.getExpandableListAdapter();
        // Of the six files only three appear in the first three groups, and the wait lets the list
        // fill before the counts are read.
        assertTrue(app.waitUntil(() -> kinds.getChildrenCount(0) + kinds.getChildrenCount(1)
                + kinds.getChildrenCount(2) == 3, 10000));
        // Joining the four counts into one string makes a failure show all of them at once: one
        // each in groups 0 to 2, none in group 3.
        assertEquals("[1, 1, 1, 0]", "[" + kinds.getChildrenCount(0) + ", " + kinds.getChildrenCount(1) + ", "
                + kinds.getChildrenCount(2) + ", " + kinds.getChildrenCount(3) + "]");

        // With groups 0 and 2 expanded and one child each, the flat rows are 0 group 0, 1 its
        // file, 2 group 1, 3 group 2, 4 its file, so the taps below pick files from two different
        // groups.
        files.expandGroup(0);
        files.expandGroup(2);
        files.performItemClick(null, 1, 0);
        files.performItemClick(null, 4, 0);
        Button ok = select.findViewById(R.id.button1);
        // Two files were tapped, yet the count is 1, so the second tap replaced the first choice.
        assertEquals("确定(1)", ok.getText().toString());
        files.performItemClick(null, 4, 0);
        // Tapping the chosen row again clears the choice, and with nothing chosen the confirm
        // button is hidden.
        assertEquals(View.GONE, ok.getVisibility());

        select.findViewById(R.id.tab4).performClick();
        ListView zips = select.findViewById(R.id.zip_listview);
        // The zip tab's list must be visible and hold exactly one entry.
        assertTrue(app.waitUntil(() -> zips.getVisibility() == View.VISIBLE && zips.getAdapter().getCount() == 1, 10000));
        select.findViewById(R.id.tab2).performClick();
        // Back on tab2 the counts differ from the first view: group 0 still has one file and group
        // 1 none.
        assertTrue(app.waitUntil(() -> kinds.getChildrenCount(0) == 1 && kinds.getChildrenCount(1) == 0, 10000));

        select.findViewById(R.id.back_layout).performClick();
        assertTrue(page.waitUntil(() -> app.top() == page.activity, 10000));
        // The condition never holds, so this simply waits 500 ms for any late callback before
        // asserting that none came after leaving by the back control.
        page.waitUntil(() -> false, 500);
        assertEquals(null, page.lastJs("onSelectedFiles"));
    }

    @Test
    public void aVideoPlaysOnItsOwnScreenAndThePageHearsWhenItIsLeft() throws Exception {
        WebPage page = openHomework();
        // The video file is never written; the test checks only the path handed to the player
        // screen.
        File video = new File(Environment.getExternalStorageDirectory(), "lesson.mp4");
        // This action's argument is a single JSON string rather than an array.
        page.exec("UMediaPlugin", "playVideo", "\"" + video.getPath() + "\"");
        VideoPlayActivity player = app.waitFor(VideoPlayActivity.class, 10000);
        assertEquals(video.getPath(), player.getIntent().getStringExtra(VideoPlayActivity.VIDEO_FILE_PATH_KEY));
        // Finishing the player is what sends the page its videoCompletion callback.
        player.finish();
        assertTrue(page.waitUntil(() -> app.top() == page.activity, 10000));
        assertTrue(page.waitUntil(() -> page.lastJs("videoCompletion") != null, 10000));
    }

    @Test
    public void uploadingWithNoFileChosenIsRefused() throws Exception {
        WebPage page = openHomework();
        // call returns the action's immediate outcome, an ok flag and a value, which here is the
        // refusal message.
        WebPage.Result result = page.call("UFilePlugin", "upload", "[]");
        assertFalse(result.ok);
        assertEquals("未选择文件", result.value);
    }

    @Test
    public void anAttachmentIsDownloadedToTheDeviceWhereThePageFindsItLater() throws Exception {
        WebPage page = openHomework();
        String doc = server.base() + "/static/homework/unit1.doc";
        // The immediate value is the local folder the attachment goes to, used below to find the
        // downloaded file.
        WebPage.Result folder = page.call("UFilePlugin", "download", "[\"" + doc + "\"]");
        assertTrue(folder.toString(), folder.ok);
        assertTrue(page.waitUntil(() -> page.lastJs("onDownloadAllSuccessed") != null, 15000));
        // totals keeps only the overall percentage calls, and the last one must be 100.
        assertEquals("download(100)", totals(page.js).get(totals(page.js).size() - 1));
        File local = new File(folder.value, "unit1.doc");
        assertArrayEquals(get(doc), Files.readAllBytes(local.toPath()));

        // Asked with the attachment's URL, the plugin answers the same local path the download
        // wrote.
        assertEquals(local.getPath(), page.call("UFilePlugin", "getDownloadFilePath", "\"" + doc + "\"").value);
    }

    @Test
    public void aLaterDownloadSkipsWhatIsThereCountsOnlyItsOwnFilesAndReportsAMissingOne() throws Exception {
        WebPage page = openHomework();
        String doc = server.base() + "/static/homework/unit1.doc";
        String pdf = server.base() + "/static/homework/unit1-reading.pdf";
        page.exec("UFilePlugin", "download", "[\"" + doc + "\"]");
        assertTrue(page.waitUntil(() -> page.lastJs("onDownloadAllSuccessed") != null, 15000));

        // Calls recorded from here on belong to the second download only.
        int before = page.js.size();
        page.exec("UFilePlugin", "download", "[\"" + doc + "\", \"" + pdf + "\"]");
        // lastIndexOf at or after before means a new completion call arrived, not the one from the
        // first download.
        assertTrue(page.waitUntil(() -> page.js.lastIndexOf("onDownloadAllSuccessed()") >= before, 15000));
        List<String> later = page.js.subList(before, page.js.size());
        // unit1.doc is already on the device, so no later call names it, while the PDF is fetched
        // and reported.
        assertFalse(later.toString(), later.toString().contains("unit1.doc"));
        assertTrue(later.toString(), later.toString().contains("unit1-reading.pdf"));
        // The overall percentage still reaches 100 when only the PDF is actually fetched.
        assertEquals("download(100)", totals(later).get(totals(later).size() - 1));

        int after = page.js.size();
        // unit9.doc is not on the server; the page still gets a completion call, and the error
        // arrives through clientError with code 1.
        page.exec("UFilePlugin", "download", "[\"" + server.base() + "/static/homework/unit9.doc\"]");
        assertTrue(page.waitUntil(() -> page.js.lastIndexOf("onDownloadAllSuccessed()") >= after, 15000));
        assertEquals("clientError(1, '没找到文件！')", page.lastJs("clientError"));
    }

    /** The page's download(total%) calls among the given ones (download(url, %) are per file). */
    private static List<String> totals(List<String> js) {
        List<String> totals = new java.util.ArrayList<>();
        for (String call : js) {
            // Matches only a call with a single number, such as download(100); calls with other
            // arguments, such as a URL, don't match.
            if (call.matches("download\\(\\d+\\)")) {
                totals.add(call);
            }
        }
        return totals;
    }

    /**
     * Signs in, taps the homework menu item and waits up to 10 s for the web screen, returning its
     * WebPage after load().
     */
    private WebPage openHomework() throws Exception {
        MainActivity main = app.signIn("teacher", "123456");
        main.findViewById(R.id.menu_item_homework).performClick();
        return new WebPage(app, app.waitFor(WebActivity.class, 10000)).load();
    }

    /**
     * Fails with the URL as its message unless the status is 200, then returns the whole body; the
     * uploaded file and each attachment's original are read with it.
     */
    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
