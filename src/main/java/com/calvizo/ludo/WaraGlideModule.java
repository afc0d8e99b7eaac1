package com.calvizo.ludo;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide configuration: memory cache capped at 64 MiB (or an eighth of the heap),
 * 256 MiB internal disk cache, RGB_565 by default
 * (about half the memory of ARGB_8888 for opaque assets).
 */
@GlideModule
public final class WaraGlideModule extends AppGlideModule {

    private static final String DISK_CACHE_DIR = "wara_image_cache";
    /** 256 MiB disk cache */
    private static final long DISK_CACHE_BYTES = 256L * 1024L * 1024L;

    @Override
    public boolean isManifestParsingEnabled() {
        // Only this annotated module is used; Glide skips scanning the manifest for old-style
        // modules.
        return false;
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        long maxMem = Runtime.getRuntime().maxMemory();
        // An eighth of the heap, capped at 64 MiB. A 256 MiB heap gives 32 MiB, and a 1 GiB heap
        // gives 64 MiB. The cap keeps the int cast in range.
        int memCacheBytes = (int) Math.min(64L * 1024L * 1024L, maxMem / 8L);
        builder.setMemoryCache(new LruResourceCache(memCacheBytes));
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_DIR, DISK_CACHE_BYTES));
        // PREFER_RGB_565 still lets Glide use ARGB_8888 for images with alpha.
        builder.setDefaultRequestOptions(
                new RequestOptions()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .diskCacheStrategy(DiskCacheStrategy.ALL));
    }
}
