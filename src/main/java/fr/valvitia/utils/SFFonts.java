/*
 * A static map from font file name to Typeface is filled on first request by get. The same object
 * is then returned to every later caller in the process. Each public getter only supplies its file
 * name under assets/fonts.
 */
package fr.valvitia.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded once from assets/fonts and shared by every screen.
 */
public class SFFonts {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * synchronized so two threads asking for the same file cannot both create it and overwrite
     * each other's entry; the context is used only on that first load.
     */
    private static synchronized Typeface get(Context context, String file)
    {
        Typeface typeface = cache.get(file);
        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + file);
            cache.put(file, typeface);
        }
        return typeface;
    }

    public static Typeface getHEEBOREGULAR(Context context) { return get(context, "Heebo-Regular.ttf"); }

    public static Typeface getHEEBOSEMIBOLD(Context context) { return get(context, "Heebo-SemiBold.ttf"); }

    public static Typeface getHEEBOBOLD(Context context) { return get(context, "Heebo-Bold.ttf"); }

    public static Typeface getHEEBOMEDIUM(Context context) { return get(context, "Heebo-Medium.ttf"); }

    public static Typeface getHEEBOLIGHT(Context context) { return get(context, "Heebo-Light.ttf"); }

    public static Typeface getHEEBOBLACK(Context context) { return get(context, "Heebo-Black.ttf"); }

    public static Typeface getMYRIADPROREGULAR(Context context) { return get(context, "MyriadPro-Regular.otf"); }

    public static Typeface getMYRIADPROBOLD(Context context) { return get(context, "MyriadPro-Bold.otf"); }
}
