package com.renvanex.gateway.attribution.service;

import com.renvanex.gateway.attribution.formula.FormulaParser;
import com.renvanex.gateway.attribution.formula.FormulaSyntaxException;
import com.renvanex.gateway.attribution.model.AttributionTree;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

/**
 * 逐 factor 写入前校验：{@code FormulaParser} 解析 + 语义校验 + 递归校验 children。
 * <p>
 * 校验项（任一失败抛 {@link GatewayValidationException}）：
 * <ol>
 *   <li>根 {@code expression} 可解析；</li>
 *   <li>同级 {@code items[].metricName} 与 {@code formula.identifiers()} 完全一致且无重复；</li>
 *   <li>不含 {@code metricName == ownerMetric} 自引用；</li>
 *   <li>每个 {@code metricName} 在 {@code knownMetrics} 中存在；</li>
 *   <li>递归校验每个 {@code items[].children}。</li>
 * </ol>
 */
@Component
public class FactorValidator {

    /**
     * 校验一个 factor tree；通过返回 {@code ownerMetric}。
     *
     * @param ownerMetric   factor relation 等式左端
     * @param tree          归因树根
     * @param knownMetrics  平台指标索引 metricName → MetricIndex
     */
    public String validate(String ownerMetric, AttributionTree tree, Map<String, MetricIndex> knownMetrics) {
        walkTree(ownerMetric, tree, knownMetrics);
        return ownerMetric;
    }

    private void walkTree(String owner, AttributionTree tree, Map<String, MetricIndex> known) {
        if (tree == null) {
            throw new GatewayValidationException("tree is required");
        }

        // 解析根 expression
        List<String> formulaIdents;
        try {
            formulaIdents = FormulaParser.parse(tree.expression()).identifiers();
        } catch (FormulaSyntaxException e) {
            throw new GatewayValidationException(e.getMessage());
        }

        // 同级 items 集合
        List<AttributionTree.Item> items = tree.items();
        if (items == null) {
            throw new GatewayValidationException("items is required");
        }
        Set<String> formulaSet = new TreeSet<>(formulaIdents);
        Set<String> itemSet = new TreeSet<>();
        for (AttributionTree.Item it : items) {
            if (it == null || it.metricName() == null || it.metricName().isBlank()) {
                throw new GatewayValidationException("items contains null/blank metricName");
            }
            if (!itemSet.add(it.metricName())) {
                throw new GatewayValidationException("duplicate sibling: metric " + it.metricName()
                        + " appears twice at the same level");
            }
        }
        if (!formulaSet.equals(itemSet)) {
            throw new GatewayValidationException("formula/items mismatch: formula has " + formulaSet
                    + ", items has " + itemSet);
        }

        // 自引用拒绝（在 children 之前判）
        for (AttributionTree.Item it : items) {
            if (owner.equals(it.metricName())) {
                throw new GatewayValidationException("self-reference: metric " + owner
                        + " appears in its own tree");
            }
        }

        // 所有 items.metricName 必须在 known 中
        for (AttributionTree.Item it : items) {
            if (!known.containsKey(it.metricName())) {
                throw new GatewayValidationException("unknown factor metric: " + it.metricName());
            }
        }

        // 递归校验 children（含 owner 自引用相同语义）
        for (AttributionTree.Item it : items) {
            if (it.children() != null) {
                walkTree(owner, it.children(), known);
            }
        }
    }
}
