// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.process.framework;

import java.util.Locale;

/** The running user's locale and the platform's primary locale. */
public class SmartServiceContext {

  private final Locale userLocale;
  private final Locale primaryLocale;

  public SmartServiceContext(Locale userLocale, Locale primaryLocale) {
    this.userLocale = userLocale;
    this.primaryLocale = primaryLocale;
  }

  public Locale getUserLocale() {
    return userLocale;
  }

  public Locale getPrimaryLocale() {
    return primaryLocale;
  }
}
