// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.process.framework;

public enum Required {
  ALWAYS, OPTIONAL
}
