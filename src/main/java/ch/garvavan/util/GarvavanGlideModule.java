package ch.garvavan.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's compiler generates GlideApp from this module.
 */
@GlideModule
public final class GarvavanGlideModule extends AppGlideModule {
}
