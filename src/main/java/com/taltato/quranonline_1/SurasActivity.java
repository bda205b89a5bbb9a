/*
 * Lists the suras that one reciter offers and opens the player for the chosen one. onCreate loads
 * a banner and locks portrait orientation. setupViews then reads the reciter and language from the
 * intent and wires the adapter. After that, loadSuras builds Sura entries from the reciter's
 * comma-separated numbers and the language's names JSON. Searching switches the adapter between
 * the full suras list and filteredSuras, and a tap is mapped back to the full list before the
 * player starts.
 */
package com.taltato.quranonline_1;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurasActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public SuraAdapter adapter;
    public Reciter reciter;
    public Language language;
    public ArrayList<Sura> suras;
    public ArrayList<Sura> filteredSuras; // حقل لتخزين النتائج المفلترة

    /**
     * suraIndex is the sura's index in the full suras list, which goes out as "SURAS" beside
     * "SURA_INDEX", so the player receives both.
     */
    private void openSura(int suraIndex) {
        Intent intent = new Intent(this, SuraPlayerActivity.class)
                .putExtra("SURA_INDEX", suraIndex)
                .putExtra("RECITER", reciter)
                .putExtra("LANGUAGE", language)
                .putExtra("SURAS", suras); // تمرير قائمة السور
        startActivity(intent);
        Log.d("SurasActivity", "Starting SuraPlayerActivity with sura index: " + suraIndex + ", Name: " + suras.get(suraIndex).getName());
    }

    private void setupViews() {
        filteredSuras = new ArrayList<>(); // تهيئة القائمة المفلترة
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.main_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        suras = new ArrayList<>();
        language = getIntent().getParcelableExtra("LANGUAGE");
        reciter = getIntent().getParcelableExtra("RECITER");
        // The adapter starts with the same suras list object that loadSuras later fills in place.
        adapter = new SuraAdapter(suras);
        adapter.setMode("NORMAL"); // تعيين الوضع الافتراضي
        recyclerView.setAdapter(adapter);
        // index is a row in the adapter's current list, which may be filteredSuras. filteredSuras
        // holds objects taken from suras, so indexOf maps the row back to the full list. For
        // example, if a search leaves only the full list's fifth sura, tapping row 0 opens index
        // 4.
        adapter.setListener(index -> openSura(suras.indexOf(adapter.getSuras().get(index))));
    }

    public final void loadSuras() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(reciter.getName());
        }

        ArrayList<String> suraNames = new ArrayList<>();
        // reciter.getSuras() is a comma-separated list of 1-based sura numbers. Every entry must
        // parse as an integer, or the catch below ends the load.
        ArrayList<String> suraIDs = new ArrayList<>(Arrays.asList(reciter.getSuras().split(",")));

        try {
            JSONObject jsonObject = new JSONObject(language.getSurasNamesJson());
            JSONArray jsonArray = jsonObject.getJSONArray("Suras_Name");

            // تحميل أسماء السور
            for (int i = 0; i < jsonArray.length(); i++) {
                suraNames.add(jsonArray.getJSONObject(i).getString("name").trim());
            }

            // إنشاء قائمة السور لهذا القارئ
            suras.clear();
            for (String suraID : suraIDs) {
                // Numbers are 1-based: "1" reads JSON entry 0, and numbers outside 1 to the array
                // length are skipped.
                int index = Integer.parseInt(suraID) - 1;
                if (index >= 0 && index < jsonArray.length()) {
                    String name = jsonArray.getJSONObject(index).getString("name").trim();
                    // The file name is the number padded to three digits with English digits, so
                    // "7" gives server + "/007.mp3".
                    String url = reciter.getServer() + "/" + String.format(Locale.ENGLISH, "%03d", Integer.parseInt(suraID)) + ".mp3";
                    suras.add(new Sura(name, url));
                }
            }

            // تحديث العنوان
            if (getSupportActionBar() != null) {
                // The subtitle is the count of suras built, formatted in the interface language's
                // locale.
                getSupportActionBar().setSubtitle(String.format(new Locale(language.getLanguageCode()), "%d", suras.size()));
            }

            Log.d("SurasActivity", "Loaded suras count: " + suras.size());
            adapter.setSuras(suras); // تحديث الأداپتر بالقائمة الكاملة
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any JSON or number error is only logged, and the adapter refresh and list reveal
            // above are skipped.
            Log.e("SurasActivity", "Error loading suras: " + e.getMessage(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sura);

        // إضافة الإعلان التلقائي
        FrameLayout adViewParent = findViewById(R.id.adViewParent);
        // Runs after setContentView so that adViewParent exists in the layout; loadBannerAd
        // returns early if it is null.
        AdManager.loadBannerAd(this, adViewParent); // يتم تحميل الإعلان تلقائيًا

        // ضبط اتجاه الشاشة إلى وضع الصورة
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setupViews must run first, because loadSuras uses the reciter, language, adapter and
        // recyclerView that it sets.
        setupViews();
        loadSuras();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem rateItem = menu.findItem(R.id.rate_item);
        MenuItem privacyPolicyItem = menu.findItem(R.id.privacy_policy_item);
        MenuItem searchItem = menu.findItem(R.id.search_item);

        if (rateItem != null) {
            rateItem.setVisible(false); // إخفاء عنصر "قيم التطبيق"
        }
        if (privacyPolicyItem != null) {
            privacyPolicyItem.setVisible(false); // إخفاء عنصر "سياسة الخصوصية"
        }

        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submission to the SearchView's default handling.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // filteredSuras is the same list handed to the adapter in search mode, so
                        // it is cleared and refilled in place, and notifyDataSetChanged below
                        // repaints it.
                        filteredSuras.clear(); // تفريغ القائمة قبل إعادة الفلترة
                        if (newText.isEmpty()) {
                            adapter.setMode("NORMAL"); // العودة إلى الوضع العادي
                            adapter.setSuras(suras); // عرض القائمة الكاملة
                        } else {
                            for (Sura sura : suras) {
                                // Matching is a case-insensitive substring test on the name in the
                                // default locale; for example, "ba" matches "Al-Baqara".
                                if (sura.getName().toLowerCase().contains(newText.toLowerCase())) {
                                    filteredSuras.add(sura); // إضافة السور المطابقة
                                }
                            }
                            adapter.setQuery(newText); // تعيين نص البحث
                            adapter.setMode("SEARCH"); // التبديل إلى وضع البحث
                            adapter.setSuras(filteredSuras); // تعيين القائمة المفلترة
                        }
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                });
            }
        }
        return true;
    }
}
