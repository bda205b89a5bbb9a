/*
 * Robolectric tests, run once per row of screens(), that open each web screen the way its
 * start-screen button does and check how it extracts, shows and refreshes its page, what it does
 * with links and with back. Each test first gets a fresh Screens.resetAds() and the path where the
 * page should be extracted. start() launches the activity named by the button's intent. The tests
 * then wait with idleUntil until the WebView's shadow records a load, because extraction finishes
 * later. Toast counts and the cache folder are shared state that the tests read or set up
 * beforehand.
 */
package com.taltato.quranonline_1;

import static com.taltato.quranonline_1.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The game, word-game and store screens, each as the start screen's button starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The name "{1}" labels each run with its page path, the second value of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        // Each row's values are in the same order as the constructor's parameters.
        return Arrays.asList(new Object[][] {
                // button, page in the zip, blocks external links, goes back in the WebView
                {R.id.airplanegamebutten, "spele/Airplanegame.html", false, false},
                {R.id.blockpuzzlegamebutten, "spele/Blockpuzzlegame.html", false, false},
                {R.id.gamexobutten, "spele/Gamexo.html", false, false},
                {R.id.Wortspielbutten001, "wortspiel/001.html", true, true},
                {R.id.Wortspielbutten002, "wortspiel/002.html", true, true},
                {R.id.Wortspielbutten003, "wortspiel/003.html", true, true},
                {R.id.Wortspielbutten004, "wortspiel/004.html", true, true},
                {R.id.storebutten001, "store001/index.html", true, true},
                {R.id.storebutten002, "store002/index.html", true, true},
        });
    }

    private final int button;
    private final String pagePath;
    private final boolean blocksLinks;
    private final boolean goesBack;
    /**
     * Set again before each test, because it depends on the row's pagePath.
     */
    private File page;

    public WebScreensTest(int button, String pagePath, boolean blocksLinks, boolean goesBack) {
        this.button = button;
        this.pagePath = pagePath;
        this.blocksLinks = blocksLinks;
        this.goesBack = goesBack;
    }

    @Before
    public void freshInstall() {
        Screens.resetAds();
        // For example, "spele/Gamexo.html" becomes <cacheDir>/unzipped/spele/Gamexo.html.
        page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unzipped/" + pagePath);
    }

    private Activity start() throws Exception {
        Intent intent = Screens.fromStartScreen(button);
        // The activity class is read from the intent's component, so each row opens whatever
        // screen its button targets without naming it here.
        return Screens.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView2));
    }

    private String pageUrl() {
        // The tests compare this exact string with the URL the screen loads.
        return "file:///" + page.getAbsolutePath();
    }

    @Test
    public void thePageIsExtractedAndShownAndRefreshExtractsItAgain() throws Exception {
        Activity activity = start();
        View overlay = activity.findViewById(R.id.loadingScreen);
        // Extraction ends later than start(), so the load is awaited, not asserted at once.
        idleUntil(() -> web(activity).getLastLoadedUrl() != null);
        assertEquals(pageUrl(), web(activity).getLastLoadedUrl());
        assertTrue(page.exists());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        WebView webView = activity.findViewById(R.id.webView2);
        // The test calls onPageFinished itself to make the screen hide the overlay.
        web(activity).getWebViewClient().onPageFinished(webView, pageUrl());
        assertEquals(View.GONE, overlay.getVisibility());

        // With the file gone and the WebView on about:blank, the wait below passes only once
        // refresh has extracted and loaded the page again.
        page.delete();
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.refreshButton).performClick();
        idleUntil(() -> pageUrl().equals(web(activity).getLastLoadedUrl()));
        assertTrue(page.exists());
    }

    @Test
    public void aPageAlreadyExtractedIsReused() throws Exception {
        // A file already at the page's path: its "kept" content surviving shows it was not
        // extracted over.
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "kept");
        Activity activity = start();
        idleUntil(() -> web(activity).getLastLoadedUrl() != null);
        assertEquals(pageUrl(), web(activity).getLastLoadedUrl());
        assertEquals("kept", Files.readString(page.toPath()));
    }

    @Test
    public void aZipThatFailsToExtractShowsTheFailureAndHidesTheOverlay() throws Exception {
        File unzipped = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unzipped");
        unzipped.getParentFile().mkdirs();
        // A plain file named "unzipped" sits where the folder must go, so no page can be written
        // beneath it.
        Files.writeString(unzipped.toPath(), "not a folder");
        Activity activity = start();
        View overlay = activity.findViewById(R.id.loadingScreen);
        // The wait needs the overlay hidden and at least two toasts.
        idleUntil(() -> overlay.getVisibility() == View.GONE && ShadowToast.shownToastCount() >= 2);
        assertNull(web(activity).getLastLoadedUrl());
    }

    @Test
    public void externalLinksAreBlockedWithAToastOrOpenedInTheWebView() throws Exception {
        Activity activity = start();
        idleUntil(() -> web(activity).getLastLoadedUrl() != null);
        WebView webView = activity.findViewById(R.id.webView2);
        // The page's own URL is not overridden, so the WebView goes on to load it.
        assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, request(pageUrl())));
        // Cleared so that the count below holds only toasts from the external link.
        ShadowToast.reset();
        // Every screen overrides the external link; the row's flag decides whether it toasts and
        // stays on the page or loads the link itself.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.org/")));
        Screens.idle();
        if (blocksLinks) {
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(pageUrl(), web(activity).getLastLoadedUrl());
        } else {
            assertEquals(0, ShadowToast.shownToastCount());
            assertEquals("https://example.org/", web(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void backGoesBackInTheWebViewWhereTheScreenHandlesItElseFinishes() throws Exception {
        Activity activity = start();
        // With history present, screens that handle back call goBack once and stay open; the
        // others finish at once.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(goesBack ? 1 : 0, web(activity).getGoBackInvocations());
        assertEquals(!goesBack, activity.isFinishing());
        // Without history, every screen finishes.
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A request for a main-frame GET with a user gesture, no redirect and no headers, so
     * shouldOverrideUrlLoading can be called directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override public boolean isForMainFrame() {
                return true;
            }

            @Override public boolean isRedirect() {
                return false;
            }

            @Override public boolean hasGesture() {
                return true;
            }

            @Override public String getMethod() {
                return "GET";
            }

            @Override public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
