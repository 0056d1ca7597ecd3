package com.selrotix.tr;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

import stub.api.ApiServer;
import stub.api.State;
import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskExploreTest {
    private ApiServer api;

    @Before
    public void start() throws Exception {
        api = Host.startServers();
    }

    @After
    public void stop() {
        Host.stopServers();
    }

    private Activity[] holder = new Activity[1];

    private MainActivity login(String nick) {
        synchronized (api.state) {
            api.state.addUser(nick + "@example.com", nick, "secret1", 2, 2000, 3);
        }
        Activity start = Robolectric.buildActivity(StartNotloggedActivity.class).setup().get();
        Host.waitFor(() -> start.findViewById(R.id.login).hasOnClickListeners(), 20000);
        start.findViewById(R.id.login).performClick();
        Activity login = Host.follow(start);
        ((EditText) login.findViewById(R.id.nickText)).setText(nick);
        ((EditText) login.findViewById(R.id.passwordText)).setText("secret1");
        login.findViewById(R.id.loginSubmitButton).performClick();
        Host.waitFor(() -> (holder[0] = Host.follow(login)) != null, 10000);
        return (MainActivity) holder[0];
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            t += 15;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 15, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void explore() throws Exception {
        synchronized (api.state) {
            State.User asker = api.state.addUser("a@example.com", "asker", "secret1", 1, 2000, 2);
            for (int i = 0; i < 25; i++) {
                api.state.addTask(asker, 1 + i % 3, "Soru numarası " + i + " çözün", 5 + i, Collections.<State.Attachment>emptyList());
            }
        }
        MainActivity main = login("ali");
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.pagListView);
        Host.waitFor(() -> list.getAdapter().getCount() > 3, 10000);
        System.out.println("count " + list.getAdapter().getCount() + " " + list.getCount());
        list.setSelection(list.getCount() - 1);
        Host.pass(3000);
        System.out.println("count after scroll " + list.getAdapter().getCount() + " " + list.getCount());
        list.setSelection(list.getCount() - 1);
        Host.pass(3000);
        System.out.println("count after scroll2 " + list.getAdapter().getCount() + " " + list.getCount());
        list.setSelection(list.getCount() - 1);
        Host.pass(3000);
        System.out.println("count after scroll3 " + list.getAdapter().getCount() + " " + list.getCount());
        synchronized (api.state) {
            api.state.addTask(api.state.userByNick("asker"), 2, "Yepyeni bir soru burada", 9, Collections.<State.Attachment>emptyList());
        }
        list.setSelection(0);
        Host.pass(500);
        drag(list, 100, 150, 100, 450);
        Host.pass(3000);
        System.out.println("after refresh " + list.getCount() + " " + Host.texts(list));
        Host.savePng(Host.screen(main), new File("/tmp/tasks/refresh.png"));
        View row = list.getChildAt(2);
        System.out.println("row " + Host.texts(row));
        row.performClick();
        Activity view = Host.follow(main);
        Host.pass(3000);
        Host.savePng(Host.screen(view), new File("/tmp/tasks/view.png"));
        System.out.println("view " + Host.texts(Host.screen(view)));
        View pager = view.findViewById(R.id.task_view_pager);
        System.out.println("pager " + ((android.support.v4.view.ViewPager) pager).getCurrentItem() + " w " + pager.getWidth());
        drag(pager, 300, 200, 20, 200);
        Host.pass(3000);
        System.out.println("pager " + ((android.support.v4.view.ViewPager) pager).getCurrentItem());
        drag(pager, 300, 200, 20, 200);
        Host.pass(3000);
        System.out.println("pager " + ((android.support.v4.view.ViewPager) pager).getCurrentItem());
        drag(pager, 300, 200, 20, 200);
        Host.pass(3000);
        System.out.println("pager " + ((android.support.v4.view.ViewPager) pager).getCurrentItem());
        drag(pager, 20, 200, 300, 200);
        Host.pass(3000);
        System.out.println("pager " + ((android.support.v4.view.ViewPager) pager).getCurrentItem());
        Host.savePng(Host.screen(view), new File("/tmp/tasks/view2.png"));
        System.out.println("view2 " + Host.texts(Host.screen(view)));
    }

    @Test
    public void exploreAnswer() throws Exception {
        synchronized (api.state) {
            State.User asker = api.state.addUser("a@example.com", "asker", "secret1", 1, 2000, 2);
            api.state.addTask(asker, 1, "Birinci soru burada", 10, Collections.<State.Attachment>emptyList());
            api.state.addTask(asker, 2, "İkinci soru burada", 12, Collections.<State.Attachment>emptyList());
        }
        MainActivity main = login("ali");
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.pagListView);
        Host.waitFor(() -> list.getAdapter().getCount() >= 2, 10000);
        Host.pass(300);
        list.getChildAt(1).performClick();
        Activity view = Host.follow(main);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view.findViewById(R.id.task_view_pager);
        Host.waitFor(() -> pager.findViewWithTag("5000") != null && pager.findViewWithTag("5000").findViewById(R.id.answerButton).isEnabled(), 10000);
        View page = pager.findViewWithTag("5000");
        System.out.println("page " + Host.texts(page));
        page.findViewById(R.id.answerButton).performClick();
        Host.waitFor(() -> ((android.widget.SlidingDrawer) page.findViewById(R.id.answerDrawer)).isOpened(), 10000);
        Host.pass(500);
        View decor = view.getWindow().getDecorView();
        View timer = decor.findViewById(R.id.timer_action);
        System.out.println("timer item " + timer);
        System.out.println("texts " + Host.texts(decor));
        Host.savePng(decor, new File("/tmp/tasks/answering.png"));
        synchronized (api.state) { System.out.println("tickets " + api.state.tickets.size()); }
        ((EditText) page.findViewById(R.id.answerEditText)).setText("x = 2 çünkü\nböyle");
        View send = decor.findViewById(R.id.send_button_inside);
        System.out.println("send " + send);
        send.performClick();
        Host.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 10000);
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Host.savePng(decor, new File("/tmp/tasks/answered.png"));
        synchronized (api.state) { System.out.println("responses " + api.state.tasks.lastEntry().getValue().responses.size()); }
    }

    @Test
    public void explorePhoto() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        long t0 = System.currentTimeMillis();
        MainActivity main = login("ali");
        System.out.println("login ms " + (System.currentTimeMillis() - t0));
        android.widget.TabHost tabs = (android.widget.TabHost) main.findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        Host.pass(300);
        System.out.println("dialog " + Host.texts(Host.screen(main)));
        Host.screen(main).findViewById(R.id.photoButton).performClick();
        Host.pass(300);
        android.content.Intent camera = shadowOf(main).peekNextStartedActivity();
        System.out.println("camera " + camera + " " + camera.getExtras());
        android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        System.out.println("out " + out);
        try (java.io.FileOutputStream f = new java.io.FileOutputStream(out.getPath())) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        Host.pass(500);
        View decor = main.getWindow().getDecorView();
        Host.savePng(decor, new File("/tmp/tasks/photo.png"));
        System.out.println("form " + Host.texts(decor));
        ((android.widget.Spinner) decor.findViewById(R.id.subjectsSpinner)).setSelection(2);
        ((EditText) decor.findViewById(R.id.pointsField)).setText("15");
        decor.findViewById(R.id.add_button).performClick();
        Host.pass(100);
        android.app.ProgressDialog pd = (android.app.ProgressDialog) Host.dialog();
        System.out.println("progress " + pd + " " + (pd == null ? "" : pd.getProgress() + "/" + pd.getMax()));
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        System.out.println("progress " + pd.getProgress() + "/" + pd.getMax() + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Activity view = Host.follow(main);
        Host.pass(3000);
        Host.savePng(Host.screen(view), new File("/tmp/tasks/phototask.png"));
        System.out.println("view " + Host.texts(Host.screen(view)));
        synchronized (api.state) { State.Task t = api.state.tasks.lastEntry().getValue(); System.out.println("task " + t.content + " att " + t.attachments.size() + " " + t.attachments.get(0).type + " " + t.attachments.get(0).data.length); }
    }

    public static class MediaProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(uri.getQueryParameter("path")), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
