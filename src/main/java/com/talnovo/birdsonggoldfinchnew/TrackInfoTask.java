/*
 * An AsyncTask base that reduces the varargs entry point to a single parameter. The final
 * doInBackground hands the first parameter to the subclass's fetch on the background thread.
 * Subclasses keep onPostExecute and the rest of the AsyncTask lifecycle, including cancel().
 */
package com.talnovo.birdsonggoldfinchnew;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info, the type of the screens' running-task field: the screen
 * keeps it to cancel it when the progress dialog is cancelled or the screen is destroyed.
 * <p>
 * The lookup gets the first parameter of <code>execute</code>. doInBackground is implemented here,
 * on the erased parameter array, so that an <code>execute(uri)</code> through the raw field type
 * (an Object[] of parameters, as in Audio159100) works too.
 *
 * @param <P> what the lookup starts from
 * @param <R> what it delivers to its listener
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    @Override
    @SuppressWarnings("unchecked")
    protected final R doInBackground(P... params) {
        // execute() with no arguments, or with a null array, reaches fetch with null; arguments
        // after the first are ignored.
        return fetch(params != null && params.length > 0 ? params[0] : null);
    }

    /**
     * Looks up the info of the given parameter, on the background thread.
     *
     * @param param The first parameter of execute, or null if there was none.
     * @return The result for onPostExecute.
     */
    protected abstract R fetch(P param);
}
