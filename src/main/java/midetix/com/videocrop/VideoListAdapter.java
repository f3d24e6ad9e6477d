package midetix.com.videocrop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.resources.VideoInfo;

/**
 * context must be a VideoGalleryActivity, because click handlers cast it. The list is the
 * activity's own instance, not a copy.
 */
public class VideoListAdapter extends BaseAdapter {

    private ArrayList<VideoInfo> videos;
    private LayoutInflater inflater;
    private Context context;
    private ItemLongClickListener itemListener;
    private String playButtonText;

    private boolean actionsHidden = false;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public VideoListAdapter(Context context, ArrayList<VideoInfo> videos, ItemLongClickListener itemListener, String playButtonText) {
        this.context = context;
        this.videos = videos;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemListener = itemListener;
        this.playButtonText = playButtonText;
    }

    private View buildView(int position, View convertView, ViewGroup parent) {
        VideoInfo video = videos.get(position);

        // A recycled view without duration_tv comes from another layout and is inflated fresh.
        if (convertView == null || convertView.findViewById(R.id.duration_tv) == null) {
            convertView = inflater.inflate(R.layout.list_item_layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.duration_tv)).setText(video.durationText);

        ((TextView) convertView.findViewById(R.id.title_tv)).setText(video.path);

        // startTime is in seconds; multiplying by 1000 gives the milliseconds Date expects.
        String videoInfoString = String.format(context.getString(R.string.item_info), video.sizeText, video.resolution, dateFormat.format(new Date(video.startTime * 1000L)));
        ((TextView) convertView.findViewById(R.id.img_resolution_tv)).setText(videoInfoString);

        convertView.findViewById(R.id.item_root).setOnClickListener(v -> onThumbnailClick(position, v));

        convertView.findViewById(R.id.play_button_tv).setOnClickListener(v -> onOpenClick(position, v));
        convertView.findViewById(R.id.thumbnail_iv).setOnClickListener(v -> onTitleClick(position, v));
        // onTitleLongClick reads this tag from the thumbnail's parent, so thumbnail_iv must sit
        // directly inside this FrameLayout.
        convertView.findViewById(R.id.title_container).setTag(position);
        convertView.findViewById(R.id.thumbnail_iv).setOnLongClickListener(v -> onTitleLongClick(v));
        convertView.findViewById(R.id.play_button_tv).setTag(position);
        convertView.findViewById(R.id.play_button_tv).setOnLongClickListener(v -> onThumbnailLongClick(v));
        convertView.findViewById(R.id.share_video_btn).setOnClickListener(v -> onShareClick(position, v));
        convertView.findViewById(R.id.enhance_video_btn).setOnClickListener(v -> onEnhanceClick(position, v));
        convertView.findViewById(R.id.premium_enhance_txt).setVisibility(actionsHidden ? View.GONE : View.VISIBLE);

	    // Loading into the recycled ImageView makes Glide drop any earlier request for it, so a
	    // thumbnail never lands on the wrong row.
	    RequestBuilder<Drawable> requestBuilder = Glide.with(context)
			    .load(video.uri)
			    .placeholder(R.drawable.video_layout_movie_icon);
	    requestBuilder.into((ImageView) convertView.findViewById(R.id.thumbnail_iv));
        return convertView;
    }

    private void onThumbnailClick(int position, View v) {
        ((VideoGalleryActivity) context).playVideo(position);
    }

    private void onOpenClick(int position, View v) {
        ((VideoGalleryActivity) context).playVideo(position);
    }

    private void onTitleClick(int position, View v) {
        ((VideoGalleryActivity) context).playVideo(position);
    }

    /**
     * Returning true consumes the long press, so the view's click listener does not fire on
     * release.
     */
    private boolean onTitleLongClick(View v) {
        if (itemListener != null) {
            FrameLayout containerView = (FrameLayout) v.getParent();
            int position = (Integer) containerView.getTag();
            itemListener.onItemLongPressed(position);
        }
        return true;
    }

    private boolean onThumbnailLongClick(View v) {
        if (itemListener != null) {
            int position = (Integer) v.getTag();
            itemListener.onItemLongPressed(position);
        }
        return true;
    }

    private void onShareClick(int position, View v) {
        ((VideoGalleryActivity) context).shareVideo(position);
    }

    private void onEnhanceClick(int position, View v) {
        ((VideoGalleryActivity) context).onEnhanceClicked(position);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // size holds the MediaStore _ID, so ids are unique per row.
        return videos.get(position).size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    /**
     * Removes from the shared list, so the activity's videos shrinks too.
     */
    public void removeItem(int position) {
        videos.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Redraws only when the value actually changes.
     */
    public void setActionsHidden(boolean actionsHidden) {
        if(actionsHidden == this.actionsHidden) {
            return;
        }
        this.actionsHidden = actionsHidden;
        notifyDataSetChanged();
    }

    public interface ItemLongClickListener {
        void onItemLongPressed(int position);
    }
}
