// Plain stand-in for the platform's process engine: starts one smart service, as a process node.
package com.talsatra.platform;

import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.MessageContainer;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * {@code ServiceRunner <service class> [input=value ...]}: creates the service through its public
 * constructor, sets each input by its name (or its default value), validates, runs, and prints
 * each output as {@code name=value}. The system properties {@code talsatra.store} (the document
 * store's root folder) and {@code talsatra.credentials} (the credentials file) set the platform up.
 */
public final class ServiceRunner {

  private static final String SERVICES = "com.talsatra.ps.plugins.sftpsmartservices.";

  private ServiceRunner() {
  }

  public static void main(String[] args) {
    System.exit(run(args, System.out));
  }

  /** Runs one service; returns 0 when it ran, 1 when it failed, 2 when it could not start. */
  public static int run(String[] args, PrintStream out) {
    if (args.length == 0) {
      out.println("usage: ServiceRunner <service class> [input=value ...]");
      return 2;
    }
    try {
      ContentService cs = new ContentService(new File(System.getProperty("talsatra.store", "store")));
      SecureCredentialsStore scs = new SecureCredentialsStore(
          new File(System.getProperty("talsatra.credentials", "credentials.properties")));
      SmartServiceContext ctx = new SmartServiceContext(Locale.getDefault(), Locale.ENGLISH);
      Class<?> type;
      try {
        type = Class.forName(args[0]);
      } catch (ClassNotFoundException e) {
        type = Class.forName(SERVICES + args[0]);
      }
      Constructor<?> constructor = type.getConstructors()[0];
      Object[] platform = {cs, scs, ctx};
      Object[] params = new Object[constructor.getParameterCount()];
      for (int i = 0; i < params.length; i++) {
        for (Object part : platform) {
          if (constructor.getParameterTypes()[i].isInstance(part)) {
            params[i] = part;
          }
        }
      }
      TalsatraSmartService service = (TalsatraSmartService) constructor.newInstance(params);

      Map<String, String> given = new HashMap<>();
      for (String arg : Arrays.asList(args).subList(1, args.length)) {
        int eq = arg.indexOf('=');
        given.put(arg.substring(0, eq < 0 ? arg.length() : eq), eq < 0 ? "" : arg.substring(eq + 1));
      }
      boolean startable = true;
      for (Method setter : type.getMethods()) {
        Input input = setter.getAnnotation(Input.class);
        Name name = setter.getAnnotation(Name.class);
        if (input == null || name == null || setter.getParameterCount() != 1) {
          continue;
        }
        String value = given.remove(name.value());
        if (value == null && !input.defaultValue().isEmpty()) {
          value = input.defaultValue();
        }
        if (value != null) {
          setter.invoke(service, convert(value, setter, cs, out));
        } else if (input.required() == Required.ALWAYS) {
          out.println("missing input: " + name.value());
          startable = false;
        }
      }
      for (String unknown : given.keySet()) {
        out.println("unknown input: " + unknown);
        startable = false;
      }
      if (!startable) {
        return 2;
      }

      MessageContainer messages = new MessageContainer();
      service.validate(messages);
      for (String error : messages.getErrors()) {
        out.println("invalid: " + error);
      }
      if (!messages.getErrors().isEmpty()) {
        return 2;
      }

      try {
        service.run();
      } catch (SmartServiceException e) {
        out.println("failed: " + e.getMessage());
        out.println("cause: " + e.getCause());
        return 1;
      }

      for (Method getter : type.getMethods()) {
        Name name = getter.getAnnotation(Name.class);
        if (name == null || getter.getParameterCount() != 0) {
          continue;
        }
        Object value = getter.invoke(service);
        Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] {value};
        out.println(name.value() + "=" + (value instanceof Object[] ? Arrays.toString(values) : value));
        if (value != null && getter.isAnnotationPresent(DocumentDataType.class)) {
          for (Object id : values) {
            out.println(name.value() + ".file=" + cs.getInternalFilename((Long) id));
          }
        }
      }
      return 0;
    } catch (Exception e) {
      out.println("error: " + (e.getCause() == null ? e : e.getCause()));
      return 1;
    }
  }

  private static Object convert(String value, Method setter, ContentService cs, PrintStream out)
      throws IOException {
    Class<?> type = setter.getParameterTypes()[0];
    if (type == Boolean.class) {
      return Boolean.valueOf(value);
    }
    if (type != Long.class) {
      return value;
    }
    if (setter.isAnnotationPresent(DocumentDataType.class) && !value.matches("\\d+")) {
      return upload(new File(value), cs, out);
    }
    return Long.valueOf(value);
  }

  /** Stores a local file as a new document, as a user uploads one. */
  private static Long upload(File file, ContentService cs, PrintStream out) throws IOException {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    Long id = cs.create(new Document(null, dot < 0 ? name : name.substring(0, dot),
        dot < 0 ? "" : name.substring(dot + 1)), ContentConstants.UNIQUE_NONE);
    File target = new File(cs.getInternalFilename(id));
    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    cs.setSizeOfDocumentVersion(id);
    out.println("stored " + file + " as document " + id);
    return id;
  }
}
