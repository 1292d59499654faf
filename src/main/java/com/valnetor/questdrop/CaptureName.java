/*
 * Splits a capture file name of the form package-digits8-digits6, with an optional suffix and an
 * image or video extension, into a group key, a readable title, a display date and a sort key. A
 * name that does not match gets an empty package, the title "Other captures", an empty sort key
 * and no date.
 */
package com.valnetor.questdrop;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CaptureName {
  private static final Pattern NAME = Pattern.compile(
    "^([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)-(\\d{8})-(\\d{6})(?:[-_][^.]+)?\\.(?:jpe?g|png|webp|mp4|mkv|webm)$",
    Pattern.CASE_INSENSITIVE);

  final String packageName;
  final String title;
  final String date;
  final String sortKey;

  CaptureName(String fileName) {
    Matcher match = NAME.matcher(fileName);
    String rawDate = "";
    String parsedDate = "Date unavailable";
    if (match.matches()) {
      packageName = match.group(1);
      rawDate = match.group(2) + match.group(3);
      try {
        // STRICT resolving with uuuu rejects impossible values such as month 13. The package is
        // kept, but the sort key is then emptied.
        parsedDate = LocalDateTime.parse(rawDate, DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT))
          .format(DateTimeFormatter.ofPattern("d MMM yyyy \u00b7 HH:mm", Locale.ENGLISH));
      } catch (DateTimeParseException ignored) {
        rawDate = "";
      }
    } else {
      packageName = "";
    }
    // Holds 14 digits when set, so string order matches time order.
    sortKey = rawDate;
    date = parsedDate;
    // Example: package com.example.SpaceRace_2 gives "SpaceRace_2", then "Space Race_2", then
    // "Space Race 2".
    title = (packageName.isEmpty() ? "Other captures" : packageName.substring(packageName.lastIndexOf('.') + 1))
      .replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ');
  }

  /**
   * Checks only the extension, in any case, without requiring the full name pattern.
   */
  static boolean video(String fileName) { return fileName.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mkv|webm)$"); }
}
