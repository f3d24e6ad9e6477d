package app.resources;

public class CropConstants {
    /**
     * Never assigned, so it holds the int default 0; none of these fields are final.
     */
    public  static int NONE;
    public static int MODE_CROP=1, MODE_TRIM =1,MODE_ROTATE=1;
    public static int REQUEST_PICK = 5, REQUEST_PERMISSION =251,REQUEST_SAVE=252;
    public static int RESULT_PREMIUM = 77, RESULT_UPGRADE = 78;

}
