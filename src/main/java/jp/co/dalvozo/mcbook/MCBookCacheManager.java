/*
 * Builds the cache for one content item with an EPUBPreparationTask. The output goes to mor_cache
 * in the app's files directory, and the result code is passed to a listener. Only one task runs at
 * a time. createCache returns false while a task is pending, and the completion callback clears
 * the task so the next call can start.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MCBookCacheManager {
	
	public static final int SUCCESS = 0;
	public static final int SUCCESS_EXISTS = 1;
	public static final int CANCELLED = 200;
	public static final int ERROR_INVALID_CONTENT = 201;
	public static final int ERROR_INVALID_CONTENT_ID = 202;
	public static final int ERROR_FILE_IO = 203;
	public static final int ERROR_NO_SPACE = 204;

	public interface CreateCacheListener {
		void onFinish(int result);
	}
	
	private Context context = null;
	private EPUBPreparationTask preparationTask = null;
	private CreateCacheListener listener = null;
	
	public MCBookCacheManager(Context context) {
		this.context = context;
	}
	
	public boolean createCache(Uri mcc, String contentId, CreateCacheListener listener) {
		boolean ret = false;

		if (preparationTask == null) {
			final long startTime = System.currentTimeMillis();
			
			// The listener is stored in a field that the callback reads when it runs, so each
			// accepted call replaces the previous listener.
			this.listener = listener;
			preparationTask = new EPUBPreparationTask(context, mcc,
					new File(context.getFilesDir(), "mor_cache"), contentId);
			preparationTask.setOnCompletionListener(new EPUBPreparationTask.OnCompletionListener() {
				public final void onCompletion(EPUBPreparationTask task, int result) {
					
					Log.d("MCBookCacheManager", "[createEPUBCache.onCompletion] : duration=" + (System.currentTimeMillis() - startTime));
					
					// The task is cleared before notifying, so onFinish may start a new
					// createCache itself.
					preparationTask = null;
					
					if (MCBookCacheManager.this.listener != null) {
						MCBookCacheManager.this.listener.onFinish(result);
					}
				}
			});
			preparationTask.execute();

			ret = true;
		}
		
		return ret;
	}
	
	public void cancel() {
		// Does nothing when no task is running.
		if (preparationTask != null) {
			preparationTask.cancelConversion();
		}
	}
}
