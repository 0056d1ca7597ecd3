/*
 * Drives the app's task screens end to end under Robolectric against a stub server whose State
 * each test seeds and then inspects. Tests sign the user ali in through Host, reach the stream
 * list, its filters, the task pager, the answer drawer and the add-task form by tapping and
 * dragging real views. They then compare what the screens show, which toasts and dialogs appear,
 * and what the server state holds. Every read or write of api.state here holds its lock, and waits
 * go through Host.waitFor with the WAIT limit, so helpers poll the screen rather than assume work
 * ended when a click returned.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrotix.helpers.ListInvitationsAdapter;
import com.selrotix.helpers.PaginableListAdapter;
import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.TimeKeeper;
import com.selrotix.helpers.async.processors.PaginableListProcessor;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.model.ModelResponse;
import com.selrotix.model.ModelTask;
import com.selrotix.model.ModelUser;
import com.selrotix.ui.AttachmentTable;
import com.selrotix.ui.ITimeObject;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.ShrinkingTextView;
import com.selrotix.ui.listhelpers.TaskViewFiller;

import org.json.JSONObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.api.State;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task jobs of issue 4 (J7-J14), each run through the app's own screens as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskJobsTest extends JobsTestBase {
    /**
     * Fill colours for generated JPEGs; since JPEG is lossy, checks compare them per channel
     * within a tolerance through assertColour, never exactly.
     */
    private static final int GREEN = 0xFF2E9E4F;
    private static final int BLUE = 0xFF3366CC;

    /**
     * Created afresh before each test: asker owns the seeded tasks, and ali is the account logIn
     * signs in with, so tickets, answers and points are checked against ali.
     */
    private State.User asker;
    private State.User ali;

    @Before
    public void setUp() {
        // The users are added under the state's lock, like every other access to api.state in this
        // class.
        synchronized (api.state) {
            asker = api.state.addUser("asker@example.com", "asker", "secret1", 1, 2000, 2);
            ali = api.state.addUser("ali@example.com", "ali", "secret1", 2, 2000, 3);
        }
    }

    /**
     * Seeds 25 tasks so the stream cannot show them all at once: the first page holds fewer than
     * 25 rows, and the newest, "Soru 24", is the child at index 1.
     */
    @Test
    public void j7TheStreamShowsRowsScrollingLoadsTheNextPageAndPullingReloads() {
        for (int i = 0; i < 25; i++) {
            ask(asker, 1, "Soru " + i);
        }
        ListView list = stream(logIn());
        see(list, "Soru 24");
        assertTrue(Host.texts(list.getChildAt(1)).containsAll(Arrays.asList("asker", "Matematik", "5 puan", "Soru 24")));
        assertTrue(list.getAdapter().getCount() < 25);

        // Each poll scrolls to the current last row again, so every page that arrives is scrolled
        // past and asks for the next, until the oldest task "Soru 0" appears and the adapter holds
        // all 25.
        assertTrue(Host.waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return Host.texts(list).contains("Soru 0");
        }, WAIT));
        assertEquals(25, list.getAdapter().getCount());

        // A task added after the first load shows only after scrolling back to the top and
        // pulling, and it lands in the first task row.
        ask(asker, 2, "Yeni soru");
        list.setSelection(0);
        Host.pass(100);
        pull(list);
        see(list, "Yeni soru");
        assertTrue(Host.texts(list.getChildAt(1)).contains("Yeni soru"));

        // a reload that the list's listener takes for itself still ends, closing the header
        ((PaginableListView) list).setOnZadaneRequestCompletedListener(new PaginableListView.OnZadaneRequestCompletedListener() {
            public ConsumptionStatus onZadaneRequestCompleted(PaginableListView l, PaginableListRequestWrapper w) {
                return ConsumptionStatus.REQUEST_CONSUMED;
            }

            public void onZadaneRequestCompletedAfterWrap(PaginableListView l, PaginableListRequestWrapper w) {
            }
        });
        pull(list);
        String loading = list.getResources().getString(R.string.refreshable_loading);
        // Checked straight after the pull, so the header must already show its loading text before
        // the reply is handled.
        assertTrue(Host.texts(list).contains(loading));
        assertTrue(Host.waitFor(() -> !Host.texts(list).contains(loading), WAIT));
    }

    /**
     * Seeds two subject-1 tasks, by asker and by veli, and one subject-2 task by asker. The
     * subject filter must keep just the two subject-1 tasks, newest first; adding the grade filter
     * then keeps only veli's, so the filters apply together rather than one replacing the other.
     */
    @Test
    public void j8j9TheSubjectAndGradeFiltersNarrowTheStreamAndCombine() {
        State.User veli;
        synchronized (api.state) {
            veli = api.state.addUser("veli@example.com", "veli", "secret1", 2, 2000, 4);
        }
        ask(asker, 1, "Ortaokul matematik");
        ask(asker, 2, "Ortaokul fizik");
        ask(veli, 1, "Üniversite matematik");
        MainActivity main = logIn();
        ListView list = stream(main);
        see(list, "Ortaokul matematik");

        choose(main, R.string.choose_subject, "Matematik");
        rows(list, "Üniversite matematik", "Ortaokul matematik");

        choose(main, R.string.choose_grade, "Üniversite");
        rows(list, "Üniversite matematik");
    }

    /**
     * The opened task is the middle of three, holds a formula and a green picture, and gets one
     * answer by veli added straight to the server.
     */
    @Test
    public void j10ARowOpensTheTaskWithItsAnswersAndAttachmentsAndSwipingReachesItsNeighbours() {
        ask(asker, 1, "Eski soru");
        State.Task task = ask(asker, 3, "Çözün: [tex]x^2=4[/tex]", picture(GREEN));
        ask(asker, 1, "Yeni soru");
        State.User veli;
        synchronized (api.state) {
            veli = api.state.addUser("veli@example.com", "veli", "secret1", 2, 2000, 4);
            api.state.addResponse(task, veli, "x = 2 veya x = -2");
        }
        Activity view = open(logIn(), "Çözün:");

        View page = page(view);
        assertTrue(Host.texts(page).containsAll(Arrays.asList("asker", "Kimya", "veli", "x = 2 veya x = -2")));
        assertColour(GREEN, attachmentColour(page), 8);
        TextView content = (TextView) page.findViewById(R.id.coreContent);
        // The formula arrives later than the text, so the test waits for exactly one ImageSpan in
        // the content; its source is the text between the [tex] markers, here x^2=4.
        assertTrue(Host.waitFor(() -> content.getText() instanceof Spanned
                && ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length == 1, WAIT));
        ImageSpan formula = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0];
        assertEquals("x^2=4", formula.getSource());

        // one filler filling two task views before the formula comes: each view gets it
        ModelTask shown = (ModelTask) view.getIntent().getSerializableExtra("task");
        TaskViewFiller filler = new TaskViewFiller(view);
        View first = View.inflate(view, R.layout.partial_stream_task, null);
        View second = View.inflate(view, R.layout.partial_stream_task, null);
        filler.fillViewWithTask(first, shown);
        filler.fillViewWithTask(second, shown);
        assertTrue(Host.waitFor(() -> hasFormula(first) && hasFormula(second), WAIT));
        // an answer's text laid out before its content is set
        new ShrinkingTextView(view).layout(0, 0, 200, 100);

        // One swipe towards older reaches "Eski soru"; then two towards newer pass back through
        // the middle task to "Yeni soru".
        swipe(view, true);
        assertTrue(Host.texts(page(view)).contains("Eski soru"));
        swipe(view, false);
        swipe(view, false);
        assertTrue(Host.texts(page(view)).contains("Yeni soru"));
    }

    /**
     * Opening the answer drawer reserves a server ticket for this task and user; the drawer's
     * timer then counts down, and sending stores the answer and clears the ticket.
     */
    @Test
    public void j11AnswerReservesATicketTheTimerRunsAndTheSentAnswerAppearsOnTheTask() {
        State.Task task = ask(asker, 1, "Türev nedir?");
        MainActivity main = logIn();
        Activity view = open(main, "Türev nedir?");
        View page = page(view);

        answer(view, page);
        synchronized (api.state) {
            assertNotNull(api.state.liveTicket(task.id, ali.id));
        }
        TextView timer = (TextView) view.getWindow().getDecorView().findViewById(R.id.timer_action).findViewById(R.id.timerText);
        assertTrue(timer.isShown());
        String start = timer.getText().toString();
        // The timer must start between 02:00 and 03:59 in mm:ss form and change within 10 seconds,
        // which shows it is running.
        assertTrue(start, start.matches("0[23]:\\d\\d"));
        assertTrue(Host.waitFor(() -> !timer.getText().toString().equals(start), 10000));

        ((EditText) page.findViewById(R.id.answerEditText)).setText("Bir fonksiyonun\nanlık değişimi");
        view.getWindow().getDecorView().findViewById(R.id.send_button_inside).performClick();
        toast("Cevabınız eklendi");
        assertFalse(page.findViewById(R.id.answerButton).isShown());
        synchronized (api.state) {
            // The newline typed in the field reaches the server as <br/>, and shows as a line
            // break again when the task is reopened.
            assertEquals("Bir fonksiyonun<br/>anlık değişimi", task.responses.get(0).content);
            assertNull(api.state.liveTicket(task.id, ali.id));
        }

        // Back finishes the task view; the same task is then opened afresh from the stream.
        view.onBackPressed();
        assertTrue(view.isFinishing());
        Host.back();
        View again = page(open(main, "Türev nedir?"));
        assertTrue(Host.texts(again).containsAll(Arrays.asList("ali", "Bir fonksiyonun\nanlık değişimi")));
        // Having answered, the user cannot answer this task again: the button stays disabled.
        assertFalse(again.findViewById(R.id.answerButton).isEnabled());
    }

    /**
     * A second, newer task is asked so the pager has a neighbour to swipe to while the answer
     * field is still open.
     */
    @Test
    public void j11TheServersAnswerErrorStaysOnTheFieldAndBackReleasesTheTicket() {
        State.Task task = ask(asker, 1, "İntegral nedir?");
        ask(asker, 1, "Limit nedir?");
        Activity view = open(logIn(), "İntegral nedir?");
        View page = page(view);
        answer(view, page);

        EditText field = (EditText) page.findViewById(R.id.answerEditText);
        field.setText("a");
        view.getWindow().getDecorView().findViewById(R.id.send_button_inside).performClick();
        // The server refuses the one-letter answer, and its message is waited for as the field's
        // error.
        assertTrue(Host.waitFor(() -> field.getError() != null, WAIT));
        assertEquals("Cevap çok kısa", field.getError().toString());

        // the field still open keeps its own ticket while another task is on screen
        swipe(view, false);
        field.setText("ab");
        swipe(view, true);

        field.requestFocus();
        View window = view.getWindow().getDecorView();
        // keys other than back go on to the field
        assertFalse(window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Back is sent as a pre-IME down and up while the field has focus; it cancels answering
        // without finishing the view, as released checks.
        window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        released(view, page, task);

        // The same cancel is checked for the activity's own Back, then for Up.
        answer(view, page);
        view.onBackPressed();
        released(view, page, task);

        // Up, the action bar's app icon, does what Back does
        answer(view, page);
        up(view);
        released(view, page, task);
        // None of the three cancels sent an answer to the server.
        synchronized (api.state) {
            assertTrue(task.responses.isEmpty());
        }

        // the server out of reach: the failed send leaves the answer open to send again
        answer(view, page);
        api.stop();
        field.setText("Bir cevap");
        View send = view.getWindow().getDecorView().findViewById(R.id.send_button_inside);
        send.performClick();
        // After the failed request the send button must become enabled again.
        assertTrue(Host.waitFor(send::isEnabled, WAIT));
    }

    /**
     * The answer is added straight to the server after the view opened, so the screen still offers
     * Answer; tapping it must give the task_solved_by_user toast, keep the drawer shut, leave only
     * that one answer and hold no ticket.
     */
    @Test
    public void j11ASecondAnswerByTheSameUserIsRefusedWithItsToast() {
        State.Task task = ask(asker, 1, "Limit nedir?");
        Activity view = open(logIn(), "Limit nedir?");
        View page = page(view);
        synchronized (api.state) {
            api.state.addResponse(task, ali, "Başka bir cihazdan cevap");
        }

        page.findViewById(R.id.answerButton).performClick();
        toast(view.getString(R.string.task_solved_by_user));
        assertFalse(((SlidingDrawer) page.findViewById(R.id.answerDrawer)).isOpened());
        synchronized (api.state) {
            assertEquals(1, task.responses.size());
            assertNull(api.state.liveTicket(task.id, ali.id));
        }
    }

    /**
     * Tapping the downloaded attachment opens ImagePreviewActivity; once no dialog is showing and
     * 100 ms have passed, the preview drawn to a bitmap must be green at its centre.
     */
    @Test
    public void j12AnAttachmentOpensFullScreen() {
        ask(asker, 1, "Şekle bakın", picture(GREEN));
        View page = page(open(logIn(), "Şekle bakın"));
        assertColour(GREEN, attachmentColour(page), 8);
        Activity view = (Activity) page.getContext();

        attachmentPicture(page).performClick();
        Activity preview = Host.follow(view);
        assertTrue(preview instanceof ImagePreviewActivity);
        assertTrue(Host.waitFor(() -> Host.dialog() == null, WAIT));
        Host.pass(100);
        assertColour(GREEN, centreColour(preview.getWindow().getDecorView()), 8);

        // back, and the preview drawn once more after it let its image go
        preview.onBackPressed();
        Host.back();
        // The colour is not checked here; the draw only has to run without throwing.
        centreColour(preview.getWindow().getDecorView());
    }

    /**
     * A valid text task with a stake of 25 is stored under ali with ali's points at 175, and the
     * app opens it at once in a TaskViewActivity.
     */
    @Test
    public void j13AGoodTextTaskLandsInTheStreamAndOpens() {
        MainActivity main = logIn();
        View form = addTaskForm(main, R.id.contentButton);
        fill(form, 3, "25", "Bir üçgenin iç açıları toplamı kaçtır?");
        submit(main);

        toast(main.getString(R.string.submitted_task));
        Activity view = Host.next(main);
        assertTrue(view instanceof TaskViewActivity);
        assertTrue(Host.texts(page(view)).containsAll(Arrays.asList("ali", "Kimya", "25 puan", "Bir üçgenin iç açıları toplamı kaçtır?")));
        synchronized (api.state) {
            assertEquals(ali.id, api.state.tasks.lastEntry().getValue().userId);
            assertEquals(175, ali.points);
        }

        view.onBackPressed();
        Host.back();
        // Back on the stream tab, the new task appears only after a pull to refresh.
        bottomTab(main, 1);
        Host.pass(100);
        ListView list = stream(main);
        pull(list);
        see(list, "Bir üçgenin iç açıları toplamı kaçtır?");
    }

    /**
     * Each of the first four tries is stopped by an error dialog, closed with OK before the next;
     * the last, with 8 points against a stake of 10, comes back as the server's toast, and no task
     * is ever stored.
     */
    @Test
    public void j13NoSubjectTooFewPointsAndATooShortBodyEachGiveTheirDialogAndTheServersRefusalItsToast() {
        MainActivity main = logIn();
        View form = addTaskForm(main, R.id.contentButton);

        // Spinner position 0 counts as no subject chosen.
        fill(form, 0, "10", "Bir üçgenin iç açıları toplamı kaçtır?");
        submit(main);
        dialog(R.string.you_have_to_choose_subject);

        // A stake of 2 is below the minimum, the 5 that the plus button gives from an empty field.
        fill(form, 1, "2", "Bir üçgenin iç açıları toplamı kaçtır?");
        submit(main);
        dialog(R.string.too_few_points_chosen);

        // an emptied points field: plus gives the minimum, adding says too few points
        EditText points = (EditText) form.findViewById(R.id.pointsField);
        points.setText("");
        form.findViewById(R.id.buttonPointsPlus).performClick();
        assertEquals("5", points.getText().toString());
        fill(form, 1, "", "Bir üçgenin iç açıları toplamı kaçtır?");
        submit(main);
        dialog(R.string.too_few_points_chosen);

        fill(form, 1, "10", "Kısa");
        submit(main);
        dialog(R.string.task_content_is_too_short);

        // The server's copy of ali's points is cut below the stake of 10, so the form's own checks
        // pass and the server refuses.
        synchronized (api.state) {
            ali.points = 8;
        }
        fill(form, 1, "10", "Bir üçgenin iç açıları toplamı kaçtır?");
        submit(main);
        toast("Yeterli puanınız yok");
        synchronized (api.state) {
            assertTrue(api.state.tasks.isEmpty());
        }
    }

    /**
     * The photo button starts the camera with an output file; the test writes a blue 640x480 JPEG
     * there itself and reports RESULT_OK with no data Intent, so the app must read the photo from
     * that file.
     */
    @Test
    public void j14APhotoTaskUploadsWithProgressAndItsAttachmentsShowThePhoto() throws Exception {
        MainActivity main = logIn();
        View form = addTaskForm(main, R.id.photoButton);

        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(BLUE, 640, 480));
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        View slot = form.findViewById(R.id.layoutAtt1);
        // The photo becomes the first slot's background, its placeholder image is hidden, and the
        // body is prefilled with default_att_text.
        assertTrue(slot.getBackground() instanceof BitmapDrawable);
        assertFalse(slot.findViewWithTag("imageAtt1").isShown());
        EditText body = (EditText) form.findViewById(R.id.taskField);
        assertEquals(main.getString(R.string.default_att_text), body.getText().toString());

        fill(form, 2, "15", body.getText().toString());
        submit(main);
        ProgressDialog progress = (ProgressDialog) Host.dialog();
        assertNotNull(progress);
        toast(main.getString(R.string.submitted_task));
        // The dialog's maximum exceeds the photo's byte count, the progress ends at that maximum,
        // and the dialog is closed once the success toast is up.
        assertTrue(progress.getMax() > photo.length());
        assertEquals(progress.getMax(), progress.getProgress());
        assertFalse(progress.isShowing());

        View page = page(Host.next(main));
        assertTrue(Host.texts(page).contains(main.getString(R.string.default_att_text)));
        assertColour(BLUE, attachmentColour(page), 8);
        synchronized (api.state) {
            // The stored attachment has exactly the photo's length, so the file was uploaded at
            // its full size.
            State.Attachment stored = api.state.tasks.lastEntry().getValue().attachments.get(0);
            assertEquals(photo.length(), stored.data.length);
        }
    }

    /**
     * A content URI naming the task id opens the task view on that task alone, so swiping towards
     * newer keeps it although a newer task exists. An id with no task gives the task_deleted
     * dialog and finishes the activity.
     */
    @Test
    public void aTaskLinkOpensThatTaskAloneAndAMissingTaskSaysItWasDeleted() {
        State.Task task = ask(asker, 1, "Bağlantıdaki soru");
        ask(asker, 1, "Komşu soru");
        logIn();

        Activity view = Robolectric.buildActivity(TaskViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.selrotix.tr/tasks/" + task.id))).setup().get();
        assertTrue(Host.texts(page(view)).contains("Bağlantıdaki soru"));
        swipe(view, false);
        assertTrue(Host.texts(page(view)).contains("Bağlantıdaki soru"));

        Activity missing = Robolectric.buildActivity(TaskViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.selrotix.tr/tasks/9999"))).setup().get();
        dialog(R.string.task_deleted);
        assertTrue(missing.isFinishing());
    }

    /**
     * With two tasks, one swipe towards older reaches the oldest; a second must bounce back and
     * toast no_prev_task.
     */
    @Test
    public void swipingPastTheOldestTaskBouncesBackWithItsToast() {
        ask(asker, 1, "En eski soru");
        ask(asker, 1, "İkinci soru");
        Activity view = open(logIn(), "İkinci soru");
        page(view);

        swipe(view, true);
        assertTrue(Host.texts(page(view)).contains("En eski soru"));
        // A second's pause lets the first page change finish before the next swipe.
        Host.pass(1000);
        swipe(view, true);
        toast(view.getString(R.string.no_prev_task));
        assertTrue(Host.texts(page(view)).contains("En eski soru"));
    }

    /**
     * Builds a ModelTask from the server's JSON with its responses field removed; adding an answer
     * must still work and return 0, and the model with spanned content must still serialize
     * without throwing.
     */
    @Test
    public void aTaskWithoutItsAnswersTakesANewOneAndSavesWithItsFormattedContent() throws Exception {
        State.Task task = ask(asker, 1, "Cevapsız soru");
        JSONObject json;
        JSONObject answer;
        synchronized (api.state) {
            json = api.state.taskElement(task, ali, null);
            answer = api.state.responseJson(api.state.addResponse(task, ali, "Cevap"), null);
        }
        json.remove("responses");
        logIn();
        ModelTask model = new ModelTask(json);
        assertEquals(0, model.addResponse(new ModelResponse(answer)));
        model.setContentSpanned(new SpannedString("Cevapsız soru"));
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(model);
    }

    // ---- the user's steps

    /** Logs ali in through the start and login screens; the main screen opens on the stream. */
    private MainActivity logIn() {
        return Host.logIn("ali", "secret1");
    }

    /**
     * The stream is the ListView with id pagListView on the main screen; j7 casts it to
     * PaginableListView.
     */
    private static ListView stream(Activity main) {
        return (ListView) main.findViewById(R.id.pagListView);
    }

    /**
     * Polls until some view under view shows the text, failing with that text as the message.
     */
    private static void see(View view, String text) {
        assertTrue(text, Host.waitFor(() -> find(view, text) != null, WAIT));
    }

    /** Waits until the stream's rows are the tasks with these texts, in this order. */
    private static void rows(ListView list, String... contents) {
        List<String> shown = new ArrayList<String>();
        assertTrue(shown.toString(), Host.waitFor(() -> {
            shown.clear();
            // Rows without a coreContent view are skipped, and the snapshot is rebuilt on each
            // poll, so only an exact ordered match ends the wait.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView content = (TextView) list.getChildAt(i).findViewById(R.id.coreContent);
                if (content != null) {
                    shown.add(content.getText().toString());
                }
            }
            return shown.equals(Arrays.asList(contents));
        }, WAIT));
    }

    /** Taps the stream's action bar icon with the given title, then the chooser's row with the given name. */
    private static void choose(MainActivity main, int title, String row) {
        // The icon is found by its content description, the title string, and the first match is
        // tapped; every chooser row whose texts include the name is clicked, and the chooser must
        // finish after the choice.
        ArrayList<View> icons = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(icons, main.getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(0).performClick();
        Activity chooser = Host.next(main);
        ListView rows = (ListView) chooser.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Host.texts(rows.getChildAt(i)).contains(row)) {
                rows.getChildAt(i).performClick();
            }
        }
        assertTrue(chooser.isFinishing());
        Host.back();
    }

    /** Taps the stream row showing the text; the task view it opens. */
    private static Activity open(MainActivity main, String text) {
        // Waits for the row, clicks the first matching one only, and returns the activity the
        // click started via Host.next.
        ListView list = stream(main);
        see(list, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        return Host.next(main);
    }

    /** The task view's current page, once its task is shown. */
    private static View page(Activity view) {
        // The current page is found by its tag, the pager's current item as a string, and counts
        // as ready once its dataLayout has children; the one-element array carries the view out of
        // the lambda.
        ViewPager pager = (ViewPager) view.findViewById(R.id.task_view_pager);
        View[] page = new View[1];
        assertTrue(Host.waitFor(() -> {
            page[0] = pager.findViewWithTag(Integer.toString(pager.getCurrentItem()));
            return page[0] != null && ((ViewGroup) page[0].findViewById(R.id.dataLayout)).getChildCount() > 0;
        }, WAIT));
        return page[0];
    }

    /** Swipes the task pager: towards older tasks (finger to the left) or newer ones. */
    private static void swipe(Activity view, boolean toOlder) {
        // The finger starts and ends 20 px inside the pager's edges at mid-height; moving right to
        // left goes to older tasks.
        View pager = view.findViewById(R.id.task_view_pager);
        float left = 20;
        float right = pager.getWidth() - 20;
        float y = pager.getHeight() / 2f;
        drag(pager, toOlder ? right : left, y, toOlder ? left : right, y);
        // 300 ms lets the pager settle on its new page.
        Host.pass(300);
    }

    /**
     * Sends a down, ten moves 15 ms apart along a straight line, and an up at the end point; for a
     * drag from x 20 to 220 the moves land at 40, 60 and so on up to 220.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            t += 15;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Taps the action bar's app icon, Up: the nearest clickable view holding it gets the tap. */
    private static void up(Activity view) {
        View icon = view.getWindow().getDecorView().findViewById(android.R.id.home);
        // Climbs the parents until one has a click listener; each parent is cast to View, so such
        // a view must exist below the window root.
        while (!icon.hasOnClickListeners()) {
            icon = (View) icon.getParent();
        }
        icon.performClick();
    }

    /** Taps Answer and waits for the answer drawer. */
    private static void answer(Activity view, View page) {
        page.findViewById(R.id.answerButton).performClick();
        SlidingDrawer drawer = (SlidingDrawer) page.findViewById(R.id.answerDrawer);
        assertTrue(Host.waitFor(drawer::isOpened, WAIT));
    }

    /** Taps the add-task tab and the chooser's button; the form. */
    @Test
    public void aCameraAnsweringWithAnEmptyIntentStillFillsTheSlotFromItsOutputFile() throws Exception {
        MainActivity main = logIn();
        View form = addTaskForm(main, R.id.photoButton);
        Intent camera = shadowOf(main).getNextStartedActivity();
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(jpeg(BLUE, 64, 48));
        }
        // The camera result carries an empty Intent instead of null, and the slot must still be
        // filled from the output file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(form.findViewById(R.id.layoutAtt1).getBackground() instanceof BitmapDrawable);
    }

    /**
     * Exercises list, loader and timer classes directly, with input that the screens in the other
     * tests never send.
     */
    @Test
    public void listAndTimePartsHoldForInputTheScreensDoNotSend() throws Exception {
        // rows removed above the first task: clearing the tasks still cuts from it
        PaginableListAdapter rows = new PaginableListAdapter(null);
        rows.addAdditionalItem("a");
        rows.addAdditionalItem2("b");
        rows.addDefaultItem("task");
        rows.removeItem("a");
        rows.removeItemsOfType(PaginableListAdapter.TYPE_ADDITIONAL2);
        rows.removeAllDefaultItems();
        // Each removal is checked only through the final count: every row added is gone.
        assertEquals(0, rows.getCount());

        // a page whose data is empty, an invitation added once, a list loader stopped before it loads
        assertNull(new PaginableListRequestWrapper(new DataResponse("", new JSONObject("{success:true,data:{}}"), null))
                .getList(PaginableListRequestWrapper.CLASSES.TASKS));
        ListInvitationsAdapter invitations = new ListInvitationsAdapter(RuntimeEnvironment.getApplication(), new ArrayList<ModelUser>());
        invitations.add(new ModelUser(1, "ali", null, null));
        assertEquals(1, invitations.getCount());
        new PaginableListProcessor().cancel(true);

        // a time shown after the last one went is kept up to date again
        int[] updates = {0};
        // Registering then unregistering leaves the keeper with no objects; the next registration
        // must start it ticking again, with exactly one update after 100 ms.
        ITimeObject gone = () -> { };
        TimeKeeper.getInstance().register(gone);
        TimeKeeper.getInstance().unregister(gone);
        TimeKeeper.getInstance().register(() -> updates[0]++);
        Host.pass(100);
        assertEquals(1, updates[0]);
    }

    /**
     * Opens bottom tab 2, taps the given chooser button (contentButton or photoButton), and
     * returns the root view holding taskField, pausing 100 ms after each screen change.
     */
    private static View addTaskForm(MainActivity main, int button) {
        bottomTab(main, 2);
        Host.pass(100);
        Host.screen(main).findViewById(button).performClick();
        Host.pass(100);
        return main.findViewById(R.id.taskField).getRootView();
    }

    /**
     * Sets the subject spinner position, the points text and the body text; an empty points string
     * leaves the field empty.
     */
    private static void fill(View form, int subjectPosition, String points, String body) {
        ((Spinner) form.findViewById(R.id.subjectsSpinner)).setSelection(subjectPosition);
        ((EditText) form.findViewById(R.id.pointsField)).setText(points);
        ((EditText) form.findViewById(R.id.taskField)).setText(body);
    }

    /**
     * The add button is looked up in the whole window decor, not in the form; 50 ms lets the send
     * begin.
     */
    private static void submit(MainActivity main) {
        main.getWindow().getDecorView().findViewById(R.id.add_button).performClick();
        Host.pass(50);
    }

    /** The error dialog showing says the string; OK closes it. */
    private static void dialog(int message) {
        assertTrue(Host.waitFor(() -> Host.dialog() != null, WAIT));
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // The expected message is resolved through the dialog's own context.
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pass(100);
    }

    /**
     * Polls until the newest toast has exactly this text; an earlier toast with the text that has
     * since been replaced does not count.
     */
    private static void toast(String text) {
        assertTrue(text, Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    // ---- what the screen shows

    /** The first attachment picture on the page, once downloaded. */
    private static ImageView attachmentPicture(View page) {
        ImageView[] picture = new ImageView[1];
        // The assignment inside the lambda keeps the found view for the return.
        assertTrue(Host.waitFor(() -> (picture[0] = findPicture(page)) != null, WAIT));
        return picture[0];
    }

    /**
     * Depth-first search for an ImageView that already holds a BitmapDrawable and whose
     * grandparent is an AttachmentTable, so only pictures inside an attachment table match.
     */
    private static ImageView findPicture(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && view.getParent().getParent() instanceof AttachmentTable) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findPicture(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the centre pixel of the shown bitmap, e.g. (80, 60) for a 160x120 thumbnail.
     */
    private static int attachmentColour(View page) {
        Bitmap b = ((BitmapDrawable) attachmentPicture(page).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Same check as j10's wait: the content holds exactly one ImageSpan.
     */
    private static boolean hasFormula(View task) {
        CharSequence text = ((TextView) task.findViewById(R.id.coreContent)).getText();
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length == 1;
    }

    /**
     * Draws the view into a bitmap of its own size and reads the middle pixel; the view must
     * already be laid out, as Bitmap.createBitmap rejects a zero width or height.
     */
    private static int centreColour(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Compares red, green and blue separately, ignoring alpha; with tolerance 8 an expected
     * channel of 100 accepts 92 to 108, and the failure message shows both colours in hex.
     */
    private static void assertColour(int expected, int colour, int tolerance) {
        boolean close = Math.abs(Color.red(expected) - Color.red(colour)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(colour)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(colour)) <= tolerance;
        assertTrue(Integer.toHexString(colour) + " is not " + Integer.toHexString(expected), close);
    }

    /** Answering was cancelled: the drawer is shut, the task still shown, its ticket given back. */
    private void released(Activity view, View page, State.Task task) {
        // Cancelling must not close the task view.
        assertFalse(view.isFinishing());
        assertFalse(((SlidingDrawer) page.findViewById(R.id.answerDrawer)).isOpened());
        // The ticket may be given back after the tap returns, so its absence is polled under the
        // state's lock.
        assertTrue(Host.waitFor(() -> {
            synchronized (api.state) {
                return api.state.liveTicket(task.id, ali.id) == null;
            }
        }, WAIT));
        assertTrue(page.findViewById(R.id.answerButton).isEnabled());
    }

    // ---- the server's data

    private State.Task ask(State.User by, int subjectId, String content, State.Attachment... files) {
        // Every task is staked at 5 points, matching the "5 puan" row text checked in j7, and gets
        // the given attachments in order.
        synchronized (api.state) {
            return api.state.addTask(by, subjectId, content, 5, Arrays.asList(files));
        }
    }

    /** A photo as the server keeps it: the JPEG and its thumbnail. */
    private static State.Attachment picture(int colour) {
        State.Attachment a = new State.Attachment();
        a.type = "image/jpeg";
        a.extension = "jpg";
        a.data = jpeg(colour, 640, 480);
        // Both sizes share the colour, so whichever one the app shows passes the colour checks.
        a.thumbnail = jpeg(colour, 160, 120);
        return a;
    }

    /**
     * Fills a bitmap with one colour and compresses it to JPEG at quality 90; the lossy result is
     * why colours are compared with a tolerance.
     */
    private static byte[] jpeg(int colour, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
