/*
 * Shows a list of strings as tappable rows in a RecyclerView, with one item_device row per entry.
 * Each holder looks up its name view once and registers itself as the click handler for its row.
 * Binding sets the row's text from the list at that position. A tap is passed, with the holder's
 * adapter position, to whichever listener was set last.
 */
package app.cast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class DeviceListAdapter extends RecyclerView.Adapter {
    /**
     * Held as passed in, not copied. Entries are cast to String at bind time, so a non-String
     * entry throws ClassCastException then.
     */
    private final List items;
    /**
     * Null until setOnItemClickListener runs, and taps are ignored while it is null.
     */
    private DeviceItemClickListener listener;
    private final LayoutInflater mInflater;

    public interface DeviceItemClickListener {
        void onItemClick(View view, int position);
    }

    public final class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;

        public DeviceViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.deviceName);
            view.setOnClickListener(this);
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        @Override
        public void onClick(View view) {
            if (DeviceListAdapter.this.listener != null) {
                // getAdapterPosition may return NO_POSITION (-1) while the row is being removed,
                // and that value is passed on unchanged.
                DeviceListAdapter.this.listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public DeviceListAdapter(Context context, List list) {
        this.mInflater = LayoutInflater.from(context);
        this.items = list;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((DeviceViewHolder) viewHolder, position);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // device row layout
        View view = this.mInflater.inflate(R.layout.item_device, viewGroup, false);
        return new DeviceViewHolder(view);
    }

    public final void setOnItemClickListener(DeviceItemClickListener deviceItemClickListener) {
        this.listener = deviceItemClickListener;
    }

    public void bindHolder(DeviceViewHolder deviceViewHolder, int position) {
        deviceViewHolder.getNameView().setText((String) this.items.get(position));
    }
}
