package com.welreren.devman.app;

import android.os.AsyncTask;

/**
 * A load of one episode's info for the track info dialog, kept by the list screen so that it can
 * cancel the load.
 */
abstract class TrackLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
