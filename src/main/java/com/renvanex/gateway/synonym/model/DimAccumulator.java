/*
 * Gathers the differing displayName, description and dataType values seen for one dimension name
 * across several DimensionInfo records, then collapses each field to a single value for the LLM
 * input. merge is called once per record and reports which fields gained a conflicting value.
 * toInput picks the lexicographically smallest candidate per field, so the result does not depend
 * on the order of merge calls.
 */
package com.renvanex.gateway.synonym.model;

import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.llm.client.LlmClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 维度聚合器。
 *
 * <p>同名维度字段不一致（displayName/description/dataType 候选）时按字典序升序取排序首位
 * 作为 canonical（确定性 tie-breaker）；merge 时返回冲突字段名集合，由调用者处理。
 */
public class DimAccumulator {
    private final String dimName;
    private final List<String> displayNameCandidates = new ArrayList<>();
    private final List<String> descriptionCandidates = new ArrayList<>();
    private final List<String> dataTypeCandidates = new ArrayList<>();

    public DimAccumulator(String dimName) {
        this.dimName = dimName;
    }

    /**
     * 合并一条维度信息。
     *
     * @return 本次合并中发生候选差异（即之前已有非空候选，且本次新值不在候选集中）的字段名集合
     */
    public Set<String> merge(DimensionInfo d) {
        // A new set per call, so the reported fields cover only this merge and not earlier ones.
        Set<String> diff = new HashSet<>();
        if (d == null) {
            return diff;
        }
        addCandidate(displayNameCandidates, d.displayName(), "displayName", diff);
        addCandidate(descriptionCandidates, d.description(), "description", diff);
        addCandidate(dataTypeCandidates, d.dataType(), "dataType", diff);
        return diff;
    }

    private void addCandidate(List<String> bucket, String value, String field, Set<String> diff) {
        if (value == null) return;
        String t = value.trim();
        if (t.isEmpty()) return;
        // Values are trimmed first, so " Sales" and "Sales" are one candidate; null, blank and
        // repeated values add nothing.
        if (bucket.contains(t)) return;
        // Only a different value arriving after an existing one is a conflict. For example,
        // "Sales" then "Revenue" reports displayName on the second merge, while a first value
        // reports nothing.
        if (!bucket.isEmpty()) {
            diff.add(field);
        }
        bucket.add(t);
    }

    public LlmClient.DimensionInput toInput() {
        return new LlmClient.DimensionInput(
                dimName,
                pickCanonical(displayNameCandidates),
                pickCanonical(descriptionCandidates),
                pickCanonical(dataTypeCandidates));
    }

    /**
     * 按字典序升序选 canonical（确定性 tie-breaker）。
     *
     * <p>候选字段值出现漂移时，永远选字典序首位而不是首次录入顺序。null/blank 候选会被过滤掉；
     * 无候选时返回 null。
     */
    static String pickCanonical(List<String> candidates) {
        // Uses String natural order. For example, candidates ["b", "a", "A"] sort to "A", "a",
        // "b", so "A" is chosen because uppercase sorts before lowercase. An empty list gives
        // null.
        return candidates.stream()
                .filter(Objects::nonNull)
                .filter(s -> !s.isBlank())
                .sorted()
                .findFirst()
                .orElse(null);
    }
}
