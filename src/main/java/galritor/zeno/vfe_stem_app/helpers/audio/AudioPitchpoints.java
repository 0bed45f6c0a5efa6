/*
 * Collects pitch samples for one recording, derives a target pitch and a score from them, and
 * stores the samples and metadata as JSON under vfe/audiopitchpoints in the app's external
 * documents folder. A recording-side instance is built from an audio file name, optionally with a
 * tone index into Constants.TONES. It is fed through addPitchPoint and saved by writeFile. A
 * reading-side instance is loaded from such a file and hands out the samples as AudioPitchpoint
 * objects. getMetadata builds the metadata object once and caches it, so calling it before all
 * points are added fixes the earlier values.
 */
package galritor.zeno.vfe_stem_app.helpers.audio;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import galritor.zeno.vfe_stem_app.helpers.Constants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AudioPitchpoints {
    /**
     * Each entry is an object with a "timestamp" in milliseconds since recording start and a
     * positive "value".
     */
    private JsonArray points;
    private String filename;
    private String audiofilename;
    private Context context;
    /**
     * -1 means no point has been added yet. This cannot clash with real data because only positive
     * values are stored.
     */
    private double min;
    private double max;
    private int ownerId, step, substep, run;
    private double targetPitch;
    private double score;
    /**
     * -1 marks an instance without a tone, whose target becomes the plain average in writeFile.
     */
    private int toneIndex;
    private int toneSum;
    /**
     * Stays null until getMetadata builds it or a file is loaded. A non-null value makes writeFile
     * skip recomputing the target and score.
     */
    private JsonObject metadata;

    /**
     * Creates the output folder if needed. Step, substep, owner and run are parsed from the file
     * name by AudioRecording.
     */
    public AudioPitchpoints(String audiofilename, Context context) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vfe/audiopitchpoints");
        if (!folder.exists() && !folder.mkdirs())
            throw new Error("Directory could not be created");
        this.audiofilename = audiofilename;
        this.context = context;
        // Takes the text between the first "_" and the first "."; for example, "a_b.wav" gives
        // "b.json". With no "_", indexOf returns -1, so the name starts at 0.
        this.filename = audiofilename.substring(audiofilename.indexOf("_") + 1, audiofilename.indexOf(".")) + ".json";
        this.points = new JsonArray();
        this.metadata = null;
        this.min = -1;
        this.max = -1;
        this.targetPitch = -1;
        this.toneSum = 0;
        this.score = -1;
        this.toneIndex = -1;
        this.step = AudioRecording.getStepFromFilename(this.audiofilename);
        this.substep = AudioRecording.getSubstepFromFilename(this.audiofilename);
        this.ownerId = AudioRecording.getOwnerIdFromFilename(this.audiofilename);
        this.run = AudioRecording.getRunFromFilename(this.audiofilename);
    }

    /**
     * The target starts as the tone's base pitch, but writeFile replaces it with the nearest
     * octave of that tone.
     */
    public AudioPitchpoints(String audiofilename, int toneIndex, Context context) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vfe/audiopitchpoints");
        if (!folder.exists() && !folder.mkdirs())
            throw new Error("Directory could not be created");
        this.audiofilename = audiofilename;
        this.context = context;
        this.filename = audiofilename.substring(audiofilename.indexOf("_") + 1, audiofilename.indexOf(".")) + ".json";
        this.points = new JsonArray();
        this.metadata = null;
        this.min = -1;
        this.max = -1;
        this.toneIndex = toneIndex;
        this.targetPitch = Constants.TONES[toneIndex];
        this.toneSum = 0;
        this.score = 0;
        this.step = AudioRecording.getStepFromFilename(this.audiofilename);
        this.substep = AudioRecording.getSubstepFromFilename(this.audiofilename);
        this.ownerId = AudioRecording.getOwnerIdFromFilename(this.audiofilename);
        this.run = AudioRecording.getRunFromFilename(this.audiofilename);
    }

    /**
     * Loads a saved file, keeping its name so writeFile overwrites the same file. On an
     * IOException, points, metadata and filename stay null.
     */
    public AudioPitchpoints(File file, Context context) {
        this.context = context;
        Gson g = new Gson();
        JsonObject jsonObject = null;
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            jsonObject = g.fromJson(reader, JsonObject.class);
            this.metadata = jsonObject.getAsJsonObject("metadata");
            this.points = jsonObject.getAsJsonArray("data");
            parseMetadata(this.metadata);
            this.filename = file.getName();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Min, max and score are read only when "score" is present, which getMetadata writes only when
     * there were points. Otherwise they keep Java's default of 0.
     */
    private void parseMetadata(JsonObject metadata) {
        this.targetPitch = metadata.get("targetpitch").getAsDouble();
        this.audiofilename = metadata.get("audiofile").getAsString();
        this.step = metadata.get("step").getAsInt();
        this.substep = metadata.get("substep").getAsInt();
        this.run = metadata.get("run").getAsInt();
        this.ownerId = metadata.get("ownerId").getAsInt();
        if (this.metadata.has("score")) {
            this.min = metadata.get("minpitch").getAsDouble();
            this.max = metadata.get("maxpitch").getAsDouble();
            this.score = metadata.get("score").getAsDouble();
        }
    }

    /**
     * startTimestamp must come from System.currentTimeMillis, since the elapsed time is taken
     * against the current clock.
     */
    public void addPitchPoint(double value, double startTimestamp) {
        int time = (int) (System.currentTimeMillis() - startTimestamp);
        if (value > 0) {
            //Only add pitch points with a positive value
            this.toneSum += (int) value;
            JsonObject pitchPoint = new JsonObject();
            pitchPoint.addProperty("timestamp", time);
            pitchPoint.addProperty("value", value);
            this.points.add(pitchPoint);
            if (this.min == -1) {
                this.min = value;
                this.max = value;
            } else {
                // An else-if is enough here: once the first point has set both bounds, a value
                // cannot be both below min and above max.
                if (value < this.min)
                    this.min = value;
                else if (value > this.max)
                    this.max = value;
            }
        }
    }

    public void writeFile() {
        // A file loaded from disk keeps its stored metadata, target and score.
        if (this.points.size() != 0 && this.metadata == null) {
            // This is the average of the truncated values kept in toneSum, divided by the number
            // of stored points.
            double avg = (this.toneSum) / ((double) (this.points.size()));
            if (this.toneIndex != -1) {
                // Picks the octave of the tone closest to the average. For example, octaves 110,
                // 220 and 440 with an average of 230 give distances of 120, 10 and 210, so 220 is
                // chosen.
                double[] octavations = Constants.TONES_OCTAVATIONS[this.toneIndex];
                double closest = -1;
                for (double octavation : octavations) {
                    if (closest == -1 || Math.abs(octavation - avg) < closest) {
                        closest = Math.abs(octavation - avg);
                        this.targetPitch = octavation;
                    }
                }
            } else {
                this.targetPitch = avg;
            }
            double tempScore = 0;
            for (int i = 0; i < this.points.size(); i++) {
                // The score is the mean absolute distance from the target, so lower is closer. For
                // example, target 220 with points 210 and 230 gives 10.
                tempScore += Math.abs(this.targetPitch - (this.points.get(i).getAsJsonObject().get("value").getAsDouble()));
            }
            this.score = tempScore / ((double) (this.points.size()));
        }
        // With no points, or for a loaded file, the target and score keep their values.
        JsonObject root = new JsonObject();
        // getMetadata is called here, after the target and score are set, so the cached metadata
        // holds the final values.
        root.add("metadata", this.getMetadata());
        root.add("data", this.points);
        // Only the two name-based constructors create this folder; a loaded file's folder already
        // exists.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vfe/audiopitchpoints/" + this.filename);
        Log.v("zeno_karen", file.getAbsolutePath());
        try (FileWriter jsonFileWriter = new FileWriter(file)) {
            jsonFileWriter.write(root.toString());
            jsonFileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The object is built once and then returned as is, so later changes to points, target or
     * score do not reach it.
     */
    public JsonObject getMetadata() {
        if (this.metadata == null) {
            this.metadata = new JsonObject();
            this.metadata.addProperty("targetpitch", this.targetPitch);
            this.metadata.addProperty("audiofile", this.audiofilename);
            this.metadata.addProperty("step", this.step);
            this.metadata.addProperty("substep", this.substep);
            this.metadata.addProperty("ownerId", this.ownerId);
            this.metadata.addProperty("run", this.run);
            if (this.points.size() > 0) {
                // Start and end are the elapsed times of the first and last stored points.
                this.metadata.addProperty("startTimestamp", this.points.get(0).getAsJsonObject().get("timestamp").getAsInt());
                this.metadata.addProperty("endTimestamp", this.points.get(this.points.size() - 1).getAsJsonObject().get("timestamp").getAsInt());
                this.metadata.addProperty("minpitch", this.min);
                this.metadata.addProperty("maxpitch", this.max);
                this.metadata.addProperty("score", this.score);
            }
        }
        return this.metadata;
    }

    public File getFile() {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vfe/audiopitchpoints/" + this.filename);
    }

    public String getFilename() {
        return this.filename;
    }

    /**
     * Wraps each stored point. With no points the result is an empty array, never null.
     */
    public AudioPitchpoint[] getAudioPitchpoints() {
        if (this.points.size() == 0)
            return new AudioPitchpoint[]{};
        AudioPitchpoint[] audioPitchpoints = new AudioPitchpoint[this.points.size()];
        for (int i = 0; i < this.points.size(); i++) {
            JsonObject pp = this.points.get(i).getAsJsonObject();
            audioPitchpoints[i] = new AudioPitchpoint(pp);
        }
        return audioPitchpoints;
    }

    public double getTargetPitch() {
        return this.targetPitch;
    }


    /**
     * Searches the octave table for an exact match and returns the code at the same position. An
     * average-based target that is not in the table gives null.
     */
    public String getTargetPitchCode() {
        for (int i = 0; i < Constants.TONES_OCTAVATIONS.length; i++) {
            double[] octavations = Constants.TONES_OCTAVATIONS[i];
            int octaveIndex = 0;
            for (double octavation : octavations) {
                if (octavation == this.targetPitch)
                    return Constants.TONES_OCTAVATIONS_CODES[i][octaveIndex];
                octaveIndex++;
            }
        }
        return null;
    }

    /**
     * Being a non-static inner class, each instance is tied to an enclosing AudioPitchpoints
     * object.
     */
    public class AudioPitchpoint {
        private double timestamp;
        private double value;

        public AudioPitchpoint(JsonObject data) {
            // Entries missing either key raise an Error, so only well-formed point objects can be
            // wrapped.
            if (data.has("timestamp") && data.has("value")) {
                this.timestamp = data.get("timestamp").getAsInt();
                this.value = data.get("value").getAsDouble();
            } else
                throw new Error("Not a valid audio pitchpoint");
        }

        public double getValue() {
            return this.value;
        }

        /**
         * Converts the millisecond timestamp into units of 10 ms, truncated; for example, 1234
         * becomes 123.
         */
        public int getTime() {
            return (int) (this.timestamp / 10);
        }
    }
}
