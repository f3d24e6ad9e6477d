package app.resources;

public class CropConstants {
    /**
     * The filter values that leave a picture unchanged. NEUTRAL_BRIGHTNESS is never assigned, so
     * it holds the int default 0; none of these fields are final.
     */
    public  static int NEUTRAL_BRIGHTNESS;
    public static int NEUTRAL_SATURATION=1, NEUTRAL_CONTRAST =1,NEUTRAL_GAMMA=1;
    public static int REQUEST_PICK = 5, REQUEST_PERMISSION =251,REQUEST_SAVE=252;
    public static int RESULT_PREMIUM = 77, RESULT_UPGRADE = 78;

}
