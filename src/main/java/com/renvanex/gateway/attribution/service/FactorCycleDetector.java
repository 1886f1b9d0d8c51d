/*
 * Rejects a pending attribution factor when its metric can reach itself again through the
 * references of enabled factors. detect turns the factor list into a map from each owning metric
 * name to every metric named anywhere in its tree. It then walks depth-first from the pending
 * factor's metric name, and the first repeat on the current path becomes the exception message,
 * such as a -> b -> a.
 */
package com.renvanex.gateway.attribution.service;

import com.renvanex.gateway.attribution.model.AttributionFactor;
import com.renvanex.gateway.attribution.model.AttributionTree;
import com.renvanex.gateway.shared.exception.GatewayValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/** 归因图中检测循环依赖，a→b→a 拒绝；正常的 Tree 节点引用 metric 是允许的（业绩归因天然树形） */
@Component
public class FactorCycleDetector {

    /**
     * @param pending 即将新增/修改的归因
     * @param graph   当前归因，用作边集（未启用的归因忽略）
     * @throws GatewayValidationException 发现循环
     */
    public void detect(AttributionFactor pending, List<AttributionFactor> graph) {
        // 构建邻接表：factor → Tree 中的 metric 集合（无权向量，循环只看 metric 名）
        Map<String, Set<String>> adj = buildAdjacency(graph);
        List<String> cyclePath = findCycleFrom(pending.metricName(), adj);
        if (cyclePath != null) {
            throw new GatewayValidationException("circular dependency: "
                    + String.join(" -> ", cyclePath));
        }
    }

    private Map<String, Set<String>> buildAdjacency(List<AttributionFactor> factors) {
        Map<String, Set<String>> adj = new HashMap<>();
        for (AttributionFactor f : factors) {
            if (!f.enabled()) continue;
            Set<String> references = new HashSet<>();
            collectAllReferences(f.tree(), references);
            // Factors that share a metric name merge their references into one set, so a duplicate
            // adds edges instead of replacing them.
            adj.computeIfAbsent(f.metricName(), k -> new HashSet<>()).addAll(references);
        }
        return adj;
    }

    private void collectAllReferences(AttributionTree tree, Set<String> out) {
        if (tree == null || tree.items() == null) return;
        for (AttributionTree.Item it : tree.items()) {
            if (it == null || it.metricName() == null) continue;
            out.add(it.metricName());
            // Nested children are flattened into the same set, so a metric deep in the tree
            // becomes a direct edge from the owner.
            if (it.children() != null) collectAllReferences(it.children(), out);
        }
    }

    /** DFS 找从 start 出发可达的环，返回环路径或 null */
    private List<String> findCycleFrom(String start, Map<String, Set<String>> adj) {
        // LinkedHashSet 保持插入序，方便按递增方向构建路径
        LinkedHashSet<String> stack = new LinkedHashSet<>();
        Set<String> finished = new HashSet<>();
        return dfs(start, adj, stack, finished);
    }

    private List<String> dfs(String node, Map<String, Set<String>> adj,
                             LinkedHashSet<String> stack, Set<String> finished) {
        // The node is already on the current path, so a cycle exists. The path is copied from the
        // node's first appearance and the node is appended again; for example, stack [a, b] and
        // node a give [a, b, a].
        if (stack.contains(node)) {
            // 当前路径再次踏入 node → 倒退到第一次出现位置构建环
            List<String> path = new ArrayList<>();
            boolean inCycle = false;
            for (String s : stack) {
                if (s.equals(node)) inCycle = true;
                if (inCycle) path.add(s);
            }
            path.add(node);
            return path;
        }
        // A finished node had all its descendants explored with no cycle found, so it is skipped
        // and no node is expanded twice.
        if (finished.contains(node)) return null;
        stack.add(node);
        Set<String> nexts = adj.get(node);
        if (nexts != null) {
            for (String nx : nexts) {
                List<String> found = dfs(nx, adj, stack, finished);
                if (found != null) return found;
            }
        }
        // Popping before marking finished keeps the stack equal to the current path, which the
        // cycle check at the top relies on.
        stack.remove(node);
        finished.add(node);
        return null;
    }
}
