package com.landeto.app.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * This class provides helper methods to deal with emoticons.
 */
public class EmoticonHelper {

    public static String ICON_FILE = "icon.png";

    public static String PREVIEW_FILE = "preview.png";

    public static String PNG_EXTENSION = ".png";

    public static String ENC_EXTENSION = ".enc";

    public static String PNG = "png";

    private Context context;
    private boolean loadKeysOnly = false;
    /**
     * Single instance shared across the application.
     */
    private static EmoticonHelper emoHelper = null;

    // Regex string
    private StringBuilder sbEmoRegex;

    // pattern
    Pattern pattern;

    boolean makeSpan = false;

    ImImageType imtype = null;

    List<ImImageCategories> categoriesList = null;

    List<ImImageTab> tabs = null;

    /** The index for shared image bitmaps */
    public final static int INDEX_STICKER = 0;

    public final static int INDEX_EMOTICON = 1;

    private ImImageTab emoImagetabs;

    private Map<String, ImImageIcon> emoticonKeyMap;

    private Map<String, ImImageIcon> emoticonPathMap;

    private Map<String, List<String>> keyIDMap;

    SpannableStringBuilder ssb = null;

    private ArrayList<String> packageIDList = new ArrayList<String>();

    //Images Hierarchy
    private ImImages emoImages;

    public enum ImImageType {
        // type of each tab
        EMOTICON, STICKER, MINK
    }

    private EmoticonHelper(Context context) {
        this.context = context;
    }

    private EmoticonHelper(Context context, boolean loadKeysOnly) {
        this.context = context;
        this.loadKeysOnly = loadKeysOnly;
        // Tabs must exist before the packages load, because loading looks up tabs by index.
        initializeTabs();
        loadinAppRCSModel("files");
    }

    public ArrayList<String> getPackageIDList() {
        return packageIDList;
    }

    public void addInPackageIDList(String packageID) {
        // Null, empty and already-listed IDs are ignored, so the list holds each ID once.
        if (packageID != null && packageID.length() > 0) {
            if (!packageIDList.contains(packageID)) {
                packageIDList.add(packageID);
            }
        }
    }

    public static EmoticonHelper getInstance(Context context) {
        if (emoHelper == null) {
            // The first context passed is kept for the life of the process. Later calls return the
            // same instance and ignore their argument.
            emoHelper = new EmoticonHelper(context, false);
        }
        return emoHelper;
    }

