/*
 * Declares the app's Glide module with default settings, enabling Glide's generated API.
 */
package com.soldavio.lianya.LocalAlbum;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MAppGlideModule extends AppGlideModule {
}
