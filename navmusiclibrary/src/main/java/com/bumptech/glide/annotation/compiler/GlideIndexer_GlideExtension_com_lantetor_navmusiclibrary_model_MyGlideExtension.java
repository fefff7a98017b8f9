/*
 * Records MyGlideExtension's class name in an Index annotation for Glide's annotation processing
 * to find; the class itself has no logic.
 */
package com.bumptech.glide.annotation.compiler;

@Index(extensions = "com.lantetor.navmusiclibrary.model.MyGlideExtension")
public class GlideIndexer_GlideExtension_com_lantetor_navmusiclibrary_model_MyGlideExtension {

  public GlideIndexer_GlideExtension_com_lantetor_navmusiclibrary_model_MyGlideExtension() {
  }
}
