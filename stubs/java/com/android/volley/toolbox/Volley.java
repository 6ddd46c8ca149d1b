/*
 * Stand-in for Volley's Volley class: the served Volley 1.0.19 has no newRequestQueue(Context,
 * String). This one builds the queue from the served classes.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	/** A started queue with a disk cache in cacheDir under the app's cache folder. */
	public static RequestQueue newRequestQueue(Context context, String cacheDir) {
		// Volley's own newRequestQueue always caches under a folder named volley.
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(),
				cacheDir)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
