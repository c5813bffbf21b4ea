// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.process.palette;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface PaletteInfo {
  String paletteCategory();

  String palette();
}
