/*
 * Keeps app icons both in a memory LRU cache of bitmaps and as PNG files under the app's data
 * directory. The cache is built on the first get or put, which then needs a non-null context, and
 * is sized to one eighth of the app's memory class. asyncLoad returns a cached bitmap at once by
 * setting it on the app and messaging the handler. Otherwise it queues a load with
 * IconDownloadManager. readFile decodes a stored file scaled by ScalingUtilities, writeFile stores
 * a PNG, and cleanAppIcon deletes the files and empties the cache.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.util.ScalingUtilities;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class IconProvider {

	/**
	 * The client should handle the update icon message with this id. which
	 * should send with field {@link Message#obj} as must with the instance of
	 * {@link CloudAppInfo}.
	 */
	public static final int ID_ICON_UPDATE = 256;

	/**
	 * Resolves under Environment.getDataDirectory(), inside this package's private data folder.
	 */
	private static File iconPath = new File(Environment.getDataDirectory().getPath()
			+ "/data/com.lenovo.leos.cloud.sync.row/apps/icons");

	/**
	 * Null until prepare runs from the first get or put.
	 */
	private static LruCache<String, Bitmap> lruCache;

	private static void prepare(Context context) {
		if (context == null) {
			throw new NullPointerException("context must not be null!");
		}
		int menClass = getMenClass(context);
		int cacheSize = getDefaultCacheSize(menClass);
		lruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in bytes, so the capacity set in prepare is a byte count.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	private static int getDefaultCacheSize(int menClass) {
		// Memory class is in megabytes; e.g. 64 gives 1024*1024*64/8 = 8,388,608 bytes, an 8 MB
		// cache.
		return 1024 * 1024 * menClass / 8;
	}

	private static int getMenClass(Context context) {
		ActivityManager menger = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return menger.getMemoryClass();
	}

	public static Bitmap get(Context context, String name) {
		if (lruCache == null) {
			prepare(context);
		}
		return lruCache.get(name);
	}

	public static void put(Context context, String name, Drawable draw) {
		if (lruCache == null) {
			prepare(context);
		}
		// Only a BitmapDrawable is accepted; any other Drawable throws ClassCastException.
		Bitmap bmp = ((BitmapDrawable) draw).getBitmap();
		put(context, name, bmp);
	}

	public static void put(Context context, String name, Bitmap bmp) {
		if (lruCache == null) {
			prepare(context);
		}
		lruCache.put(name, bmp);
	}

	public static void asyncLoad(CloudAppInfo app, ListView listView, Handler handler) {
		Context context = listView.getContext();
		Bitmap bitmap = get(context, app.getPackageName());
		// The message's what is the app's list index and its obj is the ListView.
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			app.setIcon(drawable);
			notifyDataChanged(app, listView, handler);
		} else {
			IconDownloadManager.addExecutor(context, app, listView, handler);
		}
	}

	public static void asyncLoad(ListItem item, Context context, Handler handler) {

		Bitmap bitmap = get(context, item.getPackageName());
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			if (item instanceof CloudAppInfo) {
				((CloudAppInfo) item).setIcon(drawable);
				if (handler != null) {
					Message message = handler.obtainMessage(ID_ICON_UPDATE, item);
					message.sendToTarget();
				}
			}
		} else {
			IconDownloadManager.addExecutor(context, item, handler);
		}
	}

	private static void notifyDataChanged(CloudAppInfo app, ListView listView, Handler handler) {
		try {
			if (handler != null) {
				Message msg = handler.obtainMessage(app.getIndex(), listView);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {

		}
	}

	public static void writeFile(Context ctx, String name, Bitmap bmp) {
		if (bmp != null) {
			if (!iconPath.exists()) {
				iconPath.mkdirs();
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(getIconPath(name));
				// PNG is lossless, so the quality of 100 has no effect; if the file cannot be
				// opened, no icon is written.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
			} finally {
				clean(out);
			}
		}
	}

	public static File getIconPath(String name) {
		if (!iconPath.exists()) {
			iconPath.mkdirs();
		}
		// The name is used as the file's base name with ".png" appended.
		return new File(iconPath, name + ".png");
	}

	static void clean(Closeable out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	public static Bitmap readFile(Context context, String name) {

		File iconFile = getIconPath(name);

		// A missing or zero-length file gives null, the same as a cache miss.
		if (iconFile.exists() && iconFile.isFile() && iconFile.length() > 0) {

			Bitmap decodeFile = null;

			FileInputStream input = null;
			try {
				input = new FileInputStream(iconFile);
				decodeFile = ScalingUtilities.createIconScaledBitmap(input, ScalingUtilities.ScalingLogic.FIT);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				clean(input);
			}
			return decodeFile;
		}

		return null;
	}

	public static void cleanAppIcon() {
		try {
			if (iconPath.exists()) {
				File[] files = iconPath.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
				// Files are removed first, then the directory; getIconPath recreates it on next
				// use.
				iconPath.delete();
			}
			// If the cache was never built, this throws, and the catch ends the call quietly.
			lruCache.evictAll();
		} catch (Exception e) {
		}
	}
}
