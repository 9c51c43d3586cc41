/*
 * Runs one crowd task inside a support Fragment. It fetches the task from the server, shows its
 * questions one at a time and checks and stores each answer. It then submits all answers in one
 * package, or drops them when time runs out and required questions are still open. Control flows
 * from onActivityCreated through FetchTaskTask and setTask to showQuestion, which posts a
 * QuestionRenderer to build the question and answer views into layouts owned by the activity. The
 * Next, Prev, record, camera and Go clicks all land in onClick, which calls validateAnswer before
 * moving on. All of these share currentIndex and a few per-question maps: answeredNames,
 * answerDetails, localFiles, uploadStates and videoCompleted. The audio recorder, the media
 * players and the countdown timer are driven by the lifecycle and listener callbacks.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.woxthebox.draglistview.DragListView;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.adapters.SelectionListAdapter;
import de.talletec.qu.crowdmaqa.android.activities.VideoViewActivity;
import de.talletec.qu.crowdmaqa.android.activities.WebViewActivity;
import de.talletec.qu.crowdmaqa.android.model.ActivityParameter;
import de.talletec.qu.crowdmaqa.android.model.Answer;
import de.talletec.qu.crowdmaqa.android.model.AnswerDetails;
import de.talletec.qu.crowdmaqa.android.model.AnswerPackage;
import de.talletec.qu.crowdmaqa.android.model.AnswerSpecification;
import de.talletec.qu.crowdmaqa.android.model.ExternalActivityFileUploadAnswer;
import de.talletec.qu.crowdmaqa.android.model.FileUploadAnswer;
import de.talletec.qu.crowdmaqa.android.model.Question;
import de.talletec.qu.crowdmaqa.android.model.QuestionMedia;
import de.talletec.qu.crowdmaqa.android.model.SelectionValue;
import de.talletec.qu.crowdmaqa.android.model.Slider;
import de.talletec.qu.crowdmaqa.android.model.SliderValue;
import de.talletec.qu.crowdmaqa.android.model.Task;
import de.talletec.qu.crowdmaqa.android.model.UploadState;
import de.talletec.qu.crowdmaqa.android.model.util.AnswerType;
import de.talletec.qu.crowdmaqa.android.model.util.ExternalActivityVerification;
import de.talletec.qu.crowdmaqa.android.model.util.OrientationLockType;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.tasks.FileUploadTask;
import de.talletec.qu.crowdmaqa.android.tasks.ImageLoadTask;
import de.talletec.qu.crowdmaqa.android.util.AppUtils;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.FontCache;
import de.talletec.qu.crowdmaqa.android.util.LastLocationUpdater;
import de.talletec.qu.crowdmaqa.android.util.MediaCache;
import de.talletec.qu.crowdmaqa.android.util.MediaFileUtils;
import de.talletec.qu.crowdmaqa.android.util.MediaSegment;
import de.talletec.qu.crowdmaqa.android.util.RadioButtonTextfield;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;
import de.talletec.qu.crowdmaqa.android.util.expression.ExpressionEvaluator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class TaskFragment extends Fragment implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaRecorder.OnInfoListener, View.OnClickListener {

    /**
     * Intent extra keys read in onActivityCreated: the job id, the job provider label and the
     * notification id that is added to every logged event when present.
     */
    private static final String KEY_JOB_ID = "jobId";
    private static final String KEY_JOB_PROVIDER = "jobProvider";
    private static final String KEY_NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Bundle keys written by onSaveInstanceState: the id of the current task and the index of the
     * question on screen.
     */
    public static final String BUNDLE_TASK = "BUNDLE_TASK";
    public static final String BUNDLE_CURRENT_QUESTION_INDEX = "BUNDLE_CURRENT_QUESTION_INDEX";
    /**
     * Tags set on the inflated audio and video player layouts when a media segment of a question
     * is rendered.
     */
    private static final String TAG_AUDIO_PLAYER = "AUDIO_PLAYER_TAG";
    private static final String TAG_VIDEO_PLAYER = "VIDEO_PLAYER_TAG";

    /**
     * Base of the task API. The task start URL is built from it, and its host decides whether
     * media streamed from a URL gets the bearer token header.
     */
    private static final String URL_ROOT = "https://api.taskapp.example/v1";

    /**
     * Pattern for fetching a new task; onActivityCreated fills %1$s with the job id taken from the
     * launching intent.
     */
    private static final String URL_TASK_NEW = "https://api.taskapp.example/v1/jobs/%1$s/getNewTask";

    /**
     * Prefixes of the private file names that SaveAnswerTask writes: a serialized Task goes to
     * TASK_<id> and an answer package to ANS_<task id>.
     */
    private static final String REQUEST_PREFIX_TASK = "TASK_";
    private static final String REQUEST_PREFIX_ANSWER = "ANS_";

    /**
     * Path of the current audio recording. It is static, so all instances share it. Each recording
     * start replaces it with a timestamped file in the public music directory, "record again"
     * clears it to an empty string, and restoring a stored upload answer sets it to the uploaded
     * file's path.
     */
    private static String audioFilePath = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/audiorecordtest.mp4";

    /**
     * Audio-upload controls inflated by QuestionRenderer for an AUDIO file-upload question.
     * recordControlButton records, stops, plays and pauses; recordAgainButton discards the take.
     */
    public ImageButton recordAgainButton = null;

    public ImageButton recordControlButton = null;
    private final static String TAG = "TaskFragment";
    private MediaRecorder recorder = null;
    /**
     * True when the next control click with no accepted recording starts the recorder; flipped
     * after each start or stop.
     */
    private boolean readyToRecord = true;
    /**
     * True once a recording within the size limits exists (or a stored upload answer was
     * restored); while true the control button plays or stops the preview instead of recording.
     */
    private boolean hasRecording = false;
    public SeekBar recordSeekBar = null;
    public TextView recordPlayTimer = null;
    public TextView recordTimerView = null;
    private MediaPlayer previewPlayer = null;
    boolean playPending = true; // true if the next click on the control button starts the preview playback
    /**
     * Recorder settings. QuestionRenderer resets them to these defaults for each AUDIO question
     * and then overrides them from the answer specification's parameters; onClick applies the
     * optional ones only when they are above zero.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4; // Data format
    private int audioEncoder = MediaRecorder.AudioEncoder.AAC; // Audio codec
    private int audioChannels = 0; // mono/stereo; zero means default (device dependent)
    private int audioBitrate = 224000; // bits per second encoded audio; zero means default (device and codec dependent)
    private int samplingRate = 44100; // samples per second; zero means default (device and codec dependent)
    private int maxDurationMs = 0; // Maximum time in ms; zero means unlimited
    private long maxFileSizeBytes = 0; // Maximum file size in bytes; zero means unlimited
    /**
     * When true, recording starts only if GlobalState reports a headset in either of its two
     * headset states.
     */
    private boolean headsetRequired = false;
    /**
     * Set just before the recorder starts and cleared on stop or pause; ElapsedTimeTicker loops on
     * this flag on its own thread.
     */
    boolean recording = false;

    /**
     * Static countdown for the whole task, so a new instance replaces the previous one. It is
     * cancelled in onPause and when the confirm dialog's positive button is pressed.
     */
    public static CountDownTimer countDownTimer;
    /**
     * Receiver that releasePlayer unregisters each time it runs; a failure to unregister is
     * swallowed there.
     */
    AudioNoisyReceiver noisyReceiver;
    /**
     * Request codes for startActivityForResult. onActivityResult also handles the literal 300,
     * which is used for the fullscreen video activity.
     */
    private static final int REQUEST_CAM_ACTIVITY = 100;
    private static final int REQUEST_CAM_ACTIVITY_VIDEO = 200;
    private static final int REQUEST_EXT_ACTIVITY = 400;
    /**
     * Id of the last question whose audio or video was rendered; the completion callbacks use it
     * as the key into videoCompleted.
     */
    public long currentQuestionId;
    /**
     * Per question id: the captured, recorded or screenshot file waiting for upload, and the
     * upload bookkeeping that FileUploadTask receives and updates. validateAnswer compares the two
     * to decide whether an upload must start or restart.
     */
    private Map<Long, Uri> localFiles = new HashMap<>();
    private Map<Long, UploadState> uploadStates = new HashMap<>();
    public TextView questionTitleView;
    public TextView totalQuestionView;
    public TextView questionNumberView;
    Typeface lightTypeface;
    public Typeface regularTypeface;
    public LinearLayout parentLayout;
    ImageButton playButton;
    ProgressBar headerProgress;
    LinearLayout loadingView;
    ScrollView scrollView;
    /**
     * Lookup structures that QuestionRenderer empties before building each question.
     */
    List<View> dynamicViews;
    HashMap<ProgressBar, View> progressViews;
    SeekBar playSeekBar;
    TextView playTimerView;
    public LinearLayout answerLayout;
    public RadioGroup radioGroup;
    public RadioButtonTextfield freetextRadio;
    /**
     * Options of the current SELECTION question in display order. Radio button positions match
     * these indices, and an index equal to size() stands for the free-text option.
     */
    public List<SelectionValue> selectableValues;
    public EditText answerEditText;
    public TextView countDownView;
    private static final String FREETEXT_SELECTION_TAG = "FREETEXT_SELECTION_TAG";
    private static final String FREETEXT_TEXT_TAG = "FREETEXT_TEXT_TAG";
    public int questionCount;
    public int currentIndex;
    public Button prevButton;
    public Button nextButton;
    public Button goButton;
    public ImageButton hintButton;
    public ProgressBar progressBar;
    public Task task = null;
    /**
     * Aligned with question indices: slot i holds question i's name once it is answered or passed,
     * or null when nesting skipped it. Prev, submission and returnToLastShownQuestion walk it by
     * index.
     */
    public ArrayList<String> answeredNames;
    /**
     * Answers keyed by question name, written by validateAnswer and read back to restore inputs
     * when a question is shown again.
     */
    public HashMap<String, AnswerDetails> answerDetails;
    /**
     * Set when the countdown finishes; after that Next and Prev call handleTimeOver instead of
     * moving.
     */
    public boolean timeOver = false;
    /**
     * Milliseconds left at the last tick. onResume restarts the countdown from it, and 0 means no
     * countdown is to be resumed.
     */
    long timeLeft = 0;
    boolean timerPaused = false;
    long jobId;
    String jobProvider = "Job Provider";
    /**
     * Question id mapped to whether its audio or video has been played to the end. A false entry
     * blocks validateAnswer for that question.
     */
    public Map<Long, Boolean> videoCompleted = new HashMap<>();
    public VideoView videoView;
    public Uri videoUri;
    int playPosition;
    boolean playing;
    boolean logResolution;
    MediaPlayer audioPlayer;
    private Uri captureUri;
    public ImageView fullscreenImage;
    boolean codeEntered = false;
    /**
     * Ids of EXTERNAL_ACTIVITY questions whose Go button was pressed; validateAnswer rejects those
     * questions until their id is here.
     */
    ArrayList<Long> externalVisited = new ArrayList<>();
    /**
     * Seek bar mapped to its slider spec for the current question; showQuestion clears it and
     * createSlider fills it.
     */
    public HashMap<SeekBar, Slider> sliderMap;
    /**
     * Turned on from the options menu and never turned off in this class; while on, every
     * successful Next saves a JPEG of the question view.
     */
    private boolean screenshotEnabled = false;
    /**
     * Evaluates a question's nesting condition against the answers given so far, to decide whether
     * Next skips it.
     */
    ExpressionEvaluator nestingChecker = new ExpressionEvaluator();
    /**
     * Set in onPause and cleared in onResume; it stops the updatePlayback polling loop and pauses
     * the audio.
     */
    boolean inBackground = false;
    /**
     * Created on the thread that constructs the fragment; background threads post UI updates
     * through it.
     */
    public Handler handler = new Handler();
    IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

    /**
     * Read from the launching intent; each logged event gets it as NOTIFICATION_ID when it is
     * non-empty.
     */
    public String notificationId;

    /* Static Helper Methods */
    public static String taskKey(long taskId) {
        // Example: taskKey(42) gives "TASK_42" and answerKey(42) gives "ANS_42".
        return REQUEST_PREFIX_TASK + Long.toString(taskId);
    }

    public static String answerKey(long taskId) {
        return REQUEST_PREFIX_ANSWER + Long.toString(taskId);
    }

    /* Logic for Task UI */
    public EditText createTextField(final String initialText, final String hint, final int lines, boolean numeric) {
        // Builds the text field used for free-text answers and for verification codes. A non-blank
        // initialText becomes the field's text and is also put on the clipboard, so the user can
        // paste it elsewhere.
        final EditText textField = new EditText(this.getActivity());
        final LayoutParams inputTextParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        inputTextParams.setMargins(10, 10, 10, 10);
        textField.setLayoutParams(inputTextParams);
        textField.setFocusable(true);
        if(initialText!=null)textField.setText(initialText);
        textField.setHint(hint);
        textField.setGravity(Gravity.LEFT | Gravity.TOP);

        // The multi-line flag is ORed onto the input class only for lines > 1. For example,
        // numeric with 3 lines gives TYPE_CLASS_NUMBER | TYPE_TEXT_FLAG_MULTI_LINE, while 1 line
        // stays single-line.
        int inputType = numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        textField.setTypeface(regularTypeface);
        if (lines > 1) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            textField.setSingleLine(false);
            textField.setLines(lines);
            textField.setMinLines(lines);
            textField.setVerticalScrollBarEnabled(true);
        } else {
            textField.setSingleLine(true);
        }
        textField.setInputType(inputType);

        // Two clipboard APIs are used: the text.ClipboardManager before Honeycomb and
        // content.ClipboardManager with ClipData from Honeycomb on.
        if(initialText!=null && initialText.trim().length()>0) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (ClipboardManager) this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(initialText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("TaskApp", initialText);
                clipboard.setPrimaryClip(clip);
            }
        }

        return textField;
    }

    @SuppressWarnings("unchecked")
    private boolean validateAnswer(boolean showWarnings) {
        // Checks the input of the question at currentIndex according to its answer type. On
        // success it stores an answer under the question's name and records the name at
        // currentIndex in answeredNames; some passing cases only record the name. With
        // showWarnings false, as used by Prev and the timer, the current input is saved silently.
        // The result tells the caller whether it may move on; on success the soft keyboard is
        // hidden.
        boolean answerValid = false;
        AnswerSpecification answerSpecification = this.task.getQuestions()
                .get(currentIndex).getAnswerSpecification();
        long questionId = this.task.getQuestions().get(currentIndex).getId();
        String questionName = this.task.getQuestions().get(currentIndex).getName();
        Boolean isRequired = this.task.getQuestions().get(currentIndex).isRequired();

        switch (answerSpecification.getType()) {
            case FREETEXT:
                /*
                 * FREETEXT
				 */

                String answerText = "";
                // Trims the text and replaces every character outside letters, digits, German
                // umlauts and ß, and @ . - _ + space with a space; "a#b" becomes "a b". Any
                // exception, for example a missing text field, leaves the empty string.
                try {
                    answerText = answerEditText
                            .getText()
                            .toString()
                            .trim()
                            .replaceAll(
                                    "[^0-9a-zA-ZüÜäÄöÖß@.\\-_+ ]",
                                    " ");
                } catch (Exception e){}

                // An empty answer to an optional question passes and is stored as "". Otherwise
                // the answer must match the format regex (when one is set and non-empty) and have
                // a length from 1 up to the specification's length.
                if (!isRequired && answerText.length() == 0) {
                    answerValid = true;
                } else {
                    answerValid = (answerSpecification.getAnswerFormatRegex() == null
                            || !(answerSpecification.getAnswerFormatRegex().length() > 0) || answerText
                            .matches(answerSpecification
                                    .getAnswerFormatRegex()))
                            && answerText.length() <= answerSpecification
                            .getLength()
                            && answerText.length() > 0;
                }

                if (answerValid) {

                    // A question whose audio or video is registered in videoCompleted but not yet
                    // played to the end is rejected even if its text is valid. The break skips
                    // storing the answer.
                    if (this.videoCompleted.containsKey(questionId)
                            && !this.videoCompleted.get(questionId)) {
                        if (showWarnings) {
                            showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_title),
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_message_playback_not_complete),
                                    false);
                        }
                        answerValid = false;
                        break;
                    }

                    AnswerDetails answer = new AnswerDetails(questionId,
                            answerText);
                    this.answerDetails.put(questionName, answer);
                    // Keeps answeredNames aligned with indices: an existing slot is overwritten,
                    // otherwise the name is appended. Appending lands at currentIndex only while
                    // the list has exactly currentIndex entries.
                    if (this.answeredNames.size() > this.currentIndex) {
                        this.answeredNames.set(this.currentIndex, questionName);
                    } else {
                        this.answeredNames.add(questionName);
                    }
                } else {
                    if (showWarnings) {
                        showMessageDialog(
                                getResources()
                                        .getString(
                                                R.string.fragment_task_sample_warning_title),
                                getResources()
                                        .getString(
                                                R.string.fragment_task_sample_warning_message_not_acceptable_freetext),
                                false);

                    }
                }

                break;
            case SELECTION:
                // Any NullPointerException while reading the selection views ends the case with
                // answerValid false and no warning.
                try {
                    /*
                     * SELECTION
                     */
                    List<SelectionValue> selectedValues = new ArrayList<>();
                    boolean freetextProvided = false;
                    boolean freetextInvalid = false;
                    String freetext = null;
                    View checkRadioButton;
                    CheckBox checkBox;

                    switch (this.task.getQuestions().get(currentIndex)
                            .getAnswerSpecification().getSuggestedStyle()) {
                        case RADIOBUTTON:
                            /*
                             * RADIOBUTTON
						     */

                            int selectedIndex = -1;
                            // A checked button in the group gives its child index, which matches
                            // the selectableValues position. The free-text radio lives outside the
                            // group, so when it is checked the index is set to
                            // selectableValues.size() to mean free text.
                            if (radioGroup
                                    .getCheckedRadioButtonId() != -1) {
                                checkRadioButton = getActivity()
                                        .findViewById(
                                                radioGroup
                                                        .getCheckedRadioButtonId());
                                selectedIndex = radioGroup
                                        .indexOfChild(checkRadioButton);
                            } else if (answerSpecification
                                    .getFreetextSpecification() != null
                                    && this.freetextRadio != null && this.freetextRadio
                                    .getRadioButton().isChecked()) {
                                selectedIndex = this.selectableValues.size();
                            }

                            if (selectedIndex != -1) {
                                // Index equal to size() with a free-text spec reads the text field
                                // found by its tag; any other index picks the matching option.
                                if (selectedIndex == this.selectableValues
                                        .size()
                                        && answerSpecification
                                        .getFreetextSpecification() != null) {
                                    EditText freetextEdit = (EditText) this.answerLayout
                                            .findViewWithTag(FREETEXT_TEXT_TAG);
                                    freetext = freetextEdit
                                            .getText().toString();
                                    freetextProvided = true;
                                } else {
                                    selectedValues.add(this.selectableValues
                                            .get(selectedIndex));
                                }
                            }
                            break;

                        case CHECKBOX:
							/*
							 * CHECKBOX
							 */
                            for (int i = 0; i < this.selectableValues.size(); i++) {
                                checkBox = (CheckBox) this.answerLayout
                                        .findViewWithTag(this.selectableValues
                                                .get(i).getId());
                                if (checkBox != null && checkBox.isChecked()) {
                                    selectedValues.add(this.selectableValues
                                            .get(i));

                                }
                            }
                            // The free-text checkbox and its text field are found by their fixed
                            // tags; a checked box counts as one more selection.
                            if (answerSpecification
                                    .getFreetextSpecification() != null) {
                                checkBox = (CheckBox) this.answerLayout
                                        .findViewWithTag(FREETEXT_SELECTION_TAG);
                                if (checkBox.isChecked()) {
                                    EditText freetextEdit = (EditText) this.answerLayout
                                            .findViewWithTag(FREETEXT_TEXT_TAG);
                                    freetext = freetextEdit
                                            .getText().toString();
                                    freetextProvided = true;
                                }
                            }

                            break;
                        case DROPDOWN:
						    /*
						     * DROPDOWN
						     */
                            AppCompatSpinner spinner = (AppCompatSpinner) this.answerLayout
                                    .findViewWithTag(this.task.getQuestions()
                                            .get(currentIndex)
                                            .getAnswerSpecification()
                                            .getSuggestedStyle());
                            selectedValues.add((SelectionValue) spinner
                                    .getSelectedItem());

                            break;
                        case RANKLIST:
						    /*
						     * RANKLIST
						     */
                            DragListView rankListView = (DragListView) this.answerLayout
                                    .findViewWithTag(this.task.getQuestions()
                                            .get(currentIndex).getName());
                            SelectionListAdapter rankListAdapter = (SelectionListAdapter) rankListView
                                    .getAdapter();
                            for (Object item : rankListAdapter.getItemList()) {
                                Pair<Long, String> pair = (Pair<Long, String>) item;
                                for (SelectionValue option : this.selectableValues) {
                                    if (option.getId() == pair.first.longValue()) {
                                        selectedValues.add(option);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    // The free text counts as one selection. Example: min 1, max 2, two boxes plus
                    // free text gives 3, which fails.
                    int count = selectedValues.size()
                            + (freetextProvided ? 1 : 0);

                    answerValid = true;
                    // With nothing selected, the answer passes only when the question is optional.
                    if (count > 0) {
                        answerValid = (count >= answerSpecification
                                .getMinSelectionCount() && count <= answerSpecification
                                .getMaxSelectionCount());
                    } else {
                        if (isRequired) {
                            answerValid = false;
                        }
                    }

                    // Free text gets the same cleaning as FREETEXT answers, then the free-text
                    // regex (if set) and a length of 1 up to the free-text length. freetextInvalid
                    // picks the free-text warning instead of the selection warning.
                    if (answerValid && freetextProvided) {
                        freetext = freetext
                                .trim()
                                .replaceAll(
                                        "[^0-9a-zA-ZüÜäÄöÖß@.\\-_+ ]",
                                        " ");

                        if (answerSpecification.getFreetextSpecification()
                                .getAnswerFormatRegex() != null
                                && answerSpecification
                                .getFreetextSpecification()
                                .getAnswerFormatRegex().length() > 0) {
                            answerValid = freetext
                                    .matches(answerSpecification
                                            .getFreetextSpecification()
                                            .getAnswerFormatRegex());
                        }
                        answerValid &= freetext.length() <= answerSpecification
                                .getFreetextSpecification().getLength()
                                && freetext.length() > 0;

                        freetextInvalid = !answerValid;
                    }
                    if (answerValid) {
                        if (this.videoCompleted.containsKey(questionId)
                                && !this.videoCompleted.get(questionId)) {
                            if (showWarnings) {

                                this.showMessageDialog(
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_warning_title),
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_warning_message_playback_not_complete),
                                        false);
                            }
                            answerValid = false;
                            break;
                        }
                        // The free-text constructor is used only when free text was given, so
                        // restoring the question can tell whether to tick the free-text option.
                        AnswerDetails answer = freetextProvided ? new AnswerDetails(
                                    questionId, selectedValues, freetext)
                                : new AnswerDetails(questionId,
                                selectedValues);
                        this.answerDetails.put(questionName, answer);
                        if (this.answeredNames.size() > this.currentIndex) {
                            this.answeredNames.set(this.currentIndex,
                                    questionName);
                        } else {
                            this.answeredNames.add(questionName);
                        }
                    } else {
                        if (showWarnings) {
                            showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_title),
                                    getResources()
                                            .getString(
                                                    freetextInvalid ? R.string.fragment_task_sample_warning_message_not_acceptable_freetext
                                                            : R.string.fragment_task_sample_selection_warning_message),
                                    false);

                        }
                    }
                    break;
                } catch (NullPointerException e){break;}
            case SLIDER:
			/*
			 * SLIDER
			 */
                List<SliderValue> sliderValues = new ArrayList<>();
                // Each stored value is the bar's progress plus the slider minimum; min -5 with
                // progress 7 stores 2. The values follow the HashMap iteration order of sliderMap,
                // not display order, and are matched by slider id.
                SliderValue sliderValue;
                boolean initiated = true;
                for (SeekBar sliderBar : this.sliderMap.keySet()) {
                    sliderValue = new SliderValue();
                    Slider slider = this.sliderMap.get(sliderBar);
                    sliderValue.setValue(sliderBar.getProgress()
                            + slider.getMinValue());
                    sliderValue.setIdentifier(slider.getId());
                    initiated = initiated && slider.isInitiated();
                    sliderValues.add(sliderValue);
                }

                // A required slider question passes only when every slider was touched or restored
                // (isInitiated); an optional one passes as is.
                answerValid = initiated
                        || !isRequired;

                if (answerValid) {

                    if (this.videoCompleted.containsKey(questionId)
                            && !this.videoCompleted.get(questionId)) {
                        if (showWarnings) {
                            this.showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_title),
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_message_playback_not_complete),
                                    false);

                        }
                        answerValid = false;
                        break;
                    }

                    AnswerDetails answer = new AnswerDetails(sliderValues,
                            questionId);
                    this.answerDetails.put(questionName, answer);
                    if (this.answeredNames.size() > this.currentIndex) {
                        this.answeredNames.set(this.currentIndex, questionName);
                    } else {
                        this.answeredNames.add(questionName);
                    }
                } else {
                    if (showWarnings) {
                        showMessageDialog(
                                getResources()
                                        .getString(
                                                R.string.fragment_task_sample_warning_title),
                                getResources()
                                        .getString(
                                                R.string.fragment_task_sample_warning_message_not_acceptable_freetext),
                                false);
                    }
                }
                break;

            case FILEUPLOAD:
		/*
		 * FILEUPLOAD
		 */
                answerValid = false;
                // Check if local file exists
                if (this.localFiles.containsKey(questionId)) {


                    // Launch or relaunch if necessary
                    UploadState state = this.uploadStates.get(questionId);
                    // first time upload of this file, launch asynctask
                    if (state == null) {
                        String token = AuthTokens.getToken();
                        if (token != null) {
                            FileUploadTask uploadTask = new FileUploadTask(this.localFiles.get(questionId), questionId, this.uploadStates);
                            FileUploadAnswer answer = new FileUploadAnswer(
                                    questionId, null);
                            state = new UploadState(
                                    questionId,
                                    uploadTask,
                                    this.localFiles.get(questionId),
                                    answer);
                            this.uploadStates.put(questionId, state);
                            uploadTask.execute(token);
                            answerValid = true;
                            answer.setState(state);
                            this.answerDetails.put(questionName, answer);
                            if (this.answeredNames.size() > this.currentIndex) {
                                this.answeredNames.set(this.currentIndex,
                                        questionName);
                            } else {
                                this.answeredNames.add(questionName);
                            }
                        } else {
                            this.showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_error_message_title),
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_error_connection_message),
                                    true);

                        }
                    } else if ( !state.getLocalFile().equals(
                            this.localFiles.get(questionId))) {
                        state.getTask().cancel(true);
                        String token = AuthTokens.getToken();
                        if (token != null) {
                            FileUploadTask uploadTask = new FileUploadTask(this.localFiles.get(questionId), questionId, this.uploadStates);
                            state.setLocalFile(this.localFiles.get(questionId));
                            state.setUploadFinished(false);
                            state.setTask(uploadTask);
                            uploadTask.execute(token);
                            answerValid = true;
                        } else {
                            this.showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_error_message_title),
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_error_connection_message),
                                    true);

                        }

                    } else if (!state.isUploadFinished()) {
                        switch (state.getTask().getStatus()) {
                            case PENDING:
                            case RUNNING:
                                answerValid = true;
                                break;
                            case FINISHED:
                                break;
                        }
                    } else {
                        answerValid = true;
                    }
                    if (!answerValid) {
                        if (showWarnings) {
                            this.showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_title),
                                    "There was a problem uploading the media file or the upload did not finish yet.",
                                    true);
                        }
                    }
                } else {
                    // No file for this question: an optional question passes with only its name
                    // recorded and no answer stored, so submission skips it.
                    if (!isRequired) {
                        answerValid = true;
                        if (this.answeredNames.size() > this.currentIndex) {
                            this.answeredNames.set(this.currentIndex,
                                    questionName);
                        } else {
                            this.answeredNames.add(questionName);
                        }
                    } else {
                        if (showWarnings) {
                            this.showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_title),
                                    "You have to capture and upload a media file before you can continue.",
                                    true);
                        }
                        answerValid = false;
                    }
                }

                break;
            case EXTERNAL_ACTIVITY:
		/*
		 * EXTERNAL ACTIVITY
		 */
                // fail if not visited
                if (!this.externalVisited.contains(questionId)) {
                    if (showWarnings) {
                        this.showMessageDialog(
                                getResources()
                                        .getString(
                                                R.string.fragment_task_sample_warning_title),
                                getResources()
                                        .getString(
                                                R.string.fragment_task_visit_external_activity_before_proceed),
                                true);
                    }
                    answerValid = false;
                    break;
                }
                AnswerDetails externalAnswer;
                boolean hasUpload = false;
                boolean skipSecondUpload = false;
                FileUploadAnswer fileUploadAnswer = null;

                String proofCode = "";
                // check verification
                if (answerSpecification.getVerification() == ExternalActivityVerification.CODE) {

                    // Newlines become spaces, then disallowed characters are removed, not
                    // replaced: "ab#c" becomes "abc". A required code must not be empty
                    // afterwards.
                    try {
                        proofCode = answerEditText.getText().toString().trim().replaceAll("[\n\r]"," ").
                                replaceAll("[^0-9a-zA-ZüÜäÄöÖß@.\\-_+ ]", "");
                    } catch (Exception e){}
                    boolean valid = true;
                    if (isRequired && proofCode.length() == 0) {
                        valid = false;
                    }
                    answerValid = valid;

                } else {
                    answerValid = true;
                }

                // check if file upload specification
                if (answerValid && answerSpecification.getFileuploadSpecification()!=null) {
                    answerValid = false;

                    if (this.localFiles.containsKey(questionId)) {
                        // Launch or relaunch if necessary
                        UploadState state = this.uploadStates.get(questionId);
                        // first time upload of this file, launch asynctask
                        if (state == null) {
                            String token = AuthTokens.getToken();
                            if (token != null) {
                                FileUploadTask uploadTask = new FileUploadTask(this.localFiles.get(questionId), questionId, this.uploadStates);
                                fileUploadAnswer = new FileUploadAnswer(questionId, null);
                                state = new UploadState(
                                        questionId,
                                        uploadTask,
                                        this.localFiles.get(questionId),
                                        fileUploadAnswer);
                                this.uploadStates.put(questionId, state);
                                uploadTask.execute(token);
                                answerValid = true;
                                fileUploadAnswer.setState(state);

                                if (this.answeredNames.size() > this.currentIndex) {
                                    this.answeredNames.set(this.currentIndex,
                                            questionName);
                                } else {
                                    this.answeredNames.add(questionName);
                                }
                                hasUpload = true;
                            } else {
                                this.showMessageDialog(
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_error_message_title),
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_error_connection_message),
                                        true);

                            }
                        } else if (!state.getLocalFile().equals(
                                this.localFiles.get(questionId))) {
                            state.getTask().cancel(true);
                            String token = AuthTokens.getToken();
                            if (token != null) {
                                FileUploadTask uploadTask = new FileUploadTask(this.localFiles.get(questionId), questionId, this.uploadStates);
                                state.setLocalFile(this.localFiles.get(questionId));
                                state.setUploadFinished(false);
                                state.setTask(uploadTask);
                                uploadTask.execute(token);
                                answerValid = true;
                            } else {
                                this.showMessageDialog(
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_error_message_title),
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_error_connection_message),
                                        true);

                            }

                        } else if (!state.isUploadFinished()) {
                            switch (state.getTask().getStatus()) {
                                case PENDING:
                                case RUNNING:
                                    answerValid = true;
                                    break;
                                case FINISHED:
                                    break;
                            }
                        } else {
                            answerValid = true;
                        }
                        if (!answerValid) {
                            if (showWarnings) {
                                this.showMessageDialog(
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_warning_title),
                                        "There was a problem uploading the media file or the upload did not finish yet.",
                                        true);
                            }
                        }
                        hasUpload = true;
                    } else {
                        if (!isRequired) {
                            answerValid = true;
                            skipSecondUpload = true;
                            if (this.answeredNames.size() > this.currentIndex) {
                                this.answeredNames.set(this.currentIndex,
                                        questionName);
                            } else {
                                this.answeredNames.add(questionName);
                            }
                        } else {
                            if (showWarnings) {
                                this.showMessageDialog(
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_warning_title),
                                        "You have to capture and upload a media file before you can continue.",
                                        true);
                            }
                            answerValid = false;
                        }

                    }
                }

                // An ExternalActivityFileUploadAnswer carrying the code and the upload state is
                // built only when an upload exists and was not skipped; otherwise a plain code
                // answer is stored.
                if (answerValid) {
                    if (hasUpload && !skipSecondUpload && this.uploadStates.get(questionId) != null) {
                        UploadState uploadState = this.uploadStates.get(questionId);
                        externalAnswer = new ExternalActivityFileUploadAnswer(proofCode,
                                questionId, uploadState);
                    } else {
                        externalAnswer = new AnswerDetails(proofCode, questionId);
                    }


                    this.answerDetails.put(questionName, externalAnswer);
                    if (this.answeredNames.size() > this.currentIndex) {
                        this.answeredNames.set(this.currentIndex, questionName);
                    } else {
                        this.answeredNames.add(questionName);
                    }
                } else {
                    if (showWarnings) {
                        showMessageDialog(
                                getResources()
                                        .getString(
                                                R.string.fragment_task_sample_warning_title),
                                getResources()
                                        .getString(
                                                R.string.fragment_task_sample_warning_message_not_acceptable_freetext),
                                true);
                    }
                }

                break;
            // Information pages always pass and store an answer holding only the question id.
            case INFO:
                answerValid = true;

                externalAnswer = new AnswerDetails(questionId);
                this.answerDetails.put(questionName, externalAnswer);
                if (this.answeredNames.size() > this.currentIndex) {
                    this.answeredNames.set(this.currentIndex, questionName);
                } else {
                    this.answeredNames.add(questionName);
                }
                break;
        }

        // Hides the soft keyboard only on success and only when the fragment is attached and some
        // view has focus.
        if (answerValid) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (activity.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }

        return answerValid;
    }

    /* Event Handling */
    public static void handleTimeOver(TaskFragment fragment) {
        // Check if required questions are already answered
        boolean successMessage = false;
        // Uses the number of stored answers as the index of the first open question. Success means
        // every question from there on is optional. Example: 5 questions and 3 answers, with
        // questions 3 and 4 optional, gives success.
        if (fragment.task != null && fragment.answerDetails != null) {
            if (fragment.task.getQuestions().size() == fragment.answerDetails.size()) {
                successMessage = true;
            } else {
                List<Question> questions = fragment.task.getQuestions();
                successMessage = true;
                for (int i = fragment.answerDetails.size(); i < questions.size(); i++) {
                    if (questions.get(i).isRequired()) {
                        successMessage = false;
                        break;
                    }
                }
            }
        }

        String message;
        // On success the dialog offers submission. Otherwise the timeout is logged and the
        // dialog's only positive action closes the task without submitting.
        if (successMessage) {
            message = fragment.getResources().getString(R.string.fragment_task_dialog_timeover_message);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("TASK_ID", Long.toString(fragment.task.getId()));
            params.put("SESSION_ID", GlobalState.sessionId);
            params.put("JOB_ID", Long.toString(GlobalState.jobId));
            if(fragment.notificationId!=null && !fragment.notificationId.isEmpty()) {
                params.put("NOTIFICATION_ID", fragment.notificationId);
            }
            AgentLogger.logEventWithParams("TASK_TIME_OVER", params);
            message = fragment.getResources().getString(R.string.fragment_task_dialog_timeover_message_failed);
        }
        fragment.showConfirmDialog(fragment.getResources().getString(R.string.fragment_task_dialog_timeover_title),
                message, successMessage);
    }

    /**
     * Shows a simple yes/no dialog to confirm job completion or cancellation
     *
     * @param title    Dialog Title
     * @param message  Dialog Message
     * @param complete Whether to submit the answers to the server (true) or not (false)
     */
    private void showConfirmDialog(String title, String message,
                                   final boolean complete) {
        // Releases the question audio first so it does not keep playing behind the dialog.
        releasePlayer(audioPlayer);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                getResources()
                        .getString(
                                complete ? R.string.fragment_task_sample_task_sumbit_answers
                                        : android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Stops any remaining player and the countdown before leaving. When
                        // complete is true, the answers are gathered and submitted first.
                        releasePlayer(null);
                        countDownTimer.cancel();
                        if (complete) {
                            Map<String, String> params = new HashMap<>();
                            params.put("TASK_ID", Long.toString(task.getId()));
                            params.put("TASK_PERFORMING_DURATION", Long.toString(AgentLogger.elapsedSince("TIME_T_VIS")));
                            params.put("SESSION_ID", GlobalState.sessionId);
                            params.put("JOB_ID", Long.toString(GlobalState.jobId));
                            if(notificationId!=null && !notificationId.isEmpty()) {
                                params.put("NOTIFICATION_ID", notificationId);
                            }
                            AgentLogger.logEventWithParams("TASK_SUBMIT", params);

                            List<Answer> answers = new ArrayList<>();

                            // Walks answeredNames in question order, skipping null slots and names
                            // without a stored answer. Upload answers are replaced by plain
                            // AnswerDetails carrying the uploaded file id from their state.
                            for (String name : answeredNames) {

                                if (name != null && TaskFragment.this.answerDetails.containsKey(name)) {
                                    Answer answer = TaskFragment.this.answerDetails.get(name);
                                    Answer content;
                                    if (answer instanceof FileUploadAnswer) {
                                        long questionId = answer.getQuestionId();
                                        content = new AnswerDetails(questionId, 0L, answer.getFileId());
                                    } else if (answer instanceof ExternalActivityFileUploadAnswer) {
                                        long questionId = answer.getQuestionId();
                                        content = new AnswerDetails(answer.getCode(), questionId, ((ExternalActivityFileUploadAnswer) answer).getState().getAnswer().getFileId());
                                    } else {
                                        content = answer;
                                    }
                                    answers.add(content);
                                }
                            }

                            AnswerPackage answerPackage = new AnswerPackage(task.getId(), answers);
                            // Device details are added when a video asked for its resolution or
                            // the task asks for device info. The resolution is written longer side
                            // first, so a 1080x1920 portrait screen gives "1920x1080".
                            if(logResolution || task.getAddDeviceInfo()) {
                                DisplayMetrics displaymetrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay()
                                        .getMetrics(displaymetrics);
                                int height = displaymetrics.heightPixels;
                                int width = displaymetrics.widthPixels;

                                if (height > width)
                                    answerPackage.setResolution(height + "x" + width);
                                else
                                    answerPackage.setResolution(width + "x" + height);
                                answerPackage.setManufacturer(Build.MANUFACTURER);
                                answerPackage.setModel(Build.MODEL);
                            }
                            // Uses the application context so the result toast can still be shown
                            // after this activity finishes.
                            new SubmitAnswerTask(getActivity().getApplicationContext(),
                                    TaskFragment.this.jobProvider).execute(answerPackage);

                        }
                        // Runs whether or not answers were submitted: it clears the current task
                        // id and finishes the activity with RESULT_OK.
                        GlobalState.currentTaskId = -1L;
                        dialog.dismiss();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.task_finished_in, R.anim.task_finished_out);
                    }

                });
        builder.setNegativeButton(
                getResources().getString(R.string.fragment_task_sample_task_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel resets the progress bar and moves the index back onto a shown
                        // question, so the user can keep answering.
                        progressBar.setProgress(currentIndex);
                        dialog.dismiss();
                        returnToLastShownQuestion();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Where Next raised the index past the last question, steps back to the last question shown (skipped questions
     * hold null in answeredNames).
     */
    private void returnToLastShownQuestion() {
        // Example: questionCount 6 after Next raised currentIndex to 6, with slot 5 null and slot
        // 4 set: the index ends at 4. The loop stops at 0 even when slot 0 is null. An index
        // already below questionCount is left unchanged.
        if (currentIndex >= questionCount) {
            currentIndex = questionCount - 1;
            while (currentIndex > 0 && answeredNames.get(currentIndex) == null) {
                currentIndex--;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The fragment is the completion listener of the question audio player. A pending entry
        // for the current question is marked complete, and the navigation buttons that playback
        // disabled are enabled again.
        if(this.videoCompleted.containsKey(this.currentQuestionId)
                && !this.videoCompleted.get(this.currentQuestionId)) {
            this.videoCompleted.put(this.currentQuestionId, true);
        }
        nextButton.setEnabled(true);
        prevButton.setEnabled(true);

        // Any other player reaching this callback is released. The question audio is kept, so it
        // can be replayed from the reply icon, and its end is logged.
        if(!mp.equals(audioPlayer)){
            releasePlayer (mp);

        } else {
            logAudioEvent(true);
            playButton.setImageResource(R.drawable.reply);
        }

    }

    /**
     * Logs audio related events with the current configuration of the audio manager
     * @param ended whether the playback has ended (true) or started (false)
     */
    private void logAudioEvent(boolean ended){
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("QUESTION_NAME", task.getQuestions().get(currentIndex).getName());
        params.put("SESSION_ID" , GlobalState.sessionId);
        params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
        params.put("JOB_ID", Long.toString(GlobalState.jobId));

        StringBuffer info = new StringBuffer();
        // Reports only the first active output found in the order Bluetooth A2DP, speakerphone,
        // wired headset, plus the music stream volume. Example:
        // "isWiredHeadsetOn;streamVolume:7/15".
        if(audioManager.isBluetoothA2dpOn()){
            info.append("isBluetoothA2dpOn");
        } else if (audioManager.isSpeakerphoneOn()){
            info.append("isSpeakerphoneOn");

        } else if(audioManager.isWiredHeadsetOn()){
            info.append("isWiredHeadsetOn");
        } else {
            info.append("noInformation");
        }
        info.append(String.format(";streamVolume:%1$d/%2$d",
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        params.put("AUDIO_INFO", info.toString());

        if(notificationId!=null && !notificationId.isEmpty()) {
            params.put("NOTIFICATION_ID", notificationId);
        }

        AgentLogger.logEventWithParams(
                ended ? "PLAY_AUDIO_END" : "PLAY_AUDIO_START", params);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so a non-null task means this is
        // a re-creation: index and answers are kept. A first start sets them to empty.
        setRetainInstance(true);
        if (this.task == null) {
            this.currentIndex = 0;
            this.answeredNames = new ArrayList<>();
            this.answerDetails = new HashMap<>();
        }
        loadingView = (LinearLayout) getActivity().findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);
        headerProgress = (ProgressBar) getActivity().findViewById(R.id.pbHeaderProgress);
        headerProgress.setVisibility(View.VISIBLE);
        setHasOptionsMenu(true);

        // A missing job id becomes 0; it is also published to GlobalState for the logging calls.
        this.jobId = getActivity().getIntent().getLongExtra(KEY_JOB_ID, 0L);
        GlobalState.jobId = this.jobId;
        this.jobProvider = getActivity().getIntent().getStringExtra(KEY_JOB_PROVIDER);
        this.notificationId = getActivity().getIntent().getStringExtra(KEY_NOTIFICATION_ID);

        lightTypeface = FontCache.getTypeface("fonts/Roboto-Light.ttf", getActivity());
        regularTypeface = FontCache.getTypeface("fonts/Roboto-Regular.ttf", getActivity());

        nextButton = (Button) getActivity().findViewById(R.id.bt_next);
        nextButton.setOnClickListener(this);
        prevButton = (Button) getActivity().findViewById(R.id.bt_prev);
        prevButton.setOnClickListener(this);
        hintButton = (ImageButton) getActivity().findViewById(R.id.hint_button);
        hintButton.setOnClickListener(this);
        hintButton.setVisibility(View.GONE);
        goButton = (Button) getActivity().findViewById(R.id.bt_go);
        goButton.setOnClickListener(this);
        goButton.setVisibility(View.GONE);
        countDownView = (TextView) getActivity().findViewById(R.id.countDown);
        scrollView = (ScrollView) getActivity().findViewById(R.id.scroll_view_task_fragment);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
        // Temporary maximum; setTask sets the maximum to the number of questions.
        progressBar.setMax(100);
        progressBar.setProgress(currentIndex);
        questionTitleView = (TextView) getActivity().findViewById(R.id.task_question_titel);
        questionTitleView.setTypeface(lightTypeface);
        questionNumberView = (TextView) getActivity().findViewById(R.id.task_question_number);
        questionNumberView.setTypeface(lightTypeface);
        totalQuestionView = (TextView) getActivity().findViewById(R.id.task_total_question_number);
        totalQuestionView.setTypeface(lightTypeface);
        parentLayout = (LinearLayout) getActivity().findViewById(R.id.parentLinearLayout);
        answerLayout = (LinearLayout) getActivity().findViewById(R.id.task_answer);
        sliderMap = new HashMap<>();

        // Without a task a new one is fetched in the background, and FetchTaskTask.onPostExecute
        // calls setTask. A retained task is re-rendered with isScreenChange true, which keeps the
        // countdown and the answers.
        if (this.task == null) {
            timeLeft = 0;
            new FetchTaskTask().execute(String.format(URL_TASK_NEW, Long.toString(this.jobId)));
        } else {
            setTask(this.task, -1, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_task, null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so the question audio
        // player then calls onCompletion. That marks the audio as completed and enables navigation
        // again.
        return false;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

        // Both limits only re-enable the navigation buttons that recording disabled. The recorder
        // and the readyToRecord toggle stay as they are, so the next control click still runs the
        // stop branch.
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                break;
        }

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Every info event is reported as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_report:
                // A random 15-byte reference Base64-encodes to 20 characters, which are
                // upper-cased. The subject joins this reference, the task id (or "N" without a
                // task), "0" and the job id.
                byte[] bytes = new byte[15];
                new Random().nextBytes(bytes);
                String referenceId = Base64.encodeToString(bytes, Base64.NO_WRAP).toUpperCase();
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "report@taskapp.example", null));
                mail.putExtra(Intent.EXTRA_SUBJECT, "Report a Task: " + referenceId + (this.task==null?"N": this.task.getId())
                        +"0" + this.jobId);
                String message = getString(R.string.your_message);
                String bottom = getString(R.string.mail_info);
                String device = ":<br>Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br>";
                String release = "SDK Version: " + Build.VERSION.SDK_INT + "</p></small>";
                mail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message + "<br><br><br><small><p>"+ bottom + device + release));
                startActivity(Intent.createChooser(
                        mail, getString(R.string.fragment_task_dialog_report)));

                return true;

            // Shows the task's instructions; this needs a loaded task.
            case R.id.action_instruction:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.fragment_task_sample_task_instructions_title));
                builder.setMessage(task.getInstructions());
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                builder.show();

                return true;
            case R.id.action_screenshot:
                AlertDialog.Builder builderS = new AlertDialog.Builder(getActivity());
                builderS.setTitle(getResources()
                        .getString(
                                R.string.fragment_task_sample_task_screenshot_title));
                builderS.setMessage(getResources()
                        .getString(
                                R.string.fragment_task_sample_task_screenshot_message));
                // Pressing the menu item turns on screenshots for every later successful Next; the
                // dialog only informs the user.
                screenshotEnabled = true;

                builderS.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                builderS.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown is cancelled but timeLeft keeps the last tick, so onResume continues from
        // that remainder; "||" marks it as paused.
        if(countDownTimer!=null) {
            countDownTimer.cancel();
        }
        if (countDownView != null && timeLeft > 0) {
            countDownView.setText("  ||  ");
        }

        inBackground = true;
        // A running recording is released without stop(). Clearing recording ends the ticker
        // thread, and readyToRecord keeps its value.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            recording = false;
        }

        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the question audio player is kept. Once it is prepared, the spinner is hidden, the
        // play button and seek bar are enabled, and the seek bar range is set to the duration in
        // milliseconds.
        if(!mp.equals(audioPlayer)){
            releasePlayer (mp);
        } else {
            View progressCtlBtn = this.parentLayout
                    .findViewById(R.id.progressOnButton);
            progressCtlBtn.setVisibility(View.GONE);
            playButton.setEnabled(true);
            playSeekBar.setEnabled(true);
            playSeekBar.setMax(mp.getDuration());
            playTimerView = (TextView) parentLayout.findViewById(R.id.textViewAudioTimer);

            // While audio plays, a touch seeks to the bar's current progress. Returning false lets
            // the SeekBar handle the touch itself as well.
            playSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        SeekBar sb = (SeekBar) v;
                        audioPlayer.seekTo(sb.getProgress());
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts from the remainder saved at the last tick; startTimer sets timeLeft back to 0
        // until the next tick.
        if (timeLeft != 0) {
            startTimer(timeLeft);
        }
        inBackground = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The answers are written in the background to the private file ANS_<task id>, and the
        // task id and question index go into the bundle. Without a task, both keys are removed.
        if (this.task != null) {
            AnswerPackage answerPackage = new AnswerPackage(this.task.getId(), this.answerDetails.values());

            new SaveAnswerTask<AnswerPackage>(getActivity().getApplicationContext()).execute(answerPackage);
            savedInstanceState.putLong(BUNDLE_TASK, this.task.getId());
            savedInstanceState.putInt(BUNDLE_CURRENT_QUESTION_INDEX,
                    this.currentIndex);
        } else {
            savedInstanceState.remove(BUNDLE_TASK);
            savedInstanceState.remove(BUNDLE_CURRENT_QUESTION_INDEX);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.controllButton:
                // With an accepted recording, the control button toggles the preview. playPending
                // tells whether this click starts or stops playback, and the icon then shows the
                // other action.
                if(hasRecording) {
                    playPreview(playPending);
                    if(playPending) {
                        recordControlButton.setImageResource(R.drawable.pause);
                    } else {
                        recordControlButton.setImageResource(R.drawable.play_button);
                    }
                    playPending = !playPending;

                } else{
                    // Recording is refused unless neither headset state is required or one of them
                    // equals 1.
                    if (headsetRequired && GlobalState.headsetState != 1
                            && GlobalState.secondHeadsetState != 1){
                        showMessageDialog(
                                getResources().getString(R.string.fragment_task_sample_headset_required_title),
                                getResources().getString(R.string.fragment_task_sample_headset_required_message),
                                false);
                        break;
                    }

                    // Start branch. The source, format and encoder setters run before prepare, in
                    // the order MediaRecorder requires. Optional limits are applied only when
                    // positive, so 0 leaves the device default or no limit.
                    if (readyToRecord) {
                        recorder = new MediaRecorder();
                        recorder.setOnInfoListener(this);
                        recorder.setAudioSource(audioSource);
                        recorder.setOutputFormat(outputFormat);
                        recorder.setAudioEncoder(audioEncoder);
                        if (audioChannels > 0)
                            recorder.setAudioChannels(audioChannels);
                        if (audioBitrate > 0)
                            recorder.setAudioEncodingBitRate(audioBitrate);
                        if (samplingRate > 0)
                            recorder.setAudioSamplingRate(samplingRate);
                        if (maxDurationMs > 0)
                            recorder.setMaxDuration(maxDurationMs);
                        if (maxFileSizeBytes > 0)
                            recorder.setMaxFileSize(maxFileSizeBytes);
                        File storageDir = new File(
                                Environment
                                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                                "TaskAppAnswers");
                        // If the directory cannot be created, or prepare fails, the break leaves
                        // the switch before readyToRecord is flipped, so the next click tries to
                        // start again.
                        if (!storageDir.exists() && !storageDir.mkdirs()) {
                            Log.d(TAG, "failed to create directory");
                            recorder.release();
                            recorder = null;
                            break;
                        } else {
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                                    .format(new Date());
                            // The extension follows the output format, giving SND_<timestamp>.3gp,
                            // .mp4 or .aac. Another format keeps the previous path.
                            if (this.outputFormat == MediaRecorder.OutputFormat.THREE_GPP) {
                                audioFilePath = storageDir.getPath() + File.separator
                                        + "SND_" + timeStamp + ".3gp";
                            } else if (this.outputFormat == MediaRecorder.OutputFormat.MPEG_4) {
                                audioFilePath = storageDir.getPath() + File.separator
                                        + "SND_" + timeStamp + ".mp4";
                            } else if (this.outputFormat == MediaRecorder.OutputFormat.AAC_ADTS) {
                                audioFilePath = storageDir.getPath() + File.separator
                                        + "SND_" + timeStamp + ".aac";
                            }

                            recorder.setOutputFile(audioFilePath);

                            try {
                                recorder.prepare();
                            } catch (IOException e) {
                                Log.e(TAG, "prepare() failed");
                                recorder.release();
                                recorder = null;
                                break;
                            }
                            // recording is set before start() so the ticker thread's loop sees it
                            // as running from its first check.
                            this.recording = true;
                            ElapsedTimeTicker ticker = new ElapsedTimeTicker(this);
                            new Thread(ticker).start();
                            recorder.start();
                        }
                    } else {
                        // Stop branch: ends the ticker, stops and releases the recorder if one
                        // exists.
                        recording = false;
                        if (recorder != null) {
                            recorder.stop();
                            recorder.release();
                        }
                        recorder = null;
                    }

                    // readyToRecord still holds the value from before this click, so true here
                    // means a recording has just started. The timer is shown and navigation is
                    // locked until it stops.
                    if (readyToRecord) {
                        recordControlButton.setImageResource(R.drawable.plain_rec);
                        recordTimerView.setVisibility(View.VISIBLE);

                        hasRecording = false;
                        nextButton.setEnabled(false);
                        prevButton.setEnabled(false);
                    } else {
                        // After stopping, the file is kept only if its size lies within the
                        // specification's min and max. Then it is registered in localFiles for
                        // upload on Next; otherwise it is deleted and the user is asked to record
                        // again.
                        if (!audioFilePath.isEmpty()) {
                            File file = new File(audioFilePath);
                            if (file.exists()) {
                                final Uri uri = Uri.fromFile(file);

                                if (file.length() >= this.task.getQuestions()
                                        .get(currentIndex)
                                        .getAnswerSpecification()
                                        .getMinFileSize()
                                        && file.length() <= this.task
                                        .getQuestions().get(currentIndex)
                                        .getAnswerSpecification().getMaxFileSize()) {
                                    long questionId = task.getQuestions().get(currentIndex).getId();
                                    this.localFiles.put(questionId, uri);
                                    recordControlButton.setImageResource(R.drawable.play_button);
                                    recordTimerView.setVisibility(View.INVISIBLE);
                                    recordAgainButton.setVisibility(View.VISIBLE);
                                    hasRecording = true;
                                } else {
                                    file.delete();
                                    this.showMessageDialog(
                                            getResources()
                                                    .getString(
                                                            R.string.fragment_task_sample_error_message_title),
                                            "The recorded file had a wrong size and was deleted. Please try again.",
                                            false);
                                }
                            } else {
                                this.showMessageDialog(
                                        getResources()
                                                .getString(
                                                        R.string.fragment_task_sample_error_message_title),
                                        "No file was created. Please try again.",
                                        false);
                            }

                        }
                        nextButton.setEnabled(true);
                        prevButton.setEnabled(true);
                    }

                    // Alternates the control between starting and stopping a recording.
                    readyToRecord = !readyToRecord;
                }
                break;

            case R.id.recordAgainButton:
                // A running preview (playPending false) is stopped first. Then the file is
                // deleted, the path cleared and the question's local file dropped, so
                // validateAnswer sees no file until a new recording is accepted.
                if(!this.playPending) {
                    playPreview(this.playPending);
                    this.playPending = !this.playPending;
                }
                new File(audioFilePath).delete();
                audioFilePath = "";
                this.localFiles.remove(this.task.getQuestions().get(currentIndex).getId());
                this.readyToRecord = true;
                this.hasRecording = false;
                recordControlButton.setImageResource(R.drawable.record_button);
                recordAgainButton.setVisibility(View.INVISIBLE);
                recordSeekBar.setVisibility(View.INVISIBLE);
                recordPlayTimer.setVisibility(View.INVISIBLE);
                break;

            case R.id.bt_next:

                // Next only moves on when the current answer validates; validateAnswer shows its
                // own warnings otherwise.
                if (this.validateAnswer(true)) {
                    // Draws the scroll view's content into an ARGB bitmap as large as its child
                    // and saves it as a JPEG at quality 90. The path is Pictures/<screenshot
                    // folder>/Job_<job>-Task_<task>/<question>_<timestamp>.jpg, and write failures
                    // are ignored.
                    if (this.screenshotEnabled) {

                        Log.d(TAG, "ExternalStorage Writeable:"
                                + Boolean.valueOf(Environment.MEDIA_MOUNTED
                                .equals(Environment.getExternalStorageState())));
                        String savePath = Environment
                                .getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES)
                                .getAbsolutePath()
                                + File.separator
                                + "TaskApp-Screenshots" + File.separator
                                + "Job_" + this.jobId +"-Task_" + this.task.getId()
                                + File.separator;

                        ScrollView sView = (ScrollView) getActivity()
                                .findViewById(R.id.scroll_view_task_fragment);

                        sView.setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(
                                sView.getChildAt(0).getWidth(), sView
                                        .getChildAt(0).getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        sView.layout(0, 0, sView.getLayoutParams().width,
                                sView.getLayoutParams().height);

                        sView.draw(canvas);

                        File dir = new File(savePath);

                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        Question question = task.getQuestions().get(currentIndex);

                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                                .format(new Date());
                        File outFile = new File(savePath, question.getName() + "_" + timeStamp + ".jpg");

                        Log.d(TAG, outFile.getAbsolutePath());

                        try (OutputStream out = new FileOutputStream(outFile)) {

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();

                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                        }
                    }


                    releasePlayer(audioPlayer);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("QUESTION_NAME", task.getQuestions().get(currentIndex).getName());
                    params.put("QUESTION_VISIT_DURATION",
                            Long.toString(AgentLogger
                                    .elapsedSince("TIME_Q_VIS")));
                    params.put("SESSION_ID", GlobalState.sessionId);
                    params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
                    params.put("JOB_ID", Long.toString(GlobalState.jobId));
                    if(notificationId!=null && !notificationId.isEmpty()) {
                        params.put("NOTIFICATION_ID", notificationId);
                    }
                    AgentLogger.logEventWithParams("QUESTION_NEXT", params);

                    // After time ran out, Next shows the time-over dialog instead of advancing;
                    // the answer just validated is already stored.
                    if(timeOver) {
                        handleTimeOver(this);
                        break;
                    }
                    currentIndex++;

                    // Skips every following question whose nesting condition is false for the
                    // answers so far, writing null into its answeredNames slot. Example: at index
                    // 2, with question 3 excluded and question 4 included, slot 3 becomes null and
                    // index 4 is shown.
                    while (currentIndex < this.questionCount &&
                            this.task.getQuestions().get(currentIndex).getNestingCondition()!=null &&
                            !nestingChecker.evaluate(this.task.getQuestions().get(currentIndex).getNestingCondition(),
                            this.answerDetails)) {
                        if(this.answeredNames.size()>this.currentIndex){
                            this.answeredNames.set(this.currentIndex, null);
                        } else {
                            this.answeredNames.add(null);
                        }
                        currentIndex++;
                    }

                    // Past the last question, all uploads are checked before the submit dialog is
                    // offered.
                    if (currentIndex >= this.questionCount) {
                        progressBar.setProgress(currentIndex);

                        List<UploadState> runningUploads = new ArrayList<>();
                        long sumProgress = 0;
                        long sumTotal = 0;
                        boolean uploadFailed = false;
                        // Running uploads are summed only when every local file has an upload
                        // state. When the counts differ the loop is skipped, no upload is counted
                        // as running or failed, and the confirm dialog is shown.
                        if(this.localFiles.size()== this.uploadStates.size()) {

                            for (AnswerDetails ans : this.answerDetails.values()) {
                                if (ans instanceof FileUploadAnswer) {
                                    UploadState state = ((FileUploadAnswer) ans).getState();
                                    // A running, unfinished upload adds its byte counts to the
                                    // progress sums. An unfinished one that is no longer running
                                    // marks the whole submission as failed.
                                    if (!state.isUploadFinished() && state.getTask().getStatus() == AsyncTask.Status.RUNNING) {

                                        runningUploads.add(state);
                                        sumTotal += state.getTask().totalBytes;
                                        sumProgress += state.getTask().progress;
                                    } else if (!state.isUploadFinished()) {
                                        uploadFailed = true;
                                    }
                                } else if (ans instanceof ExternalActivityFileUploadAnswer) {
                                    UploadState state = ((ExternalActivityFileUploadAnswer) ans).getState();
                                    if (!state.isUploadFinished() && state.getTask().getStatus() == AsyncTask.Status.RUNNING) {

                                        runningUploads.add(state);
                                        sumTotal += state.getTask().totalBytes;
                                        sumProgress += state.getTask().progress;
                                    } else if (!state.isUploadFinished()) {
                                        uploadFailed = true;
                                    }
                                }
                            }
                        }
                        if (uploadFailed) {
                            // a finished upload that stored no file failed: its question has to be answered again
                            returnToLastShownQuestion();
                            this.showMessageDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_warning_title),
                                    "There was a problem uploading the media file or the upload did not finish yet.",
                                    true);
                        } else if (runningUploads.size() == 0) {
                            this.showConfirmDialog(
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_dialog_thanks),
                                    getResources()
                                            .getString(
                                                    R.string.fragment_task_sample_dialog_thanks_message),
                                    true);
                        } else {
                            returnToLastShownQuestion();
                            // sumTotal 0 is replaced by 100 so the division cannot fail. Example:
                            // 300 of 1200 bytes shows "25%".
                            if(sumTotal==0){
                                sumTotal=100;
                            }
                            this.showMessageDialog(
                                    "Waiting for " + runningUploads.size() +" File Upload(s)",
                                            "There are running file uploads that have to be completed before you can submit your answers. " +
                                            "Current progress: " + (sumProgress*100)/sumTotal + "%",
                                    false);
                        }
                    } else {
                        // Shows the next question with any stored answer for it restored.
                        this.showQuestion(currentIndex,
                                this.answerDetails.get(this.task.getQuestions().get(currentIndex).getName()));
                    }
                }
                break;
            case R.id.bt_prev:
                // Prev stores whatever the current input holds without warnings and ignores the
                // result, so partial answers survive going back.
                releasePlayer(audioPlayer);
                validateAnswer(false);
                Map<String, String> params = new HashMap<String, String>();
                params.put("QUESTION_NAME", task.getQuestions().get(currentIndex).getName());
                params.put("QUESTION_VISIT_DURATION",
                        Long.toString(AgentLogger
                                .elapsedSince("TIME_Q_VIS")));
                params.put("SESSION_ID", GlobalState.sessionId);
                params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
                params.put("JOB_ID", Long.toString(GlobalState.jobId));
                if(notificationId!=null && !notificationId.isEmpty()) {
                    params.put("NOTIFICATION_ID", notificationId);
                }
                AgentLogger.logEventWithParams("QUESTION_PRV", params);

                if(timeOver) {
                    handleTimeOver(this);
                    break;
                }
                currentIndex--;
                // At the first question the index is clamped to 0 and nothing is re-rendered.
                // Otherwise slots skipped by nesting (null) are passed over, stopping at index 0.
                if (currentIndex < 0) {
                    currentIndex = 0;
                    break;
                } else {
                    while(currentIndex > 0 && this.answeredNames.get(currentIndex)==null){
                        currentIndex--;
                    }
                }
                this.showQuestion(currentIndex,
                        this.answeredNames.get(currentIndex) == null ? null
                                : this.answerDetails.get(this.answeredNames.get(currentIndex)));
                break;

            case R.id.uploadCameraBtn:
                params = new HashMap<>();
                params.put("QUESTION_NAME", task.getQuestions().get(currentIndex).getName());
                params.put("QUESTION_VISIT_DURATION",
                        Long.toString(AgentLogger
                                .elapsedSince("TIME_Q_VIS")));
                params.put("SESSION_ID", GlobalState.sessionId);
                params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
                params.put("JOB_ID", Long.toString(GlobalState.jobId));
                if(notificationId!=null && !notificationId.isEmpty()) {
                    params.put("NOTIFICATION_ID", notificationId);
                }
                AgentLogger.logEventWithParams("QUESTION_CAM_ACT_START", params);

                Question currentQuestion = task.getQuestions().get(currentIndex);
                if(currentQuestion!=null) {
                    // Starts the system camera for IMAGE or VIDEO, writing to a fresh media URI
                    // that onActivityResult reads back. If no URI can be made, an error dialog is
                    // shown instead.
                    switch(currentQuestion.getAnswerSpecification().getKind()){
                        case IMAGE:
                            Intent intent;
                            intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);

                            captureUri = MediaFileUtils
                                    .createMediaFileUri(1);
                            if (captureUri == null) {
                                showMessageDialog(getResources().getString(R.string.fragment_task_sample_error_message_title),
                                        "The media file cannot be saved.", true);
                                break;
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                            AgentLogger.startTimer("TIME_CAM_ACTIVITY");
                            startActivityForResult(intent, REQUEST_CAM_ACTIVITY);
                            break;
                        case VIDEO:
                            intent = new Intent(
                                    MediaStore.ACTION_VIDEO_CAPTURE);
                            captureUri = MediaFileUtils
                                    .createMediaFileUri(2);
                            if (captureUri == null) {
                                showMessageDialog(getResources().getString(R.string.fragment_task_sample_error_message_title),
                                        "The media file cannot be saved.", true);
                                break;
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

                            // Recognized video parameters: quality "0" gives low quality and
                            // anything else high; a positive durationlimit is passed as
                            // EXTRA_DURATION_LIMIT. The size limit is always the specification's
                            // maximum file size.
                            List<ActivityParameter> parameters = currentQuestion.getAnswerSpecification().getParameters();
                            int quality = 1;
                            int durationLimit = 0;
                            if(parameters!=null) {
                                for (ActivityParameter parameter:parameters) {
                                    if(parameter.getName().equalsIgnoreCase("quality")) {
                                        quality = "0".equals(parameter.getValue()) ? 0 : 1;
                                    } else if(parameter.getName().equalsIgnoreCase("durationlimit")) {
                                        int value = Integer.valueOf(parameter.getValue());
                                        if(value>0) {
                                            durationLimit = value;
                                        }
                                    }
                                }
                            }
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
                            if(durationLimit>0) {
                                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
                            }

                            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
                                    currentQuestion.getAnswerSpecification().getMaxFileSize());
                            AgentLogger.startTimer("TIME_CAM_ACTIVITY");
                            startActivityForResult(intent, REQUEST_CAM_ACTIVITY_VIDEO);
                            break;
                    }
                }
                break;
            case R.id.bt_go:
		/*
		 * External Activity go Button
		 */
                params = new HashMap<>();
                params.put("QUESTION_NAME", task.getQuestions().get(currentIndex).getName());
                params.put("QUESTION_VISIT_DURATION",
                        Long.toString(AgentLogger.elapsedSince("TIME_Q_VIS")));
                params.put("SESSION_ID", GlobalState.sessionId);
                params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
                params.put("JOB_ID", Long.toString(GlobalState.jobId));
                if(notificationId!=null && !notificationId.isEmpty()) {
                    params.put("NOTIFICATION_ID", notificationId);
                }
                AgentLogger.logEventWithParams("QUESTION_EXT_ACT_START", params);

                Question extQuestion = task.getQuestions().get(currentIndex);
                if(extQuestion!=null) {
                    List<ActivityParameter> extParameters;
                    // Copies only the URL, USER_AGENT, USER_ID_PARAMETER and TASK parameters into
                    // the web activity's intent; any other parameter name is ignored.
                    Intent extIntent = new Intent(getActivity(), WebViewActivity.class);
                    extParameters = extQuestion.getAnswerSpecification().getParameters();

                    for(ActivityParameter parameter:extParameters) {
                        if(parameter.getName().equalsIgnoreCase("URL")) {
                            extIntent.putExtra("URL", parameter.getValue());
                        } else if(parameter.getName().equalsIgnoreCase("USER_AGENT")) {
                            extIntent.putExtra("USER_AGENT", parameter.getValue());
                        } else if(parameter.getName().equalsIgnoreCase("USER_ID_PARAMETER")) {
                            extIntent.putExtra("USER_ID_PARAMETER", parameter.getValue());
                        } else if(parameter.getName().equalsIgnoreCase("TASK")) {
                            extIntent.putExtra("TASK", parameter.getValue());
                        }
                    }

                    // When the activity must deliver an image, the web activity receives a
                    // screenshot target path. The same file is kept in captureUri for
                    // onActivityResult.
                    if(extQuestion.getAnswerSpecification().getFileuploadSpecification()!=null
                            && extQuestion.getAnswerSpecification().getFileuploadSpecification()
                            .getMimeType().startsWith("image/")){
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                                .format(new Date());
                        String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                .getAbsolutePath() + File.separator + "TaskApp-Screenshots";
                        String filePath = directoryPath + File.separator + "WebView_"
                                + task.getQuestions().get(currentIndex).getName() + "_" + timeStamp + ".jpg";

                        extIntent.putExtra("TAKE_SREENSHOT", filePath);
                        captureUri = Uri.fromFile(new File(filePath));
                    }

                    AgentLogger.startTimer("TIME_EXTERNAL_ACTIVITY");
                    // Marks the question visited before launching, which is what validateAnswer
                    // checks for EXTERNAL_ACTIVITY.
                    externalVisited.add(extQuestion.getId());
                    startActivityForResult(extIntent, REQUEST_EXT_ACTIVITY);

                }

                break;
            case R.id.hint_button:
                Question hintsQuestion = task.getQuestions().get(currentIndex);
                if(hintsQuestion!=null){
                    // Shows the current question's hint, which QuestionRenderer only offers when
                    // the hint is non-empty.
                    this.showMessageDialog("Hint", hintsQuestion.getHint(), false);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_EXT_ACTIVITY){
            // Only a RESULT_OK return logs the visit and looks for the screenshot; the question
            // stays visited either way.
            if(resultCode==Activity.RESULT_OK) {
                Map<String, String> params = new HashMap<>();
                params.put("QUESTION_NAME", task.getQuestions().get(currentIndex).getName());
                params.put("QUESTION_EXTERNAL_ACTIVITY_DURATION",
                        Long.toString(AgentLogger.elapsedSince("TIME_EXTERNAL_ACTIVITY")));
                params.put("SESSION_ID", GlobalState.sessionId);
                params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
                params.put("JOB_ID", Long.toString(GlobalState.jobId));
                if(notificationId!=null && !notificationId.isEmpty()) {
                    params.put("NOTIFICATION_ID", notificationId);
                }
                AgentLogger.logEventWithParams("QUESTION_EXT_ACT_END", params);

                // Check if screenshot was taken
                if(task.getQuestions().get(currentIndex).getAnswerSpecification().getFileuploadSpecification() != null
                        && task.getQuestions().get(currentIndex).getAnswerSpecification().getFileuploadSpecification()
                        .getMimeType().startsWith("image/")) {
                    final File file = new File(captureUri.getPath());
                    if(file.exists()) {
                        // A screenshot within the file-upload size limits becomes the question's
                        // local file. Its old upload state is removed so validateAnswer starts a
                        // fresh upload for the new file; an out-of-range file is deleted.
                        if(file.length()>=task.getQuestions().get(currentIndex).getAnswerSpecification()
                                    .getFileuploadSpecification().getMinFileSize()
                                && file.length()<=task.getQuestions().get(currentIndex).getAnswerSpecification()
                                    .getFileuploadSpecification().getMaxFileSize()) {
                            final long questionId = task.getQuestions().get(currentIndex).getId();
                            this.localFiles.put(questionId, captureUri);
                            if (this.uploadStates.get(questionId) != null) {
                                this.uploadStates.remove(questionId);
                            }
                        } else {
                            file.delete();
                            this.showMessageDialog(
                                    getResources().getString(R.string.fragment_task_sample_error_message_title),
                                    "Captured File is too large. It was deleted.",
                                    true);
                        }
                    }
                }
            }

        } else if(requestCode == REQUEST_CAM_ACTIVITY ||
                requestCode == REQUEST_CAM_ACTIVITY_VIDEO) {

            // Camera results are logged whether or not the capture succeeded.
            long questionId = task.getQuestions().get(currentIndex).getId();

            Map<String, String> params = new HashMap<>();
            params.put("QUESTION_NAME", task.getQuestions().get(currentIndex).getName());
            params.put("QUESTION_CAM_ACTIVITY_DURATION",
                    Long.toString(AgentLogger.elapsedSince("TIME_CAM_ACTIVITY")));
            params.put("SESSION_ID", GlobalState.sessionId);
            params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
            params.put("JOB_ID", Long.toString(GlobalState.jobId));
            if(notificationId!=null && !notificationId.isEmpty()) {
                params.put("NOTIFICATION_ID", notificationId);
            }
            AgentLogger.logEventWithParams("QUESTION_CAM_ACT_END", params);

            if (resultCode == Activity.RESULT_OK) {
                final File file = new File(captureUri.getPath());

                // A missing file has length 0 and so fails any positive minimum. An accepted file
                // replaces the question's local file, and validateAnswer later notices the change
                // and restarts the upload.
                if (file.length() >= this.task.getQuestions().get(currentIndex)
                        .getAnswerSpecification().getMinFileSize()
                        && file.length() <= this.task
                        .getQuestions().get(currentIndex)
                        .getAnswerSpecification().getMaxFileSize()) {
                    this.localFiles.put(questionId, captureUri);
                } else {
                    file.delete();
                    this.showMessageDialog(
                            getResources().getString(R.string.fragment_task_sample_error_message_title),
                            "Captured File is too large. It was deleted.",
                            true);
                }
            }
        } else if(requestCode == 300 && resultCode == Activity.RESULT_OK){
            // Result of the fullscreen video activity: a reported full playback marks the current
            // question's video as completed.
            if(data.getExtras().getBoolean("videoCompleted") && this.videoCompleted.containsKey(this.currentQuestionId)
                    && !this.videoCompleted.get(this.currentQuestionId)) {
                this.videoCompleted.put(this.currentQuestionId, true);
            }
        }

    }

    /*
     * Helpers for Audio UI
     */
    public void updatePlayback() {

        // Polls the question audio once a second while it plays, updating the seek bar and an
        // mm:ss label, and schedules itself again only while playing. Example: position 75500 ms
        // shows "01:15". In the background it pauses the audio and resets the icon instead.
        if(!inBackground && audioPlayer != null) {

            playing = audioPlayer.isPlaying();
            playPosition = audioPlayer.getCurrentPosition();
            playSeekBar.setProgress(playPosition);
            playTimerView.setText(String.format("%1$02d:%2$02d", playPosition/60000, (playPosition/1000)%60));
            if (playing) {
                Runnable playbackUpdate = new Runnable() {
                    @Override
                    public void run() {
                        updatePlayback();
                    }
                };

                handler.postDelayed(playbackUpdate, 1000);
            }

        } else {
            if(audioPlayer!=null && audioPlayer.isPlaying()){
                audioPlayer.pause();
            }
            playButton.setImageResource(R.drawable.play_button);
        }
    }

    private void playPreview(boolean play) {

        // Each preview start creates a new player on audioFilePath and prepares it synchronously.
        // Its completion listener resets the control icon and playPending; a stop releases and
        // drops the player.
        if(play) {
            // play recording
            previewPlayer = new MediaPlayer();
            try {
                previewPlayer.setDataSource(audioFilePath);
                previewPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                previewPlayer.prepare();
                previewPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
            }
        } else {
            // release preview player
            if(previewPlayer!=null){
                previewPlayer.release();
            }
            previewPlayer = null;
        }
    }


    /**
     * Starts a timer for the remaining job duration
     *
     * @param timeRemaining Remaining time in ms
     */
    private void startTimer(long timeRemaining) {
        // Resets the time-over state; timeLeft stays 0 until the first tick, so a pause before
        // that tick does not resume the countdown.
        timeOver = false;
        timeLeft = 0;
        timerPaused = false;
        countDownTimer = new CountDownTimer(timeRemaining, 1000) {

            final String longFormat = "%03d:%02d";
            final String shortFormat = "%02d:%02d";
            int seconds;
            int minutes;

            @Override
            public void onFinish() {
                // Saves the current input silently before deciding what the time-over dialog may
                // offer.
                timeLeft = 0;
                countDownView.setText("00:00");
                timeOver = true;
                validateAnswer(false);
                handleTimeOver(TaskFragment.this);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                timeLeft = millisUntilFinished;
                // Splits the remainder into minutes and seconds and uses three minute digits above
                // 99. Example: 6,125,000 ms is 6125 s, which is 102 min 5 s, shown as "102:05";
                // 90,000 ms shows "01:30".
                seconds = (int) (millisUntilFinished / 1000);
                minutes = seconds / 60;
                seconds = seconds - (minutes * 60);
                if (minutes > 99) {
                    countDownView.setText(String.format(longFormat, minutes,
                            seconds));
                } else {
                    countDownView.setText(String.format(shortFormat, minutes,
                            seconds));
                }
                // The text turns red when the display reaches 00:59.
                if (minutes == 0 && seconds == 59) {
                    countDownView.setTextColor(Color.RED);
                }

            }
        }.start();
    }

    /* Transition */
    public void setTask(Task task, int errorCode, boolean isScreenChange) {
        // Receives the fetched task (null on failure) or the retained one, and hides the loading
        // indicators either way.
        this.task = task;

        if(this.headerProgress!=null) {
            this.headerProgress.setVisibility(View.GONE);
        }

        if(this.loadingView!=null) {
            this.loadingView.setVisibility(View.GONE);
        }

        // Without a task the user can only acknowledge and leave with RESULT_CANCELED. A 403
        // status shows the server-specific message, any other failure a generic one.
        if (this.task == null) {
            GlobalState.currentTaskId = -1L;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.fragment_task_dialog_error_task_null_title)
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(Activity.RESULT_CANCELED);
                            getActivity().finish();
                        }
                    });
            if(errorCode==403) {
                builder.setMessage(Html.fromHtml(ResponseException.getErrorMessage(getActivity(), errorCode)));
            } else {
                builder.setMessage(R.string.fragment_task_dialog_error_task_null_message);
            }
            builder.show();
        } else {
            GlobalState.currentTaskId = this.task.getId();
            this.questionCount = task.getQuestions().size();
            progressBar.setMax(this.questionCount);

            // Only a newly fetched task clears the visited list, starts the task timer and the
            // countdown, and starts with empty answers. A retained task keeps all of these.
            if (!isScreenChange) {
                externalVisited.clear();
                AgentLogger.startTimer("TIME_T_VIS");
                Map<String, String> params = new HashMap<>();
                params.put("TASK_ID", task==null?"null":Long.toString(task.getId()));
                params.put("SESSION_ID", GlobalState.sessionId);
                params.put("JOB_ID", Long.toString(GlobalState.jobId));
                if(notificationId!=null && !notificationId.isEmpty()) {
                    params.put("NOTIFICATION_ID", notificationId);
                }
                AgentLogger.logEventWithParams("TASK_LOADED", params);
                // When the timer is hidden the countdown gets twice the task duration: 300 s runs
                // 300,000 ms when shown and 600,000 ms when hidden.
                int timeFactor = 1;
                if (task.getSettings().isShowTimer()) {
                    countDownView.setVisibility(View.VISIBLE);
                } else {
                    countDownView.setVisibility(View.GONE);
                    timeFactor = 2;
                }

                startTimer(task == null ? 0 : timeFactor * (task.getDurationInSeconds() * 1000));
                this.answeredNames = new ArrayList<>();
                this.answerDetails = new HashMap<>();
            }


            // Moves an index past the end back onto a shown question. The question is rendered
            // here only when preloadMedia returns false; otherwise this call does not render it.
            returnToLastShownQuestion();
            if(!MediaCache.preloadMedia(getActivity(), task, this)){

                this.showQuestion(currentIndex, this.answeredNames
                        .size() > currentIndex ? this.answerDetails.get(this.answeredNames
                        .get(currentIndex)) : null);
            }
        }
    }


    public void showQuestion(int index, AnswerDetails details) {
        goButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        // Prev is hidden on the first question.
        prevButton.setVisibility( index==0 ? View.INVISIBLE : View.VISIBLE);

        // The slider map is emptied before the renderer adds the new question's sliders, so
        // validateAnswer only sees the current ones.
        if(this.sliderMap==null) {
            this.sliderMap = new HashMap<>();
        } else {
            this.sliderMap.clear();
        }
        // runOnUiThread runs the renderer at once when called on the UI thread, otherwise it is
        // posted to it.
        this.getActivity().runOnUiThread(new QuestionRenderer(index, details, this));
    }

    /**
     * Display a message dialog
     *
     * @param title          Dialog title
     * @param message        Dialog message
     * @param stopMediaPlay  Whether to stop playback or not
     */
    public void showMessageDialog(String title, String message, boolean stopMediaPlay) {
        if(stopMediaPlay) {
            releasePlayer(audioPlayer);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is parsed as HTML. The dialog cannot be dismissed by back or an outside tap,
        // only by OK.
        builder.setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    public void releasePlayer(MediaPlayer mp) {
        // With null, the fragment's question audio player is released; otherwise the given player.
        // Stop runs only while playing, and the noisy receiver is unregistered.
        try {
            if (mp == null) {
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying())
                        audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer.setOnCompletionListener(null);
                    audioPlayer.setOnPreparedListener(null);
                }
            } else {
                if (mp.isPlaying())
                    mp.stop();
                mp.release();
                mp.setOnCompletionListener(null);
                mp.setOnPreparedListener(null);
            }
            getActivity().unregisterReceiver(noisyReceiver);
        } catch (Exception e){
            // Unregistering the receiver may fail if it is not registered
        } finally {
            // The audioPlayer field is cleared in every case, even when a different player was
            // passed in or releasing failed.
            audioPlayer = null;
        }
    }

    /**
     * Builds the view of a single slider and registers its seek bar
     *
     * @param slider Slider specification
     * @return the inflated slider layout
     */
    LinearLayout createSlider(Slider slider) {
        int defaultValue = slider.getDefaultValue();
        // The seek bar runs from 0 to max minus min, and the default value is an offset from min.
        // Example: min 1, max 7, default 3 gives range 6, and the label shows 4.
        int range = slider.getMaxValue() - slider.getMinValue();
        LinearLayout sliderLayout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.slider, null);
        TextView leftTitle = (TextView) sliderLayout.findViewById(R.id.leftTitle);
        TextView rightTitle = (TextView) sliderLayout.findViewById(R.id.rightTitle);
        TextView middleTitle = (TextView) sliderLayout.findViewById(R.id.middleTitle);
        TextView sliderTitle = (TextView) sliderLayout.findViewById(R.id.sliderTitle);
        sliderTitle.setText(slider.getTitle());
        leftTitle.setText(slider.getLeftContent());
        rightTitle.setText(slider.getRightContent());
        if (slider.isInitiated()) {
            middleTitle.setText(String.valueOf(slider.getMinValue() + defaultValue));
        } else {
            middleTitle.setText("");
        }
        middleTitle.setTypeface(lightTypeface);
        leftTitle.setTypeface(regularTypeface);
        rightTitle.setTypeface(regularTypeface);
        sliderTitle.setTypeface(lightTypeface);
        if (slider.isShowValue()) {
            middleTitle.setVisibility(View.VISIBLE);
        } else {
            middleTitle.setVisibility(View.GONE);
        }
        SeekBar seekBar = (SeekBar) sliderLayout.findViewById(R.id.seekBar);
        seekBar.setMax(range);
        seekBar.setProgress(defaultValue);
        seekBar.setFocusable(true);
        // The active thumb marks a slider already set; SliderChangeListener switches to it on
        // first touch.
        seekBar.setThumb(getResources().getDrawable(slider.isInitiated()
                ? R.drawable.seek_bar_thumb_active : R.drawable.seekbar_thumb));
        seekBar.setOnSeekBarChangeListener(new SliderChangeListener(middleTitle, slider.getMinValue()));
        sliderMap.put(seekBar, slider);
        return sliderLayout;
    }

    /**
     * Builds the media part and the answer part of one question into the activity's layouts,
     * restoring a stored answer when details is given. It must run on the UI thread and relies on
     * the fragment fields set by onActivityCreated.
     */
    final class QuestionRenderer implements Runnable {
        int index;
        AnswerDetails details;
        View.OnClickListener clickListener;

        QuestionRenderer(int index, AnswerDetails details,
                         View.OnClickListener clickListener) {
            this.index = index;
            this.details = details;
            this.clickListener = clickListener;
        }

        @Override
        public void run() {
            // Nothing is built without a task.
            if(task==null || task.getQuestions() == null) {
                return;
            }
            if(headerProgress!=null) {
                headerProgress.setVisibility(View.GONE);
            }

            if(loadingView!=null) {
                loadingView.setVisibility(View.GONE);
            }

            if(!(index >= 0 || index < task.getQuestions().size())){
                return;
            }
            Question question = task.getQuestions().get(index);

			/*
			 * QUESTION VIEW
			 */
            if (question != null) {
                questionTitleView.setText(question.getDisplayName());
                questionTitleView.setTypeface(regularTypeface);
                if(question.getHint() == null || question.getHint().length() <= 0) {
                    hintButton.setVisibility(View.GONE);
                }  else {
                    hintButton.setVisibility(View.VISIBLE);
                }

                // Resets the view lookups that belong to the previous question.
                if(dynamicViews ==null) {
                    dynamicViews = new ArrayList<>();
                } else {
                    dynamicViews.clear();
                }
                if (progressViews == null) {
                    progressViews = new HashMap<>();
                } else {
                    progressViews.clear();
                }

                // substitute </br> with <br/>
                String content = question.getContent().replaceAll("</br>", "<br/>");

                // The normalized content is split into segments. Type 2 segments are rendered as
                // HTML, and every other segment is treated as a reference to a media item by id.
                ArrayList<MediaSegment> contentParts = AppUtils.parseMediaTags(content);
                LayoutParams layoutParams;

                progressBar.setProgress(index);
                // Removes the previous question's media views before adding the new ones.
                parentLayout.removeAllViews();
                if(index == 0) {
                    // The total is written only when the first question is shown.
                    totalQuestionView.setText("/" + questionCount);
                }
                questionNumberView.setText(Integer.toString(index + 1));

                ImageView imageView;
                List<QuestionMedia> mediaList = question.getMedia();
                for (MediaSegment part : contentParts) {
                    // HTML content
                    if (part.type == 2) {

                        final WebView webView = new WebView(getActivity());
                        webView.setLayoutParams(new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT));
                        webView.setPadding(0, 0, 15, 0);
                        webView.setClickable(true);
                        webView.getSettings()
                                .setDefaultTextEncodingName("utf-8");

                        // Each HTML segment gets its own WebView, loaded as UTF-8.
                        webView.loadData(part.value, "text/html; charset=utf-8",
                                "utf-8");
                        parentLayout.addView(webView);
                    } else {
                        if(mediaList.size()>0) {
                            QuestionMedia media = null;
                            // The media item is matched to the segment by id, ignoring case; a
                            // segment with no matching item adds nothing.
                            for (QuestionMedia file : mediaList) {
                                if (file.getId().equalsIgnoreCase(part.value)) {
                                    media = file;
                                    break;
                                }
                            }
                            if (media != null) {
                                if (media.getType().equalsIgnoreCase("image")) {
                                    imageView = new ImageView(getActivity());

                                    layoutParams = new LayoutParams(
                                            LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
                                    layoutParams.setMargins(10, 10, 10, 10);
                                    layoutParams.gravity = Gravity.CENTER;
                                    imageView.setLayoutParams(layoutParams);

                                    // Set default and load image bitmap
                                    imageView.setImageResource(R.drawable.icon_reload_48);
                                    new ImageLoadTask(imageView, media.isLogLoadingTime(), getActivity(), notificationId)
                                            .execute(media.getUrl());

                                    parentLayout.addView(imageView);
                                } else if (media.getType().equalsIgnoreCase("video")) {
                                    // Registers the video as not yet completed the first time the
                                    // question is shown, which blocks Next until playback ends.
                                    // currentQuestionId tells the completion callbacks which
                                    // question to mark.
                                    if (!videoCompleted.containsKey(question.getId())) {
                                        videoCompleted.put(question.getId(),
                                                new Boolean(false));
                                    }

                                    currentQuestionId = question.getId();
                                    // get video view layout
                                    View videoViewLayout = getActivity()
                                            .getLayoutInflater().inflate(
                                                    R.layout.video_play_view,
                                                    null);

                                    videoViewLayout.setTag(TAG_VIDEO_PLAYER);
                                    parentLayout.addView(videoViewLayout);

                                    videoView = (VideoView) videoViewLayout
                                            .findViewById(R.id.videoView);
                                    if (media.getOptions() != null
                                            && !media.getOptions().isDisableControls()) {
                                        // controller for back pause and forward
                                        MediaController mediaController = new MediaController(getActivity());

                                        videoView.setMediaController(mediaController);
                                    }
                                    // Once any video asks for it, the device resolution is added
                                    // to the submitted package.
                                    if (media.getOptions() != null
                                            && media.getOptions().isLogResolution()
                                            && !logResolution){
                                        // device resolution is logged on submit
                                        logResolution = true;
                                    }

                                    try {
                                        // A preloaded, cached file plays from the app's files
                                        // directory. The video stays hidden behind a thumbnail
                                        // with a play icon drawn at its centre. Example: for the
                                        // 512x384 black fallback, the icon's top-left is (256 -
                                        // w/2, 192 - h/2).
                                        if (MediaCache.findCachedMd5(media.getUrl(), getActivity()) != null && media.isPreload()) {
                                            File videoFile = new File(
                                                    getActivity().getFilesDir(),
                                                    MediaCache.findCachedMd5(media.getUrl(), getActivity()));
                                            videoUri = Uri.fromFile(videoFile);

                                            videoView.setVideoURI(videoUri);
                                            videoView.setVisibility(View.GONE);
                                            final ImageView preview = (ImageView) videoViewLayout
                                                    .findViewById(R.id.imageView);
                                            Bitmap thumb = ThumbnailUtils.
                                                    createVideoThumbnail(videoFile.getPath(),
                                                            MediaStore.Images.Thumbnails.MINI_KIND);

                                            if(thumb==null) {
                                                thumb = Bitmap.
                                                        createBitmap(512, 384, Bitmap.Config.ARGB_8888);
                                                thumb.eraseColor(Color.BLACK);
                                            }
                                            Bitmap playButton = BitmapFactory.decodeResource(getActivity().getResources(),
                                                    R.drawable.ic_play_circle_outline_white_48dp);
                                            Canvas canvas = new Canvas();
                                            canvas.setBitmap(thumb);
                                            canvas.drawBitmap(playButton,
                                                    (canvas.getWidth()/2 - (playButton.getWidth())/2),
                                                    (canvas.getHeight()/2 - (playButton.getHeight()/2)),
                                                    null);
                                            preview.setImageBitmap(thumb);
                                            preview.setVisibility(View.VISIBLE);

                                            final QuestionMedia selectedMedia = media;
                                            preview.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v1) {
                                                    // Forced fullscreen hands the URI, current position
                                                    // and start flags to the video activity under
                                                    // request code 300. Otherwise playback starts inline
                                                    // with a fullscreen button shown.
                                                    if(selectedMedia.getOptions() != null
                                                            && selectedMedia.getOptions().isForceFullscreen()) {
                                                        Intent intent = new Intent(getActivity(),
                                                                VideoViewActivity.class);
                                                        intent.putExtra("videoUri", videoUri.toString());
                                                        if(videoView.getCurrentPosition()>0) {
                                                            intent.putExtra("seekTo", videoView.getCurrentPosition());
                                                        }
                                                        if(videoView.isPlaying()){
                                                            intent.putExtra("start", true);
                                                        }

                                                        if(selectedMedia.getOptions()!=null) {
                                                            if (selectedMedia.getOptions().isDisableControls()) {
                                                                intent.putExtra("disableControls", true);
                                                                intent.putExtra("start", true);
                                                            }
                                                            if (selectedMedia.getOptions().getLockOrientation() != null
                                                                    && selectedMedia.getOptions().getLockOrientation() != OrientationLockType.NOT_LOCKED) {
                                                                intent.putExtra("lockOrientation", selectedMedia.getOptions().getLockOrientation().name());
                                                            }
                                                        }
                                                        startActivityForResult(intent, 300);

                                                    } else {
                                                        // hide preview, show video and fullscreen
                                                        // button, start playback
                                                        v1.setVisibility(View.GONE);
                                                        videoView.setVisibility(View.VISIBLE);
                                                        fullscreenImage.setVisibility(View.VISIBLE);
                                                        videoView.start();
                                                    }
                                                }
                                            });
                                            // The fullscreen button opens the same activity, but
                                            // unlike the forced path it does not force autostart
                                            // when controls are disabled.
                                            fullscreenImage = (ImageView) videoViewLayout
                                                    .findViewById(R.id.fullscreenImage);
                                            fullscreenImage
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(getActivity(),
                                                                    VideoViewActivity.class);
                                                            intent.putExtra("videoUri", videoUri.toString());
                                                            if(videoView.getCurrentPosition()>0) {
                                                                intent.putExtra("seekTo", videoView.getCurrentPosition());
                                                            }
                                                            if(videoView.isPlaying()){
                                                                intent.putExtra("start", true);
                                                            }
                                                            if(selectedMedia.getOptions()!=null) {
                                                                if (selectedMedia.getOptions().isDisableControls()) {
                                                                    intent.putExtra("disableControls", true);
                                                                }
                                                                if (selectedMedia.getOptions().getLockOrientation() != null
                                                                        && selectedMedia.getOptions().getLockOrientation() != OrientationLockType.NOT_LOCKED) {
                                                                    intent.putExtra("lockOrientation", selectedMedia.getOptions().getLockOrientation().name());
                                                                }
                                                            }
                                                            startActivityForResult(intent, 300);

                                                        }
                                                    });


                                        } else {
                                            // Stream video from the API server
                                            String host = new URL(URL_ROOT).getHost();

                                            if (media.getUrl().contains(host)) {
                                                // Provide auth header to the API server

                                                String token = AuthTokens.getToken();
                                                if (token != null) {
                                                    Map<String, String> headers = new HashMap<>();
                                                    headers.put("Authorization",
                                                            "Bearer " + token);
                                                    headers.put("Device", GlobalState.deviceId);

                                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                                                        videoView.setVideoURI(Uri.parse(media.getUrl()), headers);
                                                    } else {
                                                        Method setVideoURI = videoView.getClass().getMethod("setVideoURI",
                                                                Uri.class, Map.class);

                                                        setVideoURI.invoke(videoView, Uri.parse(media.getUrl()), headers);
                                                    }

                                                } else {
                                                    // With no token the renderer returns here, so the
                                                    // answer views and the QUESTION_LOADED log for this
                                                    // question are not built.
                                                    return;
                                                }
                                            } else {
                                                videoView.setVideoURI(Uri.parse(media.getUrl()));
                                            }
                                        }
                                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                if (videoCompleted
                                                        .containsKey(currentQuestionId)
                                                        && !videoCompleted
                                                        .get(currentQuestionId)) {

                                                    videoCompleted.put(
                                                            currentQuestionId,
                                                            true);

                                                }
                                                nextButton.setEnabled(true);
                                                prevButton.setEnabled(true);
                                            }
                                        });
                                        // Errors go to this fragment's onError, and info events
                                        // too on API 17 and later.
                                        videoView.setOnErrorListener(TaskFragment.this);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                            videoView.setOnInfoListener(TaskFragment.this);
                                        }
                                    } catch (IOException e) {
                                        Log.e(TAG, "Could not open file "
                                                + media.getUrl()
                                                + " for playback.", e);
                                    } catch (NoSuchMethodException e) {
                                    } catch (IllegalAccessException e) {
                                    } catch (IllegalArgumentException e) {
                                    } catch (InvocationTargetException e) {
                                    }

                                } else if (media.getType().equalsIgnoreCase(
                                        "audio")) {
                                    // Audio uses the same completion gate and its own player with
                                    // this fragment as listener. prepareAsync leads to onPrepared,
                                    // which enables the controls.
                                    if (!videoCompleted.containsKey(question
                                            .getId())) {
                                        videoCompleted.put(question.getId(),
                                                new Boolean(false));
                                    }
                                    currentQuestionId = question.getId();
                                    audioPlayer = new MediaPlayer();

                                    audioPlayer
                                            .setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    audioPlayer.setOnPreparedListener(TaskFragment.this);
                                    audioPlayer.setOnCompletionListener(TaskFragment.this);
                                    audioPlayer.setOnErrorListener(TaskFragment.this);

                                    // get audio view layout
                                    View audioViewLayout = getActivity()
                                            .getLayoutInflater().inflate(
                                                    R.layout.audio_play_view,
                                                    null);

                                    audioViewLayout.setTag(TAG_AUDIO_PLAYER);
                                    parentLayout.addView(audioViewLayout);
                                    try {
                                        if (MediaCache.findCachedMd5(media.getUrl(), getActivity()) != null && media.isPreload()) {
                                            File audioFile = new File(
                                                    getActivity().getFilesDir(),
                                                    MediaCache.findCachedMd5(media.getUrl(), getActivity()));

                                            Uri audioUri = Uri
                                                    .fromFile(audioFile);

                                            audioPlayer.setDataSource(getActivity(), audioUri);

                                        } else {
                                            // Stream audio file from the API server
                                            String host = new URL(URL_ROOT).getHost();
                                            if (media.getUrl().contains(host)) {
                                                // Provide auth header to the API server

                                                String token = AuthTokens
                                                        .getToken();
                                                if (token != null) {
                                                    Map<String, String> headers = new HashMap<>();
                                                    headers.put("Authorization",
                                                            "Bearer " + token);
                                                    headers.put("Device", GlobalState.deviceId);
                                                    // The header overload of setDataSource is called
                                                    // directly from Ice Cream Sandwich on and by
                                                    // reflection before that.
                                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                                        audioPlayer.setDataSource(getActivity(), Uri.parse(media.getUrl()), headers);
                                                    } else {
                                                        Method setDataSource = audioPlayer.getClass().getMethod(
                                                                "setDataSource", Context.class, Uri.class, Map.class);
                                                        setDataSource.invoke(audioPlayer, getActivity(), Uri.parse(media.getUrl()), headers);
                                                    }

                                                } else {
                                                    return;
                                                }
                                            } else {
                                                audioPlayer.setDataSource(media
                                                        .getUrl());
                                            }
                                        }

                                        audioPlayer.prepareAsync();

                                    } catch (IOException e) {
                                        Log.e(TAG, "Could not open file "
                                                + media.getUrl()
                                                + " for playback.", e);
                                    } catch (NoSuchMethodException e) {
                                    } catch (IllegalAccessException e) {
                                    } catch (IllegalArgumentException e) {
                                    } catch (InvocationTargetException e) {
                                    }
                                    // The play button and seek bar stay disabled until onPrepared.
                                    playButton = (ImageButton) audioViewLayout
                                            .findViewById(R.id.controllButton);

                                    playButton.setEnabled(false);
                                    playButton.setImageResource(R.drawable.play_button);
                                    playSeekBar = (SeekBar) parentLayout
                                            .findViewById(R.id.playProgressBar);
                                    playSeekBar.setEnabled(false);


                                    playButton
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Each click toggles the audio. Starting locks
                                                    // navigation until completion or pause and starts
                                                    // the updatePlayback polling; a start in the wrong
                                                    // state is answered with pause.
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {

                                                            if (audioPlayer != null) {
                                                                if (audioPlayer
                                                                        .isPlaying()) {
                                                                    audioPlayer
                                                                            .pause();
                                                                    playButton
                                                                            .setImageResource(R.drawable.play_button);
                                                                    nextButton
                                                                            .setEnabled(true);
                                                                    prevButton
                                                                            .setEnabled(true);
                                                                } else {
                                                                    playButton.setImageResource(R.drawable.pause);
                                                                    nextButton.setEnabled(false);
                                                                    prevButton.setEnabled(false);
                                                                    try {
                                                                        audioPlayer.start();

                                                                        updatePlayback();

                                                                    } catch (IllegalStateException e) {
                                                                        audioPlayer.pause();
                                                                    }
                                                                    answerLayout.requestFocus();
                                                                    logAudioEvent(false);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                }
                            }
                        }
                    }
                }
                AnswerSpecification answerSpecification = question.getAnswerSpecification();

                // Answer UI

                AnswerType answerType = answerSpecification.getType();
                answerLayout.removeAllViews();
                answerLayout.setVisibility(View.VISIBLE);

                switch (answerType) {
                    case FREETEXT:
					/*
					 * FREETEXT
					 */
                        answerEditText = createTextField(
                                answerSpecification.getPreFillText(),
                                answerSpecification.getDefaultText(),
                                answerSpecification
                                        .getNumberOfLinesSuggestion(), answerSpecification.isNumeric());

                        if(details!=null) {
                            answerEditText.setText(details.getFreetext());
                        }
                        answerLayout.addView(answerEditText);
                        break;
                    case SELECTION:
					/*
					 * SELECTION
					 */
                        List<SelectionValue> values;
                        RadioCheckListener checkListener;

                        selectableValues = answerSpecification
                                .getSelectableValues();

                        if (selectableValues != null) {

                            switch (answerSpecification.getSuggestedStyle()) {
                                case RADIOBUTTON:
								/*
								 * RADIOBUTTON
								 */
                                    radioGroup = new RadioGroup(getActivity());
                                    radioGroup.setTag("rgroup1");
                                    radioGroup
                                            .setOrientation(RadioGroup.VERTICAL);

                                    RadioButton currentRadioButton;
                                    LayoutParams inputTextParams;

                                    inputTextParams = new LayoutParams(
                                            LayoutParams.MATCH_PARENT,
                                            LayoutParams.WRAP_CONTENT);

                                    inputTextParams.setMargins(0, 5, 5, 0);
                                    for (int i = 0; i < selectableValues.size(); i++) {
                                        currentRadioButton = new RadioButton(
                                                getActivity());

                                        currentRadioButton
                                                .setText(Html
                                                        .fromHtml(selectableValues
                                                                .get(i)
                                                                .getValue()));
                                        currentRadioButton.setTypeface(regularTypeface);
                                        currentRadioButton
                                                .setLayoutParams(inputTextParams);
                                        radioGroup
                                                .addView(currentRadioButton);
                                        if(details!= null && details.getSelectionIdentifiers()!=null &&
                                                details.getSelectionIdentifiers().contains(selectableValues.get(i).getId())){
                                            currentRadioButton.setChecked(true);
                                        }
                                    }
                                    answerLayout.addView(radioGroup);

                                    // The free-text radio is outside the group. One
                                    // RadioCheckListener on both keeps them mutually exclusive,
                                    // and stored free text re-checks it.
                                    if (answerSpecification
                                            .getFreetextSpecification() != null) {

                                        String freetext = "";
                                        boolean hasFreetext = false;
                                        if(details!=null && details.getFreetext()!=null){
                                            freetext = details.getFreetext();
                                            hasFreetext = true;
                                        }
                                        freetextRadio = new RadioButtonTextfield(
                                                getActivity(),
                                                answerSpecification
                                                        .getFreetextSpecification()
                                                        .getDefaultText(),
                                                freetext,
                                                answerSpecification
                                                        .getFreetextSpecification()
                                                        .getNumberOfLinesSuggestion(),
                                                hasFreetext);

                                        // clear all radiobuttons if
                                        // the free text option is
                                        // chosen
                                        checkListener = new RadioCheckListener(
                                                radioGroup, freetextRadio);
                                        radioGroup
                                                .setOnCheckedChangeListener(checkListener);
                                        freetextRadio.getRadioButton()
                                                .setOnCheckedChangeListener(checkListener);
                                        answerLayout.addView(freetextRadio);
                                    } else {
                                        freetextRadio = null;
                                    }
                                    break;
                                case CHECKBOX:
								/*
								 * CHECKBOX
								 */
                                    CheckBox chkBox;
                                    // Each checkbox is tagged with its option id and the free-text
                                    // row with fixed tags, matching the lookups in validateAnswer.
                                    values = selectableValues;
                                    LinearLayout checkBoxLayout = new LinearLayout(
                                            getActivity());
                                    checkBoxLayout
                                            .setOrientation(LinearLayout.VERTICAL);
                                    for (int i = 0; i < values.size(); i++) {
                                        chkBox = new CheckBox(getActivity());
                                        chkBox.setText(Html.fromHtml(values
                                                .get(i).getValue()));
                                        chkBox.setTypeface(regularTypeface);
                                        chkBox.setTag(values
                                                .get(i).getId());
                                        checkBoxLayout.addView(chkBox);
                                        if(details!= null && details.getSelectionIdentifiers()!=null &&
                                                details.getSelectionIdentifiers().contains(values.get(i).getId())){
                                            chkBox.setChecked(true);
                                        }
                                    }

                                    if (question.getAnswerSpecification()
                                            .getFreetextSpecification() != null) {

                                        String freetext = "";
                                        boolean hasFreetext = false;
                                        if(details!=null && details.getFreetext()!=null){
                                            freetext = details.getFreetext();
                                            hasFreetext = true;
                                        }
                                        String hint = question
                                                .getAnswerSpecification()
                                                .getFreetextSpecification()
                                                .getDefaultText();
                                        int numberOfLines = question.getAnswerSpecification()
                                                .getFreetextSpecification()
                                                .getNumberOfLinesSuggestion();

                                        LinearLayout ll = new LinearLayout(
                                                getActivity());
                                        ll.setOrientation(LinearLayout.HORIZONTAL);

                                        LayoutParams lp = new LayoutParams(
                                                LayoutParams.WRAP_CONTENT,
                                                LayoutParams.MATCH_PARENT);
                                        chkBox = new CheckBox(getActivity());
                                        chkBox.setText("");
                                        chkBox.setTag(FREETEXT_SELECTION_TAG);
                                        chkBox.setLayoutParams(lp);
                                        chkBox.setChecked(hasFreetext);
                                        LayoutParams texp = new LayoutParams(
                                                LayoutParams.MATCH_PARENT,
                                                LayoutParams.MATCH_PARENT);

                                        EditText inputFreeText = new EditText(
                                                getActivity());
                                        inputFreeText.setHint(hint);
                                        if (hasFreetext) {
                                            inputFreeText.setText(freetext);
                                        }
                                        inputFreeText.setTag(FREETEXT_TEXT_TAG);
                                        inputFreeText.setTypeface(regularTypeface);
                                        inputFreeText.setLayoutParams(texp);
                                        if (numberOfLines > 1) {
                                            inputFreeText.setSingleLine(false);
                                            inputFreeText.setLines(numberOfLines);
                                        } else {
                                            inputFreeText.setSingleLine(true);
                                        }

                                        ll.addView(chkBox);
                                        ll.addView(inputFreeText);

                                        // listen if the text field
                                        // gets in focus and check the
                                        // checkbox then
                                        inputFreeText.setOnFocusChangeListener(new FreetextFocusListener(
                                                chkBox));
                                        ll.setLayoutParams(new LayoutParams(
                                                LayoutParams.MATCH_PARENT,
                                                LayoutParams.WRAP_CONTENT));
                                        ll.setFocusable(true);
                                        checkBoxLayout.addView(ll);
                                    }
                                    answerLayout.addView(checkBoxLayout);
                                    break;
                                case DROPDOWN:
								/*
								 * DROPDOWN
								 */
                                    AppCompatSpinner spinner = new AppCompatSpinner(
                                            getActivity());

                                    // The spinner starts on the last option whose id is in the
                                    // stored selection. The adapter shows each SelectionValue
                                    // through its toString.
                                    int selected = -1;
                                    for(int i=0;i<selectableValues.size(); i++) {
                                        if(details!= null && details.getSelectionIdentifiers()!=null &&
                                            details.getSelectionIdentifiers().contains(selectableValues.get(i).getId()))
                                        {
                                            selected = i;
                                        }
                                    }

                                    ArrayAdapter<SelectionValue> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, selectableValues);

                                    // Drop down layout style
                                    dataAdapter .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    // attaching data adapter to spinner
                                    spinner.setAdapter(dataAdapter);
                                    spinner.setTag(answerSpecification.getSuggestedStyle());
                                    if(selected!=-1){
                                        spinner.setSelection(selected);
                                    }
                                    answerLayout.addView(spinner);
                                    break;
                                case RANKLIST:
								/*
								 * RANKLIST
								 */
                                    LayoutInflater inflater = (LayoutInflater) getActivity()
                                            .getSystemService(
                                                    Context.LAYOUT_INFLATER_SERVICE);
                                    View rankView = inflater.inflate(
                                            R.layout.list_layout, null);
                                    DragListView rankListView = (DragListView) rankView.findViewById(R.id.drag_list_view);
                                    // Tagged with the question name so validateAnswer can find the
                                    // list.
                                    rankListView.setTag(question.getName());
                                    rankListView
                                            .setDragListListener(new DragListView.DragListListener() {

                                                @Override
                                                public void onItemDragStarted(
                                                        int position) {
                                                }

                                                @Override
                                                public void onItemDragging(
                                                        int itemPosition,
                                                        float x, float y) {
                                                }

                                                @Override
                                                public void onItemDragEnded(
                                                        int fromPosition,
                                                        int toPosition) {
                                                }
                                            });
                                    rankListView.setLayoutManager(new LinearLayoutManager(
                                            getActivity()));


                                    QuestionMedia current;
                                    ArrayList<Pair<Long, String>> listItems = new ArrayList<>();
                                    // Values starting with "media:" are resolved by the id after
                                    // that prefix: image media become "MEDIA-IMAGE:" plus the URL,
                                    // other media keep the raw value, and unmatched ones are left
                                    // out. Items are built in specification order each time; a
                                    // stored ranking is not reapplied.
                                    for(SelectionValue selectionValue: selectableValues) {
                                        if (selectionValue.getValue().startsWith("media:") && mediaList.size() > 0) {

                                            current = null;
                                            for(QuestionMedia file:mediaList){
                                                if(file.getId().equalsIgnoreCase(selectionValue.getValue().substring(6))) {
                                                    current = file;
                                                    break;
                                                }
                                            }
                                            if (current != null) {
                                                if (current.getType().equalsIgnoreCase("image")) {
                                                    listItems.add(new Pair<>(selectionValue.getId(),
                                                            "MEDIA-IMAGE:" + current.getUrl()));
                                                } else {
                                                    listItems.add(new Pair<>(selectionValue.getId(), selectionValue.getValue()));
                                                }
                                            }
                                        } else {
                                            listItems.add(new Pair<>(selectionValue.getId(),selectionValue.getValue()));
                                        }
                                    }
                                    SelectionListAdapter sa = new SelectionListAdapter(listItems, getActivity());
                                    rankListView.setAdapter(sa, true);
                                    rankListView.setCanDragHorizontally(false);

                                    answerLayout.addView(rankView);
                                    break;
                            }
                        }
                        break;
                    case SLIDER:
					/*
					 * SLIDER
					 */
                        List<Slider> sliders = answerSpecification.getSliders();
                        SliderValue value;
                        if (!sliders.equals(null)) {
                            value = new SliderValue();

                            for (int i = 0; i < sliders.size(); i++) {
                                Slider slider = sliders.get(i);
                                value.setIdentifier(slider.getId());
                                // A stored value for the slider id is turned back into an offset
                                // from min and marks the slider initiated. Example: stored 4 with
                                // min 1 gives default 3. Without a stored value the slider is
                                // shown untouched.
                                if (details != null && details.getValues() != null && details.getValues().contains(value)) {
                                    slider.setDefaultValue(details.getValues().get(details.getValues().indexOf(value)).getValue()-slider.getMinValue());
                                    slider.setInitiated(true);
                                } else {
                                    slider.setInitiated(false);
                                }
                                answerLayout
                                        .addView(TaskFragment.this
                                                .createSlider(slider));
                            }
                        }
                        break;
                    case FILEUPLOAD:
					/*
					 * FILEUPLOAD
					 */

                        switch (answerSpecification.getKind()) {
                            case IMAGE:
                            case VIDEO:

                                // Inflate view and add to layout
                                View uploadCameraView = getActivity().getLayoutInflater().inflate(
                                        R.layout.file_upload_camera_view, null);
                                ImageButton cameraButton = (ImageButton) uploadCameraView
                                        .findViewById(R.id.uploadCameraBtn);
                                // The fragment handles the camera button in onClick under
                                // uploadCameraBtn.
                                cameraButton.setOnClickListener(this.clickListener);
                                answerLayout.addView(uploadCameraView);

                                break;
                            case AUDIO:

                                // Resets the recorder toggles and every recorder setting to its
                                // defaults so values from an earlier audio question do not carry
                                // over.
                                readyToRecord = true;
                                playPending = true;

                                audioSource = MediaRecorder.AudioSource.MIC;
                                outputFormat = MediaRecorder.OutputFormat.MPEG_4;
                                audioEncoder = MediaRecorder.AudioEncoder.AAC;
                                audioChannels = 0; // default
                                audioBitrate = 224000;
                                samplingRate =44100;
                                maxDurationMs =0; // unlimited
                                maxFileSizeBytes = 0; // unlimited file size
                                headsetRequired = false;


                                // The maximum file size is also the recorder's size limit; 0 means
                                // no limit because onClick applies it only when positive.
                                maxFileSizeBytes = answerSpecification
                                        .getMaxFileSize();
                                // Maps the MIME type to a container. audio/aac uses AAC_ADTS from
                                // Jelly Bean on and MPEG-4 before; any other type keeps MPEG-4.
                                if (answerSpecification.getMimeType()
                                        .equalsIgnoreCase("audio/mp4")){
                                    outputFormat = MediaRecorder.OutputFormat.MPEG_4;
                                } else if (answerSpecification.getMimeType()
                                        .equalsIgnoreCase("audio/3gpp")){
                                    outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
                                } else if (answerSpecification.getMimeType()
                                        .equalsIgnoreCase("audio/aac")){
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                        outputFormat = MediaRecorder.OutputFormat.AAC_ADTS;
                                    } else {
                                        outputFormat = MediaRecorder.OutputFormat.MPEG_4;
                                    }
                                }

                                List<ActivityParameter> audioParams = answerSpecification.getParameters();
                                if(audioParams!=null) {

                                    // Parameter names and values are compared ignoring case, and a
                                    // later parameter overrides an earlier one. Sources and
                                    // encoders that need a newer API are skipped or replaced by
                                    // AAC or HE-AAC on older devices.
                                    for (ActivityParameter parameter : audioParams) {

                                        if(parameter.getName().equalsIgnoreCase("audioSource")){
                                            if(parameter.getValue().equalsIgnoreCase("mic")) {
                                                audioSource = MediaRecorder.AudioSource.MIC;
                                            }else if(parameter.getValue().equalsIgnoreCase("camcorder")) {
                                                audioSource = MediaRecorder.AudioSource.CAMCORDER;
                                            }else if(parameter.getValue().equalsIgnoreCase("default")) {
                                                audioSource = MediaRecorder.AudioSource.DEFAULT;
                                            }else if(parameter.getValue().equalsIgnoreCase("voice_call")) {
                                                audioSource = MediaRecorder.AudioSource.VOICE_CALL;
                                            }else if(parameter.getValue().equalsIgnoreCase("voice_downlink")) {
                                                audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                                            }else if(parameter.getValue().equalsIgnoreCase("voice_recognition")) {
                                                audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                                            }else if(parameter.getValue().equalsIgnoreCase("voice_uplink")) {
                                                audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;

                                            // These are only available if later API
                                            }else if(parameter.getValue().equalsIgnoreCase("voice_communication")) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                    audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                                                }
                                            }else if(parameter.getValue().equalsIgnoreCase("remote_submix")) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    audioSource = MediaRecorder.AudioSource.REMOTE_SUBMIX;
                                                }
                                            }


                                        } else if(parameter.getName().equalsIgnoreCase("audioEncoder")){

                                            if(parameter.getValue().equalsIgnoreCase("amr_nb")) {
                                                audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
                                            }else if(parameter.getValue().equalsIgnoreCase("aac")) {
                                                audioEncoder = MediaRecorder.AudioEncoder.AAC;
                                            }else if(parameter.getValue().equalsIgnoreCase("amr_wb")) {
                                                audioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
                                            }else if(parameter.getValue().equalsIgnoreCase("default")) {
                                                audioEncoder = MediaRecorder.AudioEncoder.DEFAULT;

                                                // These are only available if later API
                                            } else if(parameter.getValue().equalsIgnoreCase("aac_eld")) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    audioEncoder = MediaRecorder.AudioEncoder.AAC_ELD;
                                                } else {
                                                    audioEncoder = MediaRecorder.AudioEncoder.AAC;

                                                }
                                            }else if(parameter.getValue().equalsIgnoreCase("he_aac")) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    audioEncoder = MediaRecorder.AudioEncoder.HE_AAC;
                                                } else {
                                                    audioEncoder = MediaRecorder.AudioEncoder.AAC;
                                                }

                                            }else if(parameter.getValue().equalsIgnoreCase("vorbis")) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    audioEncoder = MediaRecorder.AudioEncoder.VORBIS;
                                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                                    audioEncoder = MediaRecorder.AudioEncoder.HE_AAC;
                                                } else {
                                                    audioEncoder = MediaRecorder.AudioEncoder.AAC;
                                                }
                                            }

                                        } else if(parameter.getName().equalsIgnoreCase("numChannels")){

                                            int intValue = Integer.valueOf(parameter.getValue());

                                            if(intValue >0){
                                                audioChannels = intValue ;
                                            }

                                        } else if(parameter.getName().equalsIgnoreCase("bitRate")){

                                            int intValue = Integer.valueOf(parameter.getValue());

                                            if(intValue >0){
                                                audioBitrate = intValue ;
                                            }

                                        } else if(parameter.getName().equalsIgnoreCase("samplingRate")){

                                            int intValue = Integer.valueOf(parameter.getValue());

                                            if(intValue >0){
                                                samplingRate = intValue ;
                                            }

                                        } else if(parameter.getName().equalsIgnoreCase("maxDurationMs")){

                                            int intValue = Integer.valueOf(parameter.getValue());

                                            if(intValue >0){
                                                maxDurationMs = intValue ;
                                            }

                                        } else if(parameter.getName().equalsIgnoreCase("maxDurationS")){

                                            // Seconds are converted to milliseconds (30 gives
                                            // 30000); maxDurationMs and maxDurationS both set the
                                            // same limit.
                                            int intValue = Integer.valueOf(parameter.getValue());

                                            if(intValue >0){
                                                maxDurationMs = intValue * 1000 ;
                                            }

                                        } else if(parameter.getName().equalsIgnoreCase("headsetRequired")){

                                            if(parameter.getValue().equalsIgnoreCase("true")) {
                                                headsetRequired = true ;
                                            }
                                        }
                                    }
                                }

                                // Inflate view and add to layout
                                View uploadAudioView = getActivity().getLayoutInflater().inflate(
                                        R.layout.file_upload_audio_view, null);

                                recordControlButton = (ImageButton) uploadAudioView
                                        .findViewById(R.id.controllButton);

                                recordControlButton.setOnClickListener(clickListener);

                                recordAgainButton = (ImageButton) uploadAudioView
                                        .findViewById(R.id.recordAgainButton);

                                recordAgainButton.setOnClickListener(clickListener);
                                recordAgainButton.setVisibility
                                        (View.INVISIBLE);
                                hasRecording = false;
                                // Get references to playback details
                                recordSeekBar = (SeekBar) uploadAudioView.findViewById(R.id.playProgressBar);
                                recordPlayTimer = (TextView) uploadAudioView.findViewById(R.id.textViewAudioTimer);
                                recordTimerView = (TextView) uploadAudioView.findViewById(R.id.textViewRecordTimer);
                                recordSeekBar.setVisibility(View.INVISIBLE);
                                recordPlayTimer.setVisibility(View.INVISIBLE);
                                recordTimerView.setVisibility(View.INVISIBLE);

                                // A stored answer means a recording exists. For an upload answer
                                // the preview plays the uploaded local file, and "record again" is
                                // offered.
                                if(details!=null) {
                                    hasRecording = true;
                                    if (details instanceof FileUploadAnswer) {
                                        audioFilePath = ((FileUploadAnswer) details).getState().getLocalFile().getPath();
                                    }
                                    recordAgainButton.setVisibility(View.VISIBLE);
                                    recordControlButton.setImageResource(R.drawable.play_button);
                                }
                                answerLayout.addView(uploadAudioView);
                                break;
                            default:
                                break;
                        }

                        break;
                    case EXTERNAL_ACTIVITY:
                        // Go is shown for every external activity. The code field uses the
                        // preFillText parameter as its hint and starts empty.
                        codeEntered = false;
                        goButton.setVisibility(View.VISIBLE);
                        if(answerSpecification.getVerification()== ExternalActivityVerification.CODE)
                        {
                            int numberOfLines = 1;
                            String prefillText = "";
                            List<ActivityParameter> parameters = question.getAnswerSpecification().getParameters();

                            for (ActivityParameter parameter:parameters) {
                                if(parameter.getName().equalsIgnoreCase("preFillText")) {
                                    prefillText = parameter.getValue();
                                }
                                try {

                                    // Only a numberOfLinesSuggestion parameter changes the line
                                    // count; an unparsable value falls back to 1 line.
                                    numberOfLines = parameter.getName().equalsIgnoreCase("numberOfLinesSuggestion") ?
                                            Integer.parseInt(parameter.getValue()) : numberOfLines;
                                } catch(Exception e)
                                {
                                    numberOfLines = 1;
                                }
                            }
                            answerEditText = TaskFragment.this.createTextField(
                                    "",
                                    prefillText,
                                    numberOfLines,
                                    false);

                            // A restored code fills the field.
                            if(details!=null) {
                                answerEditText.setText(details.getCode());
                                codeEntered = true;
                            }
                            answerLayout.addView(answerEditText);
                        } else if(answerSpecification.getVerification()== ExternalActivityVerification.NONE) {
                            answerLayout.setVisibility(View.GONE);
                        }
                        break;
                    case INFO:
                        answerLayout.setVisibility(View.GONE);
                        break;
                }

                // restart counter
                AgentLogger.startTimer("TIME_Q_VIS");

                Map<String, String> params = new HashMap<>();
                params.put("QUESTION_NAME", question.getName());
                params.put("TASK_ID", Long.toString(GlobalState.currentTaskId));
                params.put("JOB_ID", Long.toString(GlobalState.jobId));
                if(notificationId!=null && !notificationId.isEmpty()) {
                    params.put("NOTIFICATION_ID", notificationId);
                }
                AgentLogger.logEventWithParams("QUESTION_LOADED", params);

                // Scroll to top
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /*
     * Submit Answer task
     */

    final class SubmitAnswerTask extends AsyncTask<AnswerPackage, Void, Integer> {
        /**
         * Task id and session id are captured in the constructor, because the confirm dialog sets
         * GlobalState.currentTaskId to -1 right after starting this task.
         */
        Context context;
        long taskId;
        String sessionId;
        String answerLabel;

        SubmitAnswerTask(Context context, String provider) {
            super();
            this.context = context;
            this.taskId = GlobalState.currentTaskId;
            this.sessionId = GlobalState.sessionId;
            this.answerLabel = provider;
        }

        @Override
        protected Integer doInBackground(AnswerPackage... answerPackages) {

            AnswerPackage answerPackage = answerPackages[0];
            Integer responseCode = null;
            String token = AuthTokens.getToken();

            // Without a token nothing is sent; an error dialog is posted to the UI thread and null
            // is returned.
            if (token != null) {

                responseCode = ApiClient.submitAnswer(answerPackage, token);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TaskFragment.this.showMessageDialog(
                                getResources().getString(R.string.fragment_task_sample_error_message_title),
                                getResources().getString(R.string.fragment_task_sample_error_connection_message),
                                true);
                    }
                });
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            String message;
            // null means no response. 200, 202 and 204 count as success, and the success text is
            // formatted with the provider label; any other code is appended to the error text.
            if (responseCode == null) {
                message = this.context.getString(R.string.fragment_task_dialog_submitjob_message_error);
            } else {
                switch (responseCode) {
                    case 200:
                    case 202:
                    case 204:
                        message = String.format(this.context.getString(R.string.fragment_task_dialog_submitjob_message_success), answerLabel);
                        AgentLogger.logGoal("Submit an Answer Successfully");
                        break;
                    default:
                        message = this.context.getString(R.string.fragment_task_dialog_submitjob_message_error_code) + responseCode;
                        AgentLogger.logGoal("Problem by Submitting Answer");
                        break;
                }
            }

            Map<String, String> params = new HashMap<>();
            params.put("TASK_ID", Long.toString(taskId));
            // The result is logged as -1 when there was no response.
            params.put("TASK_ANSWER_SUBMIT_RESULT", Long.toString((responseCode==null)?-1:responseCode));
            params.put("SESSION_ID", sessionId);
            params.put("JOB_ID", Long.toString(GlobalState.jobId));
            if(notificationId!=null && !notificationId.isEmpty()) {
                params.put("NOTIFICATION_ID", notificationId);
            }
            AgentLogger.logEventWithParams("TASK_SUBMIT_RESULTS", params);
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();

        }


    }

    /*
     * Save Job answers local
     */
    final class SaveAnswerTask<T> extends AsyncTask<T, Void, T> {
        /**
         * Writes its first argument with Java serialization to a private file. A Task is named
         * after its own id, anything else after the current task's answer key, and write failures
         * are ignored.
         */
        Context context;

        SaveAnswerTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected T doInBackground(T... objects) {
            String filename;

            if (objects[0] != null) {
                if(objects[0] instanceof Task) {
                    filename = taskKey(((Task) objects[0]).getId());
                } else {
                    filename = answerKey(TaskFragment.this.task.getId());
                }
                try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename,
                            Context.MODE_PRIVATE))) {

                    out.writeObject(objects[0]);
                    out.flush();

                } catch (FileNotFoundException e) {
                    // Saving failed
                } catch (IOException e) {
                    // Saving failed
                }
            }

            return null;
        }
    }

    /*
     * Fetch Task from Server
     */
    final class FetchTaskTask extends AsyncTask<String, Void, Task> {
    // taskUrl delivers the task, startUrl starts it
    private String taskUrl = null;
    private String startUrl = null;
    private int errorCode = -1;

    @Override
    protected Task doInBackground(String... params) {
        // Runs off the UI thread and writes the fetched task straight into the fragment's task
        // field.
        errorCode = -1;
        taskUrl = params[0];
        String token = AuthTokens.getToken();
        if (token != null) {
            if (token != null) {
                try {
                    long now = System.currentTimeMillis();
                    // Sends the first location younger than 10 minutes (600,000 ms), trying gps,
                    // then network, then passive; otherwise the task is fetched without a
                    // location.
                    if(LastLocationUpdater.lastLocationTimes.get("gps") > now - 10*60*1000) {
                        TaskFragment.this.task = ApiClient.fetchJsonWithLocation(taskUrl,
                                ApiClient.HttpMethod.GET, token, Task.class,
                                LastLocationUpdater.lastLocations.get("gps"));

                    } else if (LastLocationUpdater.lastLocationTimes.get("network") > now - 10*60*1000 ) {
                        TaskFragment.this.task = ApiClient.fetchJsonWithLocation(taskUrl,
                                ApiClient.HttpMethod.GET, token, Task.class,
                                LastLocationUpdater.lastLocations.get("network"));
                    } else if (LastLocationUpdater.lastLocationTimes.get("passive")> now - 10*60*1000) {
                        TaskFragment.this.task = ApiClient.fetchJsonWithLocation(taskUrl,
                                ApiClient.HttpMethod.GET, token, Task.class,
                                LastLocationUpdater.lastLocations.get("passive"));
                    } else {
                        TaskFragment.this.task = AppUtils.fetchJson(
                                taskUrl, ApiClient.HttpMethod.GET, token,
                                Task.class);
                    }
                } catch (ResponseException e) {
                    // The HTTP status of a failed fetch is kept for setTask, where 403 gets its
                    // own message.
                    this.errorCode = e.statusCode;
                }
            }
            if(TaskFragment.this.task!=null) {
                // A fetched task is then marked as started; a failure there overwrites errorCode
                // but keeps the task.
                this.startUrl = URL_ROOT + "/tasks/" + TaskFragment.this.task.getId() + "/start";

                try {
                    AppUtils.fetchJson(this.startUrl,
                            ApiClient.HttpMethod.GET, token, null);

                } catch (ResponseException e) {
                    this.errorCode = e.statusCode;
                }
            }
            return TaskFragment.this.task;
        }
        return null;
    }


    @Override
    @SuppressLint("NewApi")
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Task result) {

        // False selects the new-task path in setTask: timer start, empty answers and cleared visit
        // list.
        setTask(result, this.errorCode, false);
    }
}


    /*
     *
     * Slider Helpers
     *
     */
    final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Shows the slider value as offset (the slider minimum) plus progress, matching what
         * validateAnswer stores.
         */
        TextView valueView;
        int offset;

        SliderChangeListener(TextView valueView, int offset) {
            this.valueView = valueView;
            this.offset = offset;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (this.valueView != null) {
                this.valueView.setText(String.valueOf(this.offset + progress));
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            // The first touch switches to the active thumb and marks the slider initiated, which a
            // required slider question needs to pass.
            Drawable sliderItem = getResources().getDrawable(R.drawable.seek_bar_thumb_active);

            seekBar.setThumb(sliderItem);
            sliderMap.get(seekBar).isInitiated = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * When the preview reaches its end, the control shows play again and the next click restarts
     * the preview.
     */
    private final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        TaskFragment parent;

        PlaybackCompletionListener(TaskFragment parent){
            this.parent = parent;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            this.parent.recordControlButton.setImageResource(R.drawable.play_button);
            this.parent.playPending = true;
        }
    }

    /**
     * Shows the elapsed recording time while a recording is running
     */
    private final class ElapsedTimeTicker implements Runnable {
        TaskFragment parent;

        ElapsedTimeTicker(TaskFragment parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Each second it posts the time since the thread started to the record timer label:
            // 65,000 ms shows "01:05". The loop ends once recording is cleared, or when the thread
            // is interrupted.
            final long start = System.currentTimeMillis();
            while (this.parent.recording) {
                final long elapsed = System.currentTimeMillis() - start;
                this.parent.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.recordTimerView.setText(String.format("%1$02d:%2$02d",
                                elapsed / 60000, (elapsed / 1000) % 60));
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
    
    /**
     * Ticks the free-text checkbox when its text field gains focus.
     */
    final class FreetextFocusListener implements View.OnFocusChangeListener {
        private CheckBox checkBox;

        public FreetextFocusListener(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                checkBox.setChecked(true);
            }
        }

    }

    /**
     * Keeps the free-text radio and the radio group mutually exclusive. One instance listens to
     * both the free-text button and the group.
     */
    final class RadioCheckListener implements CompoundButton.OnCheckedChangeListener,
            RadioGroup.OnCheckedChangeListener {
        RadioGroup group;
        RadioButtonTextfield freetextRadio;
        boolean suppressCallback = false;

        RadioCheckListener(RadioGroup group, RadioButtonTextfield freetextRadio) {
            this.group = group;
            this.freetextRadio = freetextRadio;
            suppressCallback = false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d("OnCheckedChangeListener", "a:" + this.group.getTag()
                    + ", b:" + this.freetextRadio.getTag()
                    + ", arg0:" + buttonView.getTag());
            // Checking the free-text radio clears the group. suppressCallback marks that the group
            // callback which follows is caused by this clear, and that callback resets the flag.
            if(isChecked) {
                suppressCallback = true;
                this.group.clearCheck();
            }
        }
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("OnCheckedChangeListener", "a:" + this.group.getTag()
                        + ", b:" + this.freetextRadio.getTag()
                        + ", arg0:" + group.getTag()
                        + ", arg1:"+checkedId + " clearCheckedIsCalled:"+suppressCallback);

                // A real selection in this group unchecks the free-text radio and moves focus to
                // the group; a cleared group (id -1) only resets the flag.
                if (checkedId != -1 && group.getCheckedRadioButtonId() != -1
                        && !this.suppressCallback) {
                    if (group.equals(this.group)) {

                        freetextRadio.radioButton.setChecked(false);
                        group.requestFocus();

                    }
                } else {
                    this.suppressCallback = false;
                }
        }
    }

    /**
     * On ACTION_AUDIO_BECOMING_NOISY, for example when wired headphones are unplugged, it pauses
     * its player when one is set.
     */
    private final class AudioNoisyReceiver extends BroadcastReceiver {

        MediaPlayer player;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if(player!=null){
                    player.pause();
                }
            }
        }
    }

}
