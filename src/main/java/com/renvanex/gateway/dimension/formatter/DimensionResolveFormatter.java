/*
 * Turns a ResolveResult into markdown-style text: a header naming the metric, then for each
 * queried value a blank line, a "## " heading and one bullet per matched dimension or a fixed
 * no-match bullet, and finally a warning line when some dimensions could not be resolved. Lines
 * are joined with "\n" and the result has no trailing newline.
 */
package com.renvanex.gateway.dimension.formatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度值解析结果 → markdown 文本。
 */
public final class DimensionResolveFormatter {

    private DimensionResolveFormatter() {}

    /** 单个匹配到的维度值。 */
    public record ValueMatch(String value, String matchType, double score) {}

    /** 一个维度上的匹配；shownCount &lt; totalValues 时输出"只展示 X/Y"。 */
    public record DimensionMatch(String dimName, String displayName, int shownCount, int totalValues,
                                 List<ValueMatch> values) {}

    /** 一个待解析 value 的全部维度匹配。 */
    public record ValueResult(String value, List<DimensionMatch> dimensions) {}

    public record ResolveResult(String metric, List<ValueResult> values, List<String> notResolvableDims) {}

    public static String format(ResolveResult r) {
        List<String> lines = new ArrayList<>();
        lines.add("维度值解析 (metric: " + r.metric() + ")");
        for (ValueResult vr : r.values()) {
            // The blank line separates each value's section from the one before it.
            lines.add("");
            lines.add("## " + vr.value());
            if (vr.dimensions().isEmpty()) {
                lines.add("- 未匹配到任何维度值");
                continue;
            }
            for (DimensionMatch dm : vr.dimensions()) {
                List<String> parts = new ArrayList<>();
                for (ValueMatch vm : dm.values()) {
                    // For example, value "A1" with matchType EXACT becomes "A1 [EXACT]".
                    parts.add(vm.value() + " [" + vm.matchType() + "]");
                }
                StringBuilder line = new StringBuilder();
                // For example, two shown matches out of five give "- d1(D1): A1 [EXACT], A10
                // [PREFIX] (只展示 2/5)".
                line.append("- ").append(dm.dimName()).append("(").append(dm.displayName()).append("): ")
                        .append(String.join(", ", parts));
                if (dm.shownCount() < dm.totalValues()) {
                    line.append(" (只展示 ").append(dm.shownCount()).append("/").append(dm.totalValues()).append(")");
                }
                lines.add(line.toString());
            }
        }
        if (!r.notResolvableDims().isEmpty()) {
            lines.add("");
            // Emitted only when the list is non-empty, after all value sections.
            lines.add("⚠ 高基数维度未加载值域，无法解析: " + String.join(", ", r.notResolvableDims()));
        }
        return String.join("\n", lines);
    }
}
