/*
 * Keeps app icons as bitmaps in one process-wide LRU memory cache keyed by package name, and also
 * as PNG files in a private "icons" directory. The memory cache is built lazily by the first get
 * or put, from that call's context, and is sized to an eighth of the app's memory class. asyncLoad
 * checks only the memory cache. On a hit it sets the icon and posts a handler message; on a miss
 * it hands the item to IconDownloadManager. writeFile and readFile store and load the disk copy,
 * and cleanAppIcon wipes both the directory and the memory cache.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public abstract class NewIconCache {
	private static File iconPath;
	private static LruCache<String, Bitmap> lruCache;
	public static final int ID_ICON_UPDATE = 0x100;
	
	private static void prepare(Context context) {
		if (context == null) {
			throw new NullPointerException("context must not be null!");
		}
		// Memory class is the per-app heap limit in megabytes reported by ActivityManager.
		final int max = getMenClass(context); // in Mb
		// Example: a memory class of 64 gives 1024 * 1024 * 64 / 8 = 8388608 bytes, so the cache
		// holds about 8 MB of bitmaps.
		final int defaultSize = getDefaultCacheSize(max);
		lruCache = new LruCache<String, Bitmap>(defaultSize) {
			// Measuring entries in bytes makes them match the byte-based maximum; without this
			// override each bitmap would count as 1. Example: a 48x48 ARGB_8888 icon has 192 row
			// bytes * 48 rows = 9216 bytes.
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	public static File getIconPath(Context context){
    	// The directory is resolved once and kept in a static field, so later calls ignore their
    	// context.
    	if(iconPath == null){
        	iconPath = context.getDir("icons", Context.MODE_PRIVATE);
    	}
		return iconPath;
	}
	private static int getDefaultCacheSize(final int max) {
		// in byte
		return 1024 * 1024 * max / 8;
	}
	
	private static int getMenClass(Context context) {
		return ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
	
	public static Bitmap get(Context context, String packageName) {
		if(null == lruCache){ 
			prepare(context);
		}
		return lruCache.get(packageName);
	}
	
	public static void put(Context context, String packageName, Drawable drawable) {
		if (null == lruCache) {
			prepare(context);
		}
		// The drawable must be a BitmapDrawable, otherwise the cast throws ClassCastException.
		BitmapDrawable bd = (BitmapDrawable)drawable;
		put(context, packageName, bd.getBitmap());
	}
	
	public static void put(Context context, String packageName, Bitmap bitmap) {
		if (null == lruCache) {
			prepare(context);
		}
		lruCache.put(packageName, bitmap);
	}
	
	/**
	 * On a cache hit the handler gets a message whose what is the app's index and whose obj is the
	 * list.
	 */
	public static void asyncLoad(final CloudAppInfo app, final ListView list, final Handler handler) {
		Context context = list.getContext();
		Bitmap bitmap = get(context, app.getPackageName());
		if (null != bitmap) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			app.setIcon(drawable);
			notifyDataChanged(app, list, handler);
		} else {
			// getIcon fails, start another loading icon thread runable.
			IconDownloadManager.addExecutor(context, app, list, handler);
		}
	}
	
	public static void asyncLoad(ListItem item,  Context context, final Handler handler) {
		Bitmap bitmap = get(context, item.getPackageName());
		if (null != bitmap) {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			// On a hit, only CloudAppInfo items receive the icon and an ID_ICON_UPDATE message
			// carrying the item; other item types are left unchanged.
			if (item instanceof CloudAppInfo) {
				((CloudAppInfo)item).setIcon(drawable);
				if(null != handler){
		            Message msg = handler.obtainMessage(ID_ICON_UPDATE, item);
		            if(null != msg){
		            	msg.sendToTarget();
		            }
				}
			} 
		} else {
			// getIcon fails, start another loading icon thread runable.
			IconDownloadManager.addExecutor(context, item, handler);
		} 
	}

	private static void notifyDataChanged(final CloudAppInfo app, final ListView list, final Handler handler) {
		// set icon done , send message to UI refresh data.
		if(null != handler){
			try {
				// The handler must tell rows apart by the message's what value, which is the app's
				// index; any exception from sending is swallowed.
				Message msg = handler.obtainMessage(app.getIndex(), list);
				handler.sendMessage(msg);
			} catch (Exception e) {
			}
		}
	}
	
	public static void writeFile(Context ctx, String packageName, Bitmap icon) {
		// Called for its side effect of setting the static iconPath before it is used below.
		getIconPath(ctx);
		if(null != icon){
	    	if(!iconPath.exists()) iconPath.mkdirs();
	    	FileOutputStream out = null;
	        try {
	        	out = new FileOutputStream(getIconPath(ctx, packageName));
	        	// PNG is lossless, so the quality value of 100 has no effect; the file name is the
	        	// package name plus ".png".
	        	icon.compress(Bitmap.CompressFormat.PNG, 100, out);
	        }catch (FileNotFoundException e) {
			} finally {
				clean(out);
			}
		}
	}

	public static File getIconPath(Context context, String packageName) {
		getIconPath(context);
    	// mkdirs recreates the directory after cleanAppIcon has deleted it, because the cached
    	// path object outlives the deletion.
    	if(!iconPath.exists()) iconPath.mkdirs();
    	return new File(iconPath, packageName + ".png");
	}

    static void clean(Closeable out) {
        if (null != out) {
            try {
            	out.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
	
	public static Bitmap readFile(Context context, String packageName) {
        Bitmap bitmap = null;
        File icon = getIconPath(context, packageName);
        // Missing files, directories and empty files are skipped, and null is returned for them.
        if (icon.exists() && icon.isFile() && icon.length() > 0L) {
        	FileInputStream in = null;
    		try {
    			try {
    				in = new FileInputStream(icon);
    				bitmap = ScalingUtilities.createIconScaledBitmap(in, ScalingUtilities.ScalingLogic.FIT);
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			}
    		} finally {
    			// The stream is closed even when decoding throws.
    			clean(in);
    		}
        }
        return bitmap;
    }

	/**
	 * Deletes every icon file, then the now-empty directory, then clears the memory cache. Any
	 * exception is swallowed and leaves the remaining steps undone.
	 */
	public static void cleanAppIcon(Context context) {
		try {
			getIconPath(context);
			if(iconPath.exists()){
				// a directory can only be deleted once it is empty
				File[] files = iconPath.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
				iconPath.delete();
			}
			lruCache.evictAll();
		} catch (Exception e) {}
	}
}
