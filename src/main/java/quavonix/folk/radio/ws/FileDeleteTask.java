/*
 * Runs the deletion in doInBackground and hands its Boolean to the listener in onPostExecute; only
 * the first path given to execute is used.
 */
package quavonix.folk.radio.ws;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread: execute(path). The listener hears on the main thread
 * whether the file is gone (true also when it was not there).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // A missing or empty path reports false without touching the disk.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        File file = new File(paths[0]);
        // True when delete succeeds, or when it fails because nothing is there; a file that
        // survives the delete gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (listener != null) {
            // A null result reads as false, and a null listener is allowed.
            listener.onResult(deleted != null && deleted);
        }
    }
}
