// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.knowledge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FolderDataType {}
