package de.talletec.qu.crowdmaqa.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.talletec.qu.backend.BackendServer;
import de.talletec.qu.backend.BackendState;
import de.talletec.qu.crowdmaqa.android.Await;
import de.talletec.qu.crowdmaqa.android.BackendTest;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.activities.TaskActivity;
import de.talletec.qu.crowdmaqa.android.activities.VideoViewActivity;
import de.talletec.qu.crowdmaqa.android.activities.WebViewActivity;
import de.talletec.qu.crowdmaqa.android.model.AnswerPackage;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.MediaCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TaskFragmentTest.WritingRecorder.class, TaskFragmentTest.Scanner.class})
public class TaskFragmentTest extends BackendTest {
    ActivityController<TaskActivity> controller;
    TaskActivity activity;
    TaskFragment fragment;

    /**
     * The phone's recorder: prepare() fails with an IOException where the output file cannot be written, start() and
     * stop() need it prepared and started, and stop() leaves a recording in the output file.
     */
    @Implements(MediaRecorder.class)
    public static class WritingRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            try {
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                WritingRecorder.<RuntimeException>raise(e);
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        static <E extends Exception> void raise(Exception e) throws E {
            throw (E) e;
        }

        @Implementation
        protected void start() {
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("start() before prepare()");
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop() before start()");
            }
            super.stop();
            write(new File(getOutputPath()), 3000);
        }
    }

    /** The phone's media scanner: a file:// uri for the camera stays as it is. */
    @Implements(MediaStore.class)
    public static class Scanner extends ShadowMediaStore {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    @Before
    public void signInAndPlayMedia() throws Exception {
        AuthTokens.setCredentials(RuntimeEnvironment.getApplication(), ApiClient.requestToken(AuthTokens.clientId,
                AuthTokens.clientSecret, "grant_type=password&username=anna@tasks.example&password=anna-secret-1&scope=swym"));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    static void write(File file, long size) {
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[(int) size]);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The questions of the job's next tasks. */
    JsonArray questions(long jobId) {
        return BackendServer.state().taskTemplates.get(jobId).getAsJsonArray("questions");
    }

    /** Opens the job as its card does and waits for the first question. */
    void open(long jobId, String provider) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra("jobId", jobId).putExtra("jobProvider", provider);
        controller = Robolectric.buildActivity(TaskActivity.class, intent).setup();
        activity = controller.get();
        fragment = (TaskFragment) activity.getSupportFragmentManager().findFragmentById(R.id.taskContainer);
        Await.until("the first question", () -> fragment.task != null && fragment.questionTitleView.length() > 0
                && dialog() == null);
    }

    String title() {
        return fragment.questionTitleView.getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Next; gives the message of the dialog it opens (and closes it), or null. */
    String next() {
        click(R.id.bt_next);
        String message = dialog();
        if (message != null && !message.startsWith("Thank you")) {
            press(DialogInterface.BUTTON_POSITIVE);
        }
        return message;
    }

    AlertDialog shown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog
                    && !(dialogs.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** "title: message" of the open dialog, or null. */
    String dialog() {
        AlertDialog d = shown();
        return d == null ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    void press(int button) {
        shown().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Next on the last question until the running uploads are done and the confirm dialog shows. */
    void awaitUploads() throws Exception {
        for (int i = 0; i < 200 && (dialog() == null || !dialog().startsWith("Thank you")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next();
        }
    }

    /** Submits from the confirm dialog and returns the stored answer package. */
    JsonObject submit(String provider) throws Exception {
        assertEquals("Thank you: All questions are answered. Submit your answers now?", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        Await.until("the answers", () -> BackendServer.state().answers.size() == 1);
        Await.until("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thank you! Your answers for " + provider + " have been submitted.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return BackendServer.state().answers.get(0);
    }

    String answer(JsonObject answers, int index) {
        JsonObject a = answers.getAsJsonArray("answers").get(index).getAsJsonObject();
        a.remove("selectionValues");
        return a.toString();
    }

    @Test
    public void choicesJobAnswersEveryStyleAndSubmits() throws Exception {
        open(2001, "Acme Research");
        assertEquals(2001, GlobalState.jobId);
        assertEquals("Welcome", title());
        assertEquals("/6", fragment.totalQuestionView.getText().toString());
        assertNull(next());

        assertEquals("Your break", title());
        click(R.id.hint_button);
        assertEquals("Hint: Write at least one word.", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        fragment.answerEditText.setText("Short and sweet");
        assertNull(next());

        ((RadioButton) fragment.radioGroup.getChildAt(0)).setChecked(true);
        assertNull(next());
        assertEquals("Coffee", title());
        AppCompatSpinner spinner = (AppCompatSpinner) fragment.answerLayout.getChildAt(0);
        spinner.setSelection(1);
        assertNull(next());

        assertEquals("Snacks", title());
        ((CheckBox) fragment.answerLayout.findViewWithTag(52L)).setChecked(true);
        ((EditText) fragment.answerLayout.findViewWithTag("FREETEXT_TEXT_TAG")).requestFocus();
        ((EditText) fragment.answerLayout.findViewWithTag("FREETEXT_TEXT_TAG")).setText("Nuts");
        assertNull(next());

        assertEquals("Ranking", title());
        final DragListView ranks = (DragListView) fragment.answerLayout.findViewWithTag("ranking");
        Await.until("the picture in the list", () -> ((ImageView) ranks.getRecyclerView().getChildAt(0)
                .findViewById(R.id.selection_image)).getDrawable() instanceof BitmapDrawable);
        ranks.getAdapter().changeItemPosition(0, 2);
        assertEquals("In the kitchen", ((Pair<Long, String>) ranks.getAdapter().getItemList().get(0)).second);
        assertEquals("Thank you: All questions are answered. Submit your answers now?", next());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Ranking", title());
        assertTrue(BackendServer.state().answers.isEmpty());
        next();
        JsonObject sent = submit("Acme Research");
        assertEquals("{\"questionId\":1,\"type\":\"INFO\"}", answer(sent, 0));
        assertEquals("{\"freetext\":\"Short and sweet\",\"questionId\":2,\"type\":\"FREETEXT\"}", answer(sent, 1));
        assertEquals("{\"questionId\":3,\"selectionIdentifiers\":[31],\"type\":\"SELECTION\"}", answer(sent, 2));
        assertEquals("{\"questionId\":4,\"selectionIdentifiers\":[42],\"type\":\"SELECTION\"}", answer(sent, 3));
        assertEquals("{\"freetext\":\"Nuts\",\"questionId\":5,\"selectionIdentifiers\":[52],\"type\":\"SELECTION\"}", answer(sent, 4));
        assertEquals("{\"questionId\":6,\"selectionIdentifiers\":[62,63,61],\"type\":\"SELECTION\"}", answer(sent, 5));
    }

    @Test
    public void nestedQuestionIsSkippedAndPrevRestoresTheAnswer() throws Exception {
        open(2001, "Acme Research");
        next();
        fragment.answerEditText.setText("Fine");
        next();
        ((RadioButton) fragment.radioGroup.getChildAt(1)).setChecked(true);
        EditText other = (EditText) fragment.answerLayout.findViewWithTag("FREETEXT_TEXT_TAG");
        other.requestFocus();
        assertEquals(-1, fragment.radioGroup.getCheckedRadioButtonId());
        other.setText("Juice");
        assertNull(next());
        assertEquals("Snacks", title());

        click(R.id.bt_prev);
        assertEquals("Drink", title());
        assertTrue(fragment.freetextRadio.getRadioButton().isChecked());
        assertEquals("Juice", ((EditText) fragment.answerLayout.findViewWithTag("FREETEXT_TEXT_TAG")).getText().toString());
        ((RadioButton) fragment.radioGroup.getChildAt(0)).setChecked(true);
        assertFalse(fragment.freetextRadio.getRadioButton().isChecked());
        assertNull(next());
        assertEquals("Coffee", title());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void mediaJobShowsImageAudioVideoAndTakesSliders() throws Exception {
        MediaCache.clearCache(RuntimeEnvironment.getApplication());
        open(2002, "Northwind Media");
        String audio = "https://api.microtask.example/v1/media/audio.wav";
        String video = "https://api.microtask.example/v1/media/video.mp4";
        assertTrue(new File(activity.getFilesDir(), MediaCache.findCachedMd5(audio, activity)).length() > 8000);
        assertTrue(new File(activity.getFilesDir(), MediaCache.findCachedMd5(video, activity)).length() > 0);
        assertEquals("6eb6d0ef9a1553005ba98612c2ce9126", MediaCache.findCachedMd5(video, activity)); // its MD5

        assertEquals("Picture", title());
        assertTrue(shadowOf((WebView) fragment.parentLayout.getChildAt(0)).getLastLoadData().data.contains("Look at this picture."));
        final ImageView image = (ImageView) fragment.parentLayout.getChildAt(1);
        Await.until("the image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);
        next();

        assertEquals("Sound", title());
        final View play = fragment.parentLayout.findViewById(R.id.controllButton);
        Await.until("the audio to be prepared", () -> play.isEnabled());
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.audioPlayer.isPlaying());
        assertFalse(fragment.nextButton.isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(fragment.nextButton.isEnabled());
        assertTrue(fragment.videoCompleted.get(12L));
        next();

        assertEquals("Clip", title());
        ImageView preview = (ImageView) fragment.parentLayout.findViewById(R.id.imageView);
        preview.performClick();
        assertEquals(View.VISIBLE, fragment.videoView.getVisibility());
        assertTrue(fragment.videoView.isPlaying());
        click(R.id.fullscreenImage);
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(fragment.videoUri.toString(), full.getStringExtra("videoUri"));
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, full).setup().get();
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        shadowOf(activity).receiveResult(full, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        assertTrue(fragment.videoCompleted.get(13L));
        next();

        assertEquals("Rating", title());
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            View slider = fragment.answerLayout.getChildAt(i);
            SeekBar bar = (SeekBar) slider.findViewById(R.id.seekBar);
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            bar.setProgress(i == 2 ? 0 : bar.getMax());
            labels[i] = ((TextView) slider.findViewById(R.id.middleTitle)).getText().toString();
        }
        assertEquals("5 10 1", labels[0] + " " + labels[1] + " " + labels[2]);
        next();
        press(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.bt_prev);
        assertEquals("Clip", title());
        next();
        TextView first = (TextView) fragment.answerLayout.getChildAt(0).findViewById(R.id.middleTitle);
        assertEquals("5", first.getText().toString());
        next();
        JsonObject sent = submit("Northwind Media");
        assertEquals("{\"questionId\":13,\"type\":\"INFO\"}", answer(sent, 2));
        String sliders = answer(sent, 3);
        assertTrue(sliders, sliders.contains("\"questionId\":14,\"type\":\"SLIDER\""));
        for (String value : new String[] {"141,\"value\":5}", "142,\"value\":10}", "143,\"value\":1}"}) {
            assertTrue(sliders, sliders.contains("{\"identifier\":" + value));
        }
        assertTrue(sent.get("resolution").getAsString().matches("\\d+x\\d+"));
    }

    /** Takes the picture or video the camera intent asks for; gives the intent. */
    Intent capture(long size) {
        fragment.answerLayout.findViewById(R.id.uploadCameraBtn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), size);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        return camera;
    }

    @Test
    public void uploadsJobCapturesRecordsAndUploads() throws Exception {
        open(2003, "Sound Lab");
        assertEquals("Warning: You have to capture and upload a media file before you can continue.", next());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture(5000).getAction());
        assertNull(next());

        assertEquals("Video", title());
        Intent camera = capture(7000);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertEquals(0, camera.getIntExtra("android.intent.extra.videoQuality", -1));
        assertEquals(10, camera.getIntExtra("android.intent.extra.durationLimit", -1));
        assertNull(next());

        assertEquals("Voice", title());
        for (int take = 0; take < 2; take++) {
            fragment.recordControlButton.performClick();
            assertFalse(fragment.nextButton.isEnabled());
            assertEquals(View.VISIBLE, fragment.recordTimerView.getVisibility());
            fragment.recordControlButton.performClick();
            assertTrue(fragment.nextButton.isEnabled());
            assertEquals(View.VISIBLE, fragment.recordAgainButton.getVisibility());
            if (take == 0) {
                fragment.recordControlButton.performClick();
                assertFalse(fragment.playPending);
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                assertTrue(fragment.playPending);
                fragment.recordAgainButton.performClick();
                assertEquals(View.INVISIBLE, fragment.recordAgainButton.getVisibility());
            }
        }
        assertTrue(next().startsWith("Waiting for "));
        awaitUploads();
        JsonObject sent = submit("Sound Lab");
        assertEquals(3, BackendServer.state().files.size());
        String[] types = {"image/jpeg", "video/mp4", "audio/mp4"};
        long[] sizes = {5000, 7000, 3000};
        for (int i = 0; i < 3; i++) {
            BackendState.UploadedFile file = BackendServer.state().files.get(i);
            assertEquals(types[i] + " " + sizes[i], file.contentType + " " + file.bytes.length);
            assertEquals("{\"fileId\":\"" + file.urlHash + "\",\"questionId\":" + (21 + i) + ",\"type\":\"FILEUPLOAD\"}",
                    answer(sent, i));
        }
        assertTrue(sent.has("manufacturer") && sent.has("model") && sent.has("resolution"));
    }

    @Test
    public void recordingThatCannotBeWrittenLeavesTheVoiceQuestionReadyToRecord() throws Exception {
        JsonArray questions = questions(2003);
        questions.remove(0);
        questions.remove(0);
        open(2003, "Sound Lab");
        assertEquals("Voice", title());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "TaskAppAnswers");
        write(folder, 0); // a file where the recordings' folder belongs: no recording can be written
        fragment.recordControlButton.performClick();
        assertEquals(View.INVISIBLE, fragment.recordTimerView.getVisibility());
        assertTrue(fragment.nextButton.isEnabled());
        assertTrue(folder.delete());
        fragment.recordControlButton.performClick();
        fragment.recordControlButton.performClick();
        assertEquals(View.VISIBLE, fragment.recordAgainButton.getVisibility());
    }

    /** Go: the page of the external activity opens, its done button returns; gives the intent. */
    Intent visit(String url) {
        click(R.id.bt_go);
        Intent go = shadowOf(activity).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, go).setup().get();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        page.findViewById(R.id.bt_web_done).performClick();
        assertTrue(page.isFinishing());
        shadowOf(activity).receiveResult(go, shadowOf(page).getResultCode(), null);
        return go;
    }

    @Test
    public void externalJobVisitsPagesWithCodeAndScreenshot() throws Exception {
        open(2004, "Acme Research");
        assertEquals(View.VISIBLE, fragment.goButton.getVisibility());
        assertEquals("Warning: Please open the external activity before you continue.", next());
        Intent go = visit("https://www.taskapp.example/activity/code");
        assertTrue(new File(go.getStringExtra("TAKE_SREENSHOT")).length() > 0);
        fragment.answerEditText.setText("X7-42");
        assertNull(next());

        assertEquals("Second page", title());
        assertEquals(View.GONE, fragment.answerLayout.getVisibility());
        click(R.id.bt_prev);
        assertEquals("X7-42", fragment.answerEditText.getText().toString());
        assertNull(next());
        assertFalse(visit("https://www.taskapp.example/activity/visit").hasExtra("TAKE_SREENSHOT"));
        awaitUploads();
        JsonObject sent = submit("Acme Research");
        BackendState.UploadedFile screenshot = BackendServer.state().files.get(0);
        assertEquals("image/jpeg", screenshot.contentType);
        assertEquals("{\"code\":\"X7-42\",\"fileId\":\"" + screenshot.urlHash + "\",\"questionId\":31,\"type\":\"EXTERNAL_ACTIVITY\"}",
                answer(sent, 0));
        assertEquals("{\"code\":\"\",\"questionId\":32,\"type\":\"EXTERNAL_ACTIVITY\"}", answer(sent, 1));
    }

    @Test
    public void externalActivityAskingForAFileOtherThanAPictureGetsNoScreenshotOfAnotherPage() throws Exception {
        JsonArray questions = questions(2004);
        JsonObject pdf = questions.get(0).getAsJsonObject().getAsJsonObject("answerSpecification")
                .getAsJsonObject("fileuploadSpecification").deepCopy();
        pdf.addProperty("mimeType", "application/pdf");
        questions.get(1).getAsJsonObject().getAsJsonObject("answerSpecification").add("fileuploadSpecification", pdf);
        open(2004, "Acme Research");
        visit("https://www.taskapp.example/activity/code");
        fragment.answerEditText.setText("X7-42");
        assertNull(next());
        assertFalse(visit("https://www.taskapp.example/activity/visit").hasExtra("TAKE_SREENSHOT"));
        awaitUploads();
        JsonObject sent = submit("Acme Research");
        assertEquals(1, BackendServer.state().files.size());
        assertEquals("{\"code\":\"\",\"questionId\":32,\"type\":\"EXTERNAL_ACTIVITY\"}", answer(sent, 1));
    }

    @Test
    public void soldOutJobSaysSoAndReturnsToTheList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra("jobId", 2005L).putExtra("jobProvider", "Acme Research");
        activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        Await.until("the error", () -> dialog() != null);
        assertEquals("No task available: Access denied.", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void submitAfterTheSignInRanOutSaysTheAnswersWereNotSubmitted() throws Exception {
        open(2006, "Acme Research");
        next();
        ((RadioButton) fragment.radioGroup.getChildAt(0)).setChecked(true);
        next();
        AuthTokens.clearToken(activity);
        press(DialogInterface.BUTTON_POSITIVE);
        Await.until("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The answers could not be submitted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Error: There was a connection error. Please try again.", dialog());
        assertTrue(BackendServer.state().answers.isEmpty());
    }

    @Test
    public void timerCountsDownAndTimeOverEndsTheTask() throws Exception {
        open(2001, "Acme Research");
        ShadowLooper.idleMainLooper(841, TimeUnit.SECONDS);
        assertTrue(fragment.countDownView.getText().toString().startsWith("00:5"));
        assertEquals(Color.RED, fragment.countDownView.getCurrentTextColor());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Time is over: The time is over. The task could not be completed.", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(BackendServer.state().answers.isEmpty());

        open(2006, "Acme Research"); // hidden timer: twice the time
        assertEquals(View.GONE, fragment.countDownView.getVisibility());
        next();
        ((RadioButton) fragment.radioGroup.getChildAt(1)).setChecked(true);
        ShadowLooper.idleMainLooper(1199, TimeUnit.SECONDS);
        assertNull(dialog());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Time is over: The time is over. Your answers will be submitted.", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        Await.until("the answers", () -> BackendServer.state().answers.size() == 1);
        assertEquals("{\"questionId\":42,\"selectionIdentifiers\":[422],\"type\":\"SELECTION\"}",
                answer(BackendServer.state().answers.get(0), 1));
    }

    @Test
    public void taskMenuShowsInstructionsTakesScreenshotsAndReports() throws Exception {
        open(2001, "Acme Research");
        shadowOf(activity).clickMenuItem(R.id.action_instruction);
        assertEquals("Instructions: Answer every question about your last break. The coffee question only appears if you chose coffee.",
                dialog());
        press(DialogInterface.BUTTON_NEUTRAL);

        shadowOf(activity).clickMenuItem(R.id.action_screenshot);
        assertEquals("Screenshots: Screenshots of the questions will be saved.", dialog());
        press(DialogInterface.BUTTON_NEUTRAL);
        next();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "TaskApp-Screenshots/Job_2001-Task_" + fragment.task.getId());
        assertTrue(folder.list()[0], folder.list()[0].matches("intro_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(fragment.scrollView.getWidth() > 0);

        shadowOf(activity).clickMenuItem(R.id.action_report);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("report@taskapp.example", mail.getData().getSchemeSpecificPart());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.matches("Report a Task: [A-Z0-9+/]{20}" + fragment.task.getId() + "02001"));
    }

    @Test
    public void rotationKeepsTheAnswers() throws Exception {
        open(2001, "Acme Research");
        next();
        fragment.answerEditText.setText("Fine");
        next();
        ((RadioButton) fragment.radioGroup.getChildAt(0)).setChecked(true);
        next();
        controller.recreate();
        activity = controller.get();
        assertEquals(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.taskContainer));
        ShadowLooper.idleMainLooper();
        assertEquals("Coffee", title());
        next();
        ((CheckBox) fragment.answerLayout.findViewWithTag(51L)).setChecked(true);
        next();
        next();
        JsonObject sent = submit("Acme Research");
        assertEquals(6, sent.getAsJsonArray("answers").size());
        assertEquals("{\"freetext\":\"Fine\",\"questionId\":2,\"type\":\"FREETEXT\"}", answer(sent, 1));
    }

    @Test
    public void cancelAndRotationAfterAHiddenLastQuestionStayOnTheLastShownOne() throws Exception {
        JsonArray questions = questions(2001);
        questions.add(questions.remove(3)); // the coffee question, shown only after coffee, comes last
        open(2001, "Acme Research");
        next();
        fragment.answerEditText.setText("Fine");
        next();
        ((RadioButton) fragment.radioGroup.getChildAt(1)).setChecked(true);
        next();
        ((CheckBox) fragment.answerLayout.findViewWithTag(51L)).setChecked(true);
        next();
        assertEquals("Ranking", title());
        next();
        press(DialogInterface.BUTTON_NEGATIVE);
        next();
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Ranking", title());
        next();
        JsonObject sent = submit("Acme Research");
        assertEquals(5, sent.getAsJsonArray("answers").size());
        assertEquals("{\"questionId\":6,\"selectionIdentifiers\":[61,62,63],\"type\":\"SELECTION\"}", answer(sent, 4));
    }

    @Test
    public void selectionNeedsMinToMaxChoicesUnlessOptional() throws Exception {
        JsonArray questions = questions(2001);
        for (int i = 0; i < 4; i++) {
            questions.remove(0); // snacks (1 to 2 choices, free text) first
        }
        open(2001, "Acme Research");
        String warning = "Warning: Please make a selection.";
        assertEquals(warning, next());
        for (long id = 51; id <= 53; id++) {
            ((CheckBox) fragment.answerLayout.findViewWithTag(id)).setChecked(true);
        }
        assertEquals(warning, next());
        ((CheckBox) fragment.answerLayout.findViewWithTag(53L)).setChecked(false);
        ((EditText) fragment.answerLayout.findViewWithTag("FREETEXT_TEXT_TAG")).requestFocus();
        ((EditText) fragment.answerLayout.findViewWithTag("FREETEXT_TEXT_TAG")).setText("Nuts");
        assertEquals(warning, next());
        ((CheckBox) fragment.answerLayout.findViewWithTag("FREETEXT_SELECTION_TAG")).setChecked(false);
        assertNull(next());
        assertEquals("Ranking", title());

        questions.get(0).getAsJsonObject().addProperty("isRequired", false);
        open(2001, "Acme Research");
        assertNull(next());
        assertEquals("Ranking", title());
    }

    @Test
    public void freetextMustMatchItsPatternAndLength() throws Exception {
        JsonArray questions = questions(2001);
        questions.remove(0);
        JsonObject text = questions.get(0).getAsJsonObject().getAsJsonObject("answerSpecification");
        text.addProperty("answerFormatRegex", "[A-Z][a-z]+( [a-z]+)*");
        text.addProperty("length", 12);
        questions.get(1).getAsJsonObject().getAsJsonObject("answerSpecification").getAsJsonObject("freetextSpecification")
                .addProperty("answerFormatRegex", "[A-Z][a-z ]+");
        open(2001, "Acme Research");
        String warning = "Warning: Please enter a valid answer.";
        for (String refused : new String[] {"", "lower case", "Sunny and warm"}) {
            fragment.answerEditText.setText(refused);
            assertEquals(refused, warning, next());
        }
        fragment.answerEditText.setText("Sunny walk");
        assertNull(next());

        assertEquals("Drink", title());
        fragment.freetextRadio.getRadioButton().setChecked(true);
        EditText other = (EditText) fragment.answerLayout.findViewWithTag("FREETEXT_TEXT_TAG");
        for (String refused : new String[] {"orange juice", "Orange juice with a little bit of fresh mint"}) {
            other.setText(refused);
            assertEquals(refused, warning, next());
        }
        other.setText("Orange juice");
        assertNull(next());
        assertEquals("Snacks", title());
    }

    @Test
    public void capturedFilesMustFitTheSizeLimits() throws Exception {
        JsonArray questions = questions(2003);
        questions.remove(1);
        questions.get(0).getAsJsonObject().getAsJsonObject("answerSpecification").addProperty("maxFileSize", 4000);
        questions.get(1).getAsJsonObject().getAsJsonObject("answerSpecification").addProperty("maxFileSize", 2000);
        open(2003, "Sound Lab");
        for (long size : new long[] {0, 4001}) {
            Intent camera = capture(size);
            assertEquals("Error: Captured File is too large. It was deleted.", dialog());
            press(DialogInterface.BUTTON_POSITIVE);
            assertFalse(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).exists());
            assertEquals("Warning: You have to capture and upload a media file before you can continue.", next());
        }
        capture(4000);
        assertNull(next());

        assertEquals("Voice", title());
        fragment.recordControlButton.performClick();
        fragment.recordControlButton.performClick();
        assertEquals("Error: The recorded file had a wrong size and was deleted. Please try again.", dialog());
    }

    @Test
    public void mediaThatCannotBeSavedOrUploadedIsNotTakenAsAnswered() throws Exception {
        JsonArray questions = questions(2003);
        questions.remove(2);
        questions.set(1, questions(2001).get(0)); // an info page follows the photo
        open(2003, "Sound Lab");
        // the folder for the camera's files cannot be made: its name leads into a plain file
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blocker");
        write(blocker, 0);
        Path folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "CrowdeeAnswers").toPath();
        Files.createSymbolicLink(folder, new File(blocker, "folder").toPath());
        click(R.id.uploadCameraBtn);
        assertEquals("Error: The media file cannot be saved.", dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        Files.delete(folder);

        BackendServer.stop();
        capture(5000);
        assertNull(next());
        String message = next();
        for (int i = 0; i < 200 && message.startsWith("Waiting for "); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            message = next();
        }
        BackendServer.ensureStarted();
        assertEquals("Warning: There was a problem uploading the media file or the upload did not finish yet.", message);
        assertTrue(BackendServer.state().answers.isEmpty());
    }

    @Test
    public void rotationSavesTheAnswersWithTheirUploads() throws Exception {
        open(2003, "Sound Lab");
        capture(5000);
        assertNull(next());
        controller.recreate();
        final String saved = TaskFragment.answerKey(fragment.task.getId());
        final AnswerPackage[] answers = new AnswerPackage[1];
        Await.until("the saved answers", () -> {
            try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput(saved))) {
                answers[0] = (AnswerPackage) in.readObject();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(21, answers[0].getAnswers().get(0).getQuestionId());
        assertEquals("FILEUPLOAD", answers[0].getAnswers().get(0).getType());
    }
}
