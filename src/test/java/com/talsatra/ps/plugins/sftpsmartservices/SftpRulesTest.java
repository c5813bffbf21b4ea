/*
 * Checks the connection rules and error paths of the SFTP services against an SshTestServer rooted
 * at the shared remote folder, started before and closed after each test with the single file
 * box/a.txt. Most tests list /box through list, varying the credentials key, per-user credentials,
 * private key or known hosts, and read either the files output or the "failed: <key>" text of exit
 * 1. The last test covers the input checks of ReceiveFileOverSFTP, which end in exit 2.
 */
package com.talsatra.ps.plugins.sftpsmartservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the SFTP services rest on: SFTPConfig, errors, validate. */
class SftpRulesTest extends ServiceTestBase {

  SshTestServer ssh;

  @BeforeEach
  void start() throws Exception {
    ssh = new SshTestServer(remote);
    remote("box/a.txt", "a");
  }

  @AfterEach
  void stop() throws Exception {
    ssh.close();
  }

  /** Lists /box with the SCS service; the inputs given join the connection's. */
  void list(String... inputs) {
    // scsExternalSystemKey is left out so each test picks the credentials entry.
    run("GetRemoteDirectoryContentsOverSFTP", join(new String[] {"serverHostName=127.0.0.1", ssh.port(),
        "sftpServerRemoteDirectory=/box"}, inputs));
  }

  void assertFailed(String key) {
    assertEquals(1, exit, output);
    assertTrue(output.contains("failed: " + key), output);
  }

  @Test
  void perUserCredentialsReadTheUsersValues() throws Exception {
    // The sys entry carries a wrong password and the user.sys entry the right one, so listing
    // works only with usePerUserCredentials.
    credentials("sys.username=" + USER, "sys.password=wrong",
        "user.sys.username=" + USER, "user.sys.password=" + PASSWORD);
    list("scsExternalSystemKey=sys", "usePerUserCredentials=true");
    assertEquals("[a.txt]", out("files"));
    list("scsExternalSystemKey=sys");
    assertFailed("error.sftp_conn");
  }

  @Test
  void privateKeyLogsInWithoutAPassword() throws Exception {
    // The server accepts this key as the authorized key, the private half is written as a PEM file
    // handed in as privateKey, and the credentials hold no password.
    KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
    ssh.authorizedKey = "ssh-rsa " + Base64.getEncoder().encodeToString(key.getPublicKeyBlob());
    ByteArrayOutputStream pem = new ByteArrayOutputStream();
    key.writePrivateKey(pem);
    credentials("keyed.username=" + USER);
    list("scsExternalSystemKey=keyed",
        "privateKey=" + local("id_rsa", new String(pem.toByteArray(), StandardCharsets.US_ASCII)));
    assertEquals("[a.txt]", out("files"));
  }

  @Test
  void knownHostsLetTheServersKeyThroughAndStopAnother() throws Exception {
    // A known_hosts line with the server's real host key lets the login through; one with a newly
    // generated ECDSA key is refused with "HostKey has been changed".
    list("scsExternalSystemKey=sys", "knownHosts=" + local("known_hosts", ssh.knownHost(ssh.hostKey)));
    assertEquals("[a.txt]", out("files"));
    java.security.KeyPair other = KeyUtils.generateKeyPair(KeyPairProvider.ECDSA_SHA2_NISTP256, 256);
    list("scsExternalSystemKey=sys", "knownHosts=" + local("other_hosts", ssh.knownHost(other)));
    assertFailed("error.sftp_conn [HostKey has been changed");
  }

  @Test
  void connectionFailures() throws Exception {
    // nouser lacks a username and wrong has a bad password.
    credentials("nouser.password=" + PASSWORD, "wrong.username=" + USER, "wrong.password=nope");
    list("scsExternalSystemKey=nouser");
    assertFailed("error.sftp_conn [Unable to retrieve credentials from SCS: Required field username"
        + " does not exist in SCS (nouser)]");
    list("scsExternalSystemKey=wrong");
    assertFailed("error.sftp_conn");
  }

  @Test
  void missingRemoteFileAndFolder() {
    run("ReceiveFileOverSFTP", "scsExternalSystemKey=sys", "serverHostName=127.0.0.1", ssh.port(),
        "remoteFilePath=/box/none.txt", "destinationFolder=7");
    assertFailed("error.file_transfer");
    run("GetRemoteDirectoryContentsOverSFTP", "scsExternalSystemKey=sys",
        "serverHostName=127.0.0.1", ssh.port(), "sftpServerRemoteDirectory=/nothing");
    assertFailed("error.remote_path");
  }

  @Test
  void receiveFileOverSFTPValidatesItsTarget() throws Exception {
    String[] connection = {"scsExternalSystemKey=sys", "serverHostName=127.0.0.1", ssh.port(),
        "remoteFilePath=/box/a.txt"};
    String doc = local("target.txt", "old");
    // cases and errors line up by index: no target; both a folder and a document; a .txt document
    // with a .csv name. Each must end in exit 2 with "invalid: " and its key.
    String[][] cases = {{}, {"destinationFolder=7", "destinationDocument=" + doc},
        {"destinationDocument=" + doc, "documentName=a.csv"}};
    String[] errors = {"error.missing_folder_or_doc", "error.only_specify_folder_or_doc",
        "error.extension_mismatch"};
    for (int i = 0; i < cases.length; i++) {
      run("ReceiveFileOverSFTP", join(connection, cases[i]));
      assertEquals(2, exit, output);
      assertTrue(output.contains("invalid: ") && output.contains(errors[i]), output);
    }
  }
}
