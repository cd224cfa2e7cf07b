package com.talravio.school.core.image;

/**
 * Settings of the image cache.
 */
public class ImageCacheConfig {

	/** Folder of the image disk cache, under the storage root. */
	public static String cacheDir;
}
