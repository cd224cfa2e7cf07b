/*
 * Sets up the process and holds state shared across the app. onCreate records the singleton,
 * captures the screen size in pixels and sets the image and HTTP cache directory names. It then
 * installs the crash handler, picks the language, configures the image loader with an unlimited
 * disk cache, and starts push and the IM manager. The four Preferences stores are static and
 * created on first request; later requests reopen the same object with the caller's context.
 */
package com.talravio.school.base;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.mob.MobApplication;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.config.LocaleConfig;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.core.image.ImageCacheConfig;
import com.talravio.school.core.util.NetworkUtils;
import com.talravio.school.core.util.Preferences;
import com.talravio.school.core.util.StorageUtil;
import com.talravio.school.utils.LocaleUtils;

import java.util.HashMap;

/**
 *描述    :	程序Application，程序入口，只会初始化一次
 */

public class BaseApplication extends MobApplication {
	/**
	 * Set only by initScreenSize during onCreate.
	 */
	public static int screenWidth, screenHeight;// 屏幕的像素
	private static BaseApplication instance;
	private static Preferences sysInfo;// 程序配置信息
	private static Preferences userInfo;// 用户信息
	private static Preferences platformInfo;// 平台信息
	private static Preferences splashInfo;// 启动页面信息
	private boolean ready;
	public  static volatile HashMap<String, Integer> valueMap = new HashMap<String, Integer>();
	public Handler handler=new Handler();
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// 支持多Dex，在任何初始化之前
		MultiDex.install(BaseApplication.this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// instance is set first, so getInstance works for code run during the rest of onCreate.
		// The image cache directory is assigned before initImageLoader, which reads it.
		instance = this;
		// 获取屏幕宽高信息
		initScreenSize();
		// 设置 image 缓存文件
		ImageCacheConfig.cacheDir = "com.talravio.school/ImageCache";
		// 设置http缓存文件
		HttpConfig.cacheDir = "com.talravio.school/HttpCache";
		// 全局异常捕获
		CrashHandler.getInstance(BaseApplication.this);
		// 应用语言
		initLanguage();
		// 图片加载配置
		initImageLoader();
		// 推送实例化
		initPush();
		// 重置VmPolicy
		initStrictMode();
		
		// 初始化消息模块
		initIm();
	}
	
	private void initIm() {
	    ImManager.getInstance().init(getApplicationContext());
		
	}
	
	private void initStrictMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// An empty builder yields a VM policy with no checks, replacing any earlier one on API
			// 24 and above.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		}
	}
	
	private void initPush() {
		JPushInterface.setDebugMode(true);  // 调试模式
		JPushInterface.init(getApplicationContext());
	}
	
	private void initImageLoader() {
		// The disk cache has no size limit and lives under the directory named by
		// ImageCacheConfig.cacheDir; debug logging is on.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(BaseApplication.this).diskCache(new UnlimitedDiskCache(StorageUtil.getDirectory(ImageCacheConfig.cacheDir))).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}
	
	private void initLanguage() {
		// Any locale not judged Chinese gets "en".
		if (LocaleUtils.isChineseLocale(getApplicationContext())) {
			LocaleConfig.language = "zh";
		} else {
			LocaleConfig.language = "en";
		}
	}
	
	public static BaseApplication getInstance() {
		return instance;
	}
	
	private void initScreenSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
	
	public Preferences getSysInfo(Context context) {
		// The first call creates the store with the given context. Later calls reuse the same
		// static object and reopen it with the new context, so all callers share one instance per
		// file name. The other three getters work the same way.
		if (sysInfo == null) sysInfo = new Preferences(context, "APP_SYS_INFO");
		else sysInfo.open(context, "APP_SYS_INFO");
		return sysInfo;
	}
	
	public Preferences getUserInfo(Context context) {
		if (userInfo == null) userInfo = new Preferences(context, "APP_USER_INFO");
		else userInfo.open(context, "APP_USER_INFO");
		return userInfo;
	}
	
	public Preferences getPlatformInfo(Context context){
		if (platformInfo == null) platformInfo = new Preferences(context, "APP_PLATEFORM_INFO");
		else platformInfo.open(context, "APP_PLATEFORM_INFO");
		return platformInfo;
	}
	
	public Preferences getSplashInfo(Context context){
		if (splashInfo == null) splashInfo = new Preferences(context, "APP_SPLASH_INFO");
		else splashInfo.open(context, "APP_SPLASH_INFO");
		return splashInfo;
	}
	
	/**
	 * 获取渠道名称
	 */
	public String getAppChannel() {
		// Uses the static instance, so it depends on onCreate having run.
		return NetworkUtils.getChannel(instance);
	}
	
	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		// 低内存的时候执行
		super.onLowMemory();
		// Requests a garbage collection after the framework's low-memory callback.
		System.gc();
	}
	
	public void setReady(boolean ready) {
		this.ready=ready;
	}
	

}
