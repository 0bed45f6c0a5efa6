/*
 * Holds the shared preference keys and folder paths, plus tone frequency tables. It also offers a
 * comparator for "h:m:s" time strings and a check for an active Wi-Fi or cellular connection.
 */
package galritor.zeno.vfe_stem_app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Comparator;

public class Constants {

    /**
     * Name of the SharedPreferences file that LocalData uses for every key.
     */
    public static final String PREFFILE = "preferences";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_HASHED_PASSWORD = "hashed_password";
    public static final String PREF_USERINFO = "userinfo";

    public static final String LOGTAG_MAIN = "zeno_karen";

    /**
     * Folders relative to the app's external Documents directory, which is where LocalData
     * resolves them.
     */
    public static final String DIRECTORY_AUDIORECORDINGS = "vfe/audiorecordings";
    public static final String DIRECTORY_AUDIOPITCHPOINTS = "vfe/audiopitchpoints";

    /**
     * Frequencies in Hz; the male set is about half the other, for example 130.8 against 261.6.
     */
    public static final double[] TONES_STEP1_MALE = {130.8, 146.8, 164.8, 174.6};
    public static final double[] TONES_STEP1_NOTMALE = {261.6, 293.7, 329.6, 349.2};

    public static final double[] TONES = {261.6,293.7,329.6,349.2,392};
    /**
     * Rows are the notes C to G and columns are octaves 2 to 6, matching TONES_OCTAVATIONS_CODES
     * cell by cell. Each column roughly doubles the one before it, and TONES equals the octave-4
     * column.
     */
    public static final double[][] TONES_OCTAVATIONS = {
            {65.4, 130.8, 261.6, 523.2, 1046.4 },
            {73.4, 146.9, 293.7, 587.4, 1174.8 },
            {82.4,164.8,329.6,659.2,1318.4 },
            {87.3,174.6,349.2,698.4,1396.8 },
            {98,196,392,784,1568}};

    public static final String[][] TONES_OCTAVATIONS_CODES = {
            {"C2","C3","C4","C5","C6"},
            {"D2","D3","D4","D5","D6"},
            {"E2","E3","E4","E5","E6"},
            {"F2","F3","F4","F5","F6"},
            {"G2","G3","G4","G5","G6"},};

/**
 * Orders "h:m:s" strings by the first field that differs, so "1:05:30" against "1:07:00" ties on
 * hours and returns 5 - 7 = -2. Fields must parse as ints, and missing fields throw once the
 * earlier fields tie.
 */
public static Comparator<String> getTimeComparator(){
        return (o1, o2) -> {
            String[] time1 = o1.split(":");
            String[] time2 = o2.split(":");
            int o1Time = 0;
            int o2Time = 0;

            if(Integer.parseInt(time1[0]) - Integer.parseInt(time2[0]) != 0){
                    o1Time = Integer.parseInt(time1[0]);
                    o2Time = Integer.parseInt(time2[0]);
                } else if(Integer.parseInt(time1[1]) - Integer.parseInt(time2[1]) != 0){
                    o1Time = Integer.parseInt(time1[1]);
                    o2Time = Integer.parseInt(time2[1]);
                } else {
                    o1Time = Integer.parseInt(time1[2]);
                    o2Time = Integer.parseInt(time2[2]);
                }

            return o1Time - o2Time;
        };
}

    public static boolean isNetwerkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Below API 23 the active NetworkInfo's type is checked, and from 23 on the active
            // Network's capabilities are. Only Wi-Fi or cellular counts, and a missing manager or
            // no active network gives false.
            if (Build.VERSION.SDK_INT < 23) {
                final NetworkInfo ni = cm.getActiveNetworkInfo();

                if (ni != null) {
                    return (ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE));
                }
            } else {
                final Network n = cm.getActiveNetwork();

                if (n != null) {
                    final NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        }
        return false;
    }

}
