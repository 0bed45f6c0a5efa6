package galritor.zeno.vfe_stem_app.api.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* APIController: controller that handles all the api communication;
 * it manages methods for GET and POST but also for files and filedownloads
 * It also checks for internet connectivity
* */

public class APIController {

    /**
     * Paths are appended directly to this string, so every path must start with "/". The system
     * property vfe.api.baseUrl points the app at another server, such as the stand-in in stubs/.
     */
    static String baseUrl = System.getProperty("vfe.api.baseUrl", "https://service.example/api/v1");

    /*
    * getURL(path): convert the baseURL to a url for the API and check for MalformedURLException
    * */
    private static URL getURL(String path){
        // Returns null when the combined string is not a valid URL.
        try {
        return new URL(baseUrl + path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
    * GET(path, cb): allows for GET requests to the API
    * */
    public static void GET(String path, APICallback cb) {
        URL url = getURL(path);
        // The failure is reported on the caller's thread with code -1 and "Malformed URL".
        if (url == null) {
            cb.onAPIResult(false, -1, "Malformed URL", new JSONArray());
            return;
        }

        Request request = new Request(url, "GET");

        // A new task is made for every call because an AsyncTask instance can be executed only
        // once.
        APITask task = new APITask(cb);

        //runs the request in the background
        task.execute(request);
    }

    /*
    * POST(path, data, cb): allows for POST requests to the API
    * */
    public static void POST(String path, JsonObject data, APICallback cb) {
        URL url = getURL(path);
        if (url == null) {
            cb.onAPIResult(false, -1, "Malformed URL", new JSONArray());
            return;
        }

        Request request = new Request(url, "POST");
        request.setData(data);

        APITask task = new APITask(cb);

        //runs the request in the background
        task.execute(request);
    }

    /*
     * PATCH(path, data, cb): allows for PATCH requests to the API
     * */
    public static void PATCH(String path, JsonObject data, APICallback cb) {
        URL url = getURL(path);
        if (url == null) {
            cb.onAPIResult(false, -1, "Malformed URL", new JSONArray());
            return;
        }

        Request request = new Request(url, "PATCH");
        request.setData(data);

        APITask task = new APITask(cb);

        //runs the request in the background
        task.execute(request);
    }

    /*
    * POSTFILE(path, data, content, filename, type, apitype, cb): method to upload the file 'content' to the API using a POST request
    * */
    public static void POSTFILE(String path, JsonObject data, File content, String filename, String type, String apifiletype,
                                APICallback cb) {
        URL url = getURL(path);
        if (url == null) {
            cb.onAPIResult(false, -1, "Malformed URL", new JSONArray());
            return;
        }

        Request request = new Request(url, "POST");
        request.setData(data);
        request.setFile(content, filename, apifiletype, type);

        APIUploadTask task = new APIUploadTask(cb);

        //calls the method that upload the data file of the API call
        task.execute(request);
    }

    /*
    * GETFILE(path, target, cb): method to download a file from the API into 'target' using a GET request
    * */
    public static void GETFILE(String path, File target, APICallback cb) {
        URL url = getURL(path);
        if (url == null) {
            cb.onAPIResult(false, -1, "Malformed URL", new JSONArray());
            return;
        }

        Request request = new Request(url, "GET");
        request.setTargetFile(target);

        APIDownloadTask task = new APIDownloadTask(cb);

        //calls the method that downloaded the api result file
        task.execute(request);
    }

    /*
    * checkHasConnectivity(context): checks if there is an active internet connection on the mobile device
    * */
    public static boolean checkHasConnectivity(Context context) {
        // Only checks that some network is active, not that the API can be reached.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null);
    }

    /*
    * APIDownloadTask extends AsyncTask<>: task that handles the downloading of the API GETFILE requests
    * */
    private static class APIDownloadTask extends AsyncTask<Request, Integer, JSONArray> {

        APICallback cb;

        int responseCode;
        String errorMessage;
        Request request;

        APIDownloadTask(APICallback cb) {
            this.cb = cb;
        }

        //do in background
        @Override
        protected JSONArray doInBackground(Request... requests) {
            Request request = requests[0];
            try {

                //open the url connection
                HttpURLConnection conn = (HttpURLConnection) request.getUrl().openConnection();
                conn.setRequestMethod(request.getMethod());
                // On a non-200 status the body is not read and the target file is not created.
                conn.connect();

                //check if response code is okay
                if (conn.getResponseCode() != 200) {
                    responseCode = conn.getResponseCode();
                    errorMessage = conn.getResponseMessage();
                    return new JSONArray();
                }

                //input: file and its length
                //output: target file
                int fileLength = conn.getContentLength();
                // The body is read through request.getUrl().openStream(), a connection separate
                // from conn. conn only supplied the status code and the length.
                InputStream input = new BufferedInputStream(request.getUrl().openStream(), 8192);
                OutputStream output = new FileOutputStream(request.getTargetFile());

                //read the file
                byte data[] = new byte[1024];
                long total = 0;
                int count;

                //write the file
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percentage done: 1024 bytes of 4096 gives 25. If the server sends no length,
                    // getContentLength is -1 and the value is negative.
                    publishProgress((int)(total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                //close the output
                output.flush();
                output.close();
                input.close();
                // Only a file written whole counts as success.
                responseCode = 200;
                return new JSONArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new JSONArray();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress is published but nothing beyond the default handler consumes it.
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(JSONArray result) {

            //check the response code to see if it was okay
            cb.onAPIResult(responseCode == 200, responseCode, errorMessage, result);
        }
    }

    /*
    * APIUploadTask extends AsnyncTask<>: task that handles the uploading of files to the API
    * */
    private static class APIUploadTask extends AsyncTask<Request, Integer, JSONArray> {

        APICallback cb;

        /**
         * The boundary is the current time in milliseconds as a decimal string. It separates the
         * parts and must not occur in the body.
         */
        String boundary;
        private static final String LINE_FEED = "\r\n";
        HttpURLConnection conn;
        Request request;
        OutputStream outputStream;
        PrintWriter writer;

        /**
         * The server's status once the upload is sent; -1 when the connection or the upload fails
         * before a status arrives.
         */
        int responseCode = -1;
        String errorMessage = "";

        APIUploadTask(APICallback cb) {
            this.cb = cb;
        }

        //do something in the background
        @Override
        protected JSONArray doInBackground(Request... requests) {

            //get the request and unpack it
            request = requests[0];
            try {

                //get a boundary, for seperation of data in the API connection
                boundary =  System.currentTimeMillis() + "";

                // create a new multi-part
                conn = (HttpURLConnection) request.getUrl().openConnection();
                conn.setRequestMethod(request.getMethod());
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                outputStream = conn.getOutputStream();
                // This writer auto-flushes. File bytes go straight to outputStream, so the writer
                // must be flushed before raw bytes are written, to keep the parts in order.
                writer = new PrintWriter(new OutputStreamWriter(outputStream, Charset.defaultCharset()), true);

            } catch (ProtocolException e) {
                e.printStackTrace();
                return new JSONArray();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return new JSONArray();
            }

            //add data to the API connection if data exists
           if (request.getData() != null) {
               addData();
           }

           //add file to the API connection if file exists
           if (request.getFile() != null) {
               addFile();
           }

            //finalize the upload to the API with '--'
            writer.append("--" + boundary + "--");

            //closes everything
            writer.close();
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {

                //checks for a succesful upload of the file
                responseCode = conn.getResponseCode();
                if (responseCode == 200) {

                    StringBuilder result = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    //close the connection
                    conn.disconnect();
                    // A body starting with "[" is parsed as an array. Anything else is parsed as
                    // one object and wrapped in a one-element array, so the callback always
                    // receives an array.
                    if (result.toString().startsWith("["))
                        return new JSONArray(result.toString());
                    else {
                        JSONArray resp = new JSONArray();
                        resp.put(new JSONObject(result.toString()));
                        return resp;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new JSONArray();
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            cb.onAPIResult(responseCode == 200, responseCode, errorMessage, result);
        }


        //add the data to the API
        private void addData() {

            if (writer != null)
            for (String key : request.getData().keySet()) {

                //uses Content-Dispsoition to send data to the API
                writer.append("--" + boundary).append(LINE_FEED);
                // The key is written between quotes as it stands, without escaping.
                writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append(LINE_FEED);
                writer.append("Content-Type: text/plain; charset=" + Charset.defaultCharset()).append(LINE_FEED);
                writer.append(LINE_FEED);
                // Values are sent in their JSON text form: the number 3 as 3, the string abc as
                // "abc" with the quotes.
                writer.append(request.getData().get(key).toString()).append(LINE_FEED);
                writer.flush();
            }
        }

        //add file to the API
        private void addFile() {
            //uses Content-Disposition to send the file to the API
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\""+ request.getApifiletype() +"\"; filename=\"" + request.getFilename() + "\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: " + request.getFiletype()).append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            writer.append(LINE_FEED);
            // Flushing here puts the part headers ahead of the raw file bytes written to
            // outputStream.
            writer.flush();

            //read the file
            try (FileInputStream inputStream = new FileInputStream(request.getFile())) {
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                // A line feed must follow the file bytes before the closing boundary.
                writer.append(LINE_FEED);
                writer.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

    }

    /*
    * APITask extends AsyncTask<>: task that handles the downloading or gathering of data from the API
    * */
    private static class APITask extends AsyncTask<Request, Integer, JSONArray> {

        APICallback cb;
        int responseCode = 200;
        String errorMessage = "";

        APITask(APICallback cb) {
            this.cb = cb;
        }

        @Override
        protected JSONArray doInBackground(Request... requests) {

            //create an HTTPURLConnection for the API
            Request request = requests[0];
            try {
                HttpURLConnection urlc = (HttpURLConnection) request.getUrl().openConnection();
                urlc.setRequestMethod(request.getMethod());
                // Every request through this task is declared as JSON, including GET requests.
                urlc.setRequestProperty("Content-Type", "application/json");

                // A body is written only when data was set, which happens only for POST and PATCH.
                if (request.getData() != null) {
                    urlc.setDoOutput(true);

                    OutputStream os = urlc.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    out.write(request.getData().toString());
                    out.flush();
                    out.close();
                }

                urlc.connect();

                //check if response code is okay
                if (urlc.getResponseCode() != 200) {
                    responseCode = urlc.getResponseCode();
                    errorMessage = urlc.getResponseMessage();
                    return new JSONArray();
                }

                //read the data and store it in a JSONArray
                StringBuilder result = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                //close the connection
                urlc.disconnect();
                if (result.toString().startsWith("["))
                    return new JSONArray(result.toString());
                else {
                    JSONArray resp = new JSONArray();
                    resp.put(new JSONObject(result.toString()));
                    return resp;
                }
            } catch (IOException e) {
                // No answer: the callback sees success false, code -1, an empty array and the
                // exception text as errorMessage.
                responseCode = -1;
                errorMessage = e.getMessage();
            } catch (JSONException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();

                // -2 marks a body that arrived with status 200 but could not be parsed as JSON.
                responseCode = -2;
            }
            return new JSONArray();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(JSONArray result) {

            //see if it reaches the API
            cb.onAPIResult(responseCode == 200, responseCode, errorMessage, result);
        }
    }

    //private class representing a request to the API
    private static class Request {

        URL url;
        String method;
        JsonObject data;
        File file;
        String filename;
        String apifiletype;
        String filetype;
        File targetFile;

        Request(URL url, String method) {
            this.url = url;
            this.method = method;
            this.data = null;
        }

        URL getUrl() {
            return this.url;
        }

        String getMethod() {
            return this.method;
        }

        void setData(JsonObject data) {
            this.data = data;
        }

        JsonObject getData() {
            return this.data;
        }

        /**
         * The argument order differs from POSTFILE: (file, filename, apitype, filetype) here,
         * against (..., type, apifiletype) there. POSTFILE swaps them when calling.
         */
        void setFile(File file, String filename, String apitype, String filetype) {
            this.file = file;
            this.filename = filename;
            this.apifiletype = apitype;
            this.filetype = filetype;
        }

        void setTargetFile(File target) {
            this.targetFile = target;
        }

        File getFile() {
            return this.file;
        }

        String getFilename() {
            return this.filename;
        }

        String getApifiletype() {
            return this.apifiletype;
        }

        String getFiletype() {
            return this.filetype;
        }

        File getTargetFile() {
            return this.targetFile;
        }
    }
}
