package com.mivorio.dev455392.app663027;

import android.os.AsyncTask;

/**
 * The track-info lookups (StreamInfoTask, AssetInfoTask, RemoteInfoTask): a screen keeps the one
 * running and cancels it when the lookup is given up.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
