/*
 * Robolectric tests of the two reading lists, one of 114 suras and one of 14 supplications, and of
 * the page screens they open, which show an HTML file extracted into the cache directory. A custom
 * WebView shadow records the value the pages pass to setWebContentsDebuggingEnabled, and
 * freshInstall clears it to null so that each test sees only its own page's call. assertTapOpens
 * clicks a row, starts the page with the recorded intent, then waits in idleUntil, because the
 * extraction runs in the background and the URL is loaded only when it ends.
 */
package com.taltato.quranonline_1;

import static com.taltato.quranonline_1.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltato.quranonline_1.geschichten.Sprechen001;
import com.taltato.quranonline_1.geschichten.Sprechen001Liste;
import com.taltato.quranonline_1.geschichten.Sprechen002;
import com.taltato.quranonline_1.geschichten.Sprechen002Liste;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingListsTest.DebuggingShadowWebView.class)
public class ReadingListsTest {
    /** Keeps what the pages set for WebView debugging, which Robolectric's shadow drops. */
    @Implements(WebView.class)
    public static class DebuggingShadowWebView extends ShadowWebView {
        /**
         * Stays null until a page calls the hook, so the FALSE check tells "called with false"
         * apart from "never called".
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Before
    public void freshInstall() {
        Screens.resetAds();
        DebuggingShadowWebView.debugging = null;
    }

    @Test
    public void eachListShowsItsTitles() {
        Sprechen001Liste suras = Screens.start(Sprechen001Liste.class, Screens.fromStartScreen(R.id.quran_text)).get();
        assertEquals(114, list(suras).getCount());
        // The last row, at position 113, carries its number before the name.
        assertEquals("114 سورة الناس", row(suras, 113));
        Sprechen002Liste supplications = Screens.start(Sprechen002Liste.class, Screens.fromStartScreen(R.id.adhkar_text)).get();
        assertEquals(14, list(supplications).getCount());
        assertEquals("دعاء الكرب", row(supplications, 7));
    }

    @Test
    public void tappingEntryNOpensPageNPlusOneOfItsFolder() throws Exception {
        // Entry N opens page N+1 of its list's own folder: position 4 loads 5.html, and position 7
        // loads 8.html.
        assertTapOpens(Screens.start(Sprechen001Liste.class, Screens.fromStartScreen(R.id.quran_text)).get(), 4, Sprechen001.class, "sprechen_001/5.html");
        assertTapOpens(Screens.start(Sprechen002Liste.class, Screens.fromStartScreen(R.id.adhkar_text)).get(), 7, Sprechen002.class, "sprechen_002/8.html");
    }

    @Test
    public void aFolderAlreadyExtractedIsReused() throws Exception {
        // An empty folder that already exists counts as extracted: the page loads 1.html from it
        // without writing a file, so the folder stays empty.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unzipped/sprechen_001");
        folder.mkdirs();
        // Extra value 0 opens 1.html, which follows the same N to N+1 rule.
        Sprechen001 page = Screens.start(Sprechen001.class, new Intent().putExtra("sprechen_001", 0)).get();
        idleUntil(() -> web(page).getLastLoadedUrl() != null);
        assertEquals("file://" + folder.getAbsolutePath() + "/1.html", web(page).getLastLoadedUrl());
        assertEquals(0, folder.list().length);
    }

    private static void assertTapOpens(Activity list, int position, Class<? extends Activity> pageClass, String path) throws Exception {
        list(list).performItemClick(null, position, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(pageClass.getName(), intent.getComponent().getClassName());
        Activity page = Screens.start(pageClass, intent).get();
        idleUntil(() -> web(page).getLastLoadedUrl() != null);
        File file = new File(page.getCacheDir(), "unzipped/" + path);
        assertTrue(file.exists());
        assertEquals("file://" + file.getAbsolutePath(), web(page).getLastLoadedUrl());
        // The page file must contain the row's title, which ties the list position to the content.
        assertTrue(Files.readString(file.toPath()).contains(row(list, position)));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.unzipMessage).getVisibility());
        // The page must have called the hook with false; null would mean it never called it.
        assertEquals("no WebView debugging in a release build", Boolean.FALSE, DebuggingShadowWebView.debugging);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.ListView);
    }

    private static String row(Activity activity, int position) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so
        // positions that are not shown work too.
        View row = list(activity).getAdapter().getView(position, null, list(activity));
        return ((TextView) row.findViewById(R.id.textitme)).getText().toString();
    }

    private static ShadowWebView web(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webvie_no_ads));
    }
}
