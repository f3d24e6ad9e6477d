/*
 * Describes one selectable crop option row as thumbnail, icon and title resource ids, plus a lock
 * flag that can change. A static list of six options is filled once when the class is first used.
 * Only the fifth entry can start locked, and it does so when the purchase helper reports no active
 * purchase. Adapters read the shared entries, so a setLocked call on an entry shows in every list
 * that holds it.
 */
package midetix.com.videocrop;

import java.util.ArrayList;
import java.util.List;

public class CropOption {

    /**
     * Shared list built once, when the class loads. The enhance entry's lock flag is computed at
     * that moment and changes later only through setLocked.
     */
    static List<CropOption> options = new ArrayList<>();

    static {
        options.add(new CropOption(R.drawable.db_crop_free, R.drawable. ic_crop_free_24, R.string.crop, false));
        options.add(new CropOption(R.drawable.db_crop_square, R.drawable. ic_crop_square_24, R.string.no_crop_edit, false));
        options.add(new CropOption(R.drawable.db_crop_2d_3d, R.drawable.ic_crop_2d_3d_24, R.string.trim, false));
        options.add(new CropOption(R.drawable.db_tiktok, R.drawable. ic_tiktok_24, R.string.edit_video, false));
        // The lock flag is the inverse of hasActivePurchase(), so a buyer sees this entry unlocked
        // from the start.
        options.add(new CropOption(R.drawable.db_instagram, R.drawable.ic_instagram_24, R.string.enhance_video, !com.zipoapps.premiumhelper.PremiumHelper.getInstance().hasActivePurchase()));
        options.add(new CropOption(R.drawable.db_youtube, R.drawable.ic_youtube_24, R.string.enhance_using_your_own_values, false));
    }

    private final int thumbnailRes;
    private final int iconRes;
    private final int titleRes;
    /**
     * The only mutable field; the three resource ids stay fixed for the life of the object.
     */
    private boolean locked;

    public CropOption(int thumbnailRes, int iconRes, int titleRes, boolean locked) {
        this.thumbnailRes = thumbnailRes;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.locked = locked;
    }

    public int getThumbnailRes() {
        return thumbnailRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
