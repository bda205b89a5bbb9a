/*
 * Supplies a reciters list to a RecyclerView. Each row is inflated from reciter_item. bindItem
 * fills the name through highlightName and shows or hides the rewaya according to showRewaya. A
 * tap reports the row's adapter position to clickListener. Search mode and query are plain fields
 * read at bind time, so changing them repaints rows only after the caller notifies the adapter.
 */
package com.taltato.quranonline_1;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows each Reciter's name and rewaya in a RecyclerView. Outside NORMAL mode, every match of
 * the query in the name is coloured.
 */
public class ReciterAdapter
        extends RecyclerView.Adapter<ReciterAdapter.ReciterViewHolder> {

    public ReciterClickListener clickListener;
    public String searchMode; // NORMAL أو SEARCH
    public String searchQuery;
    public boolean showRewaya = true; // للتحكم في عرض الرواية
    public ArrayList<Reciter> reciters;

    public interface ReciterClickListener {
        void onItemClick(int position);
    }

    public interface ReciterLongClickListener {}

    public ReciterAdapter(ArrayList<Reciter> reciters) {
        // A null list becomes an empty one, so getItemCount can read its size without a null
        // check.
        this.reciters = (reciters != null) ? reciters : new ArrayList<Reciter>();
    }

    public void setReciters(ArrayList<Reciter> reciters) {
        this.reciters = (reciters != null) ? reciters : new ArrayList<Reciter>();
        notifyDataSetChanged();
    }

    public void setClickListener(ReciterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setSearchMode(String mode) {
        this.searchMode = mode;
    }

    public void setShowRewaya(boolean showRewaya) {
        this.showRewaya = showRewaya;
    }

    public ArrayList<Reciter> getReciters() {
        return reciters;
    }

    public final String getSearchQuery() {
        return searchQuery;
    }

    public final String getSearchMode() {
        return searchMode;
    }

    @Override
    public ReciterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.reciter_item, parent, false);

        return new ReciterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReciterViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return getReciters().size();
    }

    public void bindItem(ReciterViewHolder holder, int position) {
        // Positions outside the list are ignored, which leaves the holder's previous content in
        // place.
        if (position < 0 || position >= getReciters().size()) return;

        // تلوين الاسم
        highlightName(holder.nameText, getReciters().get(position));

        // التحكم في عرض الرواية بناءً على الحقل showRewaya
        if (!showRewaya) {
            // Visibility is set in both branches because holders are reused, and a row bound while
            // showRewaya was false may be bound again after it changes.
            holder.rewayaText.setVisibility(View.GONE);
        } else {
            holder.rewayaText.setText(getReciters().get(position).getRewaya());
            holder.rewayaText.setVisibility(View.VISIBLE);
        }
    }

    public final void highlightName(AppCompatTextView nameText, Reciter reciter) {
        String name = reciter.getName();

        // A null mode or query, mode NORMAL, or a blank query each show the name without colour.
        if (getSearchMode() == null || getSearchMode().equals("NORMAL") || getSearchQuery() == null || getSearchQuery().trim().isEmpty()) {
            nameText.setText(name);
            return;
        }

        // This check compares strings with all whitespace removed, but the colouring below
        // searches for the raw lowercased query. For example, query "ab c" passes against name
        // "abc", yet no span is found, so the name shows without colour.
        String cleanQuery = getSearchQuery().replaceAll("\\s+", "").toLowerCase(Locale.getDefault());
        String cleanName = name.replaceAll("\\s+", "").toLowerCase(Locale.getDefault());

        if (cleanQuery.isEmpty() || !cleanName.contains(cleanQuery)) {
            nameText.setText(name);
            return;
        }

        SpannableString spannable = new SpannableString(name);
        String query = getSearchQuery().toLowerCase(Locale.getDefault());
        String lowerName = name.toLowerCase(Locale.getDefault());
        int startIndex = 0;

        if (!query.trim().isEmpty()) {
            while ((startIndex = lowerName.indexOf(query, startIndex)) != -1) {
                int endIndex = startIndex + query.length();
                spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#AA00FF")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // Advancing by one rather than by the match length also colours overlapping
                // matches. For example, query "aa" in "aaa" colours 0–2 and 1–3, which together
                // cover the whole name.
                startIndex = startIndex + 1;
            }
        }
        nameText.setText(spannable);
    }

    public class ReciterViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public AppCompatTextView nameText;

        public AppCompatTextView rewayaText;

        public ReciterViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.reciter_name_text);
            rewayaText = itemView.findViewById(R.id.rewaya_text);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A holder whose item is being removed reports NO_POSITION, and the tap is dropped.
            // The reported position refers to the adapter's current list.
            if (clickListener != null &&
                    getAdapterPosition() != RecyclerView.NO_POSITION)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }
}
