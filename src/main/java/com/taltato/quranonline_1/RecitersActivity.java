/*
 * Reads the Language parcel from the launching intent and parses its recitersJson into a list that
 * a RecyclerView shows through ReciterAdapter. Tapping a row opens SurasActivity with that reciter
 * and the same Language. The reciters field keeps the full parsed list, while the adapter always
 * receives copies or filtered lists. Search submits replace the adapter's list, so a tap is
 * resolved against adapter.getReciters() and not against reciters.
 */
package com.taltato.quranonline_1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecitersActivity extends AppCompatActivity {
    public Language language;
    public RecyclerView recyclerView;
    public ReciterAdapter adapter;
    public ArrayList<Reciter> reciters;
    public ArrayList<Reciter> searchResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reciters);
        AdManager.loadBannerAd(this, findViewById(R.id.adViewParent));

        // setupViews must run first, because it creates the lists and the adapter and reads
        // language, and loadReciters uses all three.
        setupViews();
        loadReciters();
    }

    public final void setupViews() {
        setSupportActionBar(findViewById(R.id.main_toolbar));
        recyclerView = findViewById(R.id.main_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // تهيئة القارئ والنتائج
        reciters = new ArrayList<>();
        searchResults = new ArrayList<>();

        // The adapter starts with an empty copy and is filled later by loadReciters.
        adapter = new ReciterAdapter(new ArrayList<>(reciters));
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this::onReciterClicked);

        // The intent must carry a Language under LanguageActivity.LANGUAGE, because loadReciters
        // reads its JSON and its code.
        language = getIntent().getParcelableExtra(LanguageActivity.LANGUAGE);
    }

    public final void loadReciters() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        // Parsing happens only while the list is empty, so a repeated call adds no duplicate
        // entries.
        if (reciters.isEmpty()) {
            adapter.setSearchMode("NORMAL");
            try {
                JSONObject root = new JSONObject(language.getRecitersJson());
                JSONArray recitersArray = root.getJSONArray("reciters");
                // Each entry needs all five string keys. One missing key throws JSONException,
                // which skips the adapter update below and shows a toast.
                for (int i = 0; i < recitersArray.length(); i++) {
                    JSONObject readerObject = recitersArray.getJSONObject(i);
                    reciters.add(new Reciter(
                            readerObject.getString("name"),
                            readerObject.getString("Server"),
                            readerObject.getString("rewaya"),
                            readerObject.getString("count"),
                            readerObject.getString("suras")
                    ));
                }
                adapter.setReciters(new ArrayList<>(reciters));
                // The inserted range covers the whole parsed list. For example, 120 reciters give
                // positions 0 to 119.
                adapter.notifyItemRangeInserted(0, reciters.size());
                adapter.setShowRewaya(true);
                if (getSupportActionBar() != null) {
                    // The count is formatted with the locale of the chosen language code, so its
                    // digits follow that locale's number symbols.
                    getSupportActionBar().setSubtitle(String.format(new Locale(language.getLanguageCode()), "%d", reciters.size()));
                }
            } catch (JSONException e) {
                Toast.makeText(this, "خطأ في تحميل القراء: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    public final void onReciterClicked(int position) {
        ArrayList<Reciter> currentReciters = adapter.getReciters();
        // Ignores positions outside the adapter's current list, which may be a filtered subset.
        if (position >= 0 && position < currentReciters.size()) {
            Intent intent = new Intent(this, SurasActivity.class);
            intent.putExtra("RECITER", currentReciters.get(position));
            intent.putExtra(LanguageActivity.LANGUAGE, language);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search_item);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        ArrayList<Reciter> filtered = new ArrayList<>();
                        if (query != null && !query.trim().isEmpty()) {
                            // Strips all whitespace and lowercases, and names are normalized the
                            // same way. For example, the query "Al Sh" becomes "alsh" and matches
                            // a name written "Al-Shxyz"? No: the hyphen is kept, so "Al Shxyz"
                            // matches while "Al-Shxyz" does not.
                            String normalizedQuery = query.replaceAll("\\s+", "").toLowerCase(Locale.getDefault());
                            if (normalizedQuery.isEmpty()) {
                                filtered.addAll(reciters);
                                adapter.setSearchMode("NORMAL");
                            } else {
                                for (Reciter reciter : reciters) {
                                    String name = reciter.getName().replaceAll("\\s+", "").toLowerCase(Locale.getDefault());
                                    if (name.contains(normalizedQuery)) {
                                        filtered.add(reciter);
                                    }
                                }
                                // The adapter receives the raw query, not the normalized one,
                                // together with the SEARCH mode.
                                adapter.setSearchQuery(query);
                                adapter.setSearchMode("SEARCH");
                            }
                        } else {
                            // A blank or whitespace-only query restores the full list in NORMAL
                            // mode.
                            adapter.setSearchMode("NORMAL");
                            filtered.addAll(reciters);
                        }
                        adapter.setReciters(filtered);
                        // The whole list has been swapped, so a full refresh is used instead of
                        // range notifications.
                        adapter.notifyDataSetChanged();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves typing to the default handling. Filtering happens
                        // only on submit.
                        return false;
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        
         if (id == R.id.rate_item) {
             // Opens the store page for this app's own package through the market scheme.
             intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        } else if (id == R.id.privacy_policy_item) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/privacy-policy"));
        } else {
            // Any other item, including the search item, falls back to the superclass handling.
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
