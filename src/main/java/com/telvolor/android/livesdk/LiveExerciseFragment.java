/*
 * Shows the current exercise of a live session, a score toast after each assessment and a
 * countdown to the session end, all driven by callbacks from a LiveAPISessionPoller. The poller is
 * built in onActivityCreated from timing state restored out of the saved bundle, and it polls
 * between onResume and onPause. Every view change goes through setupLessonView, which picks the
 * pre-start message, the no-content message or showCurrentExercise. showCurrentExercise builds one
 * SpannableStringBuilder from the text and blank blocks, and Picasso later drops blank images into
 * it as inline ThumbnailSpans, with their Targets kept in targetMap. The Handler and sound player
 * live from onStart to onStop.
 */
package com.telvolor.android.livesdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Exercise fragment; shows the current exercise, assessments and countdown for a Live session
 */
public class LiveExerciseFragment extends Fragment {

    // Used to adjust the space between lines in exercise.
    private static final int LINE_SPACING_ONE_TO_ONE = 14;
    /**
     * Used for ONE_TO_MANY sessions, while LINE_SPACING_ONE_TO_ONE covers every other type; both
     * values are dp and are turned into pixels by Utils.dpToPixels in showCurrentExercise.
     */
    private static final int LINE_SPACING_CLASSROOM = 7;

    /**
     * Width in pixels of the bitmap shown in the image popup; dialogImageTarget derives the height
     * from the aspect ratio, so an 800x600 bitmap becomes 400x300.
     */
    static final int IMAGE_WIDTH = 400;

    // Used to start the warning count down.
    private static final Long TWO_MINUTES = 120_000L;

    // Handles all calls to fetch new exercises, stats, etc
    private LiveAPISessionPoller poller;

    /**
     * Created by the first setupCountdown call and set back to null in onFinish; while it is
     * non-null, later setupCountdown calls only refresh initialTimeLeft and do not restart the
     * timer.
     */
    private CountDownTimer countdownTimer;

    // Plays correct/error sounds when exercise is assessed
    private LiveSoundPoolPlayer player;

    // Exercise content is shown in ScrollView
    ScrollView exerciseSv;
    // Exercise content is inside LinearLayout
    LinearLayout exerciseContainer;
    // Used when no exercise content is available
    TextView exerciseNoContentTv;
    // Used when session hasn't started yet
    TextView lessonPreStartMessageTv;
    // Exercise content is inside LinearLayout
    LinearLayout exerciseV;
    // Exercise state is inside TextView
    TextView exerciseStateTv;
    // Exercise main content is inside TextView
    TextView exerciseMainContentTv;
    // Exercise image is inside ImageView
    ImageView exerciseIv;
    // Temporarily shows exercise assessment (score) in TextView
    TextView assessmentToastTv;
    // Countdown timer shown at top of screen
    TextView countDownTv;
    // Holds image from popup dialog.
    ImageView dialogImage;
    // Holds spinner for popup dialog.
    ProgressBar dialogSpinner;
    // Popup dialog for images.
    Dialog imageDialog;

    /**
     * Last millisUntilFinished passed to onTick; it stays null until the first tick and is handed
     * to the poller by onSessionLeft.
     */
    private Long timeRemaining;
    /**
     * Milliseconds from the moment of the latest setupCountdown call to the session end; it is
     * null if no end time was ever reported, and negative if that end time had already passed.
     */
    private Long initialTimeLeft;
    /**
     * Created in onStart and nulled in onStop, so the delayed assessment steps posted on it exist
     * only while the fragment is started.
     */
    private Handler handler;

    /**
     * Bundle keys under which onSaveInstanceState stores the poller's last poll time, session end
     * time and session type, read back in onActivityCreated.
     */
    private static final String POLLER_LAST_POLLED_AT = "lastPolledAt";
    private static final String POLLER_SESSION_END_AT = "sessionEndAt";
    private static final String POLLER_SESSION_TYPE = "sessionType";

