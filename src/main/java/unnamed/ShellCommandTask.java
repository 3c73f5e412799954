/*
 * Runs a four-part command built from the binary directory and a local path on a background
 * thread, in the server directory. The binary directory is prepended to a path-style environment
 * variable. The output is loaded into the current WebView, with the home content as the base URL.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import mt.webapp.setwebapp;

public class ShellCommandTask extends AsyncTask<Void, Integer, String> {
    private final setwebapp app;

    public ShellCommandTask(setwebapp app) {
        this.app = app;
    }

    @Override
    protected String doInBackground(Void... params) {
        StringBuilder output = new StringBuilder();
        try {
            String[] command = {
                    setwebapp.getBinaryDir(app) + StringDecoder.decode(""),
                    StringDecoder.decode(""),
                    setwebapp.getBinaryDir(app) + StringDecoder.decode(""),
                    setwebapp.getLocalPath(app)
            };
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(new File(setwebapp.getServerDir(app)));
            builder.environment().put(setwebapp.getPathEnvName(app),
                    setwebapp.getBinaryDir(app) + StringDecoder.decode("") + System.getenv(setwebapp.getPathEnvName(app)));
            // The started process is also stored on the activity, and this method reads its stream
            // through that stored reference.
            setwebapp.setCommandProcess(app, builder.start());
            BufferedReader reader = new BufferedReader(new InputStreamReader(setwebapp.getCommandProcess(app).getInputStream()));
            String line;
            // Only standard output is read, and each line is given back its newline.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            // Waits for the process to exit after its output stream ends.
            setwebapp.getCommandProcess(app).waitFor();
        } catch (Exception exception) {
            // A failure replaces the output with a fixed prefix and the exception message, and
            // that is what the WebView then shows.
            return StringDecoder.decode("") + exception.getMessage();
        }
        return output.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread, where loading into the WebView is allowed.
        setwebapp.getCurrentWebView(app).loadDataWithBaseURL(
                setwebapp.getHomeContent(app),
                result,
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                null
        );
    }
}
