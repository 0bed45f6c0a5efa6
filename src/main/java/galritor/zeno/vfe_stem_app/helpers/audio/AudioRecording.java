/*
 * Describes one audio recording by its file name, which joins owner id, run, step, an optional
 * substep, date and time with underscores. The constructor splits a bare name such as
 * audiorecording_12_3_4_2_<date>_<time>.3gp into public fields and builds display strings.
 * getAudioRecordingFilename produces names in the same layout for new recordings. The static
 * getters read single fields from a name or path without building an object. getFile and
 * getAudiofragmentLength find the file under the app's external Documents folder and read its
 * length.
 */
package galritor.zeno.vfe_stem_app.helpers.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

public class AudioRecording {
    public String filename;

    public int userId;
    public int step;
    public int substep;
    public int year;
    public int month;
    public int date;
    public int hour;
    public int minute;
    public int second;
    public int run;

    public String dateString;
    public String timeString;

    private Context context;

    /**
     * filename must be the bare name without the vfe/audiorecordings/ prefix; with the prefix, the
     * first part is not audiorecording and an Error is thrown. A non-numeric field throws
     * NumberFormatException.
     */
    public AudioRecording(String filename, Context context) {
        this.filename = filename;
        this.context = context;

        // The extension is stripped first so it stays out of the seconds field. Six parts mean
        // there is no substep; seven mean parts[4] is the substep.
        String[] parts = this.filename.replace(".mp3","").replace(".3gp","").split("_");
        Log.v("alex_robin", filename);
        if(parts.length == 6 || parts.length == 7) {
            if(parts[0].equals("audiorecording")) {

                userId = Integer.parseInt(parts[1]);
                run = Integer.parseInt(parts[2]);
                step = Integer.parseInt(parts[3]);
                String[] date_arr = {};
                String[] time_arr = {};

                if(parts.length == 7) {
                    substep = Integer.parseInt(parts[4]);
                    date_arr = parts[5].split("-");
                    time_arr = parts[6].split("-");
                }
                else {
                    // -1 marks a name without a substep, the same value getAudioRecordingFilename
                    // uses to leave the segment out.
                    substep = -1;
                    date_arr = parts[4].split("-");
                    time_arr = parts[5].split("-");
                }


                // A date or time segment without exactly three dash-separated fields throws before
                // any of its fields is parsed.
                if(date_arr.length != 3) {
                    throw new Error("Invalid audiorecording filename");
                }
                year = Integer.parseInt(date_arr[0]);
                month = Integer.parseInt(date_arr[1]);
                date = Integer.parseInt(date_arr[2]);

                if(time_arr.length != 3) {
                    throw new Error("Invalid audiorecording filename");
                }
                hour = Integer.parseInt(time_arr[0]);
                minute =  Integer.parseInt(time_arr[1]);
                second = Integer.parseInt(time_arr[2]);

                // Values below 10 get a leading zero, so month 5 and day 7 become 05 and 07,
                // giving DD/MM/YYYY and HH:MM:SS.
                dateString = (date < 10 ? "0"+date : date)+"/"+(month < 10 ? "0"+month : month)+"/"+year;
                timeString = (hour < 10 ? "0"+hour : hour)+":"+(minute < 10 ? "0"+minute : minute)+":"+(second < 10 ? "0"+second : second);
            }
            else {
                throw new Error("Invalid audiorecording filename: "+filename);
            }
        }
        else {
            throw new Error("Invalid audiorecording filename: "+filename);
        }
    }