    // Return an instance of the LiveExerciseFragment.
    public static LiveExerciseFragment newInstance() {
        // The fragment takes no parameters, so its arguments are an empty Bundle.
        LiveExerciseFragment fragment = new LiveExerciseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so poller state
     * survives re-creation through the saved bundle and not through constructor arguments.
     */
    public LiveExerciseFragment() {
        // Required empty public constructor.
    }

    /**
     * The handler and sound player made here are both used by the poller's assessment callback and
     * are released again in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        handler = new Handler();
        player = new LiveSoundPoolPlayer(getActivity());
    }

    @Override
    public void onStop() {
        // Removing all pending callbacks before dropping the handler discards any queued
        // score-toast steps, so none of them run after the fragment stops.
        player.release();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // One popup dialog is built per view and reused by every image blank; requestFeature has
        // to run before setContentView, since Android rejects window features once content is set.
        imageDialog = new Dialog(getActivity());
        imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        imageDialog.setContentView(inflater.inflate(R.layout.dialog_image, null));
        dialogImage = imageDialog.findViewById(R.id.dialogImage);
        dialogSpinner = imageDialog.findViewById(R.id.dialogSpinner);

        // Only the inflated layout is returned here; its child views are looked up in
        // onActivityCreated, once getView() is non-null.
        return inflater.inflate(R.layout.fragment_live_exercise, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a fresh start these stay null, so the poller begins with no last poll time, end time
        // or session type; after a re-create they hold what onSaveInstanceState stored.
        Date lastPolledAt = null;
        Date sessionEndAt = null;
        SessionRequest.SessionType sessionType = null;

        if (savedInstanceState != null) {
            lastPolledAt = (Date) savedInstanceState.getSerializable(POLLER_LAST_POLLED_AT);
            sessionEndAt = (Date) savedInstanceState.getSerializable(POLLER_SESSION_END_AT);
            sessionType = (SessionRequest.SessionType) savedInstanceState.getSerializable(POLLER_SESSION_TYPE);
        }
        // The callbacks below touch views that are assigned further down in this method; polling
        // itself begins only in onResume, which comes after this method.
        poller = new LiveAPISessionPoller(getActivity(), lastPolledAt, sessionEndAt, sessionType,
                new LiveAPISessionPoller.LiveAPISessionPollerListener() {
                    @Override
                    public void onFetchedSessionEndAt(final Date sessionEndAtOnClient) {
                        // Each reported end time recomputes initialTimeLeft, but only the first
                        // report creates and starts the timer.
                        setupCountdown(sessionEndAtOnClient);
                    }

                    @Override
                    public void onExerciseViewStateChanged(@Nullable CountDownLatch latch,
                            @Nullable final Exercise exercise, @Nullable final ExerciseState exerciseState,
                            final boolean hasLessonStarted, final boolean shouldAnimate,
                            @Nullable final SessionRequest.SessionType sessionType) {
                        // Passing the latch through lets setupLessonView count it down once the
                        // new view is in place, after the fade-in when animating.
                        setupLessonView(exercise, exerciseState, hasLessonStarted, shouldAnimate, latch, sessionType);
                    }

                    @Override
                    public void onNoChanges() {
                    }

                    @Override
                    public void onExerciseAssessmentChanged(
                            @NonNull final ExerciseAssessment change,
                            @NonNull final CountDownLatch latch,
                            final boolean shouldAnimate,
                            @Nullable final SessionRequest.SessionType sessionType) {
                        // The sound plays at once and the exercise is redrawn with no latch. After
                        // 400 ms the score toast slides in, stays for 3000 ms, then slides down
                        // and fades over 300 ms, and only then is the latch counted down, about
                        // 3.7 seconds after the callback. The view is drawn with a null state and
                        // hasLessonStarted true.
                        playSound(change.scaleResult);
                        setupLessonView(change.exercise, null, true, shouldAnimate, null, sessionType);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment can be detached during either wait; when this check
                                // returns, nothing is shown and the latch is never counted down.
                                if (getActivity() == null || !isAdded()) {
                                    return;
                                }
                                showAssessment(change);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null || !isAdded()) {
                                            return;
                                        }
                                        // Moving the toast down by its own height undoes the
                                        // upward shift from showAssessment, and alpha 0 hides it
                                        // again.
                                        assessmentToastTv.animate()
                                                .translationY(assessmentToastTv.getHeight())
                                                .setDuration(300)
                                                .alpha(0.0f)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        latch.countDown();
                                                    }
                                                });
                                    }
                                }, 3_000L /* Length of time to show toast for score */);
                            }
                        }, 400L /* Short pause after last exercise */);
                    }

                    @Override
                    public void onFailure(final LiveSDKException e) {
                        // Failures are only printed, and the view keeps whatever it last showed.
                        e.printStackTrace();
                    }
                });

        exerciseContainer = getView().findViewById(R.id.exerciseContainer);
        exerciseSv = getView().findViewById(R.id.exerciseScrollView);
        lessonPreStartMessageTv = getView().findViewById(R.id.lessonPreStartMessage);
        // The font is loaded from the app's assets and set only on the state label and the main
        // content text.
        Typeface nunitoFont = Typeface.createFromAsset(getActivity().getAssets(), "Nunito-Regular.ttf");
        exerciseStateTv = getView().findViewById(R.id.exerciseState);
        exerciseStateTv.setTypeface(nunitoFont);
        exerciseNoContentTv = getView().findViewById(R.id.exerciseNoContent);
        exerciseMainContentTv = getView().findViewById(R.id.exerciseMainContent);
        // LinkMovementMethod lets taps reach the ClickableSpan that appendBlankBlock puts on image
        // blanks; without it onClick would never fire.
        exerciseMainContentTv.setMovementMethod(LinkMovementMethod.getInstance());
        exerciseMainContentTv.setTypeface(nunitoFont);
        exerciseIv = getView().findViewById(R.id.exerciseImage);
        exerciseV = getView().findViewById(R.id.exercise);
        assessmentToastTv = getView().findViewById(R.id.assessmentToast);
        countDownTv = getView().findViewById(R.id.countDown);

        // The starting view has no exercise and the lesson not begun, so the pre-start message
        // shows until the poller reports.
        setupLessonView(null, null, false, false, null, null);
    }

    // Save across Activity re-creates.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three poller fields are what onActivityCreated reads back to rebuild the poller
        // with the same timing state.
        outState.putSerializable(POLLER_LAST_POLLED_AT, poller.lastPolledAtOnServer);
        outState.putSerializable(POLLER_SESSION_END_AT, poller.sessionScheduledEndAtOnClient);
        outState.putSerializable(POLLER_SESSION_TYPE, poller.sessionType);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (poller != null) {
            // Polling runs only between this call and the stop in onPause.
            poller.startPollingCurrentExercise();
        }
    }

    @Override
    public void onPause() {
        if (poller != null) {
            poller.stopPollingCurrentExercise();
        }
        super.onPause();
    }

    /**
     * Maps scaleResult to a label and background: 25 gives needs-practice on red, 50 satisfactory
     * on purple, 75 good on sky blue and 100 excellent on the zm_notification_background_green
     * color. Any other value keeps the old text and color but still slides the toast in, and null
     * does nothing. The listener is cleared because a ViewPropertyAnimator keeps its listener
     * between animations, so the latch countdown from the last hide would otherwise fire again
     * when this show ends.
     */
    void showAssessment(final ExerciseAssessment change) {
        if (change.scaleResult != null) {
            // Find assessment label in UI. It should be one of the following: Needs Practice, Satisfactory, Good, Excellent.
            switch (change.scaleResult) {
                case 25:
                    assessmentToastTv.setBackgroundColor(getResources().getColor(R.color.red));
                    assessmentToastTv
                            .setText(R.string.assessment_needs_practice);
                    break;
                case 50:
                    assessmentToastTv.setBackgroundColor(getResources().getColor(R.color.purple));
                    assessmentToastTv
                            .setText(R.string.assessment_satisfactory);
                    break;
                case 75:
                    assessmentToastTv.setBackgroundColor(getResources().getColor(R.color.skyblue));
                    assessmentToastTv.setText(R.string.assessment_good);
                    break;
                case 100:
                    assessmentToastTv.setBackgroundColor(getResources().getColor(R.color.zm_notification_background_green));
                    assessmentToastTv
                            .setText(R.string.assessment_excellent);
                    break;
            }
            // Animate the assessment toast into view.
            assessmentToastTv.animate()
                    .setListener(null)
                    .translationY(-assessmentToastTv.getHeight())
                    .alpha(1.0f)
                    .setDuration(300);
        }
    }

    /**
     * DEMONSTRATION and QUESTION show listen on red in PROMPT and talk on green in FEEDBACK, and
     * any other state leaves the label as it was; PROMPT_AND_LISTEN shows listen-and-talk on sky
     * blue whatever the state; a null or other type changes nothing.
     */
    void setupExerciseState(@Nullable Exercise.ViewType viewType, @Nullable ExerciseState exerciseState) {
        if (viewType == null) {
            return;
        }

        switch (viewType) {
            case DEMONSTRATION:
            case QUESTION:
                if (exerciseState == ExerciseState.PROMPT) {
                    exerciseStateTv.setText(R.string.listen);
                    exerciseStateTv.setBackgroundColor(getResources().getColor(R.color.red));
                } else if (exerciseState == ExerciseState.FEEDBACK) {
                    exerciseStateTv.setText(R.string.talk);
                    exerciseStateTv.setBackgroundColor(getResources().getColor(R.color.zm_notification_background_green));
                }
                break;
            case PROMPT_AND_LISTEN:
                exerciseStateTv.setText(R.string.listen_and_talk);
                exerciseStateTv.setBackgroundColor(getResources().getColor(R.color.skyblue));
                break;
        }
    }

    /**
     * Hides the exercise and pre-start views and grays the label and scroll background;
     * showCurrentExercise sets white text and a white background again when an exercise arrives.
     */
    void showExerciseNoContent() {
        exerciseV.setVisibility(View.GONE);
        lessonPreStartMessageTv.setVisibility(View.GONE);
        exerciseNoContentTv.setVisibility(View.VISIBLE);
        exerciseStateTv.setText(R.string.youve_completed_all_exercises);
        exerciseStateTv.setTextColor(getResources().getColor(R.color.zm_gray_2));
        exerciseStateTv.setBackgroundColor(getResources().getColor(R.color.zm_gray_4));
        exerciseSv.setBackgroundColor(getResources().getColor(R.color.zm_gray_3));
    }

    /**
     * Same gray styling as showExerciseNoContent, but with the pre-start message visible and the
     * label saying the session is about to start.
     */
    void showLessonPreStart() {
        exerciseV.setVisibility(View.GONE);
        exerciseNoContentTv.setVisibility(View.GONE);
        lessonPreStartMessageTv.setVisibility(View.VISIBLE);
        exerciseStateTv.setText(R.string.your_session_is_about_to_start);
        exerciseStateTv.setTextColor(getResources().getColor(R.color.zm_gray_2));
        exerciseStateTv.setBackgroundColor(getResources().getColor(R.color.zm_gray_4));
        exerciseSv.setBackgroundColor(getResources().getColor(R.color.zm_gray_3));
    }

    /**
     * Resize {@code d} to have a height of {@code lineHeight}, keeping its aspect ratio.
     *
     * @param d {@code Drawable} to be resized to fit within a line in exerciseMainContentTv
     */
    private void resizeDrawableToLineHeight(@NonNull Drawable d, int lineHeight) {
        // Set the image size to match the line height
        float scale = (float) lineHeight / d.getIntrinsicHeight();
        // A 200x100 drawable at line height 40 gives a scale of 0.4, a width of 80 and bounds of
        // 80x40.
        int scaledWidth = Math.round(d.getIntrinsicWidth() * scale);
        d.setBounds(0, 0, scaledWidth, lineHeight);
    }

    private void appendTextBlock(final SpannableStringBuilder mainContent, final Exercise.ContentBlock block,
                                 final String localeString, final int exerciseTextStyle) {
        // For each text block, just append the text with the appropriate style.
        final int start = mainContent.length();
        // The span runs from the length before to the length after the append, so it covers
        // exactly this block; exclusive bounds keep text appended later from taking this style.
        mainContent.append(block.getTextForLocale(localeString));
        final int end = mainContent.length();
        mainContent.setSpan(new TextAppearanceSpan(getActivity(), exerciseTextStyle), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void appendBlankBlock(final SpannableStringBuilder mainContent, final Exercise.ContentBlock block,
                                  final String localeString, final int exerciseBlanksStyle) {
        // For each fill-in-the-blank block, add the text and an image if needed
        final int start = mainContent.length();

        // Add an extra <space> for image if necessary.
        int tempImageEnd = start;
        // One space is appended as the character the image span will replace. For example, at
        // builder length 10 the space sits at index 10, imageEnd is 11 and the text starts at 11,
        // so imageEnd - 1 always points at that space.
        if (block.definition.imageUrl != null) {
            mainContent.append(" ");
            tempImageEnd = mainContent.length();
        }
        // Final variable so it can be used in the inner classes.
        final int imageEnd = tempImageEnd;

        final int textStart = mainContent.length();
        mainContent.append(block.getTextForLocale(localeString));
        final int end = mainContent.length();

        if (block.definition.imageUrl == null) {
            mainContent.setSpan(new TextAppearanceSpan(getActivity(), exerciseBlanksStyle),
                    textStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // This span runs from start, which is the space, to the end of the text, so tapping
            // either the image or the blank's words loads the full image into the popup through
            // dialogImageTarget.
            mainContent.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Image is the first word. Clicking on image (i.e. the first word) shows larger version.
                    Picasso.with(getActivity()).load(block.definition.imageUrl).into(dialogImageTarget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Turning off the underline keeps the blank looking like the other text even
                    // though it is clickable.
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The blank style is applied to the text only, not to the image's space, so the
            // thumbnail is sized by resizeDrawableToLineHeight alone.
            mainContent.setSpan(new TextAppearanceSpan(getActivity(), exerciseBlanksStyle),
                    textStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Add the image, if there is one available.
            final Target blankImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                    // Here, we are both modifying the span and the text. We want to make sure nothing else modifies
                    // them as well to avoid synchronization issues (ie. if the user leaves the screen).
                    synchronized (mainContent) {
                        // Add ThumbnailSpan to show the image
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        // The line height is read when the image arrives, so the thumbnail matches
                        // a line of the style set on the text view at that time.
                        resizeDrawableToLineHeight(drawable, exerciseMainContentTv.getLineHeight());
                        // Each Picasso callback attaches a ThumbnailSpan at the space and calls
                        // setText again with the whole builder, since the text view shows the
                        // builder's content as of its last setText.
                        mainContent.setSpan(new ThumbnailSpan(drawable,
                                        getActivity().getResources().getDisplayMetrics().density),
                                imageEnd - 1, imageEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        exerciseMainContentTv.setText(mainContent);

                        // Clean up variables that are no longer needed.
                        if (targetMap != null) {
                            // Keys are the start offsets of image blanks; each one appends at
                            // least its space, so offsets in one exercise are distinct, and each
                            // blank removes only its own entry.
                            targetMap.remove(start);
                            if (targetMap.size() == 0) {
                                targetMap = null;
                            }
                        }
                    }
                }

                @Override
                public void onBitmapFailed(final Drawable errorDrawable) {
                    // Add ThumbnailSpan to show the error drawable
                    resizeDrawableToLineHeight(errorDrawable, exerciseMainContentTv.getLineHeight());
                    // The error drawable takes the same slot as the placeholder, so a failed load
                    // still leaves a line-sized image in front of the blank.
                    mainContent.setSpan(new ThumbnailSpan(errorDrawable,
                                    getActivity().getResources().getDisplayMetrics().density),
                            imageEnd - 1, imageEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    exerciseMainContentTv.setText(mainContent);
                }

                @Override
                public void onPrepareLoad(final Drawable placeHolderDrawable) {
                    // Add ThumbnailSpan to show the placeholder drawable
                    resizeDrawableToLineHeight(placeHolderDrawable, exerciseMainContentTv.getLineHeight());
                    // Picasso calls this before the load finishes, so the placeholder fills the
                    // slot until the bitmap or error drawable replaces it.
                    mainContent.setSpan(new ThumbnailSpan(placeHolderDrawable,
                                    getActivity().getResources().getDisplayMetrics().density),
                            imageEnd - 1, imageEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    exerciseMainContentTv.setText(mainContent);
                }
            };
            // Load the image into the target that places it in front of the blank's text.
            Picasso.with(getActivity())
                    .load(block.definition.imageUrl)
                    .placeholder(R.drawable.kzl_image_placeholder)
                    .error(R.drawable.kzl_image_error)
                    .into(blankImageTarget);
            // The map is created lazily by the first image blank, and showCurrentExercise cancels
            // and drops every entry when the next exercise is drawn.
            if (targetMap == null) {
                targetMap = new ConcurrentHashMap<>();
            }
            // Save the Target so it doesn't get garbage collected before calling back.
            targetMap.put(start, blankImageTarget);
        }
    }

    private void setImageview(final Exercise.ContentBlock block) {
        // A height of 0 tells Picasso to keep the aspect ratio, so the image fills the container's
        // width at its natural proportions.
        Picasso.with(getActivity())
                .load(block.definition.imageUrl)
                .placeholder(R.drawable.kzl_image_placeholder)
                .error(R.drawable.kzl_image_error)
                .resize(exerciseContainer.getWidth(),
                        0)
                .into(exerciseIv);
    }

    private void showCurrentExercise(@NonNull final Exercise exercise, @Nullable final ExerciseState exerciseState,
                                     @Nullable final SessionRequest.SessionType sessionType) {
        // The locale is fixed to US, so getTextForLocale is always asked for en_US text, whatever
        // the device setting.
        final Locale locale = Locale.US;

        int exerciseMainContentTvLineSpacing;
        int exerciseTextStyle;
        int exerciseBlanksStyle;
        // ONE_TO_MANY gets 7 dp spacing and the classroom styles; every other type, including
        // null, gets 14 dp and the default styles.
        if (sessionType == SessionRequest.SessionType.ONE_TO_MANY) {
            exerciseMainContentTvLineSpacing = Utils.dpToPixels(LINE_SPACING_CLASSROOM, getActivity());
            exerciseTextStyle = R.style.ExerciseTextClassroom;
            exerciseBlanksStyle = R.style.ExerciseBlanksClassroom;
        } else {
            exerciseMainContentTvLineSpacing = Utils.dpToPixels(LINE_SPACING_ONE_TO_ONE, getActivity());
            exerciseTextStyle = R.style.ExerciseText;
            exerciseBlanksStyle = R.style.ExerciseBlanks;
        }
        exerciseMainContentTv.setLineSpacing(exerciseMainContentTvLineSpacing, /* mult */1.0f);

        // White text and background reverse the gray set by showExerciseNoContent and
        // showLessonPreStart.
        exerciseStateTv.setTextColor(getResources().getColor(R.color.zm_white));
        exerciseSv.setBackgroundColor(getResources().getColor(R.color.zm_white));

        // Loads still pending for the exercise shown before would put its image and text here.
        Picasso.with(getActivity()).cancelRequest(exerciseIv);
        // Cancelling every saved Target keeps late image callbacks from the previous exercise from
        // writing into a builder that is no longer shown.
        if (targetMap != null) {
            for (Target target : targetMap.values()) {
                Picasso.with(getActivity()).cancelRequest(target);
            }
            targetMap = null;
        }
        // An exercise with no IMAGE block therefore shows an empty image view instead of the
        // previous picture.
        exerciseIv.setImageResource(android.R.color.transparent); // Clear any old image.

        setupExerciseState(exercise.typename, exerciseState);

        final String localeString = locale.toString();
        final SpannableStringBuilder mainContent = new SpannableStringBuilder();
        // Blocks are handled in order and a null typename is skipped. IMAGE blocks add nothing to
        // the text and load into exerciseIv, where a later IMAGE block's request takes the place
        // of an earlier one for the same view.
        for (final Exercise.ContentBlock block : exercise.mainContent) {
            if (block.typename == null) {
                continue;
            }
            switch (block.typename) {
                case TEXT:
                    appendTextBlock(mainContent, block, localeString, exerciseTextStyle);
                    break;
                case BLANK:
                    appendBlankBlock(mainContent, block, localeString, exerciseBlanksStyle);
                    break;
                case IMAGE:
                    setImageview(block);
                    break;
            }
        }
        // This first setText shows the text with placeholders; the image Targets call setText
        // again with the same builder as each bitmap arrives.
        exerciseMainContentTv.setText(mainContent);

        exerciseNoContentTv.setVisibility(View.GONE);
        lessonPreStartMessageTv.setVisibility(View.GONE);
        exerciseV.setVisibility(View.VISIBLE);
    }

    /**
     * A null exercise shows the no-content message once the lesson has started and the pre-start
     * message before it; otherwise the exercise is drawn. With animate, the container fades out
     * over 300 ms, the content is swapped and it fades in over 300 ms, and the latch is counted
     * down at the end of the fade-in. Without animate, the swap and countdown happen at once.
     */
    void setupLessonView(
            @Nullable final Exercise exercise,
            @Nullable final ExerciseState exerciseState,
            final boolean hasLessonStarted,
            final boolean animate,
            @Nullable final CountDownLatch latch,
            @Nullable final SessionRequest.SessionType sessionType) {
        if (animate) {
            // Fade the old exercise out.
            exerciseContainer
                    .animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // If the fragment is detached while fading out, the swap is skipped
                            // and the latch is never counted down.
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }

                            if (exercise == null) {
                                if (hasLessonStarted) {
                                    showExerciseNoContent();
                                } else {
                                    showLessonPreStart();
                                }
                            } else {
                                showCurrentExercise(exercise, exerciseState, sessionType);
                            }

                            // Re-layout the container with the new content.
                            exerciseContainer.requestLayout();

                            // Fade the new exercise in.
                            exerciseContainer
                                    .animate()
                                    .setListener(new AnimatorListenerAdapter() {
                                        // Setting a new listener before the fade-in matters: the
                                        // animator keeps its listener, so the fade-out listener
                                        // would otherwise run again at the end of the fade-in and
                                        // start another swap.
                                        @Override public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            if (latch != null) {
                                                latch.countDown();
                                            }
                                        }
                                    })
                                    .alpha(1f)
                                    .setDuration(300);
                        }
                    });
        } else {
            if (exercise == null) {
                if (hasLessonStarted) {
                    showExerciseNoContent();
                } else {
                    showLessonPreStart();
                }
            } else {
                showCurrentExercise(exercise, exerciseState, sessionType);
            }
            // Re-layout the container with the new content.
            exerciseContainer.requestLayout();
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * Only 25 plays the error sound and only 100 the correct sound; 50, 75, other values and null
     * stay silent.
     */
    void playSound(@Nullable final Integer scaleAssessment) {
        if (scaleAssessment != null) {
            switch (scaleAssessment) {
                case 25:
                    player.playShortResource(R.raw.error);
                    break;
                case 100:
                    player.playShortResource(R.raw.correct);
                    break;
            }
        }
    }

    /*
     Calculates the time left until the end of this session and updates the Countdown View accordingly.
      */
    void setupCountdown(final Date sessionEndAtOnClient) {
        // An end time 90,000 ms ahead gives a 90-second timer that ticks once a second; if
        // setupCountdown is called again while that timer runs, only initialTimeLeft changes.
        initialTimeLeft = sessionEndAtOnClient.getTime() - new Date().getTime();
        if (countdownTimer == null) {
            countdownTimer = new CountDownTimer(initialTimeLeft, 1000) {
                public void onTick(long millisUntilFinished) {
                    timeRemaining = millisUntilFinished;
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    int resource = R.string.countdown;
                    // Below 120,000 ms the urgent string is used: 125,400 ms shows as 2 minutes
                    // and 125 - 120 = 5 seconds in the normal string, and 119,000 ms shows as 1
                    // minute 59 seconds in the urgent one.
                    if (timeRemaining < TWO_MINUTES) {
                        resource = R.string.countdownUrgent;
                    }
                    countDownTv.setText(String.format(getResources().getString(resource),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                public void onFinish() {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // Clearing the timer lets a later setupCountdown create a new one; this runs
                    // only while attached, because the check above returns first.
                    countdownTimer = null;
                    if (getActivity() instanceof LiveSessionActivity) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.endedTitle)
                                .setMessage(R.string.endedMessage)
                                .setPositiveButton(R.string.zm_btn_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing- we'll let the dialog dismiss then leave call.
                                    }
                                })
                                .create();
                        // The session is left only when the dialog is dismissed, which happens
                        // after the OK click and on any other dismissal, and only when the host is
                        // a LiveSessionActivity.
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                ((LiveSessionActivity) getActivity()).leaveCall();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled so no tick or finish dialog fires on a destroyed fragment, and
        // the poller's service is unbound.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        poller.doUnbindService();

        super.onDestroy();
    }

    /*
        Called when a session has terminated.
         */
    void onSessionLeft() {
        // Either value is null if no end time was reported or no tick has happened yet.
        poller.onSessionLeft(initialTimeLeft, timeRemaining);
    }

    // Holds all Targets for the images during blank blocks so they don't get GC'd.
    private ConcurrentMap<Integer, Target> targetMap;
    /**
     * Every image blank's click loads into this single Target, held in a field so it outlives the
     * load: prepare shows the dialog with the spinner, success swaps the spinner for the scaled
     * bitmap, and failure dismisses the dialog.
     */
    @SuppressWarnings("deprecation")
    final Target dialogImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            dialogImage.setVisibility(View.VISIBLE);
            dialogSpinner.setVisibility(View.GONE);
            // The height uses integer arithmetic with the multiplication first, so 1200x900 gives
            // 400 * 900 / 1200 = 300, and any fraction is truncated.
            dialogImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, IMAGE_WIDTH,
                    (IMAGE_WIDTH * bitmap.getHeight() / bitmap.getWidth()), true));
            imageDialog.show();
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            imageDialog.dismiss();
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            dialogImage.setVisibility(View.GONE);
            dialogSpinner.setVisibility(View.VISIBLE);
            imageDialog.show();
        }
    };


    private List<Target> targets = new ArrayList<>();

    /**
     * Custom ImageSpan that adds margins between an image and the words.
     */
    static class ThumbnailSpan extends CenterImageSpan {
        static final int MARGIN = 5;
        final float mScale;

        ThumbnailSpan(Drawable d, float scale) {
            super(d);
            mScale = scale;
        }

        @Override
        public int getSize(
                Paint paint,
                CharSequence text,
                int start,
                int end,
                Paint.FontMetricsInt fmValue) {
            // MARGIN + MARGIN dp is converted with the density passed in at construction and added
            // to the width the parent span reports.
            return super.getSize(paint, text, start, end, fmValue) + Utils.dpToPixels((MARGIN + MARGIN), mScale);
        }

        @Override
        public void draw(
                @NonNull final Canvas canvas,
                final CharSequence text,
                final int start,
                final int end,
                final float x,
                final int top,
                final int y,
                final int bottom,
                @NonNull final Paint paint) {
            // save and restore limit the translation to this image, so the text drawn after it on
            // the same canvas is not shifted.
            canvas.save();
            canvas.translate(Utils.dpToPixels(MARGIN, mScale), 0);
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            canvas.restore();
        }
    }

}
