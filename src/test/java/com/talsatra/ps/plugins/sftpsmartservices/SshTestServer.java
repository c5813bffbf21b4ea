package com.talsatra.ps.plugins.sftpsmartservices;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** Apache MINA SSHD on loopback with SFTP and SCP, a password login and a folder as its root. */
final class SshTestServer implements AutoCloseable {

  final SshServer sshd = SshServer.setUpDefaultServer();
  final KeyPair hostKey;
  /** An "ssh-rsa BASE64" line of a public key that may log in too. */
  String authorizedKey;

  SshTestServer(Path root) throws IOException, GeneralSecurityException {
    // A fresh key each run: clients must trust it via knownHost(hostKey).
    hostKey = KeyUtils.generateKeyPair(KeyPairProvider.ECDSA_SHA2_NISTP256, 256);
    sshd.setHost("127.0.0.1");
    // Port 0 picks a free port; getPort gives it once started.
    sshd.setPort(0);
    sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
    sshd.setPasswordAuthenticator((user, password, session) ->
        ServiceTestBase.USER.equals(user) && ServiceTestBase.PASSWORD.equals(password));
    // Read per login, so authorizedKey may be set after start; null matches no key.
    sshd.setPublickeyAuthenticator((user, key, session) ->
        ServiceTestBase.USER.equals(user) && PublicKeyEntry.toString(key).equals(authorizedKey));
    sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    sshd.setCommandFactory(new ScpCommandFactory());
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
    sshd.start();
  }

  String port() {
    return "serverPort=" + sshd.getPort();
  }

  /** A known_hosts line for this server with the given key. */
  String knownHost(KeyPair key) {
    // known_hosts names a host on a port other than 22 in brackets.
    return "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n";
  }

  @Override
  public void close() throws IOException {
    // True closes open sessions at once.
    sshd.stop(true);
  }
}