    static public String getAudioRecordingFilename(int user_id, int step, int substep, int run, Context context) {
        // A substep of -1 drops the segment, so the name has six parts instead of seven.
        String clean_substep = substep == -1 ? "" : substep+"_";

        Calendar calendar = Calendar.getInstance();

        // The folder is created up front so the returned path can be opened at once; an Error is
        // thrown if it cannot be created.
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vfe/audiorecordings");
        if (!directory.exists()) {
            if(!directory.mkdirs()) {
                throw new Error("Directory could not be created");
            }
        }

        // The result keeps the vfe/audiorecordings/ prefix, relative to the Documents folder.
        // Calendar.MONTH is zero-based, hence the +1. No field is zero-padded, so 9 h 8 min 30 s
        // is written as 9-8-30.
        String filename =
                        "vfe/audiorecordings/audiorecording_"+
                        user_id+
                        "_"+
                        run+
                        "_"+
                        step+
                        "_"+
                        clean_substep+ //1_ if substep=1, or "" if substep=-1
                        calendar.get(Calendar.YEAR)+
                        "-"+
                        (calendar.get(Calendar.MONTH)+1)+
                        "-"+
                        calendar.get(Calendar.DAY_OF_MONTH)+
                        "_"+
                        calendar.get(Calendar.HOUR_OF_DAY)+
                        "-"+
                        calendar.get(Calendar.MINUTE)+
                        "-"+
                        calendar.get(Calendar.SECOND)+
                        ".3gp";

        return filename;
    }

    public File getFile() {
        // Prepends the folder, so filename must be the bare name.
        return new File(this.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vfe/audiorecordings/"+this.filename);
    }

    /**
     * Sortable YYYY-MM-DD form, unlike dateString; month 5 and day 7 become -05-07.
     */
    public String getNormalizedDate() {
        return this.year+
                "-"+
                (this.month < 10 ? "0"+this.month : this.month)+
                "-"+
                (this.date < 10 ? "0"+this.date : this.date);
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. A missing file, unreadable
     * metadata or an absent duration (parseInt on null) each raise a RuntimeException, and the
     * method returns 0.
     */
    public int getAudiofragmentLength(){
        File file = getFile();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getPath());
            String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            return Integer.parseInt(s);
        } catch (java.lang.RuntimeException e){
            e.printStackTrace();
            return 0;
        } finally {
            try {
                // Runs on every path, including after the return value is computed.
                mmr.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a bare name or a path by taking the text after the last slash; only .3gp is
     * stripped, whereas the constructor also strips .mp3.
     */
    public static int getStepFromFilename(String filename){
        String[] fileparts = filename.split("/");
        String[] parts = fileparts[fileparts.length-1].replace(".3gp","").split("_");
        if(parts.length == 6 || parts.length == 7) {
            if(parts[0].equals("audiorecording")) {
                return Integer.parseInt(parts[3]);
            }
            else {
                throw new Error("Invalid audiorecording filename");
            }
        }
        else {
            throw new Error("Invalid audiorecording filename");
        }
    }

    public static int getSubstepFromFilename(String filename){
        String[] fileparts = filename.split("/");
        String[] parts =  fileparts[fileparts.length-1].replace(".3gp","").split("_");
        if(parts.length == 6 || parts.length == 7) {
            if(parts[0].equals("audiorecording")) {
                // Six parts is the layout without a substep, reported as -1, the same as the
                // constructor.
                if(parts.length == 6) {
                    return -1;
                }
                else
                    return Integer.parseInt(parts[4]);
            }
            else {
                throw new Error("Invalid audiorecording filename");
            }
        }
        else {
            throw new Error("Invalid audiorecording filename");
        }
    }

    /**
     * This getter and getRunFromFilename skip the part-count and prefix checks and read parts[1]
     * or parts[2] directly.
     */
    public static int getOwnerIdFromFilename(String filename) {
        String[] fileparts = filename.split("/");
        String[] parts =  fileparts[fileparts.length-1].replace(".3gp","").split("_");
        return Integer.parseInt(parts[1]);
    }

    public static int getRunFromFilename(String filename) {
        String[] fileparts = filename.split("/");
        String[] parts =  fileparts[fileparts.length-1].replace(".3gp","").split("_");
        return Integer.parseInt(parts[2]);
    }
}
