/*
 * Backs a RecyclerView with one row per Sura, held by reference rather than copied, and shows each
 * name either plain or with every match of a query coloured. The host sets the list, the mode, the
 * query and the listener through setters. RecyclerView then calls onBindViewHolder, which goes
 * through bindSura to highlightName. Taps return through the holder to the SuraClickListener as an
 * adapter position.
 */
package com.taltato.quranonline_1;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SuraAdapter extends RecyclerView.Adapter<SuraAdapter.SuraViewHolder> {

    public ArrayList<Sura> suras;
    public SuraClickListener listener;
    public String query, mode;

    public interface SuraClickListener {
        void onSuraSelected(int position);
    }

    public interface SuraCallback {
    }

    /**
     * The holder registers itself on the whole row view, so a tap anywhere in the row counts.
     */
    public class SuraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public AppCompatTextView nameText;


        public SuraViewHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.sura_name_text);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time because recycled holders get rebound to other
            // rows, and setListener must have run first.
            listener.onSuraSelected(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    public SuraAdapter(ArrayList<Sura> suras) {
        this.suras = suras;
    }

    public void setListener(SuraClickListener listener) {
        this.listener = listener;
    }

    public ArrayList<Sura> getSuras() {
        return suras;
    }

    /**
     * Only the reference is swapped, so the caller has to notify the adapter for visible rows to
     * change.
     */
    public void setSuras(ArrayList<Sura> suras) {
        this.suras = suras;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    private String getMode() {
        return mode;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    private String getQuery() {
        return query;
    }

    @Override
    public int getItemCount() {
        return getSuras().size();
    }

    @NonNull
    @Override
    public SuraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself, but the parent is still
        // passed so the layout params resolve.
        View suraView = inflater.inflate(R.layout.sura_item, parent, false);

        return new SuraViewHolder(suraView);
    }

    @Override
    public void onBindViewHolder(@NonNull SuraViewHolder holder, int position) {
        bindSura(holder, position);
    }


    public void bindSura(SuraViewHolder holder, int position) {
        Sura sura = getSuras().get(position);

        highlightName(holder.nameText, sura);
    }

    public void highlightName (AppCompatTextView nameView, Sura sura) {
        // Only the exact string "NORMAL" shows the plain name, and any other value highlights. The
        // mode must be set before the first bind.
        if (getMode().equals("NORMAL")) {
            nameView.setText(sura.getName());
        } else {
            SpannableString nameString = new SpannableString(sura.getName());
            int currentIndex = 0;

            while(sura.getName().indexOf(getQuery(), currentIndex) != -1) {
                int nameQueryIndex = sura.getName().indexOf(getQuery(), currentIndex);

                nameString.setSpan(new ForegroundColorSpan(Color.parseColor("#AA00FF")), nameQueryIndex, nameQueryIndex + getQuery().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Advancing by one rather than by the query length also catches overlapping
                // matches. For example, "aa" in "aaa" is found at 0 and then at 1, which gives two
                // spans.
                currentIndex = nameQueryIndex + 1;
            }

            nameView.setText(nameString);
        }
    }
}
