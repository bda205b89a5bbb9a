/*
 * Shows a scrolling list of 114 numbered Surah titles under a banner ad, and a tap opens
 * Sprechen001 with the tapped row's index. An instance initializer fills the titles array before
 * onCreate runs. onCreate then inflates the layout, hands the ad container to AdManager and wires
 * an ArrayAdapter over the array to the ListView. The index passed on is zero-based, so it is one
 * less than the three-digit number that starts the tapped title.
 */
package com.taltato.quranonline_1.geschichten;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltato.quranonline_1.R;
import com.taltato.quranonline_1.AdManager;

/**
 * Declared final, so no subclass can change the list contents or the screen that a tap opens.
 */
public final class Sprechen001Liste extends AppCompatActivity {
    // Titles of the Surahs
  public final String[] titles;

    {
        // Array order is row order. Index 0 holds the entry starting "001" and index 113 holds the
        // one starting "114". The digits are part of the displayed text, not a separate field.
        titles = new String[]{
                "001 سورة الفاتحة", //1
                "002 سورة البقرة", //2
                "003 سورة ال عمران", //3
                "004 سورة النساء", //4
                "005 سورة المائدة", //5
                "006 سورة الانعام", //6
                "007 سورة الاعراف", //7
                "008 سورة الانفال", //8
                "009 سورة التوبة", //9
                "010 سورة يونس", //10
                "011 سورة هود", //11
                "012 سورة يوسف", //12
                "013 سورة الرعد", //13
                "014 سورة ابراهيم", //14
                "015 سورة الحجر", //15
                "016 سورة النحل", //16
                "017 سورة الاسراء", //17
                "018 سورة الكهف", //18
                "019 سورة مريم", //19
                "020 سورة طه", //20
                "021 سورة الانبياء", //21
                "022 سورة الحج", //22
                "023 سورة المؤمنون", //23
                "024 سورة النور", //24
                "025 سورة الفرقان", //25
                "026 سورة الشعراء", //26
                "027 سورة النمل", //27
                "028 سورة القصص", //28
                "029 سورة العنكبوت", //29
                "030 سورة الروم", //30
                "031 سورة لقمان", //31
                "032 سورة السجدة", //32
                "033 سورة الاحزاب", //33
                "034 سورة سبأ", //34
                "035 سورة فاطر", //35
                "036 سورة يس", //36
                "037 سورة الصافات", //37
                "038 سورة ص", //38
                "039 سورة الزمر", //39
                "040 سورة غافر", //40
                "041 سورة فصلت", //41
                "042 سورة الشورى", //42
                "043 سورة الزخرف", //43
                "044 سورة الدخان",
                "045 سورة الجاثية",
                "046 سورة الاحقاف",
                "047 سورة محمد",
                "048 سورة الفتح",
                "049 سورة الحجرات",
                "050 سورة ق",
                "051 سورة الذاريات",
                "052 سورة الطور",
                "053 سورة النجم",
                "054 سورة القمر",
                "055 سورة الرحمن",
                "056 سورة الواقعة",
                "057 سورة الحديد",
                "058 سورة المجادلة",
                "059 سورة الحشر",
                "060 سورة الممتحنة",
                "061 سورة الصف",
                "062 سورة الجمعة",
                "063 سورة المنافقون",
                "064 سورة التغابن",
                "065 سورة الطلاق",
                "066 سورة التحريم",
                "067 سورة الملك",
                "068 سورة القلم",
                "069 سورة الحاقة",
                "070 سورة المعارج",
                "071 سورة نوح", //71
                "072 سورة الجن",
                "073 سورة المزمل",
                "074 سورة المدثر",
                "075 سورة القيامة",
                "076 سورة الانسان",
                "077 سورة المرسلات",
                "078 سورة النبأ",
                "079 سورة النازعات",
                "080 سورة عبس",
                "081 سورة التكوير",
                "082 سورة الانفطار",
                "083 سورة المطففين",
                "084 سورة الانشقاق",
                "085 سورة البروج",
                "086 سورة الطارق",
                "087 سورة الاعلى",
                "088 سورة الغاشية",
                "089 سورة الفجر",
                "090 سورة البلد",
                "091 سورة الشمس",
                "092 سورة اليل",
                "093 سورة الضحى",
                "094 سورة الشرح",
                "095 سورة التين", //95
                "096 سورة العلق",
                "097 سورة القدر",
                "098 سورة البينة",
                "099 سورة الزلزلة",
                "100 سورة العاديات",
                "101 سورة القارعة",
                "102 سورة التكاثر",
                "103 سورة العصر",
                "104 سورة الهمزة",
                "105 سورة الفيل",
                "106 سورة قريش",
                "107 سورة الماعون",
                "108 سورة الكوثر",
                "109 سورة الكافرون",
                "110 سورة النصر",
                "111 سورة المسد", //111
                "112 سورة الاخلاص", //112
                "113 سورة الفلق", //113
                "114 سورة الناس", //114
        };
    }

  // Ez a metódus hívódik meg, amikor az activity létrejön
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content view has to be set before any findViewById call, since both the ad container and
    // the ListView are looked up in this layout.
    setContentView(R.layout.geschichten_istview_ads);

    // The activity and the adViewParent container from the inflated layout are handed to AdManager
    // before the list is built, so the ad request does not wait on the adapter.
    AdManager.loadBannerAd(this, findViewById(R.id.adViewParent));
    final ListView listView = this.findViewById(R.id.ListView);
    
    // Each row is inflated from geschichten_raw_ads, and only the TextView with id textitme
    // receives the title string. The adapter reads the titles array directly, so the array length
    // alone decides the row count of 114.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.geschichten_raw_ads, R.id.textitme ,titles);
    listView.setAdapter(adapter);

    // position is the row index in the ListView, which equals the titles index, and id is not
    // used.
    listView.setOnItemClickListener((parent, view, position, id) -> {
        Intent intent = new Intent(Sprechen001Liste.this, Sprechen001.class);
        // Tapping the row "036 ..." stores 35 under the key "sprechen_001", and that zero-based
        // number is all Sprechen001 is given about the selection.
        intent.putExtra("sprechen_001", position);
        Sprechen001Liste.this.startActivity(intent);
    });
  }
}
