/*
 * Converts theme selection specs between JSON text and objects, normalizing each spec on the way
 * in and out. Decoding, encoding and the direct-names builder all pass through the same private
 * chain: the spec, then each bucket, then its direct names and its categories, with every text
 * value trimmed by one helper. Decoding swallows any failure and returns an empty spec, while
 * encoding throws.
 */
package com.renvanex.gateway.theme.service;

import com.renvanex.gateway.theme.model.ThemeSelectionSpec;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ThemeSelectionSpecCodec {

    private static final Logger log = LoggerFactory.getLogger(ThemeSelectionSpecCodec.class);

    private final ObjectMapper objectMapper;

    public ThemeSelectionSpecCodec(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Null, blank or unparseable input all give an empty spec, so callers need no null check. A
     * bad payload is logged with at most its first 80 characters plus "...".
     */
    public ThemeSelectionSpec decodeOrEmpty(String raw) {
        if (raw == null || raw.isBlank()) {
            return ThemeSelectionSpec.empty();
        }
        try {
            return normalize(objectMapper.readValue(raw, ThemeSelectionSpec.class));
        } catch (Exception e) {
            String prefix = raw.length() > 80 ? raw.substring(0, 80) + "..." : raw;
            log.warn("Failed to decode selection_spec (returning empty); payload prefix: {}", prefix);
            return ThemeSelectionSpec.empty();
        }
    }

    /**
     * A null spec encodes to null rather than to JSON text, and any serialization failure becomes
     * an IllegalArgumentException that wraps the cause.
     */
    public String encode(ThemeSelectionSpec spec) {
        if (spec == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(normalize(spec));
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encode selection_spec", e);
        }
    }

    /**
     * Builds a spec with direct names only and no categories, normalized like decoded input, so
     * metric names [" a ", "a", ""] become ["a"].
     */
    public ThemeSelectionSpec legacyDirectOnly(List<String> metricNames, List<String> dimNames) {
        return normalize(new ThemeSelectionSpec(
                new ThemeSelectionSpec.Bucket(metricNames, List.of()),
                new ThemeSelectionSpec.Bucket(dimNames, List.of())
        ));
    }

    private static ThemeSelectionSpec normalize(ThemeSelectionSpec spec) {
        if (spec == null) {
            return ThemeSelectionSpec.empty();
        }
        return new ThemeSelectionSpec(
                normalizeBucket(spec.metrics()),
                normalizeBucket(spec.dimensions())
        );
    }

    private static ThemeSelectionSpec.Bucket normalizeBucket(ThemeSelectionSpec.Bucket bucket) {
        if (bucket == null) {
            return ThemeSelectionSpec.Bucket.empty();
        }
        return new ThemeSelectionSpec.Bucket(
                normalizeDirect(bucket.direct()),
                normalizeCategories(bucket.categories())
        );
    }

    private static List<String> normalizeDirect(List<String> direct) {
        if (direct == null || direct.isEmpty()) {
            return List.of();
        }
        // LinkedHashSet drops duplicates found after trimming while keeping first-seen order, and
        // List.copyOf returns an unmodifiable list.
        LinkedHashSet<String> deduped = new LinkedHashSet<>();
        for (String item : direct) {
            String normalized = normalizeText(item);
            if (normalized != null) {
                deduped.add(normalized);
            }
        }
        return List.copyOf(deduped);
    }

    private static List<ThemeSelectionSpec.CategorySelection> normalizeCategories(
            List<ThemeSelectionSpec.CategorySelection> categories
    ) {
        if (categories == null || categories.isEmpty()) {
            return List.of();
        }
        // Entries are keyed by trimmed category id, and entries with no usable id are skipped. For
        // example, ("c1", null) followed by ("c1", "Sales") keeps "Sales", and the reverse order
        // also keeps "Sales". The key keeps its first insertion position either way.
        LinkedHashMap<String, ThemeSelectionSpec.CategorySelection> deduped = new LinkedHashMap<>();
        for (ThemeSelectionSpec.CategorySelection category : categories) {
            if (category == null) {
                continue;
            }
            String categoryId = normalizeText(category.categoryId());
            if (categoryId == null) {
                continue;
            }
            String categoryName = normalizeText(category.categoryName());
            // A later duplicate replaces an earlier one only while the earlier one has no name
            ThemeSelectionSpec.CategorySelection existing = deduped.get(categoryId);
            if (existing != null && existing.categoryName() != null) {
                continue;
            }
            deduped.put(categoryId, new ThemeSelectionSpec.CategorySelection(categoryId, categoryName));
        }
        return List.copyOf(deduped.values());
    }

    /**
     * Trims whitespace and turns an empty result into null, so callers treat blank and missing
     * values alike.
     */
    private static String normalizeText(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
