/*
 * Robolectric tests of the reciter list and sura list screens that the start screen's buttons
 * open: their titles, subtitles and rows, search filtering with the match coloured, the menu
 * links, and the intents a tapped row starts. Each screen is started with the intent that
 * Screens.fromStartScreen captures from the start screen, so the expected names and URLs come from
 * the raw JSON that those buttons pack into the Language extra. The text helper lays the
 * RecyclerView out before it asks for a holder, because holders exist only for laid-out positions.
 */
package com.taltato.quranonline_1;

import static com.taltato.quranonline_1.Screens.fromStartScreen;
import static com.taltato.quranonline_1.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Before
    public void freshInstall() {
        Screens.resetAds();
    }

    @Test
    public void allArabicRecitersAreListedWithRewayaAndTheirCount() {
        RecitersActivity activity = Screens.start(RecitersActivity.class, fromStartScreen(R.id.arabic_language_all)).get();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        // The Arabic screen shows its count in Arabic-Indic digits, 4 as ٤, while the German,
        // English and French screens below expect 114 in Latin digits.
        assertEquals("٤", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals(4, activity.adapter.getItemCount());
        // Row 1, the second reciter, shows the name and the rewaya in separate text views.
        assertEquals("محمود خليل الحصري", text(activity.recyclerView, 1, R.id.reciter_name_text).toString());
        assertEquals("ورش عن نافع", text(activity.recyclerView, 1, R.id.rewaya_text).toString());
    }

    @Test
    public void eachOtherLanguageButtonOpensItsFirstReciterSurasInItsLanguage() {
        // Each array holds the expected title (the first reciter's name), the first sura's name,
        // its URL and the subtitle.
        Map<Integer, String[]> expected = new LinkedHashMap<>();
        expected.put(R.id.ar_abd_reciters_butn, new String[] {"عبد الباسط عبد الصمد", "سورة الفاتحة", "https://server.example/abdulbasit/001.mp3", "١١٤"});
        expected.put(R.id.arabic_language_aiman, new String[] {"أيمن سويد", "سورة الفاتحة", "https://server.example/aiman/001.mp3", "١١٤"});
        expected.put(R.id.english_language_arabich, new String[] {"Arabic recitation with English translation", "Al-Fatihah", "https://server.example/en/001.mp3", "114"});
        expected.put(R.id.Coran_Arabe_Francais, new String[] {"Récitation arabe avec traduction française", "L'Ouverture", "https://server.example/fr-ar/001.mp3", "114"});
        expected.put(R.id.Coran_Francais, new String[] {"Traduction française", "Al-Fatihah", "https://server.example/fr/001.mp3", "114"});
        expected.put(R.id.deutsch_language, new String[] {"Deutsche Übersetzung", "Die Eröffnende", "https://server.example/de/001.mp3", "114"});
        for (Map.Entry<Integer, String[]> button : expected.entrySet()) {
            SurasActivity activity = Screens.start(SurasActivity.class, fromStartScreen(button.getKey())).get();
            String[] want = button.getValue();
            assertEquals(want[0], activity.getSupportActionBar().getTitle().toString());
            assertEquals(want[1], activity.suras.get(0).getName());
            assertEquals(want[2], activity.suras.get(0).getSuraUrl());
            // The last of the 114 suras must have the same URL with 001 replaced by 114, so each
            // URL ends in the three-digit sura number.
            assertEquals(want[2].replace("001", "114"), activity.suras.get(113).getSuraUrl());
            assertEquals(want[3], activity.getSupportActionBar().getSubtitle().toString());
            assertEquals(want[1], text(activity.recyclerView, 0, R.id.sura_name_text).toString());
        }
    }

    @Test
    public void submittedQueryKeepsMatchingRecitersAndATapOpensTheOneShown() throws Exception {
        RecitersActivity activity = Screens.start(RecitersActivity.class, fromStartScreen(R.id.arabic_language_all)).get();
        SearchView search = searchView(activity);
        // Submitting with true fires onQueryTextSubmit, and idle runs whatever the listener posts.
        search.setQuery("الحصري", true);
        idle();
        assertEquals(1, activity.adapter.getItemCount());
        // The one remaining row must have its matched part coloured.
        assertColoured(text(activity.recyclerView, 0, R.id.reciter_name_text), "الحصري");
        // Spaces around the query are dropped before matching, so the padded name still finds the
        // reciter.
        search.setQuery(" أيمن سويد ", true);
        idle();
        assertEquals("spaces aside", "أيمن سويد", activity.adapter.getReciters().get(0).getName());
        // A blank query given to the listener directly is expected to bring back all 4 reciters.
        queryListener(search).onQueryTextSubmit("   ");
        assertEquals("a blank query brings back all", 4, activity.adapter.getItemCount());
        // The name without its space and with a different first letter form finds nothing, so
        // matching does not normalise spaces or letters inside the query.
        search.setQuery("ايمنسويد", true);
        idle();
        assertEquals(0, activity.adapter.getItemCount());

        search.setQuery("المنشاوي", true);
        idle();
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurasActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("محمد صديق المنشاوي", ((Reciter) intent.getParcelableExtra("RECITER")).getName());
        assertEquals("ar", ((Language) intent.getParcelableExtra(LanguageActivity.LANGUAGE)).getLanguageCode());
        // The reciter's own suras field sets the list: this reciter yields 4 suras, and the URL of
        // the second ends in 112.
        SurasActivity suras = Screens.start(SurasActivity.class, intent).get();
        assertEquals(4, suras.suras.size());
        assertEquals("https://server.example/minshawi/112.mp3", suras.suras.get(1).getSuraUrl());
    }

    @Test
    public void menuRatesInTheStoreAndOpensThePrivacyPolicy() {
        RecitersActivity activity = Screens.start(RecitersActivity.class, fromStartScreen(R.id.arabic_language_all)).get();
        shadowOf(activity).clickMenuItem(R.id.rate_item);
        assertEquals("market://details?id=com.taltato.quranonline_1", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.privacy_policy_item);
        assertEquals("https://developer.example/privacy-policy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void typingFiltersSurasAndATapOpensThatSuraInThePlayer() {
        SurasActivity activity = Screens.start(SurasActivity.class, fromStartScreen(R.id.deutsch_language)).get();
        SearchView search = searchView(activity);
        // Passing false fires only onQueryTextChange, so the suras must filter while typing, with
        // no submit.
        search.setQuery("Mensch", false);
        idle();
        assertEquals(2, activity.adapter.getItemCount());
        assertColoured(text(activity.recyclerView, 1, R.id.sura_name_text), "Mensch");
        // performLongClick returns false when no long-click listener consumes the press.
        assertFalse("a long press is not taken", activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick());
        activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuraPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player receives the full list of 114, not the filtered 2, and SURA_INDEX must point
        // at the tapped sura within it.
        ArrayList<Sura> suras = intent.getParcelableArrayListExtra("SURAS");
        assertEquals(114, suras.size());
        assertEquals("Die Menschen", suras.get(intent.getIntExtra("SURA_INDEX", -1)).getName());
        assertEquals("Deutsche Übersetzung", ((Reciter) intent.getParcelableExtra("RECITER")).getName());
        assertEquals("de", ((Language) intent.getParcelableExtra("LANGUAGE")).getLanguageCode());
        // Clearing the text restores all 114 suras.
        search.setQuery("", false);
        idle();
        assertEquals(114, activity.adapter.getItemCount());
    }

    @Test
    public void suraNumbersOutOfRangeAreSkipped() {
        Intent intent = fromStartScreen(R.id.deutsch_language);
        // The last argument lists the sura numbers; 0 and 115 lie outside 1 to 114 and are
        // expected to be dropped, leaving only sura 2.
        intent.putExtra("RECITER", new Reciter("R", "https://server.example/r", "Deutsch", "3", "0,2,115"));
        SurasActivity activity = Screens.start(SurasActivity.class, intent).get();
        assertEquals(1, activity.suras.size());
        assertEquals("Die Kuh", activity.suras.get(0).getName());
    }

    @Test
    public void aReciterEntryWithAMissingKeyShowsTheErrorToast() {
        // The second reciter has only a name, so parsing is expected to fail with the toast; the
        // valid first entry is not kept either, and the list stays empty.
        Intent intent = new Intent().putExtra(LanguageActivity.LANGUAGE, new Language("ar", "{}",
                "{\"reciters\":[{\"name\":\"A\",\"Server\":\"s\",\"rewaya\":\"r\",\"count\":\"1\",\"suras\":\"1\"},{\"name\":\"B\"}]}"));
        RecitersActivity activity = Screens.start(RecitersActivity.class, intent).get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطأ في تحميل القراء"));
        assertEquals(0, activity.adapter.getItemCount());
    }

    /**
     * The search view is the action view of the toolbar's search item, so the menu must already be
     * inflated when this is called.
     */
    private static SearchView searchView(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.search_item).getActionView();
    }

    /** SearchView submits no blank query itself; the listener still answers one. */
    private static SearchView.OnQueryTextListener queryListener(SearchView search) throws Exception {
        // Reads SearchView's private listener field by reflection, so renaming that field in
        // AppCompat breaks this helper.
        Field field = SearchView.class.getDeclaredField("mOnQueryChangeListener");
        field.setAccessible(true);
        return (SearchView.OnQueryTextListener) field.get(search);
    }

    private static CharSequence text(RecyclerView list, int position, int textId) {
        // Measuring and laying out at a fixed 1080 by 1920 creates holders for the visible
        // positions, so findViewHolderForAdapterPosition does not return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText();
    }

    private static void assertColoured(CharSequence text, String part) {
        // Requires exactly one colour span, covering exactly part, for example the query's letters
        // within a name.
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(part, text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString());
    }
}
