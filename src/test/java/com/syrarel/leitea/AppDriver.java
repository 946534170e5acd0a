package com.syrarel.leitea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.activity.LoginActivity;
import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app under Robolectric the way Android does: the application is created from the manifest, activities
 * are started when the app asks for them, a finished one gives the screen back to the one below (and its result to
 * the one that started it for a result), the services the app starts are run, and the main looper and the clock
 * move on while the app's background threads talk to the stand-in server. As a test rule it ends the app's
 * "process" after each test: all tests share one JVM, so the singletons a new process would start without are put
 * back to unset. It also holds the steps every area's tests take as a user: signing in, the main screen's class
 * list, reading and tapping texts and list rows, dialogs and toasts.
 */
public class AppDriver extends ExternalResource {

    /** Static state that lives as long as the app's process: set to null (false), or emptied for collections. */
    private static final String[] PROCESS_STATE = {
            "com.syrarel.leitea.manager.ManagerFactory#mManagerFactory",
            "com.syrarel.leitea.manager.ManagerFactory#mContext",
            "com.syrarel.leitea.contact.ContactLoader#mLoader",
            "com.syrarel.leitea.message.loader.MessageLoader#mSingle",
            "com.syrarel.leitea.record.dao.StudyRecordDao#mStudyRecordDao",
            "com.syrarel.leitea.record.dao.SyncRecordDao#mSyncRecordDao",
            "com.syrarel.leitea.record.dao.SyncRecordHistoryDao#mSyncRecordDao",
            "com.syrarel.leitea.course.note.dao.NoteDao#mNoteDao",
            "com.syrarel.leitea.course.bookmark.dao.BookmarkDao#mBookmarkDao",
            "com.syrarel.leitea.manager.LessonManagerPool#mInstance",
            "com.syrarel.leitea.manager.RecordManager#recordCourse",
            "com.syrarel.leitea.manager.RecordManager#studyRecordCourse",
            "com.syrarel.leitea.manager.RecordManager#mUpdate",
            "com.syrarel.cordova.listener.CourseListener#mCourseID",
            "com.syrarel.leitea.LEIApplication#appBaseDir",
            "com.iflytek.ise.manager.SpeechEvaluatorManager#file",
            "com.iflytek.ise.manager.SpeechEvaluatorManager#mSpeechEvaluator",
            "com.syrarel.leitea.message.utils.SharedPreferencesUtils#sp",
            "com.syrarel.leitea.message.utils.CommonUtils#dialog",
            "com.syrarel.leitea.LEIApplication#ctxs",
            "com.lidroid.xutils.DbUtils#daoMap",
            "com.easemob.chat.EMChat#instance",
            "com.easemob.chat.EMChatManager#instance",
            "com.easemob.chat.EMGroupManager#instance",
            "com.easemob.chat.EMContactManager#instance",
            "com.easemob.applib.controller.HXSDKHelper#me",
            "cn.jpush.android.api.JPushInterface#sPoller",
            "com.syrarel.leitea.classtest.ui.utils.RecordHelper#recordHelper",
            "com.syrarel.cordova.listener.AppListener#callbackUrl",
            "com.syrarel.cordova.listener.CourseListener#mCourseID",
    };

    /** An activity on the stack, and the one it hands its result to when it was started for a result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** A service the app started that has not stopped yet, and the id of its last start. */
    private static final class RunningService {
        final ServiceController<? extends Service> controller;
        int startId;

