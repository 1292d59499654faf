/*
 * Groups capture items by the package part of their file name and then picks items from a group by
 * media type. from() sorts item indexes newest first, puts each into a group keyed by package, and
 * counts the videos in each group. select() later walks a group's indexes against the same item
 * list, so those indexes are only valid while that list keeps its order and size. filter() checks
 * a filter word before it is passed to select().
 */
package com.valnetor.questdrop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CaptureGroups {
  static final class Group {
    final String key;
    final String title;
    /**
     * Indexes into the list given to from(), newest first; deleted items are kept here and counted
     * in both totals.
     */
    final List<Integer> indexes = new ArrayList<>();
    int videos;
    Group(String key, String title) { this.key = key; this.title = title; }
    int screenshots() { return indexes.size() - videos; }
  }

  static List<Group> from(List<LocalTransferServer.Item> items) {
    Map<String, Group> groups = new LinkedHashMap<>();
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) order.add(i);
    // Newest first by capture timestamp.
    order.sort((left, right) -> new CaptureName(items.get(right).name).sortKey.compareTo(new CaptureName(items.get(left).name).sortKey));
    for (int index : order) {
      LocalTransferServer.Item item = items.get(index);
      CaptureName name = new CaptureName(item.name);
      // All names that do not parse share the empty package key and land in one group. The title
      // comes from the newest item in the group, so older items' game titles are ignored.
      Group group = groups.computeIfAbsent(name.packageName, key -> new Group(key, item.gameTitle != null ? item.gameTitle : name.title));
      group.indexes.add(index);
      if (CaptureName.video(item.name)) group.videos++;
    }
    return new ArrayList<>(groups.values());
  }

  static boolean filter(String value) { return value.equals("all") || value.equals("screenshots") || value.equals("videos"); }

  static List<Integer> select(Group group, List<LocalTransferServer.Item> items, String filter) {
    List<Integer> selected = new ArrayList<>();
    for (int index : group.indexes) {
      // Deleted items are skipped here although the group's counts still include them.
      if (items.get(index).deleted) continue;
      boolean video = CaptureName.video(items.get(index).name);
      if (filter.equals("all") || (filter.equals("videos") && video) || (filter.equals("screenshots") && !video)) selected.add(index);
    }
    return selected;
  }
}
