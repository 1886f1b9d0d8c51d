/*
 * Holds each tenant's domain terms in memory after normalizing them and dropping those shorter
 * than two characters. replace swaps in a whole new set for the tenant, and terms returns an empty
 * set for unknown or evicted tenants.
 */
package com.renvanex.gateway.search;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 领域词典的进程内常驻缓存，按租户存放。
 * 存的是已归一化、至少 2 字的词项。
 */
@Component
public class DomainTermIndex {

    private final ConcurrentHashMap<String, Set<String>> byTenant = new ConcurrentHashMap<>();

    /** 写入某租户的词典（此处做归一化、过短过滤）。 */
    public void replace(String tenantId, Collection<String> rawTerms) {
        Set<String> norm = new LinkedHashSet<>();
        for (String t : rawTerms) {
            String n = SearchText.normalize(t);
            // Length is checked after normalization, so a term that trims to one char is dropped.
            if (n.length() >= 2) {
                norm.add(n);
            }
        }
        byTenant.put(tenantId, norm);
    }

    public Set<String> terms(String tenantId) {
        return byTenant.getOrDefault(tenantId, Set.of());
    }

    public void evict(String tenantId) {
        byTenant.remove(tenantId);
    }
}
