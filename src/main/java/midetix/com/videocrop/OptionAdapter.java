/*
 * Shows CropOption rows in a RecyclerView and reports each tap to a listener as the option's title
 * resource and lock flag. setOptions copies the given options into the adapter's own list and
 * redraws every row. Each bind loads the thumbnail through Glide, sets the icon and title, shows
 * the lock badge only for locked options and attaches a click handler tied to that row's option.
 */
package midetix.com.videocrop;


import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

    public interface OnOptionSelectedListener {
        /**
         * The title resource is the only identifying value passed, so receivers tell options apart
         * by it.
         */
        void onOptionSelected(int titleRes, boolean isLocked);
    }

    List<CropOption> options = new ArrayList<>();
    OnOptionSelectedListener listener;

    public OptionAdapter(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        holder.bind(options.get(position));
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.crop_option_selection_item, parent, false));
    }

    /**
     * Copies the elements, so later changes to the caller's list show only after another call;
     * setLocked on a shared CropOption shows once its row is bound again.
     */
    public void setOptions(List<CropOption> options) {
        this.options.clear();
        this.options.addAll(options);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailView;
        private final ImageView iconView;
        private final TextView titleView;
        private final ImageView lockIcon;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);

            thumbnailView = itemView.findViewById(R.id.thumbnail);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            lockIcon = itemView.findViewById(R.id.lock_icon);
        }

        void bind(CropOption option) {
            // Set again on every bind because holders are recycled; the lambda captures this row's
            // option, so a reused holder reports its newest item.
            itemView.setOnClickListener(v-> onOptionClicked(option, v));
            // CenterCrop runs before RoundedCorners, so the 25-pixel corners are cut on the
            // already cropped image.
            Glide.with(itemView.getContext())
                    .load(option.getThumbnailRes())
                    .transform(new CenterCrop(), new RoundedCorners(25))
                    .into(thumbnailView);

            iconView.setImageResource(option.getIconRes());
            titleView.setText(option.getTitleRes());
            lockIcon.setVisibility(option.isLocked() ? View.VISIBLE : View.GONE);
        }

        private void onOptionClicked(CropOption option, View v) {
            listener.onOptionSelected(option.getTitleRes(), option.isLocked());
        }
    }
}
