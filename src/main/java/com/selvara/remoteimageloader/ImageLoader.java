/*
 * Keeps one process-wide LruCache of bitmaps, keyed by the URL's string, and a pool of two threads
 * for downloads. init must run before any cache call, since the cache is null until then.
 * fetchBitmap downloads through the shared HTTP fetcher, decodes the data and stores the bitmap.
 * Callers such as RemoteImageLoader read getCachedBitmap first and run fetchBitmap through
 * execute.
 */
package com.selvara.remoteimageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.httpfetcher.HttpFetcherFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The remote images' shared memory cache, by URL, and the threads that download them.
 */
public final class ImageLoader{
	private LruCache<String, Bitmap> cache = null;
	/**
	 * At most two downloads run at once; further ones wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	private ImageLoader(){
	}

	public static ImageLoader getInstance(){
		return SingletonHolder.instance;
	}

	/**
	 * Sizes the cache to an eighth of the application's memory class.
	 */
	public void init(Context context){
		// The memory class is in megabytes and the budget in bytes: 64 gives 64 * 1024 * 1024 / 8
		// = 8388608 bytes.
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		cache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8){
			@Override
			protected int sizeOf(String key, Bitmap bitmap){
				// Counts each bitmap in bytes to match that budget; a 100x100 ARGB_8888 bitmap has
				// 400 row bytes and counts 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public Bitmap getCachedBitmap(URL url){
		// Null when the URL was never fetched or its bitmap has been evicted.
		return cache.get(url.toString());
	}

	/**
	 * Downloads and decodes the image, and caches it. Blocks: call it on execute's threads.
	 */
	public Bitmap fetchBitmap(URL url) throws HttpFetcherException, IOException{
		HttpResponse response = HttpFetcherFactory.getInstance().getHttpFetcher().sendRequest(new HttpGet(url.toString()));
		byte[] data = EntityUtils.toByteArray(response.getEntity());
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// decodeByteArray returns null for data it cannot decode; the exception gives callers a
		// failure instead of a null bitmap.
		if(bitmap == null){
			throw new IOException("not an image: " + url);
		}
		// Adding may evict the least recently used bitmaps to stay within the budget.
		cache.put(url.toString(), bitmap);
		return bitmap;
	}

	public void execute(Runnable download){
		executor.execute(download);
	}

	/**
	 * The cache's size, hits and misses.
	 */
	public String stats(){
		return cache.toString();
	}

	private static class SingletonHolder{
		private final static ImageLoader instance = new ImageLoader();
	}
}