        RunningService(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private final List<Screen> mStack = new ArrayList<>();
    private final Map<String, RunningService> mServices = new LinkedHashMap<>();

    @Override
    protected void after() {
        // Services and chat sends finish first: work still under way would otherwise run against
        // the singletons after they are reset, or set them again.
        endServices();
        endProcess();
    }

    /** Puts the app's process-wide state back to what a new process starts with. */
    public static void endProcess() {
        for (String entry : PROCESS_STATE) {
            // Each entry must be "class#field": the class name before the "#", the field after it.
            String[] parts = entry.split("#");
            try {
                Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
                // An instance field has no value without an object; stop with the entry's name
                // rather than fail inside the reflection call.
                if (!Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalStateException(entry + " is not static");
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections and maps are emptied in place rather than replaced, which works
                // whether or not the field is final.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else {
                    // A primitive can't be set to null, so boolean fields get false; every other
                    // field gets null.
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            } catch (ReflectiveOperationException e) {
                // A renamed class or field stops the run here instead of letting its state go on
                // into the next test.
                throw new IllegalStateException(entry, e);
            }
        }
    }

    /** Starts the stand-in server (once per process) with its seeded state. */
    public static StubServer server() throws IOException {
        StubServer server = StubServer.start();
        // The server outlives a test, so its state is put back to the seeded one each time; one
        // test's writes never reach the next.
        server.reset();
        return server;
    }

    /** Opens an activity as the launcher does. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        // -1: a plain start, so no result is delivered to anyone.
        return activityClass.cast(start(new Intent(RuntimeEnvironment.getApplication(), activityClass), -1));
    }

    /** Starts the activity of the intent over the one on top, which hears its result when requestCode >= 0. */
    private Activity start(Intent intent, int requestCode) {
        Activity caller = top();
        // As on Android, the screen below loses focus and pauses before the new one is created.
        if (caller != null) {
            mStack.get(mStack.size() - 1).controller.windowFocusChanged(false).pause();
        }
        Class<? extends Activity> cls;
        try {
            // The intent must name its class; handOver only passes intents with a component.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent).create(), caller, requestCode);
        if (screen.controller.get().isFinishing()) {
            // an activity that finishes in onCreate is destroyed by Android without being started or resumed
            screen.controller.destroy();
            // wasTop is true because the caller was paused above and must resume; the finished
            // screen is never on the stack.
            giveBack(screen, true);
            return screen.controller.get();
        }
        mStack.add(screen);
        // The order Android follows when a screen comes up; focus last, once the window is
        // visible.
        screen.controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        return screen.controller.get();
    }

    /**
     * What Android does once a screen is gone: its result goes to the screen that started it for one (before that
     * one resumes), and the screen below resumes when the gone one was on top.
     */
    private void giveBack(Screen gone, boolean wasTop) {
        // A result goes back only when it was asked for and the asking screen is still alive.
        if (gone.requestCode >= 0 && gone.caller != null && !gone.caller.isFinishing() && !gone.caller.isDestroyed()) {
            ShadowActivity result = shadowOf(gone.controller.get());
            // Delivered before the screen below resumes, so onActivityResult runs before its
            // onResume.
            shadowOf(gone.caller).internalCallDispatchActivityResult(null, gone.requestCode, result.getResultCode(),
                    result.getResultIntent());
        }
        // A screen that finished under the top one leaves the top as it is.
        if (wasTop && !mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).controller.resume().windowFocusChanged(true);
        }
    }

    /** The activity on top. */
    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /** Lets the app run for the given time: looper, clock, started and finished activities, started services. */
    public void run(long millis) {
        // The condition never holds, so this always uses the whole time.
        waitUntil(() -> false, millis);
    }

    /** Lets the app run until the condition holds; false if it doesn't within the time. */
    public boolean waitUntil(BooleanSupplier condition, long millis) {
        // Wall-clock time, since the background threads and the server run in real time. Each
        // round moves the looper by 50 ms and sleeps at least 20 ms, so the app's clock runs
        // ahead: a 1000 ms wait has at most 51 rounds, up to about 2550 ms of looper time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // One step always happens before the first check, even for a zero wait.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition met in the last step still counts.
            if (System.currentTimeMillis() > end || !pause(20)) {
                return false;
            }
        }
    }

    /** Waits the time on the wall clock (the app's background threads work meanwhile); false if interrupted. */
    static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so later waits end at once too.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Lets the app run until the given activity is on top, and returns it. */
    public <T extends Activity> T waitFor(Class<T> activityClass, long millis) {
        if (!waitUntil(() -> activityClass.isInstance(top()), millis)) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + " on top, found "
                    + (top() == null ? "nothing" : top().getClass().getSimpleName()));
        }
        return activityClass.cast(top());
    }

    /** Lets the app run until that very activity is on top (again, e.g. once a screen it started has finished). */
    public <T extends Activity> T waitFor(T activity, long millis) {
        if (!waitUntil(() -> top() == activity, millis)) {
            throw new AssertionError("expected " + activity.getClass().getSimpleName() + " back on top, found "
                    + (top() == null ? "nothing" : top().getClass().getSimpleName()));
        }
        return activity;
    }

    private void step() {
        // Moves the clock 50 ms and runs what falls due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // After the looper, so an activity or service started by a task just run comes up in the
        // same step.
        handOver();
    }

