/*
 * Compares a before-sync and an after-sync snapshot, keyed by string, of either metrics or
 * dimensions and sorts each key into added, removed or updated DeltaEntry lists. compute and
 * computeDimensions run the same two passes: one over the new map for additions and changes, then
 * one over the old map for removals. They differ only in the record compared, the ResourceType
 * tagged and the summary builder used. The class holds no state.
 */
package com.renvanex.gateway.scheduler.service;

import com.renvanex.gateway.scheduler.model.ResourceType;
import com.renvanex.gateway.scheduler.model.SyncChangeType;
import com.renvanex.gateway.scheduler.repository.SyncHistoryRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 对比 sync 前后的 metric/dim map，产出 added/removed/updated 三组 DeltaEntry。
 * 仅比对 key 对应的 META 字段。
 */
public final class DeltaComputer {

  private DeltaComputer() {}

  /** 比对单元：参与比对的 META 字段 */
  public record MetricKey(String displayName, String type) {}

  /**
   * Added and updated entries come in the new map's iteration order, removed entries in the old
   * map's.
   */
  public record Result(
      List<SyncHistoryRepository.DeltaEntry> added,
      List<SyncHistoryRepository.DeltaEntry> removed,
      List<SyncHistoryRepository.DeltaEntry> updated) {}

  /**
   * Neither map may be null, because both are dereferenced directly. Example: old {a:(A,int)} and
   * new {a:(B,int), b:(C,str)} yields added [b], updated [a with summary "display_name: [A]→[B]"]
   * and removed [].
   */
  public static Result compute(
      Map<String, MetricKey> oldMap, Map<String, MetricKey> newMap) {
    List<SyncHistoryRepository.DeltaEntry> added = new ArrayList<>();
    List<SyncHistoryRepository.DeltaEntry> removed = new ArrayList<>();
    List<SyncHistoryRepository.DeltaEntry> updated = new ArrayList<>();

    for (Map.Entry<String, MetricKey> e : newMap.entrySet()) {
      MetricKey oldV = oldMap.get(e.getKey());
      MetricKey newV = e.getValue();
      // A key absent from the old map, or mapped to null there, counts as added; its name and type
      // are taken from the new value.
      if (oldV == null) {
        added.add(new SyncHistoryRepository.DeltaEntry(
            SyncChangeType.ADDED, e.getKey(), newV.displayName(), newV.type(), null, ResourceType.METRIC));
      } else if (!Objects.equals(oldV, newV)) {
        updated.add(new SyncHistoryRepository.DeltaEntry(
            SyncChangeType.UPDATED, e.getKey(), newV.displayName(), newV.type(),
            buildSummary(oldV, newV), ResourceType.METRIC));
      }
    }

    // A second pass is needed because the first only sees keys present in the new map; keys kept
    // in the new map are skipped by containsKey.
    for (Map.Entry<String, MetricKey> e : oldMap.entrySet()) {
      if (!newMap.containsKey(e.getKey())) {
        MetricKey oldV = e.getValue();
        removed.add(new SyncHistoryRepository.DeltaEntry(
            SyncChangeType.REMOVED, e.getKey(), oldV.displayName(), oldV.type(), null, ResourceType.METRIC));
      }
    }

    return new Result(added, removed, updated);
  }

  /**
   * Joins only the changed fields with ", ", e.g. both changed gives "display_name: [A]→[B], type:
   * int→long"; display names are bracketed so empty or spaced names stay visible.
   */
  private static String buildSummary(MetricKey oldV, MetricKey newV) {
    List<String> parts = new ArrayList<>();
    if (!Objects.equals(oldV.displayName(), newV.displayName())) {
      parts.add("display_name: [" + nullToEmpty(oldV.displayName()) + "]→[" + nullToEmpty(newV.displayName()) + "]");
    }
    if (!Objects.equals(oldV.type(), newV.type())) {
      parts.add("type: " + nullToEmpty(oldV.type()) + "→" + nullToEmpty(newV.type()));
    }
    return String.join(", ", parts);
  }

  /**
   * Renders a null field as an empty string, so a name going from null to X prints as "[]→[X]".
   */
  private static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  /** 维度比对单元 */
  public record DimensionKey(String displayName, String dataType) {}

  /** 维度版 compute —— 复用 Result 与 DeltaEntry，仅 buildSummary 字段不同 */
  public static Result computeDimensions(
      Map<String, DimensionKey> oldMap, Map<String, DimensionKey> newMap) {
    List<SyncHistoryRepository.DeltaEntry> added = new ArrayList<>();
    List<SyncHistoryRepository.DeltaEntry> removed = new ArrayList<>();
    List<SyncHistoryRepository.DeltaEntry> updated = new ArrayList<>();

    for (Map.Entry<String, DimensionKey> e : newMap.entrySet()) {
      DimensionKey oldV = oldMap.get(e.getKey());
      DimensionKey newV = e.getValue();
      if (oldV == null) {
        added.add(new SyncHistoryRepository.DeltaEntry(
            SyncChangeType.ADDED, e.getKey(), newV.displayName(), newV.dataType(), null,
            ResourceType.DIMENSION));
      } else if (!Objects.equals(oldV, newV)) {
        updated.add(new SyncHistoryRepository.DeltaEntry(
            SyncChangeType.UPDATED, e.getKey(), newV.displayName(), newV.dataType(),
            buildDimSummary(oldV, newV), ResourceType.DIMENSION));
      }
    }

    for (Map.Entry<String, DimensionKey> e : oldMap.entrySet()) {
      if (!newMap.containsKey(e.getKey())) {
        DimensionKey oldV = e.getValue();
        removed.add(new SyncHistoryRepository.DeltaEntry(
            SyncChangeType.REMOVED, e.getKey(), oldV.displayName(), oldV.dataType(), null,
            ResourceType.DIMENSION));
      }
    }

    return new Result(added, removed, updated);
  }

  /**
   * Same format as buildSummary, but labels the second field data_type.
   */
  private static String buildDimSummary(DimensionKey oldV, DimensionKey newV) {
    List<String> parts = new ArrayList<>();
    if (!Objects.equals(oldV.displayName(), newV.displayName())) {
      parts.add("display_name: [" + nullToEmpty(oldV.displayName()) + "]→[" + nullToEmpty(newV.displayName()) + "]");
    }
    if (!Objects.equals(oldV.dataType(), newV.dataType())) {
      parts.add("data_type: " + nullToEmpty(oldV.dataType()) + "→" + nullToEmpty(newV.dataType()));
    }
    return String.join(", ", parts);
  }
}
