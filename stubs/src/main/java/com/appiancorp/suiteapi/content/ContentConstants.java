// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.content;

public final class ContentConstants {

  public static final Integer VERSION_CURRENT = -1;
  public static final Integer UNIQUE_NONE = 0;
  /** As a document's file system id: give the new version a file of its own. */
  public static final Integer ALLOCATE_FSID = -1;

  private ContentConstants() {
  }
}
