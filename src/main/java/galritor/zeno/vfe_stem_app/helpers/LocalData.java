/*
 * Wraps one SharedPreferences file holding typed values, login credentials and a user-info JSON
 * string. It also manages audio recordings and pitch-point files under the app's external
 * Documents folder. The two cleanup methods run only when a network is present. For most files
 * they ask the server whether the file was uploaded, upload it if not, and delete it once the
 * server confirms; those steps finish in callbacks. It also derives a hex PBKDF2 password hash and
 * generates random passwords from a 62-character alphabet.
 */
package galritor.zeno.vfe_stem_app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudioPitchpointsController;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioPitchpoints;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalData {


    public final static String USERINFO_ID = "user_id";
    public final static String USERINFO_FIRSTNAME = "user_firstname";
    public final static String USERINFO_LASTNAME = "user_lastname";
    public final static String USERINFO_ISINSTRUCTED = "user_isinstructed";
    public final static String USERINFO_TONE_STEP1 = "user_tone_step1";

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getInt already sees the value.
     */
    public static void storeInt(String key, int value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A missing key throws an Error rather than returning a default, so callers should check
     * hasKey first. The -1 default is never reached, because contains() was checked already.
     */
    public static int getInt(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            return preferences.getInt(key, -1);
        } else {
            throw new Error("Key " + key + " not found in user data");
        }
    }

    public static boolean hasKey(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    public static void storeString(String key, String value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * Follows the same rule as getInt: an absent key throws an Error, so a missing key never
     * yields "".
     */
    public static String getString(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            return preferences.getString(key, "");
        } else {
            throw new Error("Key " + key + " not found in user data");
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1024 iterations and a 128-bit key yields 16 bytes, encoded as 32
     * uppercase hex characters. Every input besides the password is fixed, so the same password
     * always gives the same string. Returns null if the algorithm or key spec is rejected.
     */
    public static String hashPassword(String password) {
        try {
            byte[] salt = new byte[16]; //eigenlijk zou dit random moeten zijn
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1024, 128);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] hash = f.generateSecret(spec).getEncoded();

            final StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two hex digits, high nibble first, so 0x3A gives "3" then "A".
                // Masking before the shift keeps negative bytes within 0..15.
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }


    // Local Credentials
    public static void storeLocalCredentials(String hashedPassword, String email, Context context) {
        // Both values go into one edit, so they are applied together.
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.PREF_HASHED_PASSWORD, hashedPassword);
        editor.putString(Constants.PREF_EMAIL, email);
        editor.apply();
    }

    public static String loadLocalHashedPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        // Returns null rather than throwing when nothing is stored, unlike getString.
        return preferences.getString(Constants.PREF_HASHED_PASSWORD, null);
    }

    public static String loadLocalEmail(Context context){
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        return preferences.getString(Constants.PREF_EMAIL, null);

    }

    public static void deleteLocalCredentials(Context context){
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Constants.PREF_HASHED_PASSWORD);
        editor.remove(Constants.PREF_EMAIL);
        editor.apply();
        // Clearing credentials also removes the stored user-info JSON, through a second, separate
        // edit.
        deleteUserInfo(context);
    }

    //Userinfo

    public static void storeUserInfo(String json, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.PREF_USERINFO, json);
        editor.apply();
    }

    public static String loadUserInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        return preferences.getString(Constants.PREF_USERINFO, null);
    }

    public static void deleteUserInfo(Context context){
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(Constants.PREF_USERINFO);
        editor.apply();
    }

    public static void deleteKey(String key, Context context){
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    //AUDIO RECORDINGS
    public static AudioRecording[] getAudioRecordings(final Context context) {
        // listFiles gives null when the folder is missing or unreadable, and that case becomes an
        // empty array. Each file is wrapped by its bare name, not its path.
        File[] files = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Constants.DIRECTORY_AUDIORECORDINGS).listFiles();
        if (files != null) {
            AudioRecording[] recordings = new AudioRecording[files.length];
            for (int i = 0; i < files.length; i++) {
                recordings[i] = new AudioRecording(files[i].getName(), context);
            }
            return recordings;
        } else {
            return new AudioRecording[0];
        }
    }

    public static AudioRecording getAudioRecordingWithFilename(AudioRecording[] recordings, String filename){
        for (AudioRecording rec: recordings) {
            // Matches by suffix, so a path ending in "/a.3gp" finds the recording whose filename
            // is "a.3gp". The first match wins, and null means there is none.
            if(filename.endsWith(rec.filename)) return rec;
        }
        return null;
    }

    public static AudioPitchpoints getAudioPitchpointsWithFilename(AudioPitchpoints[] pitchpointFiles, String filename){

        Log.v(Constants.LOGTAG_MAIN, "searched pitchpoint file: " + filename);

        for (AudioPitchpoints pitch: pitchpointFiles) {

            // Uses the same suffix rule as for recordings, applied to getFilename().
            if(filename.endsWith(pitch.getFilename()))  return pitch;
        }

        return null;
    }

    public static void deleteAllAudioRecordings(Context context) {

        // When offline the method returns at once and keeps every file, since the upload check
        // below needs the server.
        if(!Constants.isNetwerkConnected(context)) return;

        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Constants.DIRECTORY_AUDIORECORDINGS);
        // Creates the folder when it is missing, so the listing below has a directory. An empty
        // folder makes the loop run zero times.
        if(!directory.isDirectory()){
            directory.mkdir();
        }

        File[] audioRecordings = directory.listFiles();
        if (audioRecordings != null) {
            for (final File recording : audioRecordings){

                // Files are handled by suffix: plain .3gp files are removed at once, .3gp.mp3
                // files go through the upload check, and anything else is removed.
                if (recording.getName().endsWith(".3gp")){     //Delete unprocessed .3gp audio recordings
                    boolean deleted = recording.delete();
                    if (!deleted) {
                        // A failed delete throws an Error that stops the loop and leaves the later
                        // files untouched.
                        throw new Error("Audiorecording could not be deleted! (2)");
                    }

                } else if (recording.getName().endsWith(".3gp.mp3")) {  //Delete once uploaded, upload first otherwise
                    // The server is asked by base name, so "rec1.3gp.mp3" is queried as "rec1".
                    // Each file's outcome is decided inside its own callback.
                    AudiofileController.getAudiofileUploaded(recording.getName().replace(".3gp.mp3", ""), new JSONObjectResponse() {
                        @Override
                        public void onResult(JSONObject jsonObject) {
                            Log.v(Constants.LOGTAG_MAIN, jsonObject.toString());
                            try {
                                // A missing or non-boolean "uploaded" raises JSONException, which
                                // is only printed, so the file stays.
                                if (jsonObject.getBoolean("uploaded")) {
                                    boolean deleted = recording.delete();
                                    if (!deleted) {
                                        throw new Error("Audiorecording could not be deleted! (3)");
                                    }

                                } else {
                                    // A file that is not yet uploaded is uploaded first and
                                    // deleted only if the reply holds "success" true. A reply
                                    // without that key, or with false, keeps the file, and so does
                                    // being offline, since uploadAudioRecording then returns
                                    // without calling back.
                                    uploadAudioRecording(context, recording, new JSONObjectResponse() {
                                        @Override
                                        public void onResult(JSONObject jsonObject) {
                                            Log.v(Constants.LOGTAG_MAIN, jsonObject.toString());
                                            if (jsonObject.has("success")) {
                                                try {
                                                    if (jsonObject.getBoolean("success")) {
                                                        boolean deleted = recording.delete();
                                                        if (!deleted) {
                                                            throw new Error("Pitchpointsfile could not be deleted! (4)");
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    boolean deleted = recording.delete();  //Delete other kinds of files
                    if(!deleted){
                        throw new Error("Audiorecording could not be deleted! (5)");
                    }
                }
            }
        }
    }

    private static void uploadAudioRecording(Context context, File audiofile, JSONObjectResponse callback){
        if(!Constants.isNetwerkConnected(context)) return;

        // Wraps the file by name, as getAudioRecordings does, before passing it to the controller.
        AudioRecording audioRecording = new AudioRecording(audiofile.getName(), context);
        AudiofileController.uploadAudiofile(context, audioRecording, callback);
    }

    //AUDIO PITCHPOINTS
    public static AudioPitchpoints[] getAudioPitchpoints(Context context) {
        // Follows the same listing rule as getAudioRecordings, but each entry is wrapped with its
        // File rather than its name.
        File[] filenames = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Constants.DIRECTORY_AUDIOPITCHPOINTS).listFiles();
        if (filenames != null) {
            AudioPitchpoints[] pitchPointsFiles = new AudioPitchpoints[filenames.length];
            for(int i=0; i<filenames.length; i++){
                pitchPointsFiles[i] = new AudioPitchpoints(filenames[i], context);
            }
            return pitchPointsFiles;
        } else {
            return new AudioPitchpoints[0];
        }

    }

    public static void deleteAllAudioPitchpoints(Context context) {

        if(!Constants.isNetwerkConnected(context)) return;

        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Constants.DIRECTORY_AUDIOPITCHPOINTS);
        if(!directory.isDirectory()){
            directory.mkdir();
        }

        File[] pitchpointFiles = directory.listFiles();
        if (pitchpointFiles != null) {
            for (final File pitchpoints : pitchpointFiles){
                // Every file in the folder is checked, whatever its suffix. ".json" is stripped
                // for the query, so "p1.json" is asked about as "p1".
                AudioPitchpointsController.getPitchpointsfileUploaded(pitchpoints.getName().replace(".json", ""), new JSONObjectResponse() {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        try {
                            // Has the same outcomes as for recordings: delete if already uploaded,
                            // otherwise upload and delete only on "success" true. JSON errors are
                            // printed and the file is kept.
                            if (jsonObject.getBoolean("uploaded")) {
                                boolean deleted = pitchpoints.delete();
                                if (!deleted) {
                                    throw new Error("Pichtpointsfile could not be deleted!");
                                }

                            } else {
                                uploadPitchpointFile(context, pitchpoints, new JSONObjectResponse() {
                                    @Override
                                    public void onResult(JSONObject jsonObject) {
                                        if (jsonObject.has("success")) {
                                            try {
                                                if (jsonObject.getBoolean("success")) {
                                                    boolean deleted = pitchpoints.delete();
                                                    if (!deleted) {
                                                        throw new Error("Pitchpointsfile could not be deleted!");
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private static void uploadPitchpointFile(Context context, File file, JSONObjectResponse callback){
        // When offline no upload is made and the callback is never called.
        if(!Constants.isNetwerkConnected(context)) return;

        AudioPitchpoints pitchpoints = new AudioPitchpoints(file, context);
        AudioPitchpointsController.uploadAudioPitchpoints(context, pitchpoints, callback);

    }

    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String HEXES = "0123456789ABCDEF";
    static private final Random RANDOM = new SecureRandom();

    /**
     * Builds n characters, each picked by a SecureRandom index into the 62-character ALPHABET. An
     * n of 0 gives "", and a negative n throws from the StringBuilder constructor.
     */
    public static String generatePassword(int n){

        StringBuilder stringBuilder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            stringBuilder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return new String(stringBuilder);

    }

    /**
     * Stores the flag as 1 or 0 under "no_internet".
     */
    public static void setOffline(boolean isOffline, Context context){
        if(isOffline){
            LocalData.storeInt("no_internet", 1, context);
        } else {
            LocalData.storeInt("no_internet", 0, context);
        }
    }

    public static boolean getOffline(Context context){
        // Throws an Error through getInt if setOffline has never stored the flag; otherwise it is
        // true only for 1.
        return LocalData.getInt("no_internet", context) == 1;
    }

}
