/*
 * Follows the same pattern as the Surah list with 14 supplication titles. The array fills in an
 * initializer, and onCreate sets the layout, hands the ad container to AdManager and binds the
 * titles to the ListView. A tap opens Sprechen002 with the zero-based row index.
 */
package com.taltato.quranonline_1.geschichten;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltato.quranonline_1.R;
import com.taltato.quranonline_1.AdManager;

public final class Sprechen002Liste extends AppCompatActivity {
    // Titles of the supplications
  public final String[] titles;

    {
        // Array order is row order, so the first entry is row 0 and the last is row 13.
        titles = new String[]{
                "أذكار الصباح والمساء",
                "أذكار الاستيقاظ من النوم",
                "أذكار  النوم",
                "الدعاء إذا تقلب ليلا",
                "دعاء الفزع في النوم و من بُلِيَ بالوحشة",
                "ما يفعل من رأى الرؤيا أو الحلم",
                "دعاء الهم والحزن",
                "دعاء الكرب",
                "دعاء من استصعب عليه أمر",
                "ما يقول ويفعل من أذنب ذنبا",
                "دعاء طرد الشيطان و وساوسه",
                "الدعاء حينما يقع ما لا يرضاه أو ُ غلب على أمره",
                "دعاء ُلبْس الثوب",
                "دعاء دخول والخروج من الخلاء"
        };
    }

  // Ez a metódus hívódik meg, amikor az activity létrejön
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.geschichten_istview_ads);

    AdManager.loadBannerAd(this, findViewById(R.id.adViewParent));
    final ListView listView = this.findViewById(R.id.ListView);
    
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.geschichten_raw_ads, R.id.textitme ,titles);
    listView.setAdapter(adapter);

    listView.setOnItemClickListener((parent, view, position, id) -> {
        Intent intent = new Intent(Sprechen002Liste.this, Sprechen002.class);
        // The extra reuses the key "sprechen_001" from the Surah list, so Sprechen002 receives the
        // index under that name. For example, tapping the third title sends 2.
        intent.putExtra("sprechen_001", position);
        Sprechen002Liste.this.startActivity(intent);
    });
  }
}
