/*
 * Shows a list of strings as tappable suggestion rows in a RecyclerView, with one item_suggestion
 * row per entry. Each holder finds its text view once and handles clicks on its own row. It
 * forwards each click, with the adapter position, to the listener set last. getItem lets that
 * listener turn the position back into the string.
 */
package app.cast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class SuggestionListAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, not copied. Each entry is cast to String when read, so a non-String entry
     * throws ClassCastException.
     */
    private final List items;
    /**
     * Stays null until setOnItemClickListener is called, and taps are dropped while it is null.
     */
    private SuggestionItemClickListener listener;
    private final LayoutInflater mInflater;

    public interface SuggestionItemClickListener {
        void onItemClick(View view, int position);
    }

    public final class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;

        public SuggestionViewHolder(View view) {
            super(view);
            this.textView = view.findViewById(R.id.suggestion);
            view.setOnClickListener(this);
        }

        public final TextView getTextView() {
            return this.textView;
        }

        @Override
        public void onClick(View view) {
            if (SuggestionListAdapter.this.listener != null) {
                // The position may be NO_POSITION (-1) while the row is being removed, and it is
                // forwarded unchanged.
                SuggestionListAdapter.this.listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public SuggestionListAdapter(Context context, List list) {
        this.mInflater = LayoutInflater.from(context);
        this.items = list;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only SuggestionViewHolder instances.
        bindHolder((SuggestionViewHolder) viewHolder, position);
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // suggestion row layout
        View view = this.mInflater.inflate(R.layout.item_suggestion, viewGroup, false);
        return new SuggestionViewHolder(view);
    }

    public final void setOnItemClickListener(SuggestionItemClickListener suggestionItemClickListener) {
        this.listener = suggestionItemClickListener;
    }

    public final String getItem(int position) {
        return (String) this.items.get(position);
    }

    public void bindHolder(SuggestionViewHolder suggestionViewHolder, int position) {
        suggestionViewHolder.getTextView().setText((String) this.items.get(position));
    }
}
