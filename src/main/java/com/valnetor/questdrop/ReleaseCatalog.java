/*
 * Parses a size-limited JSON release manifest with schema 1 into checked Release records, sorted
 * by version code, newest first. With wholeManifest set, the "latest" entry must match one parsed
 * release by both code and version and carry a 64-hex sha256. Limit and content breaches throw
 * IOException, and missing or mistyped keys throw the JSON library's exception. merge() joins two
 * parsed catalogs.
 */
package com.valnetor.questdrop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReleaseCatalog {
  /**
   * Compared with the string's char count, not its encoded byte count.
   */
  static final int MAX_BYTES = 64 * 1024;

  static final class Release {
    final int code;
    final String version;
    final String date;
    final String title;
    /**
     * An unmodifiable view over the list passed in, not a copy.
     */
    final List<String> changes;

    Release(int code, String version, String date, String title, List<String> changes) {
      this.code = code;
      this.version = version;
      this.date = date;
      this.title = title;
      this.changes = Collections.unmodifiableList(changes);
    }

    String notes() {
      // For example, version 1.2, date D, title T and changes a and b give "1.2 · D", T, then
      // bullets "• a" and "• b", each separated by a blank line.
      return version + " \u00b7 " + date + "\n" + title + (changes.isEmpty() ? "" : "\n\n\u2022 " + String.join("\n\n\u2022 ", changes));
    }
  }

  final List<Release> releases;
  /**
   * Null when parsed without the whole manifest, or when merged from such a catalog.
   */
  final Release latest;

  private ReleaseCatalog(List<Release> releases, Release latest) {
    this.releases = Collections.unmodifiableList(releases);
    this.latest = latest;
  }

  Release find(int code) {
    // Linear scan; returns null when no release has that code.
    for (Release release : releases) if (release.code == code) return release;
    return null;
  }

  static ReleaseCatalog parse(String raw, boolean wholeManifest) throws Exception {
    if (raw.length() > MAX_BYTES) throw new IOException("Release document too large");
    JSONObject document = new JSONObject(raw);
    if (document.getInt("schema") != 1) throw new IOException("Unsupported release format");
    JSONArray values = document.getJSONArray("releases");
    // At most 40 releases, and at most 12 changes for each release.
    if (values.length() > 40) throw new IOException("Too many releases");
    List<Release> parsed = new ArrayList<>();
    Set<Integer> codes = new HashSet<>();
    for (int i = 0; i < values.length(); i++) {
      JSONObject entry = values.getJSONObject(i);
      int code = entry.getInt("versionCode");
      String version = plain(entry.getString("version"), 24);
      String date = plain(entry.getString("date"), 10);
      String title = plain(entry.getString("title"), 120);
      // codes.add() returns false on a repeated code, which is rejected. The version needs two to
      // four dot-joined numbers of 1 to 3 digits, so "1.10.3" passes and "1" fails. The date check
      // is only digit shape, not calendar validity.
      if (code < 1 || code > 1_000_000 || !codes.add(code)
        || !version.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){1,3}")
        || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
        throw new IOException("Invalid release identity");
      }
      JSONArray changesArray = entry.getJSONArray("changes");
      if (changesArray.length() > 12) throw new IOException("Too many changes");
      List<String> changes = new ArrayList<>();
      for (int c = 0; c < changesArray.length(); c++) changes.add(plain(changesArray.getString(c), 300));
      parsed.add(new Release(code, version, date, title, changes));
    }
    parsed.sort((a, b) -> Integer.compare(b.code, a.code));
    Release latest = null;
    if (wholeManifest) {
      JSONObject current = document.getJSONObject("latest");
      int code = current.getInt("versionCode");
      // Matches by code; the version strings must also agree, and the checksum must be lowercase
      // hex.
      for (Release release : parsed) if (release.code == code) latest = release;
      if (latest == null || !latest.version.equals(current.getString("version"))
        || !current.getString("sha256").matches("[a-f0-9]{64}")) {
        throw new IOException("Inconsistent release metadata");
      }
    }
    return new ReleaseCatalog(parsed, latest);
  }

  /** Unites both histories, newest first; on equal codes the first catalog's entry wins. The latest release comes from the second. */
  static ReleaseCatalog merge(ReleaseCatalog fresh, ReleaseCatalog known) {
    // Reverse order keeps keys descending. Fresh entries are put after known ones, so they replace
    // them on equal codes.
    Map<Integer, Release> merged = new TreeMap<>(Collections.reverseOrder());
    for (Release release : known.releases) merged.put(release.code, release);
    for (Release release : fresh.releases) merged.put(release.code, release);
    return new ReleaseCatalog(new ArrayList<>(merged.values()), known.latest);
  }

  private static String plain(String value, int max) throws IOException {
    // Rejects blank, over-length or control-character text, including newlines and tabs.
    if (value.isBlank() || value.length() > max || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IOException("Invalid release text");
    }
    return value;
  }
}
