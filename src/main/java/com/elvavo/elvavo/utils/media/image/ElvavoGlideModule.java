package com.elvavo.elvavo.utils.media.image;

import com.bumptech.glide.module.AppGlideModule;

/**
 * The application's {@link AppGlideModule} implementation.
 */
public final class ElvavoGlideModule extends AppGlideModule {}