    /**
     * Does Android's part of what the app asked for since the last call, without moving the looper or the clock:
     * the services it started are run, the activity it started last is started, finished activities are removed.
     */
    public void handOver() {
        runStartedServices();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent with no component has been taken from the queue and is not started.
        if (next != null && next.getComponent() != null) {
            start(next, requestCode(next));
            // One start per call; a screen that finished meanwhile is removed on the next call.
            return;
        }
        // From the top down, so remove(i) never shifts a screen not yet looked at.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen screen = mStack.get(i);
            if (screen.controller.get().isFinishing()) {
                // Decided before the removal changes the size.
                boolean wasTop = i == mStack.size() - 1;
                mStack.remove(i);
                if (wasTop) {
                    // Only the top screen is resumed and focused; the others were paused when
                    // covered.
                    screen.controller.windowFocusChanged(false).pause();
                }
                screen.controller.stop().destroy();
                giveBack(screen, wasTop);
            }
        }
    }

    /** The request code the intent was started with (startActivityForResult), or -1 for a plain start. */
    private int requestCode(Intent started) {
        if (top() == null) {
            return -1;
        }
        // Robolectric logs every start in two lists, the last one first: the intent just taken is the last here too
        ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
        // Compared by identity: if the intent just taken was a plain start, the head of this list
        // is another intent or none.
        if (forResult == null || forResult.intent != started) {
            return -1;
        }
        // Taken off too, so the next peek lines up with the next intent.
        shadowOf(top()).getNextStartedActivityForResult();
        return forResult.requestCode;
    }

    /**
     * Runs the services the app started, as Android does: a service is created at its first start and given each
     * start's intent; once it has stopped itself after its last start it is destroyed.
     */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A service intent without a component is dropped.
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            RunningService service = mServices.get(name);
            // Created at its first start only; later starts reuse the same instance.
            if (service == null) {
                try {
                    service = new RunningService(Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                mServices.put(name, service);
            }
            // Start ids count up from 1 for each service.
            service.controller.withIntent(intent).startCommand(0, ++service.startId);
        }
        // An iterator, so a destroyed service can be removed while looping.
        for (Iterator<RunningService> it = mServices.values().iterator(); it.hasNext(); ) {
            RunningService service = it.next();
            ShadowService shadow = shadowOf(service.controller.get());
            // A stop with the last start's id, or with id 0, ends the service; one with an older
            // id leaves it running. E.g. started twice (ids 1 and 2), stopSelf(1) keeps it.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == service.startId || shadow.getStopSelfId() == 0)) {
                service.controller.destroy();
                it.remove();
            }
        }
    }

    /**
     * Before the process ends, the chat messages under way are sent and the services they start (and any others
     * running) finish their work, then are destroyed: a chat send still under way or a service's worker thread would
     * otherwise go on into the next test's process (and a service started from there run in it, with its state).
     */
    private void endServices() {
        // Capped at 10 s so a service that never stops can't hold up the run; whatever is left is
        // destroyed below.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (sendingChat() || !mServices.isEmpty()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)) {
            // Runs what is due without moving the clock, such as the answer a send thread posted.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (!pause(20)) {
                break;
            }
        }
        for (RunningService service : mServices.values()) {
            service.controller.destroy();
        }
        mServices.clear();
    }

    /** Whether the Easemob stand-in is still sending a message (its send thread posts the answer to the looper). */
    private static boolean sendingChat() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("EMChatManager-send") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** The texts a user sees on the activity's window: visible text views, hints of empty fields. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts a user sees in the view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The text a text view shows. */
    public static String text(View view) {
        // The view must be a TextView; any other view throws ClassCastException.
        return ((TextView) view).getText().toString();
    }

    /** The views under the root (itself included) that pass the test, in the order of the layout. */
    public static List<View> views(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // The root before its children, which gives the layout's order.
        if (test.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), test));
            }
        }
        return found;
    }

    /** The text view a user sees on the activity's window showing exactly this text. */
    public static TextView viewShowing(Activity activity, String text) {
        List<View> found = views(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text(v).trim().equals(text));
        if (found.isEmpty()) {
            throw new AssertionError("no text " + text + " in " + texts(activity));
        }
        // When several views show the text, the first in layout order wins.
        return (TextView) found.get(0);
    }

    /**
     * Taps the text as a user does: the tap goes to the view showing it, or to the nearest clickable one around it.
     * Answers whether a click listener took the tap.
     */
    public static boolean tap(Activity activity, String text) {
        View view = viewShowing(activity, text);
        // Walks up to the nearest clickable parent, where a touch would land; stops at the top of
        // the views.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view.performClick();
    }

    /**
     * Taps the view where it lies on the window, as a finger does: the view must lie inside the window, and the touch
     * goes to whatever is on top at that place.
     */
    public static void tapOnScreen(Activity activity, View view) {
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates: a 200x50 view at (0,100) is tapped at
        // (100,125).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // A hidden, zero-sized or off-window view fails here instead of sending the touch to
        // whatever lies there.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || x < 0 || y < 0
                || x >= root.getWidth() || y >= root.getHeight()) {
            throw new AssertionError(view + " is not on screen at " + x + "," + y);
        }
        long t = SystemClock.uptimeMillis();
        // Same down time for both events, with the up 50 ms later, so it is a tap and not a long
        // press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click the up event posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row the list shows that holds the text. */
    public static View row(AdapterView<?> list, String text) {
        // Only rows laid out as children are searched, not all of the adapter's data.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps the list's row at the position as a user does (the row shown there, or the one the adapter makes). */
    public static boolean tapRow(AdapterView<?> list, int position) {
        // Children are counted from the first visible row; an off-screen position gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        return list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps the row the list shows that holds the text. */
    public static boolean tapRow(AdapterView<?> list, String text) {
        // Turns the row's view back into its adapter position.
        return tapRow(list, list.getPositionForView(row(list, text)));
    }

    /** Lets the app run until the list shows the text, then taps that row. */
    public void tapRowWhenShown(AdapterView<?> list, String text) {
        if (!waitUntil(() -> texts(list).contains(text), 15000)) {
            throw new AssertionError("no row " + text + " in " + texts(list));
        }
        tapRow(list, text);
    }

    /** A user's downward pull on the view from its top, as one asks a SwipeRefreshLayout for fresh data. */
    public static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starts 5 px inside the top and moves 50 px at a time down to 800 (16 moves, 50 ms
        // apart), then lifts at 900 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 50; y <= 800; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
    }

    /** Lets the app run until the dialog on screen is there, and presses its positive button. */
    public void confirmDialog() {
        if (!waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000)) {
            throw new AssertionError("no dialog on screen");
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's effects go through before the test goes on.
        run(100);
    }

    /** Lets the app run until the text is the latest toast shown; false if it isn't within 15 s. */
    public boolean toastShown(String text) {
        // Only the latest toast counts; a matching one already replaced by another doesn't.
        return waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** Signs in on the login screen as a user would, and returns the main screen it opens. */
    public MainActivity signIn(String loginName, String password) {
        LoginActivity login = launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.login_name_text_edit)).setText(loginName);
        ((TextView) login.findViewById(R.id.login_password_text_edit)).setText(password);
        login.findViewById(R.id.login_confirm_button).performClick();
        // Sign-in goes through the server, hence the longer wait.
        return waitFor(MainActivity.class, 20000);
    }

    /** Lets the app run until the main screen has the teacher's classes (a tab a year), and returns its tabs. */
    public ViewPager waitForClasses(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        if (!waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0, 15000)) {
            throw new AssertionError("no class list");
        }
        return pager;
    }

    /** Lets the app run until it has the teacher's courses too (the main screen asks for them after the classes). */
    public void waitForCourses() {
        if (!waitUntil(() -> !ManagerFactory.managerFactory().courseManager().getMyStoreCourses().isEmpty(), 15000)) {
            throw new AssertionError("no courses");
        }
    }

    /** The row of the class in the main screen's class list (its ClassListFragment of any year), or null. */
    public static View classRow(MainActivity main, String className) {
        ViewPager pager = main.findViewById(R.id.pager);
        if (pager == null || pager.getAdapter() == null) {
            return null;
        }
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment page = (Fragment) adapter.instantiateItem(pager, i);
            // A page whose fragment has no view yet is skipped.
            ListView list = page.getView() == null ? null : page.getView().findViewById(R.id.class_list_listview);
            // Only rows laid out in the list are searched; a class scrolled out of view isn't
            // found.
            for (int j = 0; list != null && j < list.getChildCount(); j++) {
                View row = list.getChildAt(j);
                if (className.equals(text(row.findViewById(R.id.class_item_name)))) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Lets the app run until the main screen shows the class's row, and taps the row's button (e.g. 投票). */
    public void tapClassButton(MainActivity main, String className, int button) {
        // An array, so the lambda can hand out the row it found.
        View[] row = new View[1];
        if (!waitUntil(() -> (row[0] = classRow(main, className)) != null, 15000)) {
            throw new AssertionError("no class " + className);
        }
        row[0].findViewById(button).performClick();
    }

    /** Taps the button of the class's row on the main screen, and returns the screen it opens. */
    public <T extends Activity> T openFromClassList(MainActivity main, String className, int button,
            Class<T> screen) {
        tapClassButton(main, className, button);
        return waitFor(screen, 15000);
    }

    private static void collect(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty field's hint is bracketed so it can't be taken for typed text.
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            // Whitespace-only texts are left out; the rest are kept trimmed.
            if (text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window as the screen shows it. */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Before layout the window has no size, and a bitmap can't be 0 wide; 480x800 is used
        // then.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window into a PNG file. */
    public static void writePng(Activity activity, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
