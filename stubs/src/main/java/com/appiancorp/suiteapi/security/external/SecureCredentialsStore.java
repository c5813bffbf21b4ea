// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.security.external;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Credentials read from a properties file: a line {@code KEY.FIELD=value} is a system value of
 * external system KEY, {@code user.KEY.FIELD=value} the running user's own value.
 */
public class SecureCredentialsStore {

  private static final String USER = "user.";

  private final Properties lines = new Properties();

  public SecureCredentialsStore(File file) throws IOException {
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        lines.load(in);
      }
    }
  }

  public Map<String, String> getSystemSecuredValues(String key) {
    return values("", key);
  }

  public Map<String, String> getUserSecuredValues(String key) {
    return values(USER, key);
  }

  private Map<String, String> values(String prefix, String key) {
    Map<String, String> values = new HashMap<>();
    boolean known = false;
    for (String line : lines.stringPropertyNames()) {
      known |= line.startsWith(key + ".") || line.startsWith(USER + key + ".");
      if (line.startsWith(prefix + key + ".")) {
        values.put(line.substring(prefix.length() + key.length() + 1), lines.getProperty(line));
      }
    }
    if (!known) {
      throw new IllegalArgumentException("Unknown external system: " + key);
    }
    return values;
  }
}
