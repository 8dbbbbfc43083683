/*
 * Links the app to the system live wallpaper picker. setWallpaper opens the picker with this app's
 * LiveWallpaperService preselected, and isWallpaperSet reports whether that service is the active
 * wallpaper. Both methods log and return early when the context is null.
 */
package com.melviren.livewallpaper.util;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melviren.livewallpaper.LiveWallpaperService;

public class WallpaperUtils {
	private static final String TAG = "WallpaperUtils";
	
	public static void setWallpaper(Context context){
		if(context==null){
			Log.e(TAG, "setWallpaper context is null");
			return;
		}		 
		// The component extra makes the picker show this service directly instead of the full
		// wallpaper list.
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,new ComponentName(context, LiveWallpaperService.class));
		context.startActivity(intent);
	}
	
	public static boolean isWallpaperSet(Context context){
		 if (context == null) {
	            Log.e(TAG, "isWallpaperSet context is null");
	            return false;
	     }
		 WallpaperManager wallpaperManager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
		 WallpaperInfo info = wallpaperManager.getWallpaperInfo();
		 // getWallpaperInfo returns null when a static image is set, so that case reports false.
		 // Otherwise the component's package and class are compared with this service.
		 if ((info != null) && (info.getComponent() != null)
				 && (info.getComponent()
				 .equals(new ComponentName(context, LiveWallpaperService.class)))){
			 return true;
		 }
		 return false;
	}
}
