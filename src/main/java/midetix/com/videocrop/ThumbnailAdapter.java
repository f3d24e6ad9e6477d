/*
 * Lists vector drawables as frame thumbnails sized from a source width and height, and tracks one
 * selected row. The thumbnail size is worked out on the first bind and reused for all rows;
 * portrait and landscape use different row layouts and different fitting loops. A tap moves the
 * highlight by refreshing the old and new rows and hands the chosen item to the listener.
 * replaceItems swaps the list and clears the selection.
 */
package midetix.com.videocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.media.BitmapUtils;
import app.resources.ResIdMapper;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnThumbnailClickListener {
        void onThumbnailSelected(ResIdMapper selectedMapper);
    }

    private ArrayList<ResIdMapper> items;
    private Context context;
    private OnThumbnailClickListener listener;
    /**
     * -1 means nothing is selected; a tap sets it from the tapped container's tag.
     */
    private int selectedPosition = -1;
    /**
     * Both stay 0 until the first bind fills them in; replaceItems does not reset them, so new
     * items keep the first size.
     */
    private int frameWidth, frameHeight;
    private boolean portrait;
    private int sourceWidth;
    private int sourceHeight;

    public ThumbnailAdapter(Context context, ArrayList<ResIdMapper> items, int width, int height, boolean portrait, OnThumbnailClickListener listener) {
        this.context = context;
        this.items = items;
        this.portrait = portrait;
        sourceWidth = width;
        sourceHeight = height;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResIdMapper resIdMapper = items.get(position);
        ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
        // The click handler reads the position back from this tag rather than capturing the
        // bind-time position.
        thumbnailViewHolder.container.setTag(position);
        if (frameWidth == 0 || frameHeight == 0) {
            // Portrait steps the width down until the derived height fits the source height.
            // Example: width 1080, height 600 gives hTemp 229 on the first pass, so the loop
            // stops; the width becomes 1047 and the height becomes 229 plus 22, which is 251.
            if (portrait) {
                int w = sourceWidth;
                int h = sourceHeight;
                int hTemp = 0;
                frameWidth = w+1;
                do {
                    frameWidth = frameWidth - 1;
                    hTemp = (int) ( frameWidth * 1.0 / 1920 * 420 * 0.97);
                } while (hTemp > h);
                frameWidth = (int) ( frameWidth * 0.97);
                frameHeight = hTemp + (hTemp* 10)/100;
            }
            else {
                // Landscape steps the height down from h-1 until the derived width fits the source
                // width. Example: width 300, height 1000 gives wTemp 211 at 999, so the height
                // becomes 969 and the width 211 plus 21, which is 232.
                int w = sourceWidth;
                int h = sourceHeight;
                int wTemp = 0;
                frameHeight = h;
                do {
                    frameHeight = frameHeight - 1;
                    wTemp = (int) (frameHeight * 1.0 / 1920 * 420 * 0.97);
                } while (wTemp > w);

                frameHeight = (int) (frameHeight * 0.97);
                frameWidth = wTemp + (wTemp* 10)/100;
            }
        }
        // A fresh bitmap is rendered on each bind, with the height passed ahead of the width.
        Bitmap frameBitmap = BitmapUtils.vectorDrawableToBitmap(context, resIdMapper.resId, frameHeight, frameWidth);
        thumbnailViewHolder.thumbnail.setImageBitmap(frameBitmap);
        if (position == selectedPosition) {
            thumbnailViewHolder.container.setBackgroundColor(Color.parseColor("#37000000"));
        }
        else {
            thumbnailViewHolder.container.setBackgroundColor(Color.TRANSPARENT);
        }
        thumbnailViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old row is refreshed first so it loses its highlight; the new row then
                // redraws with it.
                notifyItemChanged(selectedPosition);
                selectedPosition = (int) v.getTag();
                notifyItemChanged(selectedPosition);
                if (listener != null) {
                    listener.onThumbnailSelected(items.get(selectedPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return portrait ?
                new ThumbnailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .thumbnail_item, parent, false)) :
                new ThumbnailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .landscape_thumbnail_item, parent, false));
    }

    /**
     * Needs a selection first: after construction or replaceItems, selectedPosition is -1 and
     * get(-1) throws.
     */
    public ResIdMapper getSelectedItem() {
        return items.get(selectedPosition);
    }

    public void replaceItems(ArrayList<ResIdMapper> items) {
        selectedPosition = -1;
        this.items = items;
        notifyDataSetChanged();
    }

    private class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View container;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            thumbnail = itemView.findViewById(R.id.image_thumbnail);
        }
    }
}
