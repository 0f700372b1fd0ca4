/*
 * Keeps a per-account disk cache of mailbox indexes and a bounded recovery outbox of sent
 * messages, under one root directory. Account, mailbox and message ids are hashed to SHA-256 hex
 * before becoming path parts. Index files hold a folder header and summary rows sorted newest-uid
 * first; page reads them back in cursor-sized slices. Outbox rows live in one file per account,
 * with optional raw message files beside them. Every write goes to a ".tmp" file and is swapped in
 * by replace, and every public method is synchronized on the store, so reads and rewrites of one
 * file never interleave.
 */
package com.ralsatix.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MailDirectStore {
  static final int MAX_OUTBOX_PER_ACCOUNT = 50;
  static final int MAX_RAW_OUTBOX_BYTES = 2 * 1024 * 1024;
  private static final int VERSION = 1;
  private static final int MAX_STRING = 16 * 1024;
  private final File root;

  MailDirectStore(File root) { this.root = root; }

  /**
   * A mailbox with no index file yet yields an empty folder whose only field set is the requested
   * path, so callers need no separate "not synced" case.
   */
  synchronized Index index(String account, String mailbox) throws IOException {
    File file = indexFile(account, mailbox);
    if (!file.isFile()) {
      MailDirectData.Folder folder = new MailDirectData.Folder();
      folder.path = mailbox;
      return new Index(folder, new ArrayList<>());
    }
    return readIndex(file);
  }

  synchronized List<MailDirectData.Folder> folders(String account) throws IOException {
    // Only names ending in ".idx" count, which keeps leftover ".tmp" and ".bak" files from replace
    // out of the listing.
    File[] files = new File(indexRoot(), hash(account)).listFiles((dir, name) -> name.endsWith(".idx"));
    List<MailDirectData.Folder> out = new ArrayList<>();
    if (files != null) for (File file : files) {
      // An unreadable or unsupported index is skipped so one bad file cannot hide every other
      // folder.
      try { out.add(readIndex(file).folder); } catch (IOException ignored) {}
    }
    // INBOX always sorts first and the rest sort by path ignoring case, e.g. [archive, INBOX,
    // Drafts] becomes [INBOX, archive, Drafts].
    Collections.sort(out, (a, b) -> {
      if (a.path.equals("INBOX")) return -1; if (b.path.equals("INBOX")) return 1;
      return a.path.compareToIgnoreCase(b.path);
    });
    return out;
  }

  synchronized Page page(String account, String mailbox, int limit, String cursor)
      throws IOException, MailDirectError {
    Index current = index(account, mailbox);
    long before = Long.MAX_VALUE;
    // The cursor is the last uid of the previous page, and rows with that uid or higher are
    // skipped. A zero, negative or non-numeric cursor, including the literal "remote" this method
    // returns, is rejected as invalid input.
    if (cursor != null && !cursor.isEmpty()) try { before = Long.parseLong(cursor); if (before <= 0) throw new NumberFormatException(); }
      catch (NumberFormatException e) { throw new MailDirectError("INVALID_INPUT", "Invalid mail page cursor"); }
    List<MailDirectData.Summary> sorted = new ArrayList<>(current.messages);
    Collections.sort(sorted, (a, b) -> Long.compare(b.uid, a.uid));
    List<MailDirectData.Summary> selected = new ArrayList<>();
    String next = null;
    for (MailDirectData.Summary row : sorted) {
      if (row.uid >= before) continue;
      // Rows below the remote boundary are not part of the locally synced range.
      if (current.folder.nextBeforeUid != null && row.uid < current.folder.nextBeforeUid) break;
      // The cursor is only emitted once a row beyond the limit exists. With uids 10,9,8,7,6 and
      // limit 2 the first page is 10,9 with cursor "9", the next is 8,7 with cursor "7", and the
      // third is 6 with no numeric cursor. A limit of zero reaches selected.get(-1) on the first
      // candidate, so limit must be positive.
      if (selected.size() == limit) { next = String.valueOf(selected.get(selected.size() - 1).uid); break; }
      selected.add(row);
    }
    // Without a stored boundary, older mail is assumed to exist remotely when the folder count
    // exceeds the cached rows, e.g. count 120 against 50 cached. With a boundary, any positive
    // value means more remains.
    boolean remote = current.folder.nextBeforeUid == null
        ? current.folder.count > current.messages.size()
        : current.folder.nextBeforeUid > 0;
    // "remote" is only offered after the local rows run out and this page showed at least one row.
    if (next == null && remote && !selected.isEmpty()) next = "remote";
    return new Page(selected, next);
  }

  synchronized void saveSync(String account, MailDirectData.SyncFolder synced) throws IOException {
    List<MailDirectData.Summary> sorted = new ArrayList<>(synced.messages);
    Collections.sort(sorted, (a, b) -> Long.compare(b.uid, a.uid));
    File file = indexFile(account, synced.folder.path), tmp = new File(file.getPath() + ".tmp");
    file.getParentFile().mkdirs();
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
      // Index files are written as format 2, which adds nextBeforeUid (-1 for none) after the
      // folder header; readIndex still accepts format 1 files without that field.
      out.writeInt(2); writeFolder(out, synced.folder);
      out.writeLong(synced.folder.nextBeforeUid == null ? -1 : synced.folder.nextBeforeUid); out.writeInt(sorted.size());
      for (MailDirectData.Summary row : sorted) writeSummary(out, row);
    }
    replace(tmp, file);
  }

  synchronized void markSeen(String account, String mailbox, long uidValidity, long uid) throws IOException {
    Index current = index(account, mailbox);
    MailDirectData.SyncFolder synced = new MailDirectData.SyncFolder();
    synced.folder = current.folder; synced.messages.addAll(current.messages);
    boolean changed = false;
    // Every row matching both uid and uidValidity is cleared, but the folder's unread counter
    // drops by at most one, and never below zero.
    for (MailDirectData.Summary row : synced.messages) if (row.uidValidity == uidValidity && row.uid == uid && row.unread) { row.unread = false; changed = true; }
    if (!changed) return;
    if (synced.folder.unread > 0) synced.folder.unread -= 1;
    saveSync(account, synced);
  }

  synchronized List<MailDirectData.Outbox> outbox(String account) throws IOException {
    File file = outboxIndexFile(account);
    if (!file.isFile()) return new ArrayList<>();
    try (DataInputStream in = input(file)) {
      // More than MAX_OUTBOX_PER_ACCOUNT rows is treated as a corrupt file rather than read
      // partially.
      requireVersion(in.readInt()); int count = checkedCount(in.readInt(), MAX_OUTBOX_PER_ACCOUNT);
      List<MailDirectData.Outbox> out = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        MailDirectData.Outbox row = new MailDirectData.Outbox();
        row.id = readString(in); row.accountId = readString(in); row.subject = readString(in);
        row.state = readString(in); row.detail = readString(in); row.sentCopy = readString(in);
        // hasRaw is not stored; it is derived from whether the raw file exists, keyed by the row's
        // own accountId.
        row.createdAt = in.readLong(); row.hasRaw = rawFile(row.accountId, row.id).isFile(); out.add(row);
      }
      return out;
    }
  }

  synchronized MailDirectData.Outbox outbox(String account, String id) throws IOException, MailDirectError {
    for (MailDirectData.Outbox row : outbox(account)) if (row.id.equals(id)) return row;
    throw new MailDirectError("INVALID_INPUT", "Sent recovery item was not found");
  }

  synchronized byte[] outboxRaw(String account, String id) throws IOException, MailDirectError {
    File file = rawFile(account, id);
    // The size is checked before reading, and readBytes checks again while reading in case the
    // file grows in between.
    if (!file.isFile() || file.length() > MAX_RAW_OUTBOX_BYTES)
      throw new MailDirectError("INVALID_INPUT", "Sent recovery original is unavailable");
    return readBytes(file, MAX_RAW_OUTBOX_BYTES);
  }

  synchronized void saveOutbox(MailDirectData.Outbox row, byte[] raw) throws IOException {
    if (raw != null && raw.length > MAX_RAW_OUTBOX_BYTES)
      throw new IOException("Sent recovery original is too large");
    List<MailDirectData.Outbox> rows = outbox(row.accountId);
    boolean replaced = false;
    // Saving an existing id replaces that row in place, so resaving an item updates it rather than
    // duplicating it.
    for (int i = 0; i < rows.size(); i++) if (rows.get(i).id.equals(row.id)) { rows.set(i, row); replaced = true; break; }
    if (!replaced) rows.add(row);
    // Rows are kept newest createdAt first, so trimming from the end drops the oldest, and each
    // dropped row's raw file is deleted too.
    Collections.sort(rows, (a, b) -> Long.compare(b.createdAt, a.createdAt));
    while (rows.size() > MAX_OUTBOX_PER_ACCOUNT) {
      MailDirectData.Outbox old = rows.remove(rows.size() - 1);
      deleteFile(rawFile(old.accountId, old.id));
    }
    // A null raw leaves any existing raw file for this id as it is. The raw file is written before
    // the row list, so a saved row is never read back with hasRaw unset because its file is still
    // pending.
    if (raw != null) writeAtomic(rawFile(row.accountId, row.id), raw);
    writeOutboxRows(row.accountId, rows);
  }

  synchronized void discardOutboxRaw(String account, String id) throws IOException {
    deleteFile(rawFile(account, id));
    List<MailDirectData.Outbox> rows = outbox(account);
    // hasRaw is not among the written fields; the deleted file alone makes later reads report no
    // raw copy.
    for (MailDirectData.Outbox row : rows) if (row.id.equals(id)) row.hasRaw = false;
    writeOutboxRows(account, rows);
  }

  synchronized void clearAccount(String account) {
    // Removes the account's index directory, its raw outbox files and its outbox row file; other
    // accounts are untouched.
    deleteTree(new File(indexRoot(), hash(account))); deleteTree(new File(outboxRoot(), hash(account)));
    deleteFile(outboxIndexFile(account));
  }

  synchronized void clearAll() { deleteTree(root); }

  private void writeOutboxRows(String account, List<MailDirectData.Outbox> rows) throws IOException {
    File file = outboxIndexFile(account), tmp = new File(file.getPath() + ".tmp");
    file.getParentFile().mkdirs();
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
      out.writeInt(VERSION); out.writeInt(rows.size());
      for (MailDirectData.Outbox row : rows) {
        writeString(out, row.id); writeString(out, row.accountId); writeString(out, row.subject);
        writeString(out, row.state); writeString(out, row.detail); writeString(out, row.sentCopy);
        out.writeLong(row.createdAt);
      }
    }
    replace(tmp, file);
  }

  private Index readIndex(File file) throws IOException {
    try (DataInputStream in = input(file)) {
      // Format 2 passes directly; any other value must equal VERSION (1), so format 1 files load
      // with nextBeforeUid left unset.
      int version = in.readInt(); if (version != 2) requireVersion(version); MailDirectData.Folder folder = readFolder(in);
      if (version == 2) { long next = in.readLong(); if (next >= 0) folder.nextBeforeUid = next; }
      // The file length bounds the row count because every summary takes well over one byte, so a
      // corrupt count fails here instead of looping.
      int count = checkedCount(in.readInt(), (int) Math.min(Integer.MAX_VALUE, file.length()));
      List<MailDirectData.Summary> rows = new ArrayList<>();
      for (int i = 0; i < count; i++) rows.add(readSummary(in)); return new Index(folder, rows);
    }
  }

  private static void writeFolder(DataOutputStream out, MailDirectData.Folder folder) throws IOException {
    writeString(out, folder.path); out.writeLong(folder.count); out.writeLong(folder.unread);
    // Nullable longs are stored as 0 and read back as null, so a genuine value of 0 cannot
    // round-trip and comes back as null.
    out.writeLong(folder.lastSuccessAt == null ? 0 : folder.lastSuccessAt);
    writeString(out, folder.lastError); out.writeLong(folder.uidValidity == null ? 0 : folder.uidValidity);
    out.writeLong(folder.cursor);
  }

  private static MailDirectData.Folder readFolder(DataInputStream in) throws IOException {
    MailDirectData.Folder row = new MailDirectData.Folder(); row.path = readString(in); row.count = in.readLong();
    row.unread = in.readLong(); long success = in.readLong(); row.lastSuccessAt = success == 0 ? null : success;
    row.lastError = readString(in); long validity = in.readLong(); row.uidValidity = validity == 0 ? null : validity;
    row.cursor = in.readLong(); return row;
  }

  private static void writeSummary(DataOutputStream out, MailDirectData.Summary row) throws IOException {
    writeString(out, row.mailbox); out.writeLong(row.uidValidity); out.writeLong(row.uid);
    writeString(out, row.subject); writeString(out, row.from); writeString(out, row.to);
    out.writeLong(row.sentAt == null ? 0 : row.sentAt);
    out.writeLong(row.internalDate == null ? 0 : row.internalDate);
    out.writeLong(row.size); writeString(out, row.snippet); out.writeBoolean(row.unread);
  }

  private static MailDirectData.Summary readSummary(DataInputStream in) throws IOException {
    MailDirectData.Summary row = new MailDirectData.Summary(); row.mailbox = readString(in);
    row.uidValidity = in.readLong(); row.uid = in.readLong(); row.subject = readString(in);
    row.from = readString(in); row.to = readString(in); long sent = in.readLong();
    long internal = in.readLong(); row.sentAt = sent == 0 ? null : sent;
    row.internalDate = internal == 0 ? null : internal; row.size = in.readLong();
    row.snippet = readString(in); row.unread = in.readBoolean(); return row;
  }

  private File indexRoot() { return new File(root, "index"); }
  private File outboxRoot() { return new File(root, "outbox"); }
  private File indexFile(String account, String mailbox) { return new File(new File(indexRoot(), hash(account)), hash(mailbox) + ".idx"); }
  private File outboxIndexFile(String account) { return new File(outboxRoot(), hash(account) + ".outbox"); }
  private File rawFile(String account, String id) { return new File(new File(outboxRoot(), hash(account)), hash(id) + ".eml"); }

  private static DataInputStream input(File file) throws IOException {
    return new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
  }

  private static void requireVersion(int version) throws IOException {
    if (version != VERSION) throw new IOException("Unsupported mail index version");
  }

  /**
   * Rejects negative counts and counts above max with an IOException, so callers never size a loop
   * from a corrupt value.
   */
  private static int checkedCount(int count, int max) throws IOException {
    if (count < 0 || count > max) throw new IOException("Invalid mail index count");
    return count;
  }

  private static void writeString(DataOutputStream out, String value) throws IOException {
    // Null is written as an empty string, and values are clipped to MAX_STRING chars before
    // encoding.
    byte[] bytes = clip(value == null ? "" : value, MAX_STRING).getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length); out.write(bytes);
  }

  private static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    // The byte limit is four times the char limit so any clipped string written by writeString
    // reads back within bounds.
    if (length < 0 || length > MAX_STRING * 4) throw new IOException("Invalid mail index string");
    byte[] bytes = new byte[length]; in.readFully(bytes); return new String(bytes, StandardCharsets.UTF_8);
  }

  private static String clip(String value, int max) { return value.length() > max ? value.substring(0, max) : value; }

  private static byte[] readBytes(File file, int max) throws IOException {
    try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = in.read(buffer)) >= 0) {
        // Fails as soon as the running total would pass max, so an oversized file is never fully
        // buffered.
        if (out.size() + read > max) throw new IOException("Mail file exceeds its bound");
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }

  private static void writeAtomic(File file, byte[] bytes) throws IOException {
    file.getParentFile().mkdirs(); File tmp = new File(file.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(bytes); }
    replace(tmp, file);
  }

  private static void replace(File tmp, File target) throws IOException {
    File backup = new File(target.getPath() + ".bak"); deleteFile(backup);
    // The old file is moved aside to ".bak" first so it can be restored if the new file cannot be
    // renamed into place.
    boolean hadTarget = target.isFile() && target.renameTo(backup);
    if (!tmp.renameTo(target)) {
      // On failure the backup is renamed back, leaving the previous content at the target before
      // the error is thrown.
      if (hadTarget) backup.renameTo(target);
      throw new IOException("Could not replace mail index");
    }
    deleteFile(backup);
  }

  private static String hash(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder(64);
      // Masking with 0xff keeps each byte unsigned, e.g. byte -1 becomes ff rather than a
      // sign-extended value, giving 64 hex chars.
      for (byte it : bytes) out.append(String.format("%02x", it & 0xff));
      return out.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static void deleteTree(File file) {
    // Children are deleted depth-first because a directory must be empty before it can be removed.
    if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File it : children) deleteTree(it); }
    deleteFile(file);
  }

  private static void deleteFile(File file) {
    // A file that cannot be deleted now is scheduled for deletion at JVM exit instead of raising
    // an error.
    if (file.exists() && !file.delete()) file.deleteOnExit();
  }

  /**
   * Pairs a folder header with its summary rows exactly as read from or built for one index file.
   */
  static final class Index { final MailDirectData.Folder folder; final List<MailDirectData.Summary> messages;
    Index(MailDirectData.Folder folder, List<MailDirectData.Summary> messages) { this.folder = folder; this.messages = messages; } }
  /**
   * One slice of summaries plus the cursor for the next slice: a uid string, "remote", or null
   * when nothing more exists.
   */
  static final class Page { final List<MailDirectData.Summary> messages; final String nextCursor;
    Page(List<MailDirectData.Summary> messages, String nextCursor) { this.messages = messages; this.nextCursor = nextCursor; } }
}
