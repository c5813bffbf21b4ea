// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.process.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the errors that validate reports, for the engine to show. */
public class MessageContainer {

  private final List<String> errors = new ArrayList<>();

  public void addError(String input, String key, Object... args) {
    errors.add(input + ": " + key + (args.length == 0 ? "" : " " + Arrays.toString(args)));
  }

  public List<String> getErrors() {
    return errors;
  }
}
