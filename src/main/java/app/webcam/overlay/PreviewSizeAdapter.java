/*
 * Adapts a snapshot of the session map to a RecyclerView: each row is a plain TextView with one
 * session's name on that session's colour, with a text colour picked for contrast.
 */
package app.webcam.overlay;

import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.net.SendTask;

/**
 * The viewer list: one row per session, its name on its colour.
 */
public class PreviewSizeAdapter extends RecyclerView.Adapter<PreviewSizeAdapter.RowHolder> {
    // Own copy of the sessions: message 6 compares it with the live ones.
    public SparseArray<SendTask> players;

    public PreviewSizeAdapter(SparseArray<SendTask> sessions) {
        // The clone keeps this list fixed while the live sessions change, so the two can be
        // compared and a new adapter built when they differ.
        players = sessions.clone();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        text.setPadding(24, 16, 24, 16);
        return new RowHolder(text);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows follow the map's ascending key order, since valueAt indexes the sorted keys.
        SendTask player = players.valueAt(position);
        int color = player.color;
        holder.text.setText(player.name);
        holder.text.setBackgroundColor(color);
        // dark text on light colours, white on dark ones
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        holder.text.setTextColor(luminance > 128 ? Color.BLACK : Color.WHITE);
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public RowHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
