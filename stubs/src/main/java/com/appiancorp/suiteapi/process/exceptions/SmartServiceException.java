// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.process.exceptions;

import java.util.Arrays;

/** A service's failure: its message carries the user message key and arguments. */
public class SmartServiceException extends Exception {

  private SmartServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public static class Builder {
    private final Throwable cause;
    private String key;
    private Object[] args = new Object[0];

    public Builder(Class<?> service, Throwable cause) {
      this.cause = cause;
    }

    public Builder userMessage(String key, Object... args) {
      this.key = key;
      this.args = args;
      return this;
    }

    /**
     * The key stays unlocalized here, unlike the platform.
     */
    public SmartServiceException build() {
      return new SmartServiceException(key + " " + Arrays.toString(args), cause);
    }
  }
}