    /**
     * This is called from constructor. Creates the collections and one tab
     * for each folder found under the "files" assets.
     */
    private void initializeTabs() {
        emoImages = new ImImages();
        // Create the required collections.
        emoticonPathMap = new HashMap<String, EmoticonHelper.ImImageIcon>();
        emoticonKeyMap = new HashMap<String, EmoticonHelper.ImImageIcon>();
        keyIDMap = new HashMap<String, List<String>>();
        sbEmoRegex = new StringBuilder(1000);
        sbEmoRegex.append("(");

        // from the folder names we found the images, simply match those values with enum
        // type
        tabs = emoImages.getImageTabs();
        AssetManager mngr = context.getAssets();
        try {
            String[] filenames = mngr.list("files");
            int size = filenames.length;
            tabs = new ArrayList<ImImageTab>();
            for (int i = 0; i < size; i++) {
                tabs.add(null);
            }

            for (int i = 0; i < size; i++) {
                // valueOf is case-sensitive against EMOTICON, STICKER and MINK, so folder names
                // are upper-cased first. Any other folder name throws IllegalArgumentException,
                // which the IOException handler below does not catch.
                ImImageType type = ImImageType.valueOf(filenames[i].toUpperCase());
                ImImageTab tab = new ImImageTab(type);
                int index = 0;
                switch (type) {
                    case EMOTICON:
                        index = INDEX_EMOTICON;
                        break;
                    case STICKER:
                        index = INDEX_STICKER;
                        break;
                }
                // Slots come from the INDEX_ constants, not from the listing order. STICKER goes
                // to 0 and EMOTICON to 1. MINK keeps the default 0 and so replaces or is replaced
                // by the sticker tab, whichever is listed later. With fewer than two folders,
                // writing slot 1 is out of range for this list.
                tabs.set(index, tab);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // assign the tabs list to image tabs
        emoImages.setImageTabs(tabs);
    }

    /**
     * @param key
     * @return Finds a key and check which page type it belongs to, e.g Mink, emoticon etc
     * and returns the type of message
     */
    public String getMessageType(String key) {
        // check if key exists in the emoticonKeyMap
        if (emoticonKeyMap.containsKey(key)) {
            // if it exists, find key and check whose parent it is
            ImImageIcon emo = emoticonKeyMap.get(key);
            // The map may contain a key whose value is null. That key is treated like plain text.
            if (emo == null) {
                return "normal";
            }
            // getParent() is the icon's page: a package load sets it, and loadMinkFromTemp gives
            // its icon a mink page.
            switch (emo.getParent().getImageType()) {
                case EMOTICON:
                    return "plain";
                case STICKER:
                    return "sticker";
                case MINK:
                    return "mink";
            }
        }
        return "normal";
    }

    public static float convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the pixels-per-dp factor. For example, 10 dp at 480 dpi gives 30 px.
        // The factor uses the system display, not this app's resources.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px) {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public Drawable getStickerDrawable(String messageText, int scaleValue) {
        if (messageText != null && messageText.length() > 0) {
            String originalText = messageText;
            if (originalText.length() > 1) {
                originalText = originalText.replace("\\", "");
            }
            messageText = originalText.toLowerCase();
            // The text is quoted and searched inside the regex source string itself, not matched
            // as a pattern. The first hit returns at once.
            Pattern p = Pattern.compile(Pattern.quote(messageText));
            Matcher m = p.matcher(sbEmoRegex);
            while (m.find()) {
                ImImageIcon emo = emoticonKeyMap.get(m.group().toLowerCase());
                ImImageType type = null;
                if (emo != null) {
                    type = emo.getParent().getParent().getParent().getImageType();
                }
                return emo == null ? null : this.getScaledDrawable(emo, scaleValue);
            }

        }
        return null;
    }

    /**
     * @param messageText
     * @param chatType
     * @return Encodes the emoticons, replacing keys in messageText with image spans,
     * and returns spanned string.
     */

    public Spanned encodeChatText(String messageText, String chatType) {
        // if message is not null
        if (messageText != null && messageText.length() > 0) {
            String originalText = messageText;
            if (originalText.length() > 1) {
                originalText = originalText.replace("\\", "");
            }
            messageText = originalText.toLowerCase();
            // The builder holds the original casing, while matching runs on the lower-cased copy.
            // Both have the same length, so match offsets line up.
            ssb = new SpannableStringBuilder(originalText);
            // use pattern matcher to find the ranges
            Matcher m = pattern.matcher(messageText);

            // for each range
            while (m.find()) {
                // for each group
                ImImageIcon emo = emoticonKeyMap.get(m.group().toLowerCase());
                if (emo != null) {
                    // An icon's first getParent() is its page, so
                    // getParent().getParent().getParent() walks page, then category, then tab to
                    // read the tab's type.
                    imtype = emo.getParent().getParent().getParent().getImageType();
                }
                // Start of group
                int st = m.start();
                // End of group
                int en = m.end();
                // imtype is a field. It keeps its value from earlier matches and earlier calls,
                // and a match with no icon reuses the previous type.
                makeSpan = chatType.equalsIgnoreCase("plain") && imtype == ImImageType.EMOTICON;
                DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(
                        Bitmap.Config.ARGB_8888).cacheInMemory(true).cacheOnDisk(false)
                        .build();
                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imtype == ImImageType.EMOTICON) {
                	String emoFile = emo.getFilename();
                	// Emoticon filenames are stored without the extension at load time, so ".png"
                	// is added back before loading.
                	if (!emoFile.endsWith(PNG_EXTENSION)) {
                		emoFile = emoFile + PNG_EXTENSION;
                	}

                    // This call blocks until the bitmap is decoded. The options keep it in the
                    // memory cache and off disk.
                    Bitmap bitmap = imageLoader.loadImageSync(emoFile, options);
                    try {
                        if (makeSpan && bitmap != null ) {
                            ssb.setSpan(new ImageSpan(this.getScaledDrawable(bitmap, getScaledValueRespectiveToScreen(1))),
                                    st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } catch (OutOfMemoryError oome) {
                        oome.printStackTrace();
                    }
                }
            }
            return ssb;
        }
        return null;
    }

    /**
     * Removes backslashes and replaces each match with the character whose
     * hex code point follows the first character of the match.
     *
     * @param messageText
     * @return
     */
    public Spanned encodeText(String messageText) {
        // messageText must not be null. Backslashes are removed before matching.
        String originalText = messageText.replace("\\", "");
        SpannableStringBuilder ssb = new SpannableStringBuilder(originalText);
        // use pattern matcher to find the ranges
        Matcher m = pattern.matcher(originalText);
        // for each range
        while (m.find()) {
            try {
                String smileyChar = m.group().toLowerCase();
                // The first character of the match is dropped and the rest is read as hex. For
                // example, "u263a" becomes 0x263A, and toChars also covers code points above
                // U+FFFF as a surrogate pair.
                smileyChar = smileyChar.substring(1);
                char[] chars = Character.toChars(Integer
                        .parseInt(smileyChar, 16));
                String unicodeEmoticon = String.valueOf(chars);
                int st = m.start();
                int en = m.end();
                ssb.replace(st, en, unicodeEmoticon);
                // Replacing changes the text length, so the matcher is rebuilt on the edited
                // builder and searching starts again from the beginning.
                m = pattern.matcher(ssb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssb;
    }

    public boolean isEmojiString(String msg) {
        String originalText = msg;
        originalText = originalText.toLowerCase();
        originalText = originalText.replace("\\", "");
        // The builder is not kept. Only the pattern test below decides the result.
        new SpannableStringBuilder(originalText);
        // use pattern matcher to find the ranges
        Matcher m = pattern.matcher(originalText);
        // Returns true if any registered key occurs anywhere in the text, ignoring case.
        return m.find();
    }

    public boolean isSpecialCharacterString(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            for (int i = 0; i < messageText.length(); i++) {
                // Checking for a surrogate half or an OTHER_SYMBOL character flags text that
                // contains characters outside the BMP or symbol characters.
                if (Character.getType(messageText.charAt(i)) == Character.SURROGATE || Character.getType(messageText.charAt(i)) == Character.OTHER_SYMBOL) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isLastCharacterText(String msg) {
        // for each range
        for (int i = 0; i < msg.length(); i++) {
            // Only the final character matters, so an empty string returns false.
            if (i == msg.length() - 1 && Character.isLetterOrDigit(msg.charAt(i))) {
                return true;
            }

        }
        return false;
    }

    /**
     * Decodes emoticons from spanned string to message string.
     *
     * @param ssb
     */
    public void decodeChatText(Editable ssb) {
        // find out all spans from range 0 to length
        ImageSpan[] ispans = ssb.getSpans(0, ssb.length(), ImageSpan.class);
        // for each span, replace key value to compatible string.
        for (ImageSpan span : ispans) {
            // find out where this span started,ends ..object remains the same.
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            String source = span.getSource();
            // source is file name, find out image icon for this file name
            ImImageIcon emo = emoticonPathMap.get(source);
            if (emo == null) {
                continue;
            }
            // get the key from this image icon
            String key = emo.getKey();

            // replace text in SSB for range start to end with key.
            ssb.replace(start, end, key);
        }
    }

    /**
     * Return scaled drawable ready to display in emoSpans
     *
     * @param emo
     * @return
     */
    public Drawable getScaledDrawable(ImImageIcon emo) {
        Drawable d = null;
        if (emo.getBitmap() == null) {
            return d;
        } else {
            // find scale on parent pager
            float scale = emo.getParent().getScale();
            // if scale is not proper, create an image without any scale.
            if (scale < 1) {
                d = new BitmapDrawable(
                        context.getResources(), emo.getBitmap());
            } else {
                // we have scale, let create an scaled image.
                float[] scaledVal = getScaledDimension(
                        emo.getBitmap().getWidth(), emo.getBitmap().getHeight(), scale);
                d = new BitmapDrawable(
                        context.getResources(),
                        Bitmap.createScaledBitmap(emo.getBitmap(), (int) scaledVal[0],
                                (int) scaledVal[1], false));
            }

            // Bounds are required for an ImageSpan to measure and draw the drawable.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        }
        return d;
    }

    public Drawable getScaledDrawable(ImImageIcon emo, int scale) {
        Drawable d = null;
        if (emo.getBitmap() == null) {
            return d;
        } else {
            // if scale is not proper, create an image without any scale.
            if (scale < 1) {
                d = new BitmapDrawable(
                        context.getResources(), emo.getBitmap());
            } else {
                // we have scale, let create an scaled image.
                float[] scaledVal = getScaledDimension(
                        emo.getBitmap().getWidth(), emo.getBitmap().getHeight(), scale);
                d = new BitmapDrawable(
                        context.getResources(),
                        Bitmap.createScaledBitmap(emo.getBitmap(), (int) scaledVal[0],
                                (int) scaledVal[1], false));
            }

            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        }
        return d;
    }

    public Drawable getScaledDrawable(Bitmap bitmap, int scale) {
        Drawable d = null;
        if (bitmap == null) {
            return d;
        } else {
            // if scale is not proper, create an image without any scale.
            if (scale < 1) {
                d = new BitmapDrawable(context.getResources(), bitmap);
            } else {
                // we have scale, let create an scaled image.
                float[] scaledVal = getScaledDimension(bitmap.getWidth(),
                        bitmap.getHeight(), scale);
                d = new BitmapDrawable(
                        context.getResources(),
                        Bitmap.createScaledBitmap(bitmap, (int) scaledVal[0], (int) scaledVal[1], false));
            }
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        }
        return d;
    }

    public Drawable getScaledDrawable(Bitmap bitmap, float scale) {
        Drawable d = null;
        if (bitmap == null) {
            return d;
        } else {
            // if scale is not proper, create an image without any scale.
            if (scale < 1) {
                d = new BitmapDrawable(context.getResources(), bitmap);
            } else {
                // we have scale, let create an scaled image.
                float[] scaledVal = getScaledDimension(bitmap.getWidth(), bitmap.getHeight(), scale);
                d = new BitmapDrawable(
                        context.getResources(),
                        Bitmap.createScaledBitmap(bitmap, (int) scaledVal[0], (int) scaledVal[1], false));
            }
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        }
        return d;
    }

    /**
     * Calculates dimension for each image based on how much
     * we can scale based on the given scale passed in the parameter.
     *
     * @param original_width
     * @param original_height
     * @param scale
     * @return
     */
    public static float[] getScaledDimension(int original_width,
                                             int original_height, float scale) {
        // Example: with scale 45 and a 90x60 image, the aspect ratio is 1.5, so the result is
        // width 45 and height 45 / 1.5 = 30. The width always equals scale, and the height is
        // truncated to a whole number.
        float[] scaledWH = new float[2];
        // the width is the given scale
        scaledWH[0] = scale;
        // aspect ratio of the original image
        double origWA = (double) original_width / original_height;
        // based on this ratio, find out the height for the scaled width
        int newWidth = (int) (scale / origWA);
        scaledWH[1] = newWidth;
        return scaledWH;
    }

    /**
     * This will load the image from the assets for the given file name.
     *
     * @param fileName the image file name.
     * @return the loaded bitmap.
     */
    public Bitmap getImageBitmap(String fileName) {

        if (loadKeysOnly) {
            return null;
        } else {
            AssetManager mngr = context.getAssets();
            InputStream in = null;
            try {
                String assetFileName = fileName;
                if (fileName.contains("assets")) {
                    // Cuts everything before the first "files", so "x/assets/files/sticker/a.png"
                    // opens "files/sticker/a.png". A path containing "assets" but not "files"
                    // makes indexOf return -1, and substring throws, which is caught here.
                    assetFileName = assetFileName.substring(assetFileName.indexOf("files"), assetFileName.length());
                }
                in = mngr.open(assetFileName);
            } catch (Exception ex0) {
                ex0.printStackTrace();
            }
            // If opening fails, in stays null and is passed on as is. Bitmap decoding is skipped
            // entirely when loadKeysOnly is set.
            return Imageutils.getImageBitmapHandlingOOME(in, getScaledValueRespectiveToScreen(1));
        }

    }

    public Bitmap getImageBitmap(String fileName, float factor) {
        if (loadKeysOnly) {
            return null;
        } else {
            AssetManager mngr = context.getAssets();
            InputStream in = null;
            try {
                String assetFileName = fileName;
                if (fileName.contains("assets")) {
                    assetFileName = assetFileName.substring(assetFileName.indexOf("files"), assetFileName.length());
                }
                in = mngr.open(assetFileName);
            } catch (Exception ex0) {
                ex0.printStackTrace();
            }
            return Imageutils.getImageBitmapHandlingOOME(in, getScaledValueRespectiveToScreen(factor));
        }
    }

    public Bitmap getImageBitmapfromSDCard(String fileName) {

        if (loadKeysOnly) {
            return null;
        } else {
            // The decode size is half the usual emoticon size for this screen.
            return Imageutils.getImageBitmapHandlingOOME(fileName, getScaledValueRespectiveToScreen((float) 0.5));
        }

    }

    public Drawable getCategoryImageDrawable(String fileName, float scale) {
        if (loadKeysOnly) {
            return null;
        } else {
            Resources res = context.getResources();
            // Returns 0 when no drawable has that name, and openRawResource then throws, which is
            // caught here.
            int resID = res.getIdentifier(fileName, "drawable",
                    context.getPackageName());

            InputStream in = null;
            try {
                in = res.openRawResource(resID);
            } catch (Exception ex0) {
                ex0.printStackTrace();
            }
            Bitmap bmp = Imageutils.getImageBitmapHandlingOOME(in, scale);
            return getScaledDrawable(bmp, getScaledValueRespectiveToScreen(1));
        }
    }

    private float getScaledValueRespectiveToScreen(float value) {
        // The width in pixels for emoticons: 25 at 160 dpi, 35 at 240, 52 at 320, and 65 above
        // 320, each times value. Any other density, such as 120 or 213, gets 45 and ignores value.
        float scaleValue = 45f;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            scaleValue = 52 * value;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            scaleValue = 25 * value;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            scaleValue = 35 * value;
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {

            scaleValue = 65 * value;
        } else {
            scaleValue = 45f;
        }

        return scaleValue;
    }

    private float getStickerScaledValueRespectiveToScreen(float value) {
        // The same tiers for stickers: 70, 90, 110 and 125 times value. The fallback of 75 also
        // ignores value.
        float scaleValue = 75f;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            scaleValue = 110 * value;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            scaleValue = 70 * value;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            scaleValue = 90 * value;
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
            scaleValue = 125 * value;
        } else {
            scaleValue = 75f;
        }
        return scaleValue;
    }

    public ImImages getEmoImages() {
        return emoImages;
    }

    public ImImageTab getImages() {
        return emoImagetabs;
    }

    public ImImageIcon getImImageIcon(String key) {
        return emoticonKeyMap.get(key);
    }

    //Load RCS Sticker Emoticon model from SD Card
    public boolean loadRCSPackageJSONStringfromSDCard() {
        //Check files and get all the json files.
        File filetoCheck = new File(context.getFilesDir() + "/",
                "files/sticker");
        boolean isLoadedSuccessfully = false;
        if (filetoCheck.exists()) {
            // list() and listFiles() are called again on every pass. Entries added or removed
            // during the loop change the indexes.
            for (int i = 0; i < filetoCheck.list().length; i++) {
                //Use below line to fetch json object from json file in respective package id
                File file = new File(UnzipFileUtility.DirectoryName + "/sticker/",
                        filetoCheck.listFiles()[i].getName() + "/" + filetoCheck.listFiles()[i].getName() + ".json");
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                    // As with the assets, only the last package's result is returned. A failed
                    // read sets false, but a later success overwrites it.
                    isLoadedSuccessfully = loadCurrentRCSModelFromJSON(text.toString(), filetoCheck.toString());

                } catch (IOException e) {
                    e.printStackTrace();
                    isLoadedSuccessfully = false;
                }
            }
        }
        return isLoadedSuccessfully;
    }

    public boolean loadinAppRCSModel(String path) {
        String jsonText;
        AssetManager assetManager = context.getAssets();
        boolean isLoadedSuccessfully;
        try {
            isLoadedSuccessfully = false;
            String[] subFiles = assetManager.list(path);
            for (int i = 0; i < subFiles.length; i++) {
                //file Types
                String[] packageIDFiles = assetManager.list(path + "/" + subFiles[i]);
                for (int j = 0; j < packageIDFiles.length; j++) {
                    String packages = packageIDFiles[j];
                    // The asset layout is path/<type>/<packageID>/<packageID>.json, and each
                    // folder under a type is taken as a package ID.
                    InputStream inputStream = assetManager.open(path + "/" + subFiles[i] + "/" + packages + "/" + packages + ".json");
                    // available() is used as the full size of the asset, and a single read fills
                    // the buffer.
                    int size = inputStream.available();
                    byte[] buffer = new byte[size];
                    inputStream.read(buffer);
                    inputStream.close();
                    // The bytes are decoded with the platform default charset.
                    jsonText = new String(buffer);
                    // The result reflects only the last package loaded. An earlier failure is
                    // overwritten by a later success.
                    isLoadedSuccessfully = loadCurrentRCSModelFromJSON(jsonText, path + "/" + subFiles[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            isLoadedSuccessfully = false;
        }

        return isLoadedSuccessfully;
    }

    public void deletePackagesFromEmojiCacheAndDirectory() {
        //Check files and get all the json files.
        File filetoCheck = new File(context.getFilesDir() + "/",
                "files");
        if (filetoCheck.exists()) {
            // Each entry name under files is treated as a package ID when removing it from the
            // caches, and then the folder is deleted from disk.
            for (int i = 0; i < filetoCheck.list().length; i++) {
                //delete from cache
                deleteEmojis(filetoCheck.listFiles()[i].getName());
            }
            //delete the directory
            deleteDirectory(filetoCheck);
        }
    }

    public boolean deleteEmojis(String packageID) {
        //Delete in sbEmoRegex
        List<String> regExKeys = keyIDMap.get(packageID);
        if (regExKeys != null) {
            for (int i = 0; i < regExKeys.size(); i++) {
                //decide pipe sign acc. to index
                String pipeSign = "";
                if (sbEmoRegex.toString().indexOf("|", sbEmoRegex.toString().indexOf("\\Q" + regExKeys.get(i) + "\\E")) > 0)
                    pipeSign = "|";
                String regex = sbEmoRegex.toString();
                String quotedKey = "\\Q" + regExKeys.get(i) + "\\E";
                sbEmoRegex = new StringBuilder(pipeSign.length() > 0 ? regex.replace(quotedKey + pipeSign, "")
                        : regex.replace("|" + quotedKey, "").replace(quotedKey, ""));
            }
            pattern = Pattern.compile(sbEmoRegex.toString(), Pattern.CASE_INSENSITIVE);
        }
        //Delete in list of imImageCategories
        for (int t = 0; tabs != null && t < tabs.size(); t++) {
            List<ImImageCategories> tabCategories = tabs.get(t) != null ? tabs.get(t).getImageCategories() : null;
            if (tabCategories != null && tabCategories.size() > 0) {
                for (int i = 0; i < tabCategories.size(); i++) {
                    if (tabCategories.get(i).getId().equalsIgnoreCase("" + packageID)) {
                        tabCategories.remove(i);
                    }
                }
            }
        }
        //Delete in packageIDList
        boolean isDeletedSuccessfully = false;
        if (packageIDList != null && packageIDList.size() > 0) {
            for (int i = 0; i < packageIDList.size(); i++) {
                // IDs are compared ignoring case. The return value is true only if at least one
                // entry was removed from packageIDList.
                if (packageIDList.get(i).equalsIgnoreCase("" + packageID)) {
                    packageIDList.remove(i);
                    isDeletedSuccessfully = true;
                }
            }
            if (isDeletedSuccessfully)
                return true;
        }

        return false;
    }

    public boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            // Children are deleted depth-first, because File.delete removes only empty
            // directories.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        // Returns the result of deleting path itself. A path that does not exist returns false.
        return (path.delete());
    }

    /**
     * Loads the mink from temp
     * @param json
     * @return
     */
    public boolean loadMinkFromTemp(String json) {
        ArrayList<MinkInfo> minks = new ArrayList<MinkInfo>();
        boolean isLoadedSuccessfully = false;

        try {
            JSONObject jsonObj = new JSONObject(json);

            // Missing numeric fields default to 0, and missing strings to "". Only "images" is
            // required, and without it a JSONException is thrown.
            int id = jsonObj.optInt("minkID");
            String minkPreview = jsonObj.optString("minkPreview");
            double duration = jsonObj.optDouble("animationDuration");
            String startSound = jsonObj.optString("audioStart");
            String endSound = jsonObj.optString("audioEnd");
            int startVibration = jsonObj.optInt("vibrationStart");
            int endVibration = jsonObj.optInt("vibrationEnd");

            JSONArray jsonArray = jsonObj.getJSONArray("images");
            String[] val = new String[jsonArray.length()];
            for (int j = 0; j < jsonArray.length(); j++) {
                String jsonString = (String) jsonArray.get(j);
                val[j] = jsonString;
            }
            MinkInfo minkItems = new MinkInfo();
            minkItems.setMinkID(id);
            minkItems.setFrameFilenames(val);
            minkItems.setMinkPreview(minkPreview);
            minkItems.setDuration(duration / val.length);
            minkItems.setEndSoundFilename(endSound);
            minkItems.setStartSoundFilename(startSound);
            minkItems.setStartVibrationTimeOffset(startVibration);
            minkItems.setEndVibrationTimeOffset(endVibration);
            minks.add(minkItems);

            String path = UnzipFileUtility.DirectoryName + "/" + id + "/";
            path = "file://" + path;

            // The icon gets a mink page of its own, with no category, so getMessageType can read
            // its type. Its key is the raw id, not lower-cased.
            ImImageIcon emo = new ImImageIcon(id + "", path, "file://" + UnzipFileUtility.DirectoryName + "/" + id + "/" + minkPreview);
            emo.setMinkInfo(minkItems);
            emo.setParent(new ImImagePage(null));
            emo.getParent().setImageType(ImImageType.MINK);
            emoticonKeyMap.put(id + "", emo);
            isLoadedSuccessfully = true;
        } catch (JSONException je) {
            je.printStackTrace();
            isLoadedSuccessfully = false;
        }

        return isLoadedSuccessfully;
    }

    /**
     * Loads the text file from JSON in emoticonkeyMap
     *
     * @param json json file
     * @param path prefix of the package folder
     * @return boolean on success or failure
     */
    public boolean loadCurrentRCSModelFromJSON(String json, String path) {
        boolean isLoadedSuccessfully = false;
        if (json != null) {
            String categoryID;
            String categoryName;
            String categoryType;
            String categoryIcon;

            ImImageTab tab;
            ImImageCategories imImageCategories;
            boolean isRepeated = false;
            List<ImImageIcon> icons;
            String[] stickerAssetsList = new String[0];
            String[] mink = new String[0];
            int itemsCount = 0;
            ArrayList<MinkInfo> minks;
            minks = new ArrayList<MinkInfo>();
            int i;
            String[] val;
            try {
                JSONObject jsonObj = new JSONObject(json);

                //Package information from RCS Model
                categoryID = jsonObj.getString("packageID");
                categoryName = jsonObj.getString("packageName");
                categoryType = jsonObj.getString("type");
                categoryIcon = jsonObj.getString("icon");
                // "preview" must be present, or getString throws and the whole package fails, even
                // though its value is not kept.
                jsonObj.getString("preview");
                // packageIDList keeps each ID once, in first-seen order.
                if (categoryID != null && categoryID.length() > 0) {
                    if (!packageIDList.contains(categoryID)) {
                        packageIDList.add(categoryID);
                    }
                }

                // From here on, path is the package folder prefix, "<path>/<packageID>/", and
                // every image name is appended to it.
                path += "/" + categoryID + "/";
                if (categoryType.equalsIgnoreCase("sticker") || categoryType.equalsIgnoreCase("emoticon")) {
                    // Every entry is cast to String, so a non-string entry throws
                    // ClassCastException, which the JSONException handler does not catch.
                    JSONArray jsonArray = jsonObj.getJSONArray("images");
                    stickerAssetsList = new String[jsonArray.length()];
                    for (i = 0; i < jsonArray.length(); i++) {
                        String jsonString = (String) jsonArray.get(i);
                        stickerAssetsList[i] = jsonString;
                        itemsCount++;
                    }
                }
                if (categoryType.equalsIgnoreCase("mink")) {
                    JSONArray jsonArray = jsonObj.getJSONArray("minks");
                    mink = new String[jsonArray.length()];
                    for (i = 0; i < jsonArray.length(); i++) {
                        JSONObject minkObj = jsonArray.getJSONObject(i);
                        double duration = minkObj.getDouble("animationDuration");
                        String startSound = minkObj.getString("audioStart");
                        String endSound = minkObj.getString("audioEnd");
                        int startVibration = minkObj.getInt("vibrationStart");
                        int endVibration = minkObj.getInt("vibrationEnd");
                        String preview = minkObj.getString("minkPreview");
                        String id = minkObj.getString("minkID");
                        JSONArray minkArray = minkObj.getJSONArray("images");
                        val = new String[minkArray.length()];
                        for (int j = 0; j < minkArray.length(); j++) {
                            String jsonString = (String) minkArray.get(j);
                            val[j] = jsonString;
                        }
                        // stickerAssetsList ends up holding only the frames of the last mink. Mink
                        // icons take their key and preview from mink and minks instead.
                        stickerAssetsList = val;
                        MinkInfo minkItems = new MinkInfo();
                        minkItems.setFrameFilenames(val);
                        minkItems.setMinkPreview(preview);
                        // The stored duration is per frame. For example, 2.0 over 20 frames gives
                        // 0.1. An empty images array divides a double by zero, giving Infinity or
                        // NaN rather than an exception.
                        minkItems.setDuration(duration / val.length);
                        minkItems.setEndSoundFilename(endSound);
                        minkItems.setStartSoundFilename(startSound);
                        minkItems.setStartVibrationTimeOffset(startVibration);
                        minkItems.setEndVibrationTimeOffset(endVibration);
                        // For minks, itemsCount counts minks, not frames, so each mink becomes one
                        // page of one item.
                        itemsCount++;
                        mink[i] = id;
                        minks.add(minkItems);
                    }

                }

                // Anything that is neither sticker nor emoticon, including mink, is placed in the
                // sticker tab.
                int tabIndex = INDEX_STICKER;
                if (categoryType.equalsIgnoreCase("sticker")) {
                    tabIndex = INDEX_STICKER;
                } else if (categoryType.equalsIgnoreCase("emoticon")) {
                    tabIndex = INDEX_EMOTICON;
                }
                tab = tabs.get(tabIndex);
                categoriesList = tab.getImageCategories();
                // add category

                imImageCategories = new ImImageCategories(
                        tab);
                imImageCategories.setName(categoryName);
                imImageCategories.setId(categoryID); //set id from configs
                imImageCategories.setPath(path + categoryIcon);
                for (i = 0; i < categoriesList.size(); i++) {
                    // The duplicate test compares whole names. For a repeated category, no pages
                    // or icons are added to the tree, but its keys are still put in the maps and
                    // the regex below.
                    if (categoriesList.get(i).getName().equals(categoryName)) {
                        isRepeated = true;
                    }

                }

                // only add unique categories
                if (!isRepeated) {
                    categoriesList.add(imImageCategories);
                }

                float scale;
                int columns;
                int size;
                //if emoticons then make grid with 8 columns and 24 items
                if (categoryType.equalsIgnoreCase("emoticon")) {
                    scale = getScaledValueRespectiveToScreen(1);
                    columns = 8;
                    size = 24;
                } else if (categoryType.equalsIgnoreCase("mink")) {
                    scale = getStickerScaledValueRespectiveToScreen(1);
                    columns = 1;
                    size = 1;
                } else {
                    scale = getStickerScaledValueRespectiveToScreen(1);
                    columns = 3;
                    size = 3;
                }

                // Example: 50 emoticon images with 24 per page give 50 / 24 = 2.08, which rounds
                // up to 3 pages. Zero items give zero pages, so no keys are added and the pattern
                // is not rebuilt.
                double absRemainder = (float) itemsCount / size;
                int total = (int) Math.ceil(absRemainder);
                List<ImImagePage> imagePages = imImageCategories
                        .getImagePages();
                int totalSizes = itemsCount;
                int counter = 0;
                for (i = 0; i < total; i++) {
                    ImImagePage imImagePage = new ImImagePage(
                            imImageCategories);
                    // Scale is what should be min scale for image which need to
                    // be set.
                    imImagePage.setColumns(columns);
                    imImagePage.setScale(scale);
                    imImagePage
                            .setImageType(categoryType.equalsIgnoreCase("sticker") ? ImImageType.STICKER
                                    : categoryType.equalsIgnoreCase("emoticon") ? ImImageType.EMOTICON
                                    : ImImageType.MINK);
                    // add page with above configs
                    if (!isRepeated) {
                        imagePages.add(imImagePage);
                    }
                    // list of keys for this package, kept across its pages
                    List<String> valSetOne = i == 0 ? new ArrayList<String>() : keyIDMap.get(categoryID);
                    // icons of this page
                    icons = imImagePage.getEmoticons();
                    // number of items for this page
                    totalSizes = totalSizes - size;
                    int noOfItems = 0;
                    // totalSizes is reduced before the test, so the last page takes whatever is
                    // left. With 50 items: page 0 leaves 26 and takes 24, page 1 leaves 2 and
                    // takes 24, and page 2 leaves -22 and takes 50 - 2*24 = 2. With exactly 48
                    // items, page 1 leaves 0 and takes 48 - 24 = 24.
                    if (totalSizes > 0) {
                        noOfItems = size;
                    } else {
                        // last set of images
                        //subtract emoticon size from total size
                        noOfItems = itemsCount - (i * size);
                    }

                    for (int j = 0; j < noOfItems; j++) {
                        String emoFilename = path+""+(categoryType.equalsIgnoreCase("mink")?mink[counter]:stickerAssetsList[counter]);
                        String key;
                        // Emoticon keys drop everything from the first dot, so "smile.png" is
                        // stored as "smile". The icon filename built below then also lacks the
                        // extension, which encodeChatText adds back.
                        if (categoryType.equalsIgnoreCase("emoticon") && stickerAssetsList[counter].contains(PNG_EXTENSION)) {
                        	stickerAssetsList[counter]= stickerAssetsList[counter].substring(0,stickerAssetsList[counter].indexOf("."));
                        }

                        // emo file, image key and the bitmap
                        if (path.startsWith("files"))
                            path = "assets://" + path;
                        else if(path.contains(context.getFilesDir().toString())&&!path.startsWith("file://"))
                            path = "file://" + path;
                             // For minks the key is the minkID and the filename is the mink's
                             // preview image. For other types both the key and the filename come
                             // from the image entry, with the filename prefixed by the package
                             // path.
                             ImImageIcon emo = new ImImageIcon(imImagePage,
                                     i,
                                     categoryType.equalsIgnoreCase("mink")?mink[counter]:stickerAssetsList[counter],
                                     categoryType.equalsIgnoreCase("mink")?path+minks.get(counter).minkPreview:path + stickerAssetsList[counter],
                                     null, path);

                            // minks is filled only for the mink type. counter indexes minks, mink
                            // and stickerAssetsList together, so they must stay the same length
                            // for that type.
                            if (minks != null && minks.size() > 0)
                                emo.setMinkInfo(minks.get(counter));

                            // Keys are lower-cased because every lookup in emoticonKeyMap
                            // lower-cases the matched text first.
                            key = categoryType.equalsIgnoreCase("mink")?mink[counter].toLowerCase():emo.getKey().toLowerCase();
                        // counter runs across all pages of this package, while j restarts on each
                        // page.
                        counter++;

                        if(categoryType.equalsIgnoreCase("emoticon")&&key.contains(PNG_EXTENSION))
                            key = key.substring(0, key.indexOf("."));

                        // add key to the mapper
                        // check if pattern has ")" at last
                        if (sbEmoRegex.toString().contains(")")) {
                            // remove ")" from last if index is more than 1
                            sbEmoRegex = new StringBuilder(
                                    sbEmoRegex.substring(0, sbEmoRegex.length() - 1));

                            // add |
                            sbEmoRegex.append("|");
                        }
                        // append the key into the regex
                        // e.g | key
                        sbEmoRegex.append(Pattern.quote(key)).append("|");

                        // map the key with emoji
                        emoticonKeyMap.put(key, emo);

                        // also map the file name with emoji for encoding back
                        String filekey = emo.getFilename();

                        // This reverse map lets decodeChatText turn an ImageSpan source back into
                        // its key, so the span source must equal this exact filename string.
                        emoticonPathMap.put(filekey, emo);

                        // add key to list which will be mapped with package id
                        valSetOne.add(key);

                        // each key will be added to the master list
                        keyIDMap.put(categoryID, valSetOne);

                        // Icons go into the page only when the category is new, which keeps a
                        // reloaded package from showing twice in the grid.
                        if (!isRepeated) {
                            // add emoji to icons
                            icons.add(emo);
                        }
                    }
                    // replace char with ")"
                    sbEmoRegex.replace(sbEmoRegex.length() - 1,
                            sbEmoRegex.length(), ")");
                    // prepare pattern for matcher.
                    pattern = Pattern.compile(sbEmoRegex.toString(),
                            Pattern.CASE_INSENSITIVE);
                }

                // Returns true only when every required field parsed. Any JSONException leaves the
                // maps partly filled by earlier pages.
                isLoadedSuccessfully = true;
            } catch (JSONException je) {
                je.printStackTrace();
                isLoadedSuccessfully = false;
            }

        }
        return isLoadedSuccessfully;
    }

    /**
     * Class for ImImages.
     */
    public class ImImages {
        private int selTabIndex;
        private List<ImImageTab> imageTabs = new ArrayList<ImImageTab>();

        /**
         * Return all the image tabs.
         *
         * @return
         */
        public List<ImImageTab> getImageTabs() {
            return imageTabs;
        }

        /**
         * Set image tabs
         *
         * @param imageTabs
         */
        public void setImageTabs(List<ImImageTab> imageTabs) {
            // The list is held, not copied, so later changes to it show up here.
            this.imageTabs = imageTabs;
        }

        /**
         * Get selected tab index.
         *
         * @return
         */
        public int getSelTabIndex() {
            return selTabIndex;
        }

        /**
         * Set selected tab index.
         *
         * @param selTabIndex
         */
        public void setSelTabIndex(int selTabIndex) {
            this.selTabIndex = selTabIndex;
        }

        /**
         * Return selected tab object
         *
         * @return
         */
        public ImImageTab getSelTab() {
            // selTabIndex must be a valid index into imageTabs. Otherwise get throws.
            return imageTabs.get(selTabIndex);
        }
    }

    /**
     * Class for Tabs. Every tab holds the image categories of one image type.
     */
    public class ImImageTab {
        private int selCategoryIndex;
        private ImImageType imageType;
        // all image categories
        private List<ImImageCategories> imageCategories = new ArrayList<ImImageCategories>();

        public ImImageTab() {
        }

        public ImImageTab(ImImageType type) {
            this.imageType = type;
        }

        /**
         * Return all image categories.
         *
         * @return
         */
        public List<ImImageCategories> getImageCategories() {
            return imageCategories;
        }

        public ImImageType getImageType() {
            return imageType;
        }

        /**
         * Selecttion index
         *
         * @param selCategoryIndex
         */
        public void setSelCategoryIndex(int selCategoryIndex) {
            this.selCategoryIndex = selCategoryIndex;
        }

        /**
         * Selected category object
         *
         * @return
         */
        public ImImageCategories getSelCategory() {
            // selCategoryIndex defaults to 0, so this throws while the tab has no categories.
            return imageCategories.get(selCategoryIndex);
        }
    }

    /**
     * Class for image Categories.
     */
    public class ImImageCategories {
        private ImImageTab parent;
        private String name;
        private String path;
        private String id;
        private List<ImImagePage> imagePages = new ArrayList<ImImagePage>();

        /**
         * Constructor
         *
         * @param parent
         */
        public ImImageCategories(ImImageTab parent) {
            this.parent = parent;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Return Name of the node.
         *
         * @return
         */
        public String getName() {
            return name;
        }

        /**
         * Set name for the node.
         *
         * @param name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Path for icon image
         *
         * @return
         */
        public String getPath() {
            return path;
        }

        /**
         * Set path from icon image.
         *
         * @param path
         */
        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Returns image pages for this node or index.
         *
         * @return
         */
        public List<ImImagePage> getImagePages() {
            return imagePages;
        }

        public ImImageTab getParent() {
            return parent;
        }

        /**
         * Sets the parent of this category object.
         *
         * @param parent
         */
        public void setParent(ImImageTab parent) {
            this.parent = parent;
        }
    }

    /**
     * Represent each grid view. This class hold n  number of images.
     */
    public class ImImagePage {
        private ImImageCategories parent; // each page belongs to a category
        private int columns;
        private float scale;
        private ImImageType imageType;

        private List<ImImageIcon> imageIcon = new ArrayList<ImImageIcon>();

        /**
         * Constructor
         *
         * @param parent
         */
        public ImImagePage(ImImageCategories parent) {
            this.parent = parent;
        }

        /**
         * Returns all images of this page
         *
         * @return
         */
        public List<ImImageIcon> getEmoticons() {
            return imageIcon;
        }

        /**
         * Returns number of columns in grid of this page
         *
         * @return
         */
        public int getColumns() {
            return columns;
        }

        /**
         * Set the columns property
         *
         * @param cols
         */
        public void setColumns(int cols) {
            this.columns = cols;
        }

        /**
         * Returns the minimum scale for each image belong to this page
         *
         * @return
         */
        public float getScale() {
            return scale;
        }

        public void setImageType(ImImageType type) {
            this.imageType = type;
        }

        public ImImageType getImageType() {
            return imageType;
        }

        /**
         * Set the scale of images for this page.
         *
         * @param scale
         */
        public void setScale(float scale) {
            this.scale = scale;
        }

        /**
         * Return parent category
         *
         * @return
         */
        public ImImageCategories getParent() {
            return parent;
        }

        /**
         * Set parent category
         *
         * @param parent
         */
        public void setParent(ImImageCategories parent) {
            this.parent = parent;
        }
    }

    /**
     * Class for each individual image. This class has
     * parent page, bitmap, key, file name etc.
     */
    public class ImImageIcon {
        private ImImagePage parent;
        private int index;
        private String key;
        private String name;
        private String filename;
        private Bitmap bitmap;
        private String path = null;
        private MinkInfo minkInfo = null;

        /**
         * Constructor
         *
         * @param parent
         * @param i
         * @param key
         * @param filename
         * @param bitmap
         * @param path
         */
        public ImImageIcon(ImImagePage parent, int i, String key,
                           String filename, Bitmap bitmap, String path) {
            this.parent = parent;
            this.setIndex(i);
            this.key = key;
            this.filename = filename;
            this.bitmap = bitmap;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Constructor
         *
         * @param parent
         * @param node
         * @param i
         * @param key
         * @param name
         * @param filename
         * @param bitmap
         */
        public ImImageIcon(ImImagePage parent, Node node, int i, String key,
                           String name, String filename, Bitmap bitmap) {
            this.parent = parent;
            this.setIndex(i);
            this.key = key;
            this.name = name;
            this.filename = filename;
            this.bitmap = bitmap;
        }

        /**
         * This constructor leaves parent null and bitmap null, so getScaledDrawable returns null
         * for such an icon.
         */
        public ImImageIcon(String key, String path, String filename) {
            this.key = key;
            this.path = path;
            this.filename = filename;
        }

        public void setMinkInfo(MinkInfo minkInfo) {
            this.minkInfo = minkInfo;
        }

        /**
         * Gets parent for this image i.e. Page.
         *
         * @return
         */
        public ImImagePage getParent() {
            return parent;
        }

        /**
         * Set parent of this image i.e. Page
         *
         * @param parent
         */
        public void setParent(ImImagePage parent) {
            this.parent = parent;
        }

        /**
         * Return index of this image.
         *
         * @return
         */
        public int getIndex() {
            return index;
        }

        /**
         * @param index the index to set
         */
        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Return key of this image. Key is just like tag for messages.
         *
         * @return
         */
        public String getKey() {
            return key;
        }

        /**
         * Set key for this image.
         *
         * @param key
         */
        public void setKey(String key) {
            this.key = key;
        }

        /**
         * Gets name of image.
         *
         * @return
         */
        public String getName() {
            return name;
        }

        /**
         * Set name of image.
         *
         * @param name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Gets file name of the image.
         *
         * @return file name.
         */
        public String getFilename() {
            return filename;
        }

        /**
         * Set file name of image.
         *
         * @param filename
         */
        public void setFilename(String filename) {
            this.filename = filename;
        }

        /**
         * Gets the bitmap of the image.
         *
         * @return
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Set bitmap for this image.
         *
         * @param bmp
         */
        public void setBitmap(Bitmap bmp) {
            this.bitmap = bmp;
        }

        public MinkInfo getMinkInfo() {
            return minkInfo;
        }
    }

    public class MinkInfo {
        public String[] frameFilenames = null;

        public String startSoundFilename = "";

        public String endSoundFilename = "";

        public String minkPreview = "";

        public int startVibrationTimeOffset = 0;

        public int endVibrationTimeOffset = 0;

        /**
         * For loaded minks this holds the time per frame, not the total animation time.
         */
        public double duration = 0;

        public int minkID = 0;

        public int getMinkID() {
            return minkID;
        }

        public void setMinkID(int minkID) {
            this.minkID = minkID;
        }

        public String getMinkPreview() {
            return minkPreview;
        }

        public void setMinkPreview(String minkPreview) {
            this.minkPreview = minkPreview;
        }

        public String[] getFrameFilenames() {
            return frameFilenames;
        }

        public void setFrameFilenames(String[] frameFilenames) {
            this.frameFilenames = frameFilenames;
        }

        public String getStartSoundFilename() {
            return startSoundFilename;
        }

        public void setStartSoundFilename(String startSoundFilename) {
            this.startSoundFilename = startSoundFilename;
        }

        public String getEndSoundFilename() {
            return endSoundFilename;
        }

        public void setEndSoundFilename(String endSoundFilename) {
            this.endSoundFilename = endSoundFilename;
        }

        public int getStartVibrationTimeOffset() {
            return startVibrationTimeOffset;
        }

        public void setStartVibrationTimeOffset(int startVibrationTimeOffset) {
            this.startVibrationTimeOffset = startVibrationTimeOffset;
        }

        public int getEndVibrationTimeOffset() {
            return endVibrationTimeOffset;
        }

        public void setEndVibrationTimeOffset(int endVibrationTimeOffset) {
            this.endVibrationTimeOffset = endVibrationTimeOffset;
        }

        public double getDuration() {
            return duration;
        }

        public void setDuration(double duration) {
            this.duration = duration;
        }
    }
}
