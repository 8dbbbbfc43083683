/*
 * Drives the wallpaper's rendering by linking a native renderer (mNativeHelper), a frame buffer
 * manager (mDrawBufferUtil) and a dedicated drawing thread. The buffer manager fills buffers
 * through the listener's draw callback, which composes two native layers onto a canvas and returns
 * the delay until the next frame. DrawRunnable, on the drawing thread, takes each filled buffer,
 * copies it to the canvas from CanvasGetter, and reschedules itself by that delay.
 * PreferenceTracker reads the per-order preferences at construction and on every change, and
 * pushes them into the native side, the buffer size, the compass and the shake detector. Image
 * loading runs on its own handler thread, started by native status flags, by the folder setup and
 * by scan-complete broadcasts. State shared across threads includes mIsDrawing, guarded by
 * mDrawLock, and the scheduling fields mNextDrawStartTime and mLastDrawIsFreeze.
 */
package com.melviren.livewallpaper.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.db.FileIntentservice;
import com.melviren.livewallpaper.db.PhotoProvider;
import com.melviren.livewallpaper.filesource.FileSourceMainActivity;
import com.melviren.livewallpaper.store.PurchaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DrawCore {
	/**
	 * Set by initFrameParams; until then the buffer draw callback refuses to render and returns
	 * -1.
	 */
	private boolean mHasInited = false;
	public NativeHelper mNativeHelper;
	/**
	 * Full, undivided surface size from the buffer listener; the native side receives it divided
	 * by Constants.sVipRatio.
	 */
	int mCurrentSizeX;
	int mCurrentSizeY;
	/**
	 * Selects which preference set, provider rows and broadcasts belong to this instance, so
	 * several instances can run side by side.
	 */
	int mOrder;
	/**
	 * Pixel size of one dp, used to scale the frame border width.
	 */
	float mOneDP;
	PreferenceTracker mPreferenceTracker;
	/**
	 * Mirrors the preference values the renderer needs and reapplies each one when its key
	 * changes. Its constructor reads mNativeHelper, mDrawBufferUtil, mShakeDetector and
	 * mCompassUtils through mDrawCore, so DrawCore must create them before it creates this
	 * tracker.
	 */
	public static class PreferenceTracker
	implements SharedPreferences.OnSharedPreferenceChangeListener{
		private SharedPreferences mPreferences = null;
		private SharedPreferences mPurchasePreference = null;
		private DrawCore mDrawCore = null;
		/**
		 * Target seconds per frame, 1 / sTargetFPS[index]; the buffer listener turns it into
		 * nanoseconds per frame.
		 */
		float mTargetDrawingTime = 0.1f;
		float mFrameSize;
		float mExtraInfoFontSize;
		/**
		 * Bitmask built by OR-ing every selected "pref_extra_info" value.
		 */
		int mExtraInfo;
		Paint mExtraInfoPaint;
		boolean mEnableShading;
		boolean mSkipBurst;
		boolean mShowDebug;
		boolean mForceBilinear;
		boolean mDoubleClickToPhotoDetail;
		/**
		 * Indexed by "pref_draw_quality"; an index outside 0..2 falls back to 1, which is 15 fps.
		 */
		private static final int sTargetFPS[] = {10,15,20};
		/**
		 * Border widths in dp, indexed by "pref_frame_size"; the fallback index 2 gives 4 dp.
		 */
		private static final float sFrameSize[] = {0f,2f,4f,8f};
		/**
		 * Buffer counts indexed by "pref_draw_buffer"; the fallback index 1 gives 6 buffers.
		 */
		private static final int sBufferSize[] = {3,6,10};
		int mTransactType;
		int mShakeToNext;
		float mParallax;
		private DrawTypeDefaultPara.DrawType mCurrentDrawType = DrawTypeDefaultPara.DrawType.fromValue(Constants.DRAWTYPE_BASIC);
		/**
		 * Reads every tracked preference once, so native state, buffer size, compass and shake
		 * detector all start from the stored values before the first frame.
		 */
		PreferenceTracker(DrawCore drawCore){
			mDrawCore = drawCore;
			mExtraInfoPaint = new Paint();
			mExtraInfoPaint.setARGB(255, 188, 188, 188);
			mExtraInfoPaint.setShadowLayer(4, 0.0f, 0.0f, Color
					.argb(255, 0, 0, 0));
			mExtraInfoPaint.setAlpha(255);
			mExtraInfoPaint.setColor(Color.WHITE);
			SharedPreferences preferences = getSharedPreferences();
			mPurchasePreference = Constants.getMySharedPreferences(mDrawCore.getContext(), -1);
			// Registered before the reads below, so a key written during construction still
			// reaches onSharedPreferenceChanged.
			preferences.registerOnSharedPreferenceChangeListener(this);
			updateSkipBurst();
			updateShowDebug();
			updateEnableShading();
			updateTargetDrawingTime();
			getBorderSizeFromPreference();
			updateTransactType();
			updateForceBilinear();
			updateExtraInfo();
			updateExtraInfoFont();
			
			getBufferFromPreference();
			updateCameraMovement();
			
			updateParallax();
			updateShakeToNext();
			
			updateDoubleClick();
		}

		/**
		 * Sums the selected transaction-in types into one bitmask and hands it to the native side.
		 * For example, a stored set {"1","4"} gives 1 | 4 = 5. The call to Integer.valueOf here
		 * has no try block, so a non-numeric entry throws NumberFormatException out of this
		 * method.
		 */
		void updateTransactType(){
			Set<String> def = new HashSet<>();
			def.addAll(Arrays.asList(mDrawCore.mContext.getResources().getStringArray(R.array.transact_in_default_values)));
			// The resource default applies only when the key is absent; a stored empty set yields
			// a mask of 0.
			Set<String> ss  = mPreferences.getStringSet("pref_transaction_in_type", def);
			mTransactType = 0;
			for (String string : ss) {
				mTransactType |= Integer.valueOf(string);
			}
			mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_SET_TRANSACT_IN_TYPE, mTransactType);
			mDrawCore.logSPEvent("pref_transaction_in_type",mTransactType);
		}
		
		/**
		 * Maps the stored choice 0, 1 or 2 to the small, medium or large dimension. An unparsable
		 * or unknown value falls to the small size.
		 */
		void updateExtraInfoFont(){
			int fontPref = 0;
			try {
				String string = mPreferences.getString("pref_extra_info_font", "0");
				fontPref = Integer.valueOf(string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			switch (fontPref) {
			case 1:
				mExtraInfoFontSize = mDrawCore.mContext.getResources().getDimension(R.dimen.extra_info_medium);
				break;
			case 2:
				mExtraInfoFontSize = mDrawCore.mContext.getResources().getDimension(R.dimen.extra_info_large);
				break;
			case 0:
			default:
				mExtraInfoFontSize = mDrawCore.mContext.getResources().getDimension(R.dimen.extra_info_small);
				break;
			}
			// Divided by Constants.sVipRatio, so setIsVIP calls this again whenever that ratio
			// changes.
			mExtraInfoPaint.setTextSize(mExtraInfoFontSize/Constants.sVipRatio);
			mDrawCore.logSPEvent("pref_extra_info_font",fontPref);
		}
		
		/**
		 * An empty or missing set leaves the mask at 0. A non-numeric entry throws from
		 * Integer.valueOf, because nothing here catches it.
		 */
		void updateExtraInfo(){
			Set<String> def = new HashSet<String>();
			Set<String> ss = mPreferences.getStringSet("pref_extra_info", def);
			mExtraInfo = 0;
			for (String string : ss) {
				mExtraInfo |= Integer.valueOf(string);
			}
			mDrawCore.logSPEvent("pref_extra_info",mExtraInfo);
		}
		
		/**
		 * For example, a stored "2" selects 20 fps, so mTargetDrawingTime becomes 0.05 s. A stored
		 * "7", or text that does not parse, drops back to index 1, which is about 0.0667 s.
		 */
		void updateTargetDrawingTime(){
			int targetFpsIndex = 1;
			try {
				String fpsStr = mPreferences.getString("pref_draw_quality", "1");
				targetFpsIndex = Integer.valueOf(fpsStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (targetFpsIndex < 0 || targetFpsIndex >= sTargetFPS.length) {
				targetFpsIndex = 1;
			}

			mTargetDrawingTime = 1.0f / sTargetFPS[targetFpsIndex];
			mDrawCore.logSPEvent("pref_draw_quality",targetFpsIndex);
		}
		
		/**
		 * Valid movement values are 0 to 3. Anything else, including text that fails to parse,
		 * becomes 1 before it reaches the native side.
		 */
		void updateCameraMovement(){
			int movement = 1;
			try {
				String movementStr = mPreferences.getString("pref_camera_movement", "1");
				movement = Integer.valueOf(movementStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (movement < 0 || movement >= 4) {
				movement = 1;
			}

			mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_SET_CAMERA_MOVEMENT, movement);
			mDrawCore.logSPEvent("pref_camera_movement",movement);
		}
		
		/**
		 * Level 0 to 2 scales the compass offset by 0.6 per step, so level 2 gives mParallax =
		 * 1.2. An out-of-range level becomes 0, which turns parallax off; a parse failure instead
		 * keeps the default of 1.
		 */
		void updateParallax(){
			int parallaxLevel = 1;
			try {
				String parallaxStr = mPreferences.getString("pref_parallax", "1");
				parallaxLevel = Integer.valueOf(parallaxStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (parallaxLevel < 0 || parallaxLevel >= 3) {
				parallaxLevel = 0;
			}

			// Zeroes the native compass offset so a disabled parallax leaves no leftover tilt in
			// the image.
			if (parallaxLevel <= 0) {
				mDrawCore.mNativeHelper.updateCompass(0, 0);
			}
			
			mParallax = parallaxLevel * 0.6f;
			// The constructor creates the tracker after the compass, so the compass already exists
			// here at construction time.
			if (null != mDrawCore.mCompassUtils) {
				mDrawCore.mCompassUtils.resume(parallaxLevel > 0);
			}
			mDrawCore.logSPEvent("pref_parallax",parallaxLevel);
		}
		
		/**
		 * Defaults to on, and the native side takes it as 1 or 0.
		 */
		void updateEnableShading(){
			mEnableShading = getSharedPreferences().getBoolean("pref_enable_shading", true);
			mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_ENABLE_SHADING, mEnableShading ? 1 : 0);
			mDrawCore.logSPEvent("pref_enable_shading",mEnableShading?1:0);
		}
		
		void updateSkipBurst(){
			mSkipBurst = getSharedPreferences().getBoolean("pref_skip_burst", true);
			mDrawCore.logSPEvent("pref_skip_burst",mSkipBurst?1:0);
		}
		
		void updateDoubleClick(){
			mDoubleClickToPhotoDetail = getSharedPreferences().getBoolean("pref_double_click", true);
			mDrawCore.logSPEvent("pref_double_click",mDoubleClickToPhotoDetail?1:0);
		}

		/**
		 * Only controls the on-canvas debug text, and that text is also gated by Constants.DEBUG.
		 */
		void updateShowDebug(){
			mShowDebug = getSharedPreferences().getBoolean("pref_enable_debug", false);
		}
		
		void updateForceBilinear(){
			mForceBilinear = getSharedPreferences().getBoolean("pref_force_bilinear", false);
			mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_FORCE_BILINEAR, mForceBilinear ? 1 : 0);
			mDrawCore.logSPEvent("pref_force_bilinear",mForceBilinear?1:0);
		}
		
		/**
		 * Zero turns shake-to-next off. For a positive value v, the detector is reconfigured with
		 * (3, 5 - v), so v = 1 passes 4 and v = 3 passes 2. The detector is then enabled or
		 * disabled through updateShakeDetectorStatus, which also requires visibility.
		 */
		void updateShakeToNext(){
			int sampleIndex = 0;
			try {
				String sampleStr = mPreferences.getString("pref_shake_to_next", "0");
				sampleIndex = Integer.valueOf(sampleStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mShakeToNext = sampleIndex;
			if (mShakeToNext > 0) {
				mDrawCore.mShakeDetector.updateConfiguration(3, 5-sampleIndex);
			}
			mDrawCore.updateShakeDetectorStatus();
			mDrawCore.logSPEvent("pref_shake_to_next",sampleIndex);
		}
		
		
		/**
		 * Applies a draw type in a set order: the compass for 3D types, the native type, then the
		 * per-type parameters. It then clears the scheduling state so the next frame starts at
		 * once. Purchase watermarks are rebuilt for the new type, and the warning dialog is shown
		 * only when running from settings and not for a freeze-buffer switch.
		 */
		void setDrawType(int type, boolean forFrameBuffer){
			if (Constants.DEBUG){
				Log.i(TAG, "setDrawType " + type);
			}
			mCurrentDrawType = DrawTypeDefaultPara.DrawType.fromValue(type);
			if (null != mDrawCore.mCompassUtils) {
				// The compass runs only for 3D types with parallax on. A 2D type pauses it even
				// while the wallpaper is visible.
				mDrawCore.mCompassUtils.resume(is3DType(type) && mParallax > 0);
			}
			mDrawCore.mNativeHelper.setDrawType(type,forFrameBuffer);
			setDrawTypeParaToNative(type);
			// A next-start time of 0 makes postDrawOnView post the draw runnable immediately
			// instead of waiting out the old delay.
			mDrawCore.mNextDrawStartTime = 0;
			//安排一次绘制
			mDrawCore.setIsDrawing(false);
			mDrawCore.postDrawOnDrawThread();
			mDrawCore.reloadPurchase();
			if (mDrawCore.mFromSettings && !forFrameBuffer) {
				checkIfPurchased(mCurrentDrawType);
			}
		}
		
		/**
		 * Called when "pref_enable_full_res" changes. Unlike reloadPurchase, it ignores the
		 * purchase flag and uses the preference alone.
		 */
		void updateFullRes(){
			boolean fullRes;
			fullRes = getSharedPreferences().getBoolean("pref_enable_full_res", true);
			mDrawCore.setIsVIP(fullRes);
		}
		
		/**@brief 如果此滚动未能正常购买，弹出购买确认框
		 */
		private void checkIfPurchased(DrawTypeDefaultPara.DrawType drawType){
			// Shows the warning only when the type produces a non-empty watermark list for version
			// 1.
			int requiredVersion = 1;
			ArrayList<String> watermarks = mDrawCore.getWaterMarkFormDrawType(drawType, requiredVersion);
			if (watermarks != null && watermarks.size() > 0) {
				popupPurchaseWarningDialog(mDrawCore.getContext().getString(drawType.getNameResId()));
			}
		}
		
		private AlertDialog mPurchaseWarningDialog;
		private void popupPurchaseWarningDialog(String scrollName){
			// Reuses the same field, so a second call while the dialog is still showing is
			// ignored, and only one warning is open at a time.
			if (null == mPurchaseWarningDialog || !mPurchaseWarningDialog.isShowing()) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mDrawCore.getContext());
				dialogBuilder.setTitle(R.string.watermark_warning_title);
				dialogBuilder.setMessage(mDrawCore.getContext().getString(R.string.watermark_warning_message, scrollName));
				dialogBuilder.setPositiveButton(R.string.watermark_warning_go_store, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDrawCore.goToStorePage();
					}
				});
				dialogBuilder.setNegativeButton(android.R.string.no, null);
				mPurchaseWarningDialog= dialogBuilder.create();
				mPurchaseWarningDialog.show();
			}
		}
		
		/**
		 * The width is index → dp → pixels, divided by Constants.sVipRatio and truncated to an
		 * int. For example, index 2 with mOneDP = 3 and a ratio of 2 gives 4 × 3 / 2 = 6 pixels.
		 */
		void getBorderSizeFromPreference(){
			int frameSizeIndex = 2;
			try {
				String frameStr = mPreferences.getString("pref_frame_size", "2");
				frameSizeIndex = Integer.valueOf(frameStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (frameSizeIndex < 0 || frameSizeIndex >= sFrameSize.length) {
				frameSizeIndex = 2;
			}
			
			mFrameSize = sFrameSize[frameSizeIndex] * mDrawCore.mOneDP / Constants.sVipRatio;
			mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_SET_FRAME_SIZE,(int) mFrameSize);
			mDrawCore.logSPEvent("pref_frame_size",frameSizeIndex);
		}
		
		/**
		 * Resizes the frame buffer pool to 3, 6 or 10 frames. A stored value outside 0..2, or one
		 * that fails to parse, gives 6.
		 */
		void getBufferFromPreference(){
			int sizeIndex = 1;
			try {
				String sizeStr = mPreferences.getString("pref_draw_buffer", "1");
				sizeIndex = Integer.valueOf(sizeStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sizeIndex < 0 || sizeIndex >= sBufferSize.length) {
				sizeIndex = 1;
			}

			int bufferSize = sBufferSize[sizeIndex];
			mDrawCore.mDrawBufferUtil.setDrawBufferSize(bufferSize);
			mDrawCore.logSPEvent("pref_draw_buffer",sizeIndex);
		}
		
		
		/**
		 * Created lazily and keyed by mDrawCore.mOrder, so mOrder must be set before the first
		 * call. The constructor sets it before it builds the tracker.
		 */
		SharedPreferences getSharedPreferences() {
			if (null == mPreferences) {
				mPreferences = Constants.getMySharedPreferences(mDrawCore.mContext, mDrawCore.mOrder);
			}
			return mPreferences;
		}
		
		/**
		 * Turns stored option indices into per-type values and sends them to the native side in
		 * one call. The defaults are picked first, at the same indices the preferences default to,
		 * except that the image count uses index 0. A parse failure leaves every default in place.
		 * An index beyond an array throws inside the try, so the lookups already done keep their
		 * new values while the rest stay defaults.
		 */
		void setDrawTypeParaToNative(int drawType){
			int imageNumberType, animaTime, chaos, freezeTime, transactionTime, transactionTimeIn;
			SharedPreferences preferences = getSharedPreferences();
			DrawTypeDefaultPara.DefaultValues def 
			= new DrawTypeDefaultPara.DefaultValues(DrawTypeDefaultPara.DrawType.fromValue(drawType), mPreferences);
			// 读取失败时保留默认值
			int iImageNumber = def.mMinImageNumbers[0];
			int iMaxImageNumber = def.mMaxImageNumbers[0];
			float iAnimaTime = def.mAnimationTime[1];
			float iFreezeTime = def.mFreezeTime[2];
			float iTransactionTime = def.mTransactionTime[0];
			float iTransactionTimeIn = def.mTransactionInTime[0];
			float iChaos = def.mChaos[2];
			
			try {
				imageNumberType = Integer.valueOf(preferences.getString(
						"pref_image_number", String.format(Locale.US, "%d", 0)));
				animaTime = Integer.valueOf(preferences.getString(
						"pref_anima_time", String.format(Locale.US, "%d", 1)));
				freezeTime = Integer.valueOf(preferences.getString(
						"pref_freeze_time", String.format(Locale.US, "%d", 2)));
				transactionTime = Integer.valueOf(preferences.getString(
						"pref_transaction_time", String.format(Locale.US, "%d", 0)));
				transactionTimeIn = Integer.valueOf(preferences.getString(
						"pref_transaction_in_time", String.format(Locale.US, "%d", 0)));
				chaos = Integer.valueOf(preferences.getString(
						"pref_chaos", String.format(Locale.US, "%d", 2))); 
				iImageNumber = def.mMinImageNumbers[imageNumberType];
				iMaxImageNumber = def.mMaxImageNumbers[imageNumberType];
				iAnimaTime = def.mAnimationTime[animaTime];
				iFreezeTime = def.mFreezeTime[freezeTime];
				iTransactionTime = def.mTransactionTime[transactionTime];
				iTransactionTimeIn = def.mTransactionInTime[transactionTimeIn];
				iChaos = def.mChaos[chaos];
			} catch (Exception e){
				e.printStackTrace();
			}
			// Note the argument order: the transaction-in time goes before the animation time.
			mDrawCore.mNativeHelper.setDrawPara(iImageNumber, iMaxImageNumber
					, 	iTransactionTimeIn
					, iAnimaTime
					,iFreezeTime,iTransactionTime,iChaos);
		}
		
		
		/**
		 * Keys whose change only needs the draw parameters re-sent and the drawing restarted, with
		 * no change of draw type.
		 */
		boolean isDrawParaPrefKey(String keyStr){
			return 
					"pref_image_number".equals(keyStr) || "pref_anima_time".equals(keyStr) 
					||"pref_freeze_time".equals(keyStr)||"pref_freeze_time_customize".equals(keyStr)
					||"pref_transaction_time".equals(keyStr)||"pref_chaos".equals(keyStr)
					||"pref_transaction_in_time".equals(keyStr);
		}
		
		
		
		/**
		 * Builds defaults with null preferences, so the answer depends only on the draw type.
		 */
		public static boolean isNeedImageNumberOption(int drawType){
			DrawTypeDefaultPara.DefaultValues defaultValues = new DrawTypeDefaultPara.DefaultValues(DrawTypeDefaultPara.DrawType.fromValue(drawType), null);
			return defaultValues.isNeedImageNumberOption();
		}
		
		public static boolean isNeedChaosOption(int drawType){
			DrawTypeDefaultPara.DefaultValues defaultValues = new DrawTypeDefaultPara.DefaultValues(DrawTypeDefaultPara.DrawType.fromValue(drawType), null);
			return defaultValues.isNeedChaosOption();
		}
		
		public static boolean is3DType(int drawType){
			return DrawTypeDefaultPara.DrawType.fromValue(drawType).is3D();
		}

		/**
		 * Dispatches a changed key to its matching update method. An empty or null key, which
		 * initFrameParams passes, is treated like a draw-type change and reloads the current type.
		 * Keys that are not matched are ignored.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String keyStr, String targetKey) {
			if (Constants.DEBUG) {
				Log.i(TAG, "onSharedPreferenceChanged key=" + keyStr);
			}
			if (TextUtils.isEmpty(keyStr) || "pref_draw_type".equals(keyStr)) {
				// A stored draw type that is not numeric throws from Integer.valueOf, because
				// nothing here catches it.
				int drawType = Integer.valueOf(getSharedPreferences().getString(
						"pref_draw_type", 
						DrawTypeDefaultPara.DrawType.basic.getValueString()));
				// The type goes to the buffer manager rather than directly to setDrawType. The
				// listener's doSetDrawType is the route back into setDrawType, here with
				// forFrameBuffer false.
				mDrawCore.mDrawBufferUtil.interruptDrawAndSetDrawType(drawType, false);
				mDrawCore.logSPEvent("pref_draw_type",drawType);
			} else if (isDrawParaPrefKey(keyStr)) {
				int drawType = Integer.valueOf(getSharedPreferences().getString(
						"pref_draw_type",
						DrawTypeDefaultPara.DrawType.basic.getValueString()));
				setDrawTypeParaToNative(drawType);
				// Parameter-only changes still restart drawing, so buffers rendered with the old
				// parameters are not shown.
				mDrawCore.forceRestartDraw();
				mDrawCore.logSPEvent(keyStr,drawType);
			} else if ("pref_draw_quality".equals(keyStr)) {
				updateTargetDrawingTime();
			} else if ("pref_frame_size".equals(keyStr)) {
				getBorderSizeFromPreference();
			} else if ("pref_skip_burst".equals(keyStr)) {
				updateSkipBurst();
			}else if ("pref_enable_shading".equals(keyStr)) {
				updateEnableShading();
			} else if ("pref_enable_debug".equals(keyStr)) {
				updateShowDebug();
			}  else if ("pref_transaction_in_type".equals(keyStr)) {
				updateTransactType();
			} else if ("pref_force_bilinear".equals(keyStr)) {
				updateForceBilinear();
			} else if ("pref_extra_info".equals(keyStr)) {
				updateExtraInfo();
			}  else if ("pref_extra_info_font".equals(keyStr)) {
				updateExtraInfoFont();
			}  else if ("pref_file_sort".equals(keyStr)) {
				// Only an index that holds this order's photos is queried again, as setImageFolder
				// checks; an empty one would replace the DCIM photos with the warning image.
				if (PhotoProvider.getCount(mDrawCore.mContext, PhotoProvider.CONTENT_URI_PHOTO,
						PhotoProvider.KEY_ORDER + "=?", new String[]{String.valueOf(mDrawCore.mOrder)}) > 0) {
					mDrawCore.triggerRequeryProvider(0);
				}
				mDrawCore.logSPEvent("pref_file_sort",0);
			}  else if ("pref_file_source_selection".equals(keyStr)) {
				FileIntentservice.triggerRescan(mDrawCore.mContext, mDrawCore.mOrder);
			}  else if ("pref_customize_image_folders".equals(keyStr)) {
				// Custom folders matter only when the source selection is "2". A missing selection
				// also counts as "2".
				if (null != mPreferences && "2".equals(mPreferences.getString("pref_file_source_selection", "2"))) {
					FileIntentservice.triggerRescan(mDrawCore.mContext, mDrawCore.mOrder);
				}
			}  else if ("pref_draw_buffer".equals(keyStr)) {
				getBufferFromPreference();
			}  else if ("pref_camera_movement".equals(keyStr)) {
				updateCameraMovement();
				// Restarts drawing so the new camera movement applies from the next buffered frame
				// onward.
				mDrawCore.forceRestartDraw();
			} else if ("pref_parallax".equals(keyStr)) {
				updateParallax();
			} else if ("pref_purchase".equals(keyStr)) {
				mDrawCore.reloadPurchase();
			} else if ("pref_enable_full_res".equals(keyStr)) {
				updateFullRes();
			}   else if ("pref_shake_to_next".equals(keyStr)) {
				updateShakeToNext();
			}   else if ("pref_double_click".equals(keyStr)) {
				updateDoubleClick();
			}
			
		}
	}

	/**
	 * Supplies and posts the surface canvas. drawFrame posts in a finally block, so every canvas
	 * it obtains is posted, even after an exception.
	 */
	public interface CanvasGetter {
		Canvas getCanvas();

		void unlockCanvasAndPost(Canvas canvas);
	}

	/**
	 * @note 在绘制线程中执行一次绘制，并按返回的时间调度下一次绘制
	 */
	private class DrawRunnable implements Runnable {

		@Override
		public void run() {
			if (Constants.DEBUG) {
				Log.i(TAG, "DrawRunnable.run called");
			}
			
			// No filled buffer means nothing to show, so the loop stops and clears mIsDrawing,
			// which lets the next postDrawOnView restart it.
			if (mDrawBufferUtil.getCurrentBufferChargeRate(false) <= 0) {
				if (Constants.DEBUG) {
					Log.i(TAG, "Stop draw because CurrentBufferChargeRate is 0");
				}
				setIsDrawing(false);
				return ; 
			}
			
			if (Constants.DEBUG) {
				Log.i(TAG, "Do draw with CurrentBufferChargeRate "+mDrawBufferUtil.getCurrentBufferChargeRate(false));
			}
			long startTime = Constants.systemNanoTime();
			setIsDrawing(true);
			// Returns the chosen buffer's delay until the next frame in nanoseconds, or -1 when no
			// usable buffer exists.
			long result = drawFrame(false);
			if (Constants.DEBUG) {
				Log.d(TAG, "DrawFrame completed, timeToNextFrame="+result);
			}
			if (mIsFirstDrawForThisScenario) {
				mIsFirstDrawForThisScenario = false;
			}
			long costTime = Constants.systemNanoTime() - startTime;
			// Visibility is checked after the draw, so a frame already in progress still finishes
			// before the loop stops.
			if (!mVisible	|| !mDrawOnViewHandler.isAlive()) {
				// 如果不可见了，则不再下次调度
				if (Constants.DEBUG) {
					Log.i(TAG, "Stop draw because invisible");
				}
				setIsDrawing(false);
				return ;
			}
			// A negative result means no valid next time, so the loop ends here and nothing is
			// reposted.
			if (result < 0) {
				// 没有有效的下次绘制时间，不再调度
				return ;
			}
			mDrawOnViewHandler.removeCallbacks(mDrawPattern);
			// The wait is the buffer's delay minus the time this draw took. For example, a result
			// of 66,666,666 ns and a cost of 10,000,000 ns give a wait of 56 ms after integer
			// division, and mNextDrawStartTime then records that moment for postDrawOnView.
			if (result > costTime) {
				long delayNano = result - costTime;
				long delay = delayNano/1000000;
				
				mDrawOnViewHandler.postDelayed(mDrawPattern, delay);
				mNextDrawStartTime = Constants.systemNanoTime() + delay * 1000000;

			} else {
				// The draw took longer than the delay, so the next frame is posted with no wait
				// and the start time is cleared.
				mDrawOnViewHandler.post(mDrawPattern);
				mNextDrawStartTime = 0;
			}
		}

	}
	private static final String TAG = "DrawCore";
	private static final String TAG_P1 = "DrawCore_p1";
	private static final String TAG_P2 = "DrawCore_p2";
	private static final String TAG_PT = "DrawCore_pt";
	/**
	 * Sentinel in seconds for a layer with no delay of its own. It never wins the minimum against
	 * a real delay, and if both layers report it the draw is treated as immediate.
	 */
	private static final float INVALID_DELAY_TIME = 1E10F;
	
	private Context mContext = null;
	private BroadcastReceiver mFileChangeReceiver = null;
	
	private final Paint mPaint = new Paint();
	private final DrawRunnable mDrawPattern = new DrawRunnable();
	/**
	 * Handler for image-loading work, created by startImageLoadingThread. The draw callback and
	 * the folder setup send it load and rescan messages.
	 */
	ImageProcessHandler mImageLoadingHandler; // 处理图片加载的的线程

	private final Object mDrawLock = new Object();
	private boolean mIsDrawing = false;//是否正在绘制。
	/**
	 * Set in onStartNextScenario and cleared after the first draw of each scenario.
	 */
	private boolean mIsFirstDrawForThisScenario = true;//是否为了场景的第一次绘制。
	/**
	 * Absolute System nanoTime at which the next scheduled draw is due. A value of 0 means draw as
	 * soon as possible.
	 */
	private long mNextDrawStartTime = 0;//下个绘制开始的时间
	/**
	 * Tracks whether the last shown buffer was a freeze frame. drawFrame uses it to resume the
	 * compass when a freeze ends, and forceToGoNextScenario reacts to a shake only during a
	 * freeze.
	 */
	private boolean mLastDrawIsFreeze = false;
	private FullThreadHandler mDrawOnViewHandler;
	/**
	 * Callbacks from the buffer manager into this class: size changes, native readiness, draw type
	 * switches and the rendering of each buffer.
	 */
	private DrawBufferUtil.OnBufferListener mOnBufferListener = new DrawBufferUtil.OnBufferListener() {

		@Override
		public void setSize(int sizeX, int sizeY) {
			if (Constants.DEBUG) {
				Log.i(TAG, "mOnBufferListener.SSSetSize:"+sizeX+"/"+sizeY);
			}
			mCurrentSizeX = sizeX;
			mCurrentSizeY = sizeY;
			// The native side works at the downscaled size. For example, a surface of 1080 × 1920
			// with a ratio of 2 becomes 540 × 960.
			mNativeHelper.setViewSize((int)(mCurrentSizeX/Constants.sVipRatio), (int)(mCurrentSizeY/Constants.sVipRatio));
		}
		
		@Override
		public void onFreezeDrawFinished(){
			if (null != mCompassUtils) {
				mCompassUtils.resume(false);
			}
		}

		@Override
		public long getNanosecondPerFrame() {
			// Converts the target seconds per frame to nanoseconds. For example, 0.05 s becomes
			// 50,000,000 ns.
			return (long) (mPreferenceTracker.mTargetDrawingTime * 1000l * 1000 * 1000) ;
		}

		@Override
		public void finishRelease() {
			mNativeHelper.release();
		}

		@Override
		public boolean isImageReady() {
			// A non-zero native answer means the images for the next scenario are loaded.
			return mNativeHelper.getAndSetValueInt(Constants.ACTION_READY_TO_NEXT_SCENARIO, 0)!=0;
		}

		@Override
		public void doSetDrawType(int drawType, boolean freezeBuffer) {
			mPreferenceTracker.setDrawType(drawType, freezeBuffer);
		}

		@Override
		public void invokePostDrawOnView() {
			postDrawOnView(false);
		}

		@Override
		public long draw(Canvas canvas, long timePassed) {
			if (!mHasInited) {
				Log.e(TAG, "DrawCore isn't inited, can't do drawFrame!");
				return -1;
			}
			
			float rawTimeToNextFrame = 0;
			long result;
			/**
			 * 绘制该帧的结果
			 */
			byte drawResult = 0;
			{
				if (null != canvas) {
					long startTime = Constants.systemNanoTime();
					canvas.drawColor(0xFFA0B0D0);
					//准备绘制
					drawResult = mNativeHelper.prepareDraw(-1, timePassed);
					
					//分别绘制两层图片
					float drawn0[] = drawFrame(0, canvas, timePassed,false);
					float drawn1[] = drawFrame(1, canvas, timePassed,false);
					// The layer due soonest sets the delay, so neither layer misses its next
					// update.
					if (drawn0[0] < drawn1[0]) {
						rawTimeToNextFrame = drawn0[0];
					} else {
						rawTimeToNextFrame = drawn1[0];
					}
					if (Constants.DEBUG) {
						Log.w(TAG, "RawTimeToNextFrame="+rawTimeToNextFrame+" 0="+drawn0[0]+",1="+drawn1[0]);
					}
					
					// 两层图片的处理时间之和
					float processImageTime = drawn0[1] + drawn1[1];
					
					float costTime = (float)((Constants.systemNanoTime() - startTime)*1.0/(1000f * 1000 * 1000));
					
					if (rawTimeToNextFrame >= INVALID_DELAY_TIME) {
						rawTimeToNextFrame = 0;
					}
					
					
					// A zero delay means the next frame is wanted at once, so the resample level
					// is adapted to the measured load. For example, 0.1 s of processing against a
					// 0.05 s target gives sqrt(2) ≈ 1.41. With the buffer only half charged (0.5),
					// that is multiplied by 1.5, giving about 2.12.
					if (rawTimeToNextFrame <= 0.0f) {
						// 需要立即进行下次绘制，调整下采样
						float ratio = (float) Math.sqrt(processImageTime/mPreferenceTracker.mTargetDrawingTime);
						float bufferChargeRate = mDrawBufferUtil.getCurrentBufferChargeRate(true);
						if (bufferChargeRate < 1) {
							// 如果buffer中还不够一帧，适当降低处理效果以回补图像
							ratio *= 2 - bufferChargeRate;
						}
						mNativeHelper.adjustResample(ratio,Constants.sVipRatio);
						
						if (Constants.DEBUG) {
							Log.i(TAG_PT, String.format("processImageTime : %.3f, TargetDrawingTime : %.3f, ratio : %.3f",processImageTime,mPreferenceTracker.mTargetDrawingTime,ratio));
						}
					}
					if (Constants.DEBUG && mPreferenceTracker.mShowDebug) {
						Log.i(TAG, String.format("timeToNextFrame0 = %.3f, timeToNextFrame1 = %.3f, timeToNextFrame = %.3f", drawn0[0],drawn1[0],rawTimeToNextFrame));
						canvas.drawText(
								String.format(Locale.US, "Total cost time:%.3f, FPS:%.3f",costTime, 1/costTime),
								titleOffset + 1,
								titleOffset-mTextBounds.top
										+ mTextBounds.height()*2 + 1, mTextPaint);
					}
					
				}				
			}

			
			// Waiting for an image becomes normal when the native side has nothing left to load,
			// so the draw loop is not stalled by a load that will never come.
			if (drawResult == PREPARE_DRAW_STATUS_WAITING_SINGLE_IMAGE && mNativeHelper.isNeedToLoadImage() <= 0) {
				if (Constants.DEBUG) {
					Log.i(TAG, "Switch draw result from PREPARE_DRAW_STATUS_NORMAL to PREPARE_DRAW_STATUS_NORMAL because isNeedToLoadImage <= 0");
				}
				drawResult = PREPARE_DRAW_STATUS_NORMAL;
			}
			
			if (Constants.DEBUG) {
				Log.i(TAG, "Draw result = "+drawResult);
			}
			
			if (drawResult == PREPARE_DRAW_STATUS_WAITING_SINGLE_IMAGE) {
				//需要加载新的图片，向另一个线程发送加载图片的消息。
				mImageLoadingHandler.sendLoadImageMessage();
			}
			// A second native flag asks for a load even when the status is normal, for example an
			// image requested during a freeze.
			if (mNativeHelper.getAndSetValueInt(Constants.ACTION_NEED_TO_POST_LOAD_IMAGE, 0) != 0) {
				if (Constants.DEBUG) {
					Log.w(TAG, "Call post load image because need to load during freeze");
				}
				mImageLoadingHandler.sendLoadImageMessage();
			}
			
			// Only a normal status yields a delay. Any other status returns -1, which ends
			// scheduling from this buffer.
			if (drawResult == PREPARE_DRAW_STATUS_NORMAL) {
				result =  (long) (rawTimeToNextFrame * 1000l * 1000 * 1000) ;
			} else {
				result = -1;
			}
			return result;
		}
	};
	/**
	 * Created in a field initializer, so it exists before the constructor body runs and before
	 * PreferenceTracker's constructor uses it.
	 */
	private DrawBufferUtil mDrawBufferUtil = new DrawBufferUtil(mOnBufferListener);

	/**
	 * 同步锁，判断是否正在进行绘制
	 */
	private boolean isDrawing() {
		synchronized (mDrawLock) {
			return mIsDrawing;
		}
	}

	/**
	 * 设置正在绘制标志。
	 */
	private void setIsDrawing(boolean isDrawing) {
		synchronized (mDrawLock) {
			mIsDrawing = isDrawing;
		}
	}

	private CanvasGetter mCanvasGetter = null;
	CompassUtils mCompassUtils;
	private float mAzimuth;
	private float mPitch;

	private long mLastDrawEndTime = 0;
	private ShakeDetector mShakeDetector;

	/**
	 * The order of steps matters. The drawing thread and native helper come first, and the compass
	 * and shake detector are created before the preference tracker, whose constructor uses them.
	 * The VIP state is then applied, and the image thread is started before setImageFolder sends
	 * it messages.
	 */
	public DrawCore(Context ctx, int order,CanvasGetter canvasGetter,boolean fromSettings) {
		mContext  = ctx;
		startDrawingThread();
		
		mAnalysisUtils = new AnalysisUtils(ctx, order);
		ImageUtils.getFormat(ctx);
		mNativeHelper = new NativeHelper(ctx,this);
		mOrder = order;
		mCanvasGetter = canvasGetter;
		mOneDP = ctx.getResources().getDimension(R.dimen.onedp);
		
		init(mContext);
		
		// The compass callback keeps the latest angles for the debug text. It forwards them scaled
		// by mParallax only once the tracker exists and parallax is on, with azimuth negated.
		mCompassUtils = new CompassUtils(ctx, (azimuth, pitch) -> {
			mAzimuth = azimuth;
			mPitch = pitch;
			if (null != mPreferenceTracker && mPreferenceTracker.mParallax > 0) {
				mNativeHelper.updateCompass(pitch * mPreferenceTracker.mParallax, -azimuth * mPreferenceTracker.mParallax);
			}
		});
		
		mShakeDetector = ShakeDetector.create(ctx, () -> forceToGoNextScenario());
		
		mPreferenceTracker = new PreferenceTracker(this);
		// Full resolution is on when the purchase flag is set, or otherwise when the preference
		// allows it, which it does by default.
		boolean enableFullRes = mPreferenceTracker.mPurchasePreference.getInt("vip_1", 0) != 0;
		if (enableFullRes == false) {
			enableFullRes = mPreferenceTracker.getSharedPreferences().getBoolean("pref_enable_full_res", true);
		}
		setIsVIP(enableFullRes);
		
		startImageLoadingThread();
		
		setImageFolder();
		
		registerReceiver();
		
		mFromSettings = fromSettings;
	}

	/**
	 * 摇晃手机后强制进行下一个场景
	 */
	private void forceToGoNextScenario() {
		// Runs the check on the drawing thread, so it cannot race the draw loop's reads and writes
		// of mNextDrawStartTime.
		if (mDrawOnViewHandler.isAlive()) {
			
		mDrawOnViewHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A shake only counts while a freeze frame is on screen and a next draw is
				// scheduled; at other times it is ignored.
				if (mNextDrawStartTime == 0 || !mLastDrawIsFreeze) {
					return ;
				} 
				// Clearing the scheduled start and the drawing flag lets postDrawOnView post
				// immediately instead of waiting out the freeze.
				mNextDrawStartTime = 0;
				setIsDrawing(false);
				postDrawOnDrawThread();
				postDrawOnView(false);
				if (!mOnBufferListener.isImageReady()) {
					Toast.makeText(mContext, R.string.shack_need_load, Toast.LENGTH_SHORT).show();
				}
			}
		});
		}
	}
	
	/**
	 * 开始下一个场景
	 */
	void onStartNextScenario(){
		mIsFirstDrawForThisScenario = true;
		// The compass is reset only when parallax is on, because otherwise it is not feeding the
		// native side.
		if (null != mPreferenceTracker && mPreferenceTracker.mParallax > 0) {
			mCompassUtils.reset();
		}
	}
	/**
	 * 记录事件
	 */
	void logEvent(String para,int value){
		if (mAnalysisUtils != null) {
			mAnalysisUtils.logEvent(mContext.getClass().getSimpleName(), mOrder, para, value);
		}
	}
	void logSPEvent(String prefName,int prefValue){
		if (mAnalysisUtils != null) {
			mAnalysisUtils.logSPChangeEvent(mContext.getClass().getSimpleName(), mOrder, prefName,prefValue);
		}
	}
	
	private void registerReceiver(){
		mFileChangeReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (null == ctx || null == intent) {
					return ;
				}

				// Scan completion is handled only when the broadcast's order extra matches this
				// instance; then the provider is queried again from image number 0.
				if ("com.melviren.livewallpaper.scan_image_files_completed".equals(intent.getAction())) {
					if (intent.hasExtra("extra_drawcore_order") && intent.getIntExtra("extra_drawcore_order", 0) == mOrder) {
						if (Constants.DEBUG) {
							Log.d(TAG, "onReceive ACTION_SCAN_IMAGE_FILES_COMPLETE");
						}
						triggerRequeryProvider(0);						
					}
					return ;
				} else if ("com.melviren.wallpaper.purchase_completed".equals(intent.getAction())) {
					reloadPurchase();
					return ;
				}
				
			}
		};
		IntentFilter intentFilter = new IntentFilter("com.melviren.livewallpaper.scan_image_files_completed");
		intentFilter.addAction("com.melviren.wallpaper.purchase_completed");
		mContext.registerReceiver(mFileChangeReceiver,intentFilter);
	}

	public Context getContext() {
		return mContext;
	}

	private void startImageLoadingThread() {
		if (Constants.DEBUG) {
			Log.d(TAG, "startImageLoadingThread");
		}
		// The numeric argument is passed through to ImageProcessHandler.newHandler as given.
		mImageLoadingHandler = ImageProcessHandler.newHandler(this,"ImageLoadingThread",5);
	}

	/**
	 * Unregisters the receiver and preference listener and releases every worker. The draw
	 * callbacks are removed before the drawing handler is released, so no queued frame runs after
	 * release.
	 */
	public void onDestroy() {
		if (Constants.DEBUG) {
			Log.d(TAG, "onDestroy");
		}
		mContext.unregisterReceiver(mFileChangeReceiver);
		mDrawOnViewHandler.removeCallbacks(mDrawPattern);
		mDrawOnViewHandler.release();
		mImageLoadingHandler.release();
		mShakeDetector.destroy();
		mDrawBufferUtil.triggerRelease();
		mCompassUtils.resume(false);
		mPreferenceTracker.mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceTracker);
	}
	
	/**
	 * Stores the current image number so setImageFolder can resume from it the next time this
	 * order starts with existing photos.
	 */
	void saveCurrentImageNumber(int number){
		if (mPreferenceTracker!=null && mPreferenceTracker.mPreferences != null) {
			mPreferenceTracker.mPreferences.putInt("pref_current_image_number", number);
		}
	}
	
	private int loadCurrentImageNumber(){
		if (mPreferenceTracker!=null && mPreferenceTracker.mPreferences != null) {
			return mPreferenceTracker.mPreferences.getInt("pref_current_image_number", 0);
		} else {
			return 0;
		}
	}
	
	/**
	 * Asks the loading thread to query the photo provider again, starting at the given image
	 * number. The request is dropped if the loading handler has not been created.
	 */
	void triggerRequeryProvider(int imageNumber){
		if (null != mImageLoadingHandler) {
			Message msg = new Message();
			msg.what = ImageProcessHandler.MSG_RESCAN_IMAGE_FROM_PROVIDER;
			msg.arg1 = imageNumber;
			mImageLoadingHandler.sendMessage(msg);
		}
	}

	/**
	 * 更改ImageFolder设置
	 */
	public void setImageFolder() {
		// 触发设置更改
		boolean needSet = PhotoProvider.getCount(mContext, PhotoProvider.CONTENT_URI_PHOTO, "_order="+mOrder, null) <= 0;
		if (needSet) {
			  Message msg = new Message();
			  msg.what = ImageProcessHandler.MSG_RESCAN_IMAGE;
			  ArrayList<File> allFilesDirs = new ArrayList<>();
			  allFilesDirs.clear();
			  
			  allFilesDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			  String path = FileUtils.getSDCardDCIMPath(mContext);
			  if (!TextUtils.isEmpty(path)) {
				  File sdcardFiles = new File(path);
				allFilesDirs.add(sdcardFiles);
			}
			  msg.obj = new ArrayList<>(allFilesDirs);
			  mImageLoadingHandler.sendMessage(msg);
		} else {
			int currentImageNumber = loadCurrentImageNumber();
			triggerRequeryProvider(currentImageNumber);
		}
		FileIntentservice.triggerRescan(mContext,mOrder);
	}

	private static final float LOG_INTERVAL = 60f;
	private static final int PREPARE_DRAW_STATUS_NORMAL = 1; //准备绘制状态，可以绘制下一个场景

	private static final int PREPARE_DRAW_STATUS_WAITING_SINGLE_IMAGE = 2;
	private float mDrawTypePassedTime = 0;
	private boolean mVisible = false; // 是否可见
	
	private int titleOffset = 30;
	private Paint mTextPaint = new Paint();
 	private Paint mWaterMarkPaint = new Paint();
 	private Rect mTextBounds = new Rect();
 	private Rect mWaterMarkTextBounds = new Rect();
 	private boolean mFromSettings;
 	
 	private ArrayList<Float> mFPSRecord = new ArrayList<>(FPS_RECORD_SIZE);
 	private static final int FPS_RECORD_SIZE = 100;
	/**
	 * Sets up the text paints and the double-tap detector. Measuring "Ajg" gives a line height
	 * that covers both ascenders and descenders. Debug text row n is drawn at titleOffset - top +
	 * height × n + 1: rows 0 and 1 are the layers, 2 the total cost, 3 the FPS, 4 the images, 5
	 * the buffers and 6 the compass.
	 */
	public void init(Context context) {
		int textSize = (int) mContext.getResources().getDimension(R.dimen.title_textsize);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setARGB(255, 188, 188, 188);
		mTextPaint.setShadowLayer(4, 0.0f, 0.0f, Color
				.argb(255, 0, 0, 0));
		mTextPaint.getTextBounds("Ajg", 0, 3, mTextBounds);
		
		mWaterMarkPaint.setTextSize(mContext.getResources().getDimension(R.dimen.watermark_textsize));
		mWaterMarkPaint.setARGB(150, 255, 255, 255);
		mWaterMarkPaint.setShadowLayer(10, 0.0f, 0.0f, Color
				.argb(150, 0, 0, 0));
		mWaterMarkPaint.getTextBounds("Ajg", 0, 3, mWaterMarkTextBounds);
		
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mPreferenceTracker.mDoubleClickToPhotoDetail) {
					// Touch coordinates are in surface pixels, while the native side works at the
					// downscaled size.
					int newX = (int) (e.getX()/Constants.sVipRatio);//需要根据下采样重新运算
					int newY = (int) (e.getY()/Constants.sVipRatio);
					return onClickImage(newX, newY);
				}
				return false;
			}
			
		});
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
	 * Activity. The order extra tells the activity which preference set to edit.
	 */
	public static void goToFileSourceSelection(Context context,int order) {

        Intent intent = new Intent();

        intent.setClassName(context, FileSourceMainActivity.class.getName());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("key_pref_order",order);
        context.startActivity(intent);
    }
	
	/**
	 * Asks the native side which image lies under the given downscaled point. The marker "Error!"
	 * opens the source selection, and a path to an existing file opens it in a viewer. It returns
	 * true only when one of those actions starts; any exception, an empty answer or a missing file
	 * gives false.
	 */
	private boolean onClickImage(int x,int y){
		try {
			byte pathBytes[] = mNativeHelper.getImagePath(x, y);
			if (pathBytes != null && pathBytes.length > 0) {
				// The bytes are decoded with the platform's default charset.
				String pathString = new String(pathBytes);
				if (!TextUtils.isEmpty(pathString)) {
					if ("Error!".equals(pathString)) {
						goToFileSourceSelection(mContext, mOrder);
						return true;
					} else {
						File imgFile = new File(pathString);
						if (imgFile.exists()) {
							ImageUtils.viewImage(mContext, pathString,Intent.FLAG_ACTIVITY_NEW_TASK);
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return false;
	}
	
	/**
	 * 初始化参数。
	 */
	public void initFrameParams(int newSizeX, int newSizeY) {
		initFrameParams(newSizeX, newSizeY,false);
	}
	
	/**
	 * 初始化参数。
	 */
	public void initFrameParams(int newSizeX, int newSizeY,boolean forceSetSize) {
		// A non-negative size is applied and then all preferences are replayed with a null key,
		// which reloads the draw type. A negative size falls back to the display metrics, or to
		// 540 × 960 if the window service is unavailable, and skips the replay.
		if (newSizeX >= 0 && newSizeY >= 0) {
			setSize(newSizeX, newSizeY,forceSetSize);
			mPreferenceTracker.onSharedPreferenceChanged(mPreferenceTracker.getSharedPreferences(), null,
					null);
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			if (null != wm) {
				wm.getDefaultDisplay().getMetrics(dm);
				setSize(dm.widthPixels, dm.heightPixels,forceSetSize);
				
			} else {
				//这是胡乱给的参数。 假设将来不发生。
				setSize(540, 960,forceSetSize);
			}
		}
		// Only from here on will the buffer draw callback render frames.
		mHasInited = true;
		postDrawOnDrawThread(); //初始化后进行一次绘制。
	}

	private void setSize(int sizeX,int sizeY,boolean forceSetSize) {
		mDrawBufferUtil.triggerSetSize(sizeX, sizeY,forceSetSize);
	}
	
	
	private AnalysisUtils mAnalysisUtils;
	
	

	/**
	 * the thread used to process drawing at the standard timing
	 */
	private void startDrawingThread() {
		
		mDrawOnViewHandler = FullThreadHandler.newHandler("DrawOnSurfaceViewThread",10);
	}
	
	
	/**
	 * 将绘制任务放入独立线程
	 */
	private void postDrawOnDrawThread() {
		// Only asks the buffer manager to fill buffers. Showing them is left to postDrawOnView and
		// DrawRunnable.
		mDrawBufferUtil.triggerDraw();
	}

	/**
	 * @note 放入Drawing线程
	 * @param withFallback 是否先用上一个缓冲绘制一次
	 */
	private void postDrawOnView(boolean withFallback) {
		// 不可见，或者不需要新的绘制，则直接返回。
		if (isDrawing() || !mVisible || !mDrawOnViewHandler.isAlive()) {
			return;
		}
		// Any pending copy is removed first, so one pass through here leaves at most one queued
		// draw.
		mDrawOnViewHandler.removeCallbacks(mDrawPattern);
		// The draw is posted now only if its scheduled time has passed and a filled buffer exists.
		// Otherwise it waits until mNextDrawStartTime, clamped to no wait.
		if(mNextDrawStartTime < Constants.systemNanoTime() && mDrawBufferUtil.getCurrentBufferChargeRate(false) > 0){
			mDrawOnViewHandler.post(mDrawPattern);
		} else {
			if (withFallback) {
				// new Handler() binds to the calling thread's Looper, so the fallback path needs a
				// thread that has one. It then redraws the last buffer once on the drawing thread,
				// so the surface is not blank while the next frame waits.
				new Handler().post(()->
					mDrawOnViewHandler.post(() -> 
						drawFrame(true)
				));
			}
			long post = (mNextDrawStartTime - Constants.systemNanoTime())/1000000;
			if (post < 0) {
				post = 0;
			}
			if (Constants.DEBUG) {
				Log.w(TAG, ", delay:"+post);
			}
			//mNextDrawStartTime是要开始绘制的时间
			mDrawOnViewHandler.postDelayed(mDrawPattern, post);
		}
		
	}

	/**
	 * @param visible 壁纸是否可见
	 * @note 放入Main线程
	 */
	public void onVisibilityChanged(boolean visible) {
		// Repeated calls with the same value do nothing.
		if (mVisible != visible) {
			mVisible = visible;
			if (Constants.DEBUG) {
				Log.i(TAG, "onVisibilityChanged " + visible);
			}
			if (mVisible) {
				//从不可见到可见 ，触发绘制
				postDrawOnDrawThread();
				postDrawOnView(true);
			} else {
				// 从可见到不可见 ，取消所有绘制，起效可能有延迟
				mDrawOnViewHandler.removeCallbacks(mDrawPattern);
				setIsDrawing(false);
			}
			
			// The compass is touched only when parallax is on. With parallax off it was already
			// paused by updateParallax.
			if (null != mCompassUtils && mPreferenceTracker.mParallax > 0) {
				mCompassUtils.resume(mVisible && mPreferenceTracker.mCurrentDrawType.is3D() && mPreferenceTracker.mParallax > 0);
			}
			
			updateShakeDetectorStatus();
		}
	}
	
	/**
	 * The shake detector listens only while the wallpaper is visible and shake-to-next has a
	 * positive level.
	 */
	private void updateShakeDetectorStatus(){
		mShakeDetector.setEnable(mVisible && null != mPreferenceTracker && mPreferenceTracker.mShakeToNext > 0);
	}
	
	/**
	 * Adds drawing time and logs the current draw type once for every 60 s collected. For example,
	 * 130 s yields two logs and keeps 10 s.
	 */
	void recordDrawTypeTimePassed(float timeUse){
		mDrawTypePassedTime += timeUse;
		if (mDrawTypePassedTime > mDrawTypePassedTime * 10) {
			mDrawTypePassedTime -= (int)(mDrawTypePassedTime/10) * 10;
		}
		while (mDrawTypePassedTime > LOG_INTERVAL) {
			mAnalysisUtils.logDrawTypeCount(getContext().getClass().getSimpleName(), mOrder,mContext.getString(mPreferenceTracker.mCurrentDrawType.getNameResId()));
			mDrawTypePassedTime -= LOG_INTERVAL;
		}
	}
	
	/**
	 * Fills values[0] with the mean of the recorded FPS and values[1] with the signed difference
	 * (mean - fps) that is largest in size, keeping the first one found on ties. For example, {14,
	 * 15, 16, 15} gives a mean of 15 and 1. With no records, values is left untouched.
	 */
	private void getFPSStabilityValues(float values[]){
		if (mFPSRecord.size() > 0) {
			values[1] = 0;
			values[0] = 0;
			for (Float fps : mFPSRecord) {
				values[0] += fps;
			}
			values[0] /= mFPSRecord.size();

			for (Float fps : mFPSRecord) {
				if(Math.abs(values[0]-fps) > Math.abs(values[1])){
					values[1] = values[0]-fps;
				}
			}
		}
		
	}
	
	/**
	 * @brief 绘制下一个场景
	 * @note Drawing 线程
	 * @param forceOldResult 是否直接使用上一个缓冲
	 * @return 距下一帧的时间（纳秒），无法绘制时为-1
	 */
	private long drawFrame(boolean forceOldResult) {
		// Shows the next filled buffer, or the last one when none is ready or forceOldResult is
		// set. The return value is that buffer's delay, so a repeated old buffer still gives
		// DrawRunnable a schedule.
		DrawBufferUtil.SingleDrawBuffer nextDraw = null;
		if (!forceOldResult) {
			nextDraw = mDrawBufferUtil.getNextDraw();
		}
		if (nextDraw == null) {
			nextDraw = mDrawBufferUtil.getLastSingleDrawBuffer();
		}
		
		if (null == nextDraw || nextDraw.isReleased()) {
			if (Constants.DEBUG) {
				Log.e(TAG, "Can't draw because mDrawBufferUtil.getNextDraw() return null!");
			}
			return -1;
		}
		if (Constants.DEBUG) {
			Log.i(TAG, "Start DrawFrame"); 
		}
		long result = nextDraw.mTimeToNextFrame;
		// Leaving a freeze frame resumes the compass under the same conditions as
		// onVisibilityChanged, while onFreezeDrawFinished pauses it again.
		if (mLastDrawIsFreeze && !nextDraw.mIsFreeze) {
			mCompassUtils.resume(mVisible && null != mPreferenceTracker && mPreferenceTracker.mParallax > 0 && mPreferenceTracker.mCurrentDrawType.is3D());
		}
		mLastDrawIsFreeze = nextDraw.mIsFreeze;
		Canvas canvas = null;
		try {
			if (mCanvasGetter != null) {
				canvas = mCanvasGetter.getCanvas();
			}
			Bitmap bitmap = nextDraw.getBitmap();
			if (bitmap != null && null != canvas) {
				canvas.drawBitmap(bitmap, 0, 0, null);
				if (null != mWaterMark && mWaterMark.size() > 0) {
					float textSize = mWaterMarkPaint.getTextSize();
					int index = 0;
					// Watermark line i is drawn at y = 3 × textSize - top + height × i + 1,
					// indented by one text size.
					for (String string : mWaterMark) {
						canvas.drawText(string, textSize,
								textSize*3f-mWaterMarkTextBounds.top
										+ mWaterMarkTextBounds.height() * (index++) + 1, mWaterMarkPaint);
					}
				}
				
				if (Constants.DEBUG) {
					if(mPreferenceTracker.mShowDebug 
							&& mLastDrawEndTime > 0){
						float costTime = (float)((Constants.systemNanoTime() - mLastDrawEndTime)*1.0/(1000f * 1000 * 1000));
						float fps = 1/costTime;
						// Only readings within a factor of 1.5 of the target are kept. For
						// example, at 15 fps the range is 10 to 22.5, so a stall after a pause
						// does not distort the average.
						if (fps < (1/mPreferenceTracker.mTargetDrawingTime) *1.5
								&& fps > (1/mPreferenceTracker.mTargetDrawingTime) /1.5
								) {
							mFPSRecord.add(Float.valueOf(fps));
							// Holds a sliding window of the latest FPS_RECORD_SIZE readings.
							if (mFPSRecord.size() > FPS_RECORD_SIZE) {
								mFPSRecord.remove(0);
							}
						}
						float values[] = new float[2];
						getFPSStabilityValues(values);
						canvas.drawText(
								String.format(Locale.US, "Real FPS:%.3f, AVG:%.3f, Max diff:%.3f",fps,values[0],values[1]),
								titleOffset + 1,
								titleOffset-mTextBounds.top
										+ mTextBounds.height()*3 + 1, mTextPaint);
						int count = mNativeHelper.getAndSetValueInt(Constants.ACTION_GET_CURRENT_IMAGE_NUMBER, 0);
						float mem = mNativeHelper.getAndSetValueInt(Constants.ACTION_GET_CURRENT_IMAGE_SIZE, 0)/1024f;
						canvas.drawText(
								String.format(Locale.US, "Image number:%d, Mem:%.3f",count,mem),
								titleOffset + 1,
								titleOffset-mTextBounds.top
										+ mTextBounds.height()*4 + 1, mTextPaint);
						
						int ret[] = new int[3];
						mDrawBufferUtil.getBufferNumber(ret);
						float bufferChargeRate = mDrawBufferUtil.getCurrentBufferChargeRate(false);
						canvas.drawText(
								String.format(Locale.US, "BufferChargeRate:%.3f, %d/%d, %d",bufferChargeRate,ret[0],ret[1],ret[2]),
								titleOffset + 1,
								titleOffset-mTextBounds.top
										+ mTextBounds.height()*5 + 1, mTextPaint);
						if (null != mCompassUtils) {
							canvas.drawText(
									String.format(Locale.US, "Compass:%.3f, %.3f",mAzimuth*Constants.RADIANS_TO_DEGREE,mPitch*Constants.RADIANS_TO_DEGREE),
									titleOffset + 1,
									titleOffset-mTextBounds.top
											+ mTextBounds.height()*6 + 1, mTextPaint);
						}
					}
					mLastDrawEndTime = Constants.systemNanoTime();
				}
			}
			//完成后释放
			//为了避免同步问题，要在unlockCanvasAndPost()前完成
			mDrawBufferUtil.returnEmptyBuffer(nextDraw);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != canvas && mCanvasGetter != null) {
					mCanvasGetter.unlockCanvasAndPost(canvas);					
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * 图片加载结束
	 */
	void onImageLoadFinished(boolean failed){
		if(Constants.DEBUG) {
			Log.w(TAG, "onImageLoadFinished called");
		}
		
		if (!failed) {
			//因为可能图片加载更新了,调度一次绘制
			postDrawOnDrawThread();
		}
	}
	
	/**
	 * Draws one native layer and returns {seconds until this layer's next frame, seconds spent in
	 * processing}. The processing time includes the native draw but not the canvas blit. When no
	 * valid bitmap comes back, layer 0 reports the sentinel and layer 1 reports 0, so the minimum
	 * taken in the draw callback becomes an immediate redraw.
	 */
	private float[] drawFrame(int index, Canvas canvas, long timePassed,boolean doAlways){
		long startTime1st = Constants.systemNanoTime();
		// With doAlways the default delay is 0 rather than the sentinel. Either default is
		// replaced before the method returns.
		float times[] = {doAlways?0:INVALID_DELAY_TIME,0}; 
		float timeToNextFrame = times[0]; // 距下一幅画面绘制的时间
		float timeCost = 0; // 处理耗时
		
		String debugString = "";
		long startTime = Constants.systemNanoTime();
		Entity.BitmapPack bitmapPack = mNativeHelper.draw(index, timePassed,doAlways);
		float timeDif = (Constants.systemNanoTime() - startTime)*1.0f/(1000l * 1000 * 1000);
		timeCost += timeDif;
		if (Constants.DEBUG) {
			//时间1，mNativeHelper.draw的耗时。
			debugString = debugString + String.format(Locale.US, "1st:%.3f, ", timeDif);
		}
		startTime = Constants.systemNanoTime();

		if (null != bitmapPack && bitmapPack.mSizeX > 0 && bitmapPack.mSizeY > 0 ) {
			if (bitmapPack.mIsNeedToDraw || doAlways) {

				timeDif = (Constants.systemNanoTime() - startTime)*1.0f/(1000l * 1000 * 1000);
				timeCost += timeDif;
				if (Constants.DEBUG) {
					debugString = debugString + String.format(Locale.US, "2nd:%.3f, ", timeDif);
				}

					startTime = Constants.systemNanoTime();
					if (null != bitmapPack.mBaseBitmap) {
						// The alpha is scaled from 0..1 to 0..255. For example, 0.5 becomes 127.
						mPaint.setAlpha((int) (bitmapPack.mAlpha * 0xff));

						canvas.drawBitmap(bitmapPack.mBaseBitmap, bitmapPack.mMatrix, mPaint);
						if (Constants.DEBUG) {
							timeDif = (Constants.systemNanoTime() - startTime)*1.0f/(1000l * 1000 * 1000);
							debugString = debugString + String.format(Locale.US, "3rd:%.3f", timeDif);
							timeDif = (Constants.systemNanoTime() - startTime1st)*1.0f/(1000l * 1000 * 1000);
							
							debugString = String.format(Locale.US, "%s, Alpha %.3f, Resample %.3f, Cost time:%.3f", debugString,
									bitmapPack.mAlpha,
									bitmapPack.mResampleLevel,timeDif);
							if (mPreferenceTracker.mShowDebug) {
								canvas.drawText(debugString, titleOffset + 1,
										titleOffset-mTextBounds.top
												+ mTextBounds.height() * index + 1, mTextPaint);
							}
							String tag = "";
							if (index == 0) {
								tag = TAG_P1;
							} else {
								tag = TAG_P2;
							}
							Log.i(tag, debugString);
						}
					}
				}
				// A valid bitmap always supplies its own delay, even when it did not need drawing
				// this time.
				timeToNextFrame = bitmapPack.mTimeToNextFrame;
			}else{
				timeToNextFrame = index == 0 ? INVALID_DELAY_TIME : 0;
				
			}

		times[0] = timeToNextFrame;
		times[1] = timeCost;
		return times;
	}
	private boolean mIsVIP = false;
	
	/**
	 * Constants.setIsVIP is called even when the value is unchanged. When it returns true, frame
	 * parameters are reset at the current size with a forced resize, and the font and border,
	 * which depend on Constants.sVipRatio, are recomputed.
	 */
	private void setIsVIP(boolean isVIP) {
		if (isVIP != mIsVIP) {
			mIsVIP = isVIP;
		}
		if (Constants.setIsVIP(mIsVIP)) {
			initFrameParams(mCurrentSizeX,mCurrentSizeY,true);
			
			mPreferenceTracker.updateExtraInfoFont();
			mPreferenceTracker.getBorderSizeFromPreference();
		}
	}
	
	/**
	 * Rebuilds the watermark list from scratch: it checks VIP state, adds the current type's lines
	 * plus a blank spacer, then puts the title and a blank line first and wraps everything to the
	 * surface width.
	 */
	private void reloadPurchase(){
		mWaterMark.clear();
		boolean enableFullRes = mPreferenceTracker.mPurchasePreference.getInt("vip_1", 0) != 0;
		if (enableFullRes == false) {
			enableFullRes = mPreferenceTracker.getSharedPreferences().getBoolean("pref_enable_full_res", true);
		}
		setIsVIP(enableFullRes);
		
		// A non-zero "SampleDev" purchase value turns on debug mode. Nothing here turns it off
		// again.
		if (!Constants.DEBUG) {
			int develop = mPreferenceTracker.mPurchasePreference.getInt("SampleDev", 0);
			if (develop != 0) {
				Constants.setDebug(true);
			}
		}
		
		ArrayList<String> wms = getWaterMarkFormDrawType(mPreferenceTracker.mCurrentDrawType, 1);
		if (null != wms && wms.size() > 0) {
			mWaterMark.addAll(wms);
			mWaterMark.add(" ");
		}
		if (mWaterMark.size() > 0) {
			mWaterMark.add(0, " ");
			mWaterMark.add(0, mContext.getString(R.string.watermark_title));
			//检查水印是否如屏幕宽度大小，如果超过，则换行。
			mWaterMark = makeWaterMarkLinesByWidth(mCurrentSizeX, mWaterMark);
		}
	}
	/**
	 * Word-wraps each entry greedily to the width. A line is accepted while its text width plus 2
	 * × textSize does not exceed the width; for example, at a width of 500 and a text size of 20,
	 * the text may be up to 460 pixels. Single blank entries and one-word entries pass through
	 * unchanged. A word too wide for the width still gets its own line, because the split needs a
	 * non-empty line.
	 */
	private ArrayList<String> makeWaterMarkLinesByWidth(int width, ArrayList<String> watermark){
		ArrayList<String> ret = new ArrayList<>();
		if (null != watermark && watermark.size() > 0) {
			for (String containWords : watermark) {
				if (" ".equals(containWords)) {
					ret.add(containWords);
					continue;
				}
				String wds[] = containWords.split(" ");
				if (wds.length > 1) {
					float textSize = mWaterMarkPaint.getTextSize();
					Rect rect = new Rect();
					String line = "";
					for (String word : wds) {
						if (!TextUtils.isEmpty(word)) {
							String fullLine = line + word + " ";
							mWaterMarkPaint.getTextBounds(fullLine, 0, fullLine.length(), rect);
							float lineWidth = rect.width()+ 2 * textSize;
							if (lineWidth > width && !TextUtils.isEmpty(line)) {
								ret.add(line);
								line = word+" ";
							} else {
								line = fullLine;
							}
						}
						
					}
					ret.add(line);
				} else {
					ret.add(containWords);
				}
			}
		}
		return ret;
	}
	
	private ArrayList<String> mWaterMark = new ArrayList<>();
	private ArrayList<String> getWaterMarkFormDrawType(DrawTypeDefaultPara.DrawType drawType
			,int version){
		ArrayList<String> ret = null;
		if (!Constants.DEBUG && null != drawType)
		switch(drawType){
		}
		return ret;
	}
	private void goToStorePage(){
		Intent intent = new Intent();
		intent.setClass(mContext, PurchaseActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Re-issues the current draw type through the buffer manager with true as the second argument,
	 * whereas the draw-type preference path passes false.
	 */
	public void forceRestartDraw() {
		mDrawBufferUtil.interruptDrawAndSetDrawType(mPreferenceTracker.mCurrentDrawType.getValue(), true);
	}
	
	/**
	 * @note 用于处理用户手势动作
	 */
	public GestureDetector mGestureDetector;
}
