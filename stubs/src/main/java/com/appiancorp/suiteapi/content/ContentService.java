// Plain stand-in for the platform's plug-in API: only what the services call.
package com.appiancorp.suiteapi.content;

import com.appiancorp.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A document store on disk under a root folder. Every version has an id of its own, kept in
 * meta/ID.properties; a document's id is the id of its first version, and its record names the
 * current version. A new document or version with a file of its own gets an empty file under
 * files/, in a folder of its own.
 */
public class ContentService {

  private final File root;

  public ContentService(File root) {
    this.root = root;
    new File(root, "meta").mkdirs();
  }

  /** Stores a new document and gives it an id and a file of its own. */
  public Long create(Document doc, Integer unique) throws IOException {
    // The unique argument is ignored, unlike the platform, which can refuse a duplicate name.
    Long id = nextId();
    Properties meta = describe(doc, id, id);
    meta.setProperty("current", id.toString());
    allocate(meta);
    save(id, meta);
    return id;
  }

  /** Stores a new version of doc, which becomes the current one; returns its id. */
  public Created createVersion(Document doc, Integer unique) throws IOException {
    Long id = nextId();
    Properties meta = describe(doc, doc.getId(), id);
    if (ContentConstants.ALLOCATE_FSID.equals(doc.getFileSystemId())) {
      allocate(meta);
    } else {
      meta.setProperty("file", load(doc.getFileSystemId().longValue()).getProperty("file"));
    }
    save(id, meta);
    Properties document = load(doc.getId());
    document.setProperty("current", id.toString());
    save(doc.getId(), document);
    return new Created(id);
  }

  /** The id of the current version of the document that id belongs to. */
  public Long getVersionId(Long id, Integer version) throws IOException {
    // The version argument is ignored: this stub always gives the current version, unlike the
    // platform.
    return Long.valueOf(load(Long.valueOf(load(id).getProperty("document"))).getProperty("current"));
  }

  /** The file of a version; for a document, of its current version. */
  public String getInternalFilename(Long id) throws IOException {
    return load(versionId(id)).getProperty("file");
  }

  /** The current version of a document, with the current version's id as its file system id. */
  public Document getVersion(Long id, Integer version) throws IOException {
    Long current = getVersionId(id, version);
    Properties meta = load(current);
    Document doc = new Document(meta.containsKey("folder") ? Long.valueOf(meta.getProperty("folder")) : null,
        meta.getProperty("name"), meta.getProperty("extension"));
    doc.setId(Long.valueOf(meta.getProperty("document")));
    doc.setDescription(meta.getProperty("description"));
    doc.setState(meta.containsKey("state") ? Integer.valueOf(meta.getProperty("state")) : null);
    doc.setFileSystemId(current.intValue());
    doc.setInternalFilename(meta.getProperty("file"));
    doc.setSize(Long.parseLong(meta.getProperty("size", "0")));
    return doc;
  }

  /**
   * The lock flag is ignored; the platform can lock the document.
   */
  public Document[] download(Long id, Integer version, boolean lock) throws IOException {
    return new Document[] {getVersion(id, version)};
  }

  /** Records the size of the version's file as it is on disk. */
  public void setSizeOfDocumentVersion(Long id) throws IOException {
    Long versionId = versionId(id);
    Properties meta = load(versionId);
    meta.setProperty("size", String.valueOf(new File(meta.getProperty("file")).length()));
    save(versionId, meta);
  }

  /**
   * Deletes a document with all its versions and their files; given a later version's id, deletes
   * that version alone, and the latest one left is current again.
   */
  public void delete(Long id, boolean forever) throws IOException {
    // Forever is ignored and files are always removed, unlike the platform, which keeps what is
    // not deleted forever.
    String document = load(id).getProperty("document");
    boolean oneVersion = !id.toString().equals(document);
    long latest = 0;
    File[] all = new File(root, "meta").listFiles();
    for (File file : all == null ? new File[0] : all) {
      Properties meta = read(file);
      long versionId = Long.parseLong(file.getName().replace(".properties", ""));
      if (!document.equals(meta.getProperty("document"))) {
        continue;
      }
      if (oneVersion && versionId != id) {
        latest = Math.max(latest, versionId);
      } else {
        File content = new File(meta.getProperty("file"));
        content.delete();
        content.getParentFile().delete();
        file.delete();
      }
    }
    if (oneVersion) {
      Properties first = load(Long.valueOf(document));
      first.setProperty("current", String.valueOf(latest));
      save(Long.valueOf(document), first);
    }
  }

  /** What createVersion gives back: the new version's id. */
  public static class Created {
    private final Long[] id;

    Created(Long id) {
      this.id = new Long[] {id};
    }

    public Long[] getId() {
      return id;
    }
  }

  private Properties describe(Document doc, Long documentId, Long id) {
    Properties meta = new Properties();
    meta.setProperty("document", documentId.toString());
    if (doc.getFolder() != null) {
      meta.setProperty("folder", doc.getFolder().toString());
    }
    meta.setProperty("name", doc.getName());
    meta.setProperty("extension", doc.getExtension());
    if (doc.getDescription() != null) {
      meta.setProperty("description", doc.getDescription());
    }
    if (doc.getState() != null) {
      meta.setProperty("state", doc.getState().toString());
    }
    meta.setProperty("file", new File(root, "files/" + id + "/" + doc.getDisplayName()).getAbsolutePath());
    return meta;
  }

  private static void allocate(Properties meta) throws IOException {
    File file = new File(meta.getProperty("file"));
    file.getParentFile().mkdirs();
    file.createNewFile();
  }

  /** The id itself for a version; the current version's id for a document. */
  private Long versionId(Long id) throws IOException {
    String current = load(id).getProperty("current");
    return current == null ? id : Long.valueOf(current);
  }

  private synchronized Long nextId() throws IOException {
    File counter = new File(root, "last-id");
    long last = counter.isFile()
        ? Long.parseLong(new String(Files.readAllBytes(counter.toPath()), StandardCharsets.UTF_8).trim())
        : 0;
    Files.write(counter.toPath(), String.valueOf(last + 1).getBytes(StandardCharsets.UTF_8));
    return last + 1;
  }

  private Properties load(Long id) throws IOException {
    return read(new File(root, "meta/" + id + ".properties"));
  }

  private static Properties read(File file) throws IOException {
    Properties meta = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      meta.load(in);
    }
    return meta;
  }

  private void save(Long id, Properties meta) throws IOException {
    try (OutputStream out = new FileOutputStream(new File(root, "meta/" + id + ".properties"))) {
      meta.store(out, null);
    }
  }
}
