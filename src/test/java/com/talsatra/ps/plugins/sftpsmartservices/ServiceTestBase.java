package com.talsatra.ps.plugins.sftpsmartservices;

import com.talsatra.platform.ServiceRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs services through the runner, with a document store and credentials of the test's own. */
abstract class ServiceTestBase {

  static final String USER = "alice";
  static final String PASSWORD = "secret";

  @TempDir
  Path dir;
  /** The server's root folder. */
  Path remote;
  int exit;
  String output;

  @BeforeEach
  void platform() throws IOException {
    remote = Files.createDirectories(dir.resolve("remote"));
    credentials("sys.username=" + USER, "sys.password=" + PASSWORD);
  }

  void credentials(String... lines) throws IOException {
    Files.write(dir.resolve("credentials.properties"), Arrays.asList(lines));
  }

  /** Runs the service with the inputs "name=value"; keeps its exit code and what it printed. */
  String run(String service, String... inputs) {
    // These are process-wide, so they are set on every run to point at this test's own folder.
    System.setProperty("talsatra.store", dir.resolve("store").toString());
    System.setProperty("talsatra.credentials", dir.resolve("credentials.properties").toString());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The PrintStream flushes on each write, so all output is in bytes once run returns.
    exit = ServiceRunner.run(join(new String[] {service}, inputs), new PrintStream(bytes, true));
    output = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    return output;
  }

  /** The inputs of first, then more. */
  static String[] join(String[] first, String... more) {
    // copyOf pads the array with nulls, and arraycopy then fills those slots with more.
    String[] all = Arrays.copyOf(first, first.length + more.length);
    System.arraycopy(more, 0, all, first.length, more.length);
    return all;
  }

  /** The value of a line "name=value" that the last run printed. */
  String out(String name) {
    for (String line : output.split("\n")) {
      // Matching on name + "=" keeps "doc" from matching "doc.file=...". The first matching line
      // wins.
      if (line.startsWith(name + "=")) {
        return line.substring(name.length() + 1);
      }
    }
    throw new AssertionError("no output " + name + " in:\n" + output);
  }

  /** The content of the document output that the last run printed. */
  String document(String name) throws IOException {
    return read(Path.of(out(name + ".file")));
  }

  /** A local file to hand in as a document input. */
  String local(String name, String content) throws IOException {
    Path file = Files.createDirectories(dir.resolve("local")).resolve(name);
    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    return file.toString();
  }

  Path remote(String path, String content) throws IOException {
    Path file = remote.resolve(path);
    Files.createDirectories(file.getParent());
    return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
  }

  /** The ids that the store holds documents or versions under, as "1.properties" and so on. */
  String stored() throws IOException {
    // Files.list throws if store/meta does not exist yet, so call this only after a run that
    // created the store.
    try (Stream<Path> meta = Files.list(dir.resolve("store/meta"))) {
      return meta.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList()).toString();
    }
  }

  static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
