/*
 * Robolectric tests of the sura player: what it shows and enables for the chosen sura, the play,
 * step, skip and seek controls, the three loop modes, completion and error handling, and the
 * swapped step icons for Arabic. playerIntent follows the app's real path, from the start screen
 * to the sura list to a tap on the first sura, and registers 100 s of media info for every sura
 * URL so that ShadowMediaPlayer can prepare each one. The tests then read and set the activity's
 * fields, such as mediaPlayer, currentSura and the loop flags, directly, and call onSuraCompleted
 * themselves to drive the completion cases.
 */
package com.taltato.quranonline_1;

import static com.taltato.quranonline_1.Screens.fromStartScreen;
import static com.taltato.quranonline_1.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SuraPlayerActivityTest {
    /**
     * Every sura lasts 100 000 ms in the shadow player, which the screen shows as 01:40.
     */
    private static final int DURATION = 100_000;

    @Before
    public void freshInstall() {
        Screens.resetAds();
    }

    /** The intent that SurasActivity starts for its first sura, with media info for every sura. */
    private static Intent playerIntent(int languageButton) {
        SurasActivity suras = Screens.start(SurasActivity.class, fromStartScreen(languageButton)).get();
        for (Sura sura : suras.suras) {
            // ShadowMediaPlayer needs registered info for each URL; MediaInfo(DURATION, 0) gives
            // that length and a preparation delay of 0 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sura.getSuraUrl()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // The list is laid out so that a holder exists for position 0 before it is clicked.
        suras.recyclerView.measure(1080, 1920);
        suras.recyclerView.layout(0, 0, 1080, 1920);
        suras.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(suras).getNextStartedActivity();
    }

    private static SuraPlayerActivity play(Intent intent) {
        return Screens.start(SuraPlayerActivity.class, intent).get();
    }

    private static String text(SuraPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void theChosenSuraIsPreparedAndPlaysWithItsNamesDurationAndControls() {
        Intent intent = playerIntent(R.id.deutsch_language);
        SuraPlayerActivity player = play(intent);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("Die Eröffnende", text(player, R.id.sura_name_text));
        assertEquals("Deutsche Übersetzung", text(player, R.id.reciter_name_text));
        // 100 000 ms is formatted as minutes and seconds, 01:40, and the seek bar's maximum is the
        // duration in ms.
        assertEquals("01:40", text(player, R.id.sura_duration_text));
        assertEquals(DURATION, player.seekBar.getMax());
        assertTrue(player.playPauseButton.isEnabled() && player.nextButton.isEnabled() && player.fastForwardButton.isEnabled());
        // On the first sura only previous is disabled; on the last, next is disabled instead.
        assertFalse(player.previousButton.isEnabled());

        // putExtra changes this same intent, so it keeps index 113 for any later use.
        SuraPlayerActivity last = play(intent.putExtra("SURA_INDEX", 113));
        assertEquals("Die Menschen", text(last, R.id.sura_name_text));
        assertTrue(last.previousButton.isEnabled());
        assertFalse(last.nextButton.isEnabled());
    }

    @Test
    public void controlsPauseResumeMoveStepAndSeek() {
        SuraPlayerActivity player = play(playerIntent(R.id.deutsch_language));
        player.playPauseButton.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        // Pausing is expected to disable fast forward as well.
        assertFalse(player.fastForwardButton.isEnabled());
        player.playPauseButton.performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        // From here on, any call in a state MediaPlayer does not allow fails the test, so moving
        // to the next sura and touching the seek bar during its preparation must not seek an
        // unprepared player.
        shadowOf(player.mediaPlayer).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        player.nextButton.performClick();
        dragSeekBarToTheMiddle(player);
        idle();
        assertEquals("Die Kuh", text(player, R.id.sura_name_text));
        assertTrue(player.mediaPlayer.isPlaying());
        player.previousButton.performClick();
        idle();
        assertEquals("Die Eröffnende", text(player, R.id.sura_name_text));

        shadowOf(player.mediaPlayer).setCurrentPosition(3000);
        player.fastForwardButton.performClick();
        idle();
        // A skip is 5000 ms: 3000 forward gives 8000, back gives 3000, and back again stops at 0
        // instead of reaching -2000.
        assertEquals(8000, player.mediaPlayer.getCurrentPosition(), 100);
        player.fastRewindButton.performClick();
        idle();
        assertEquals(3000, player.mediaPlayer.getCurrentPosition(), 100);
        player.fastRewindButton.performClick();
        idle();
        assertEquals(0, player.mediaPlayer.getCurrentPosition(), 100);

        // A change with fromUser true must seek the player, and 42 000 ms shows as 00:42.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 42_000, true);
        idle();
        assertEquals(42_000, player.mediaPlayer.getCurrentPosition(), 100);
        assertEquals("00:42", text(player, R.id.sura_current_position_text));
    }

    @Test
    public void eachLoopOptionSetsItsFlagsThePlayersLoopingAndTheStatus() {
        SuraPlayerActivity player = play(playerIntent(R.id.deutsch_language));
        // The default mode is the middle dialog item, which matches the flags in row 1 below.
        assertEquals("تكرار الكل مع التوقف", text(player, R.id.loop_status_text));
        String[] statuses = {"تكرار السورة الحالية", "تكرار الكل مع التوقف", "تكرار الكل بدون توقف"};
        // Each row gives loopCurrentSura, loopAll and stopAtEnd for one dialog item; only item 0
        // is expected to make the player itself loop.
        boolean[][] flags = {{true, false, false}, {false, true, true}, {false, true, false}};
        for (int which = 0; which < 3; which++) {
            player.loopButton.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            assertEquals(flags[which][0], player.loopCurrentSura);
            assertEquals(flags[which][1], player.loopAll);
            assertEquals(flags[which][2], player.stopAtEnd);
            assertEquals(flags[which][0], player.mediaPlayer.isLooping());
            assertEquals(statuses[which], text(player, R.id.loop_status_text));
        }
    }

    @Test
    public void completionRepeatsAdvancesFinishesAfterTheLastOrWraps() {
        Intent intent = playerIntent(R.id.deutsch_language);
        SuraPlayerActivity player = play(intent);
        // Advancing the looper past the 100 000 ms duration lets the shadow player finish and fire
        // its completion listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        assertEquals("by default the next sura follows", "Die Kuh", player.currentSura.getName());
        assertTrue(player.mediaPlayer.isPlaying());

        player.loopCurrentSura = true;
        // With loopCurrentSura set, completion must replay the same sura.
        player.onSuraCompleted(player.mediaPlayer);
        idle();
        assertEquals("Die Kuh", player.currentSura.getName());
        assertTrue(player.mediaPlayer.isPlaying());

        player.loopCurrentSura = false;
        player.loopAll = false;
        // With both loop flags off, completion is expected to finish the activity.
        player.onSuraCompleted(player.mediaPlayer);
        assertTrue("no loop: finish", player.isFinishing());

        SuraPlayerActivity last = play(intent.putExtra("SURA_INDEX", 113));
        // With the default flags, completion of the last sura finishes the activity.
        last.onSuraCompleted(last.mediaPlayer);
        assertTrue("stop after the last", last.isFinishing());

        // The intent still carries SURA_INDEX 113, so this player starts on the last sura, and
        // loop item 2 must wrap to the first.
        SuraPlayerActivity wrapping = play(intent);
        wrapping.loopButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        wrapping.onSuraCompleted(wrapping.mediaPlayer);
        // Right after completion the next sura is still preparing, so both seek controls must stay
        // disabled until idle lets it prepare.
        assertFalse("no seeking while the first sura loads", wrapping.fastForwardButton.isEnabled() || wrapping.seekBar.isEnabled());
        idle();
        assertFalse(wrapping.isFinishing());
        assertTrue(wrapping.fastForwardButton.isEnabled() && wrapping.seekBar.isEnabled());
        assertSame(wrapping.suras.get(0), wrapping.currentSura);
        assertTrue(wrapping.mediaPlayer.isPlaying());
    }

    @Test
    public void aPlayerErrorShowsTheToastAndFinishes() {
        SuraPlayerActivity player = play(playerIntent(R.id.deutsch_language));
        // Sends an error with what 1 and extra 0 to the player's error listener.
        shadowOf(player.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals("خطأ في المشغل", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void missingSurasOrAnIndexOutOfRangeShowTheToastAndFinish() {
        Intent intent = playerIntent(R.id.deutsch_language);
        // Each case copies the valid intent: index 114 is one past the last of 114 suras, -1 lies
        // below the first, and the third replaces SURAS with null.
        for (Intent wrong : new Intent[] {new Intent(intent).putExtra("SURA_INDEX", 114), new Intent(intent).putExtra("SURA_INDEX", -1),
                new Intent(intent).putExtra("SURAS", (ArrayList<Sura>) null)}) {
            // The toast record is cleared so a toast from the previous case cannot satisfy the
            // check.
            ShadowToast.reset();
            SuraPlayerActivity player = play(wrong);
            assertEquals("خطأ في تحميل البيانات", ShadowToast.getTextOfLatestToast());
            assertTrue(player.isFinishing());
        }
    }

    @Test
    public void backReleasesThePlayer() {
        ActivityController<SuraPlayerActivity> controller = Screens.start(SuraPlayerActivity.class, playerIntent(R.id.deutsch_language));
        SuraPlayerActivity player = controller.get();
        player.getOnBackPressedDispatcher().onBackPressed();
        // State END means release() was called on the player.
        assertEquals(State.END, shadowOf(player.mediaPlayer).getState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void forArabicTheFourStepIconsAreSwapped() {
        // For Arabic the four step buttons take each other's icons: next with previous and fast
        // rewind with fast forward.
        SuraPlayerActivity arabic = play(playerIntent(R.id.ar_abd_reciters_butn));
        assertEquals(R.drawable.previous_icon, icon(arabic.nextButton));
        assertEquals(R.drawable.next_icon, icon(arabic.previousButton));
        assertEquals(R.drawable.forward_icon, icon(arabic.fastRewindButton));
        assertEquals(R.drawable.rewind_icon, icon(arabic.fastForwardButton));
        SuraPlayerActivity german = play(playerIntent(R.id.deutsch_language));
        assertEquals(R.drawable.next_icon, icon(german.nextButton));
        assertEquals(R.drawable.rewind_icon, icon(german.fastRewindButton));
    }

    /** A finger put down in the middle of the seek bar, as a user's drag starts. */
    private static void dragSeekBarToTheMiddle(SuraPlayerActivity player) {
        // The bar needs a laid-out width for a touch to map to a position; x 500 of 1000 is the
        // middle.
        player.seekBar.layout(0, 0, 1000, 100);
        player.seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 50, 0));
    }

    private static int icon(ImageButton button) {
        // getCreatedFromResId gives the drawable resource that the button's image was created
        // from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
