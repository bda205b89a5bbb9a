/*
 * Plays a list of suras taken from the launching Intent, one at a time, through a single shared
 * media player whose asynchronous preparation drives the screen. setupFromIntent binds the views
 * and begins preparing the chosen sura. The prepared callback starts playback, enables the
 * controls and begins a 100 ms progress loop on a main-thread handler. The completion callback
 * reads the loop flags and then replays the sura, advances, wraps to the first sura or finishes.
 * Next/previous navigation and completion reload through playCurrentSura, while seeking, pausing
 * and the loop dialog act on the running player.
 */
package com.taltato.quranonline_1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SuraPlayerActivity extends AppCompatActivity implements View.OnClickListener {
    public AppCompatSeekBar seekBar;
    public QuranMediaPlayer mediaPlayer;
    public TextView durationText;
    public TextView currentPositionText;
    public TextView suraNameText;
    public TextView loopStatusText;
    public AppCompatImageButton loopButton;
    public ArrayList<Sura> suras;
    public Sura currentSura;
    /**
     * Loop flags read by onSuraCompleted. loopCurrentSura takes precedence; with it off, loopAll
     * chooses between finishing and moving on, and stopAtEnd chooses whether the last sura
     * finishes or wraps to the first.
     */
    public boolean loopCurrentSura;
    public boolean loopAll;
    public boolean stopAtEnd;
    /**
     * Hand-kept copy of the player lifecycle. Play/pause acts only in STARTED or PAUSED, and the
     * progress runnable stops itself in any state other than STARTED.
     */
    public MediaPlayerState state = MediaPlayerState.IDLE;
    /**
     * Bound to the main looper so progress updates touch views on the UI thread.
     * cancelProgressCallbacks clears every callback posted here, not just the progress runnable.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards startProgressUpdates so only one self-reposting progress chain is started at a time;
     * cancelProgressCallbacks resets it.
     */
    public boolean progressUpdating = false;
    /**
     * Set in onCreate only when the equalizer image view is found, hence the null checks around
     * its uses.
     */
    public AnimationDrawable equalizerAnimation;
    public AppCompatImageButton nextButton;
    public AppCompatImageButton previousButton;
    public AppCompatImageButton playPauseButton;
    public AppCompatImageButton fastForwardButton;
    public AppCompatImageButton fastRewindButton;

    /**
     * Puts the screen into its loading state while a sura is being prepared: next, previous,
     * play/pause, both seek buttons and the seek bar are disabled, and the bar and position label
     * return to zero. enablePlaybackControls reverses this once onSuraPrepared runs.
     */
    public void resetPlaybackControls() {
        nextButton.setEnabled(false);
        fastRewindButton.setEnabled(false);
        playPauseButton.setEnabled(false);
        fastForwardButton.setEnabled(false);
        previousButton.setEnabled(false);
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        durationText.setVisibility(View.VISIBLE);
        currentPositionText.setVisibility(View.VISIBLE);
        updateCurrentPositionText(0);
    }

    /**
     * Re-enables the controls after preparation. Next and previous go through
     * updateNavigationButtons so they stay disabled at the ends of the list.
     */
    public void enablePlaybackControls() {
        updateNavigationButtons();
        fastRewindButton.setEnabled(true);
        playPauseButton.setEnabled(true);
        fastForwardButton.setEnabled(true);
        seekBar.setEnabled(true);
    }

    /**
     * Sura does not override equals, so indexOf matches the exact instance held in the list. For
     * example, with 3 suras, index 0 disables previous and enables next (0 < 2), and index 2
     * enables previous and disables next (2 < 2 is false).
     */
    public void updateNavigationButtons() {
        int index = suras.indexOf(currentSura);
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < suras.size() - 1);
    }



    /**
     * Loads the sura after previousSura into the player. The pause icon is set up front because
     * playback starts on its own once preparation finishes.
     */
    public void playNextSura(MediaPlayer mp, Sura previousSura) {
        playPauseButton.setImageResource(R.drawable.pause_icon);
        resetPlaybackControls();
        int index = suras.indexOf(previousSura);
        // For example, with 3 suras and previousSura at index 1, index 2 is loaded; at index 2, or
        // when the sura is not in the list (-1), only a warning is logged.
        if (index != -1 && index < suras.size() - 1) {
            currentSura = suras.get(index + 1);
            Log.d("SuraPlayerActivity", "Moving to next sura: " + currentSura.getName() + ", New index: " + suras.indexOf(currentSura));
            playCurrentSura(mp);
        } else {
            Log.w("SuraPlayerActivity", "No next sura available for: " + previousSura.getName());
        }
    }

    /**
     * Mirror of playNextSura: loads the sura before nextSura, and logs a warning when nextSura is
     * at index 0 or not in the list.
     */
    public void playPreviousSura(MediaPlayer mp, Sura nextSura) {
        playPauseButton.setImageResource(R.drawable.pause_icon);
        resetPlaybackControls();
        int index = suras.indexOf(nextSura);
        if (index > 0) {
            currentSura = suras.get(index - 1);
            Log.d("SuraPlayerActivity", "Moving to previous sura: " + currentSura.getName() + ", New index: " + suras.indexOf(currentSura));
            playCurrentSura(mp);
        } else {
            Log.w("SuraPlayerActivity", "No previous sura available for: " + nextSura.getName());
        }
    }

    /**
     * Reloads the shared player with currentSura. reset returns it to IDLE so setDataSource can be
     * called, then prepareAsync hands control to onSuraPrepared through the listener. On
     * IOException the state becomes ERROR and a toast is shown, but the activity stays open.
     */
    public void playCurrentSura(MediaPlayer mp) {
        mp.reset();
        state = MediaPlayerState.IDLE;
        try {
            mp.setDataSource(currentSura.getSuraUrl());
            state = MediaPlayerState.INITIALIZED;
            mp.prepareAsync();
            suraNameText.setText(currentSura.getName());
            updateCurrentPositionText(0);
            Log.d("SuraPlayerActivity", "Playing sura: " + currentSura.getName());
        } catch (IOException e) {
            Log.e("SuraPlayerActivity", "خطأ في تشغيل السورة: " + e.getMessage(), e);
            state = MediaPlayerState.ERROR;
            Toast.makeText(this, "خطأ في تحميل السورة", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes the player's prepared, completion and error events to this activity. setupFromIntent
     * calls it before the first prepareAsync, so the first prepared event reaches onSuraPrepared.
     */
    public final void setPlayerListeners() {
        mediaPlayer.setOnPreparedListener((mp) -> {
            onSuraPrepared(mp);
        });
        mediaPlayer.setOnCompletionListener((mp) -> {
            onSuraCompleted(mp);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            return onPlaybackError(mp, what, extra);
        });
    }

    /**
     * Starts playback as soon as preparation finishes. The seek bar maximum is the duration in
     * milliseconds, so bar progress maps directly to seekTo positions. Controls and the progress
     * loop start only after state is STARTED, because the runnable ends itself in any other state.
     */
    public final void onSuraPrepared(MediaPlayer mp) {
        state = MediaPlayerState.PREPARED;
        mp.setLooping(loopCurrentSura);
        int duration = mp.getDuration();
        seekBar.setMax(duration);
        updateDurationText(duration);
        updateCurrentPositionText(0);
        seekBar.setIndeterminate(false);
        mp.start();
        state = MediaPlayerState.STARTED;
        if (equalizerAnimation != null) {
            equalizerAnimation.start();
        }
        enablePlaybackControls();
        startProgressUpdates();
        Log.d("SuraPlayerActivity", "Sura prepared: " + currentSura.getName() + ", Duration: " + duration);
    }

    /**
     * Chooses what follows a finished sura. With loopCurrentSura on, the same sura reloads. With
     * loopAll off, the activity finishes. If this is not the last sura, it advances through
     * playNextSura. On the last sura it finishes when stopAtEnd is set; otherwise it resets
     * currentSura to index 0 and falls through to the shared reload at the end.
     */
    public final void onSuraCompleted(MediaPlayer mp) {
        state = MediaPlayerState.COMPLETED;
        // Progress polling stops here; the position label is then pinned to the full duration.
        cancelProgressCallbacks();
        if (equalizerAnimation != null && equalizerAnimation.isRunning()) {
            equalizerAnimation.stop();
        }
        updateCurrentPositionText(mp.getDuration());
        int currentIndex = suras.indexOf(currentSura);
        // For example, with 3 suras, isLastSura is true only at index 2.
        boolean isLastSura = currentIndex == suras.size() - 1;
        Log.d("SuraPlayerActivity", "Completed sura: " + currentSura.getName() + ", Index: " + currentIndex + ", Is last: " + isLastSura);
        Log.d("SuraPlayerActivity", "Loop settings: loopCurrentSura=" + loopCurrentSura + ", loopAll=" + loopAll + ", stopAtEnd=" + stopAtEnd);
        if (!loopCurrentSura) {
            if (!loopAll) {
                Log.d("SuraPlayerActivity", "No loop enabled, finishing activity");
                finish(); // لا تكرار، ينتهي النشاط
                return;
            }
            if (!isLastSura) {
                playNextSura(mp, currentSura);
                return;
            }
            if (stopAtEnd) {
                Log.d("SuraPlayerActivity", "Stopping at end of list");
                finish();
                return;
            }
            currentSura = suras.get(0); // عاد إلى السورة الأولى
            Log.d("SuraPlayerActivity", "Looping back to first sura: " + currentSura.getName());
        }
        // Reached when repeating the current sura or wrapping to the first one. Both cases reload
        // from the URL rather than seeking back to 0.
        resetPlaybackControls();
        playCurrentSura(mp); // تكرار السورة الحالية أو السورة الأولى
    }

    /**
     * Any player error stops progress and the animation, shows a toast and closes the activity.
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    public final boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        state = MediaPlayerState.ERROR;
        cancelProgressCallbacks();
        if (equalizerAnimation != null && equalizerAnimation.isRunning()) {
            equalizerAnimation.stop();
        }
        Toast.makeText(this, "خطأ في المشغل", Toast.LENGTH_SHORT).show();
        Log.e("SuraPlayerActivity", "MediaPlayer error: what=" + what + ", extra=" + extra);
        finish();
        return true;
    }

    /**
     * Reads the sura list, start index, reciter and language from the Intent extras and validates
     * the list and index before any view is bound. It then wires the listeners and begins
     * asynchronous preparation of the chosen sura. A missing reciter only falls back to a default
     * label.
     */
    public final void setupFromIntent() {
        Language language = this.getIntent().getParcelableExtra("LANGUAGE");
        // Created before the validation below, so mediaPlayer is non-null even when setup returns
        // early.
        mediaPlayer = new QuranMediaPlayer();
        Reciter reciter = this.getIntent().getParcelableExtra("RECITER");
        suras = this.getIntent().getParcelableArrayListExtra("SURAS");
        int suraIndex = this.getIntent().getIntExtra("SURA_INDEX", 0);
        // For example, SURA_INDEX 3 with 3 suras fails the upper bound. A missing index defaults
        // to 0, which still fails on an empty list.
        if (suras == null || suraIndex < 0 || suraIndex >= suras.size()) {
            Log.e("SuraPlayerActivity", "البيانات الأساسية مفقودة: suras أو suraIndex غير صالح");
            Toast.makeText(this, "خطأ في تحميل البيانات", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        currentSura = suras.get(suraIndex);
        durationText = findViewById(R.id.sura_duration_text);
        currentPositionText = findViewById(R.id.sura_current_position_text);
        playPauseButton = findViewById(R.id.play_pause_btn);
        nextButton = findViewById(R.id.next_btn);
        fastForwardButton = findViewById(R.id.fast_forward_btn);
        fastRewindButton = findViewById(R.id.fastrewind_btn);
        previousButton = findViewById(R.id.previous_btn);
        loopButton = findViewById(R.id.loop_btn);
        suraNameText = findViewById(R.id.sura_name_text);
        seekBar = findViewById(R.id.main_seek_bar);
        loopStatusText = findViewById(R.id.loop_status_text);

        // For the "ar" language code, the paired direction icons are swapped to mirror the
        // controls, while each button keeps its own action.
        if (language != null && "ar".equals(language.getLanguageCode())) {
            nextButton.setImageResource(R.drawable.previous_icon);
            previousButton.setImageResource(R.drawable.next_icon);
            fastRewindButton.setImageResource(R.drawable.forward_icon);
            fastForwardButton.setImageResource(R.drawable.rewind_icon);
        }

        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        fastForwardButton.setOnClickListener(this);
        fastRewindButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);

        // Controls start disabled and stay so until onSuraPrepared enables them.
        resetPlaybackControls();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The progress loop's own setProgress calls also reach this
                // callback with fromUser false and must not seek.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                    updateCurrentPositionText(progress);
                    Log.d("SuraPlayerActivity", "Seeked to position: " + progress + " in sura: " + currentSura.getName());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setPlayerListeners();

        TextView reciterNameText = findViewById(R.id.reciter_name_text);
        if (reciter != null) {
            reciterNameText.setText(reciter.getName());
        } else {
            reciterNameText.setText("غير معروف");
            Log.w("SuraPlayerActivity", "reciter هو null، تم تعيين قيمة افتراضية");
        }
        suraNameText.setText(currentSura.getName());

        // The first load follows the same steps as playCurrentSura but without reset, and a load
        // failure here finishes the activity.
        try {
            mediaPlayer.setDataSource(currentSura.getSuraUrl());
            state = MediaPlayerState.INITIALIZED;
            mediaPlayer.prepareAsync();
            updateCurrentPositionText(0);
            Log.d("SuraPlayerActivity", "Preparing sura: " + currentSura.getName());
        } catch (IOException e) {
            Log.e("SuraPlayerActivity", "خطأ في تحميل السورة: " + e.getMessage(), e);
            state = MediaPlayerState.ERROR;
            Toast.makeText(this, "خطأ في تحميل السورة", Toast.LENGTH_SHORT).show();
            finish();
        }
        Log.d("SuraPlayerActivity", "Suras list size: " + suras.size());
        for (int i = 0; i < suras.size(); i++) {
            Log.d("SuraPlayerActivity", "Sura " + (i + 1) + ": " + suras.get(i).getName());
        }
    }

    /**
     * Lists the three loop modes. Each item's position is the case number in onLoopOptionSelected,
     * so reordering the array changes which flags each label sets. Cancel only dismisses the
     * dialog.
     */
    public final void showLoopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("خيارات التكرار");
        builder.setItems(new String[]{"تكرار السورة الحالية", "تكرار الكل وتوقف عند آخر سورة", "تكرار الكل بدون توقف"},
                (dialog, which) -> onLoopOptionSelected(dialog, which));
        builder.setNegativeButton("إلغاء", null);
        builder.show();
    }

    /**
     * Sets the three loop flags for the chosen mode and calls setLooping at once, so the change
     * applies to the sura already playing. The other flags take effect at the next completion. An
     * index outside 0 to 2 changes nothing but still refreshes the label.
     */
    public final void onLoopOptionSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                loopCurrentSura = true;
                loopAll = false;
                stopAtEnd = false;
                mediaPlayer.setLooping(true);
                loopButton.setImageResource(R.drawable.loop_enabled_icon);
                Toast.makeText(this, "تم تفعيل تكرار السورة الحالية", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                loopCurrentSura = false;
                loopAll = true;
                stopAtEnd = true;
                mediaPlayer.setLooping(false);
                loopButton.setImageResource(R.drawable.loop_enabled_icon);
                Toast.makeText(this, "تم تفعيل تكرار الكل مع التوقف", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                loopCurrentSura = false;
                loopAll = true;
                stopAtEnd = false;
                mediaPlayer.setLooping(false);
                loopButton.setImageResource(R.drawable.loop_enabled_icon);
                Toast.makeText(this, "تم تفعيل تكرار الكل بدون توقف", Toast.LENGTH_SHORT).show();
                break;
        }
        updateLoopStatusText();
        Log.d("SuraPlayerActivity", "Loop option selected: loopCurrentSura=" + loopCurrentSura + ", loopAll=" + loopAll + ", stopAtEnd=" + stopAtEnd);
    }

    /**
     * Polls the player every 100 ms on the main handler and pushes the position to the seek bar
     * and label. The runnable reposts itself while state is STARTED. It ends the chain and clears
     * the flag once the state changes or getCurrentPosition throws IllegalStateException.
     */
    public final void startProgressUpdates() {
        if (progressUpdating) return;
        progressUpdating = true;
        Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer == null || state != MediaPlayerState.STARTED) {
                    cancelProgressCallbacks();
                    return;
                }
                try {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    updateCurrentPositionText(currentPosition);
                    handler.postDelayed(this, 100L);
                } catch (IllegalStateException e) {
                    Log.e("SuraPlayerActivity", "خطأ في تحديث الـ SeekBar: " + e.getMessage(), e);
                    cancelProgressCallbacks();
                }
            }
        };
        handler.post(progressRunnable);
    }

    /**
     * A null token removes every pending message on the handler, which ends the progress chain.
     * Clearing the flag lets startProgressUpdates begin a new chain.
     */
    public final void cancelProgressCallbacks() {
        handler.removeCallbacksAndMessages(null);
        progressUpdating = false;
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up, with negative input clamped
     * to 0. For example, 3725000 ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as
     * 01:02:05; 65000 ms shows as 01:05.
     */
    public final void updateCurrentPositionText(long milliseconds) {
        milliseconds = Math.max(0L, milliseconds);
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60L;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60L;
        String formatted = hours > 0L ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        currentPositionText.setText(formatted);
    }

    /**
     * Uses the same formatting as updateCurrentPositionText, written to the duration label.
     */
    public final void updateDurationText(long milliseconds) {
        milliseconds = Math.max(0L, milliseconds);
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60L;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60L;
        String formatted = hours > 0L ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        durationText.setText(formatted);
    }

    /**
     * Shows the label for the active loop mode. loopCurrentSura is checked first, matching the
     * order in which onSuraCompleted reads the flags.
     */
    public final void updateLoopStatusText() {
        // Views are not bound when the intent data was invalid
        if (loopStatusText == null) {
            return;
        }
        String statusText;
        if (loopCurrentSura) {
            statusText = "تكرار السورة الحالية";
        } else if (loopAll && stopAtEnd) {
            statusText = "تكرار الكل مع التوقف";
        } else if (loopAll && !stopAtEnd) {
            statusText = "تكرار الكل بدون توقف";
        } else {
            statusText = "بدون تكرار";
        }
        loopStatusText.setText(statusText);
    }



    /**
     * Dispatches on the view id. Play/pause toggles only between STARTED and PAUSED and ignores
     * taps in any other state, and the seek buttons are disabled while paused. Next and previous
     * stop progress and the animation before reloading. Fast-forward and rewind jump 5000 ms;
     * rewind is floored at 0, so from 3000 ms it goes to 0.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        String message = "";
        if (id == R.id.play_pause_btn) {
            if (state == MediaPlayerState.STARTED) {
                mediaPlayer.pause();
                state = MediaPlayerState.PAUSED;
                playPauseButton.setImageResource(R.drawable.play_icon);
                fastForwardButton.setEnabled(false);
                fastRewindButton.setEnabled(false);
                if (equalizerAnimation != null) {
                    equalizerAnimation.stop();
                }
                cancelProgressCallbacks();
                message = "Paused sura: " + currentSura.getName();
            } else if (state == MediaPlayerState.PAUSED) {
                mediaPlayer.start();
                state = MediaPlayerState.STARTED;
                playPauseButton.setImageResource(R.drawable.pause_icon);
                fastForwardButton.setEnabled(true);
                fastRewindButton.setEnabled(true);
                if (equalizerAnimation != null) {
                    equalizerAnimation.start();
                }
                // Called after state becomes STARTED; earlier, the first run would see PAUSED and
                // end the chain.
                startProgressUpdates();
                message = "Resumed sura: " + currentSura.getName();
            } else {
                return;
            }
        } else if (id == R.id.next_btn) {
            cancelProgressCallbacks();
            if (equalizerAnimation != null && equalizerAnimation.isRunning()) {
                equalizerAnimation.stop();
            }
            playNextSura(mediaPlayer, currentSura);
            // When a next sura existed, currentSura already names the newly loaded one at this
            // point.
            message = "Next button clicked for sura: " + currentSura.getName();
        } else if (id == R.id.previous_btn) {
            cancelProgressCallbacks();
            if (equalizerAnimation != null && equalizerAnimation.isRunning()) {
                equalizerAnimation.stop();
            }
            playPreviousSura(mediaPlayer, currentSura);
            message = "Previous button clicked for sura: " + currentSura.getName();
        } else if (id == R.id.fast_forward_btn) {
            int currentPos = mediaPlayer.getCurrentPosition();
            int newPos = currentPos + 5000;
            mediaPlayer.seekTo(newPos);
            updateCurrentPositionText(newPos);
            message = "Fast forwarded to position: " + newPos + " in sura: " + currentSura.getName();
        } else if (id == R.id.fastrewind_btn) {
            int currentPos = mediaPlayer.getCurrentPosition();
            int newPos = Math.max(0, currentPos - 5000);
            mediaPlayer.seekTo(newPos);
            updateCurrentPositionText(newPos);
            message = "Fast rewound to position: " + newPos + " in sura: " + currentSura.getName();
        } else if (id == R.id.loop_btn) {
            showLoopDialog();
            message = "Loop options dialog opened";
        } else {
            return;
        }
        Log.d("SuraPlayerActivity", message);
    }

    /**
     * Builds the player screen, applies the default loop mode, runs setupFromIntent, then starts
     * the background and prepares the equalizer animation. Back navigation is handled by a
     * callback that releases the player.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sura_player);
        // These defaults match loop dialog option 1, so the status label agrees with one of the
        // dialog's choices from the start.
        loopCurrentSura = false;
        loopAll = true;
        stopAtEnd = true; // تكرار الكل مع التوقف عند آخر سورة بشكل افتراضي
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setupFromIntent();
        updateLoopStatusText(); // تحديث نص حالة التكرار

        // The layout background is cast to AnimationDrawable and cross-fades its frames, fading in
        // over 1000 ms and out over 2000 ms.
        RelativeLayout playerLayout = findViewById(R.id.layout_a_Activity_player);
        if (playerLayout != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) playerLayout.getBackground();
            animationDrawable.setEnterFadeDuration(1000);
            animationDrawable.setExitFadeDuration(2000);
            animationDrawable.start();
        }

        // The equalizer animation is only prepared here; it starts and stops with playback in
        // onSuraPrepared, onClick and the completion and error handlers.
        ImageView equalizerImageView = findViewById(R.id.img_equilizer);
        if (equalizerImageView != null) {
            equalizerImageView.setBackgroundResource(R.drawable.image_animation);
            equalizerAnimation = (AnimationDrawable) equalizerImageView.getBackground();
        }

        // Back releases the player and stops the animation before finishing, so audio stops at
        // once rather than at onDestroy.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mediaPlayer != null) {
                    mediaPlayer.releasePlayer();
                }
                if (equalizerAnimation != null && equalizerAnimation.isRunning()) {
                    equalizerAnimation.stop();
                }
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Clears pending handler callbacks so no progress update runs after the player is released,
     * then releases the player and stops the animation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelProgressCallbacks();
        if (mediaPlayer != null) {
            mediaPlayer.releasePlayer();
        }
        if (equalizerAnimation != null && equalizerAnimation.isRunning()) {
            equalizerAnimation.stop();
        }
        Log.d("SuraPlayerActivity", "Activity destroyed");
    }


    /**
     * Lifecycle values that this activity sets itself at each matching player call; the state is
     * never read back from the player.
     */
    public enum MediaPlayerState {
        IDLE,
        INITIALIZED,
        PREPARED,
        STARTED,
        PAUSED,
        COMPLETED,
        ERROR
    }
}
