/*
 * Tests SendFileOverSCP and ReceiveFileOverSCP against an SshTestServer rooted at the shared
 * remote folder, started before and closed after each test. receive supplies the credentials key,
 * host, the server's port and /in/data.csv, followed by whatever the test adds. As the tests
 * assert, exit 0 is success, exit 1 prints "failed: <key> [<message>]" and exit 2 marks invalid
 * inputs.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SendFileOverSCP and ReceiveFileOverSCP through the runner, against an in-process SSH server. */
class ScpServicesTest extends ServiceTestBase {

  SshTestServer ssh;

  @BeforeEach
  void start() throws Exception {
    ssh = new SshTestServer(remote);
    remote("in/data.csv", "a,b\n1,2\n");
  }

  @AfterEach
  void stop() throws Exception {
    ssh.close();
  }

  void receive(String... inputs) {
    run("ReceiveFileOverSCP", join(new String[] {"scsExternalSystemKey=sys", "serverHostName=127.0.0.1",
        ssh.port(), "remoteFilePath=/in/data.csv"}, inputs));
  }

  void assertFailed(String message) {
    assertEquals(1, exit, output);
    assertTrue(output.contains("failed: " + message), output);
  }

  @Test
  void sendFileOverSCP() throws Exception {
    run("SendFileOverSCP", "scsExternalSystemKey=sys", "serverHostName=127.0.0.1", ssh.port(),
        "remoteFilePath=/in/report.txt", "sourceDocument=" + local("report.txt", "quarterly figures"));
    assertEquals(0, exit, output);
    assertEquals("quarterly figures", read(remote.resolve("in/report.txt")));
  }

  @Test
  void receiveFileOverSCPIntoANewDocumentNamedWithTheRemoteExtension() throws Exception {
    // The document name gets the remote file's extension, so "figures" becomes "figures.csv".
    receive("destinationFolder=7", "documentName=figures");
    assertEquals(0, exit, output);
    assertEquals("a,b\n1,2\n", document("newDocument"));
    assertEquals("figures.csv", Path.of(out("newDocument.file")).getFileName().toString());
  }

  @Test
  void receiveFileOverSCPAsANewVersion() throws Exception {
    // The old content stays in store/files/1/old.csv while the received content becomes the new
    // document output.
    receive("destinationDocument=" + local("old.csv", "old"));
    assertEquals(0, exit, output);
    assertEquals("a,b\n1,2\n", document("newDocument"));
    assertEquals("old", read(dir.resolve("store/files/1/old.csv")));
  }

  @Test
  void transferAndConnectionFailures() throws Exception {
    run("ReceiveFileOverSCP", "scsExternalSystemKey=sys", "serverHostName=127.0.0.1", ssh.port(),
        "remoteFilePath=/in/none.csv", "destinationFolder=7");
    // The error key is followed by its bracketed argument, the server's message, which names the
    // missing file.
    assertFailed("error.file_transfer [");
    assertTrue(output.contains("none.csv"), output);
    // An empty store shows that a failed receive into a folder stores nothing.
    assertEquals("[]", stored());
    run("ReceiveFileOverSCP", "scsExternalSystemKey=sys", "serverHostName=127.0.0.1", ssh.port(),
        "remoteFilePath=/in/none.csv", "destinationDocument=" + local("old.csv", "old"));
    assertFailed("error.file_transfer [");
    // Only the destination document's entry remains, so no version was added for the failed
    // receive.
    assertEquals("[2.properties]", stored());

    // sys now has a wrong password and nopass has no password at all.
    credentials("sys.username=" + USER, "sys.password=wrong", "nopass.username=" + USER);
    receive("destinationFolder=7");
    assertFailed("error.scp_conn [Auth fail");
    run("ReceiveFileOverSCP", "scsExternalSystemKey=nopass", "serverHostName=127.0.0.1", ssh.port(),
        "remoteFilePath=/in/data.csv", "destinationFolder=7");
    // A missing password is reported under error.scp_conn, for receiving and sending alike.
    assertFailed("error.scp_conn [Required field password does not exist in SCS (nopass)]");
    run("SendFileOverSCP", "scsExternalSystemKey=nopass", "serverHostName=127.0.0.1", ssh.port(),
        "remoteFilePath=/in/report.txt", "sourceDocument=" + local("report.txt", "figures"));
    assertFailed("error.scp_conn [Required field password does not exist in SCS (nopass)]");
  }

  @Test
  void receiveFileOverSCPValidatesItsTarget() throws Exception {
    // Neither a folder nor a document is given, so validation rejects the run with exit 2.
    receive();
    assertEquals(2, exit, output);
    assertTrue(output.contains("error.missing_folder_or_doc"), output);
    receive("destinationFolder=7", "destinationDocument=" + local("old.csv", "old"));
    assertEquals(2, exit, output);
    assertTrue(output.contains("error.only_specify_folder_or_doc"), output);
  }
}
