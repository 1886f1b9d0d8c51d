/*
 * Calls the dataset list and detail endpoints, turns non-success responses into exceptions, and
 * builds theme pages by filtering a theme's dataset names against a name-to-display-name map. That
 * map comes from a seed for the tenant if one was set, otherwise from paging the list endpoint.
 * The tenant config is fetched through the supplier only in the paging case, and nothing but the
 * seeds is kept between calls.
 */
package com.renvanex.gateway.can.service;

import com.renvanex.gateway.can.client.CanDatasetClient;
import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class DatasetCatalogReader {

	/**
	 * Caps one list read at 50 × 200 = 10,000 rows.
	 */
	private static final int LIST_PAGE_SIZE = 200;
	private static final int LIST_MAX_PAGES = 50;

	private final CanDatasetClient canDatasetClient;
	private final Map<String, Map<String, String>> testSeedsByTenant = new ConcurrentHashMap<>();

	DatasetCatalogReader(CanDatasetClient canDatasetClient) {
		this.canDatasetClient = canDatasetClient;
	}

	JsonNode fetchListData(TenantConfig tenant,
						   String keyword,
						   int pageNum,
						   int pageSize,
						   String authTypeOverride,
						   String authValueOverride) {
		JsonNode response = canDatasetClient.fetchDatasetList(
				tenant, keyword, pageNum, pageSize, authTypeOverride, authValueOverride);
		return requireSuccess(response);
	}

	JsonNode fetchInfoData(TenantConfig tenant,
						   String datasetName,
						   String authTypeOverride,
						   String authValueOverride) {
		JsonNode response = canDatasetClient.fetchDatasetInfo(
				tenant, datasetName, authTypeOverride, authValueOverride);
		return requireSuccess(response);
	}

	/**
	 * An empty theme returns notFound without any upstream call. The keyword is trimmed and
	 * lowercased with the root locale, then matched case-insensitively against either the name or
	 * the display name. A theme name absent from the catalog is still listed, with "" as its
	 * display name. Example: 5 matches with pageSize 2 and pageNum 3 gives from 4 to 5 with
	 * hasNext false.
	 */
	ThemePage readThemePage(String tenantId,
							Supplier<TenantConfig> tenantSupplier,
							ThemeIndex theme,
							String keyword,
							int pageNum,
							int pageSize) {
		Set<String> whitelist = theme.datasetNames();
		if (whitelist.isEmpty()) {
			return ThemePage.notFound();
		}

		Map<String, String> nameToDisplay = listAllDatasetsNameToDisplay(tenantId, tenantSupplier);
		String loweredKeyword = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);

		List<Map.Entry<String, String>> filtered = new ArrayList<>();
		for (String name : whitelist) {
			String display = nameToDisplay.getOrDefault(name, "");
			if (!loweredKeyword.isEmpty()
					&& !name.toLowerCase(Locale.ROOT).contains(loweredKeyword)
					&& !display.toLowerCase(Locale.ROOT).contains(loweredKeyword)) {
				continue;
			}
			filtered.add(Map.entry(name, display));
		}
		// The whitelist's iteration order is not relied on; sorting by name makes the pages
		// stable.
		filtered.sort(Comparator.comparing(Map.Entry<String, String>::getKey));

		int total = filtered.size();
		int from = Math.max(0, (pageNum - 1) * pageSize);
		if (from >= total) {
			return ThemePage.notFound();
		}
		int to = Math.min(total, from + pageSize);
		return new ThemePage(List.copyOf(filtered.subList(from, to)), to < total, true);
	}

	Map<String, String> listAllDatasetsNameToDisplay(String tenantId,
													 Supplier<TenantConfig> tenantSupplier) {
		Map<String, String> seed = findSeed(tenantId);
		if (seed != null) {
			return seed;
		}

		// The supplier is invoked only when no seed exists.
		TenantConfig tenant = tenantSupplier.get();
		Map<String, String> out = new LinkedHashMap<>();
		for (int page = 1; page <= LIST_MAX_PAGES; page++) {
			// A non-success response on any page throws and discards the pages already read.
			JsonNode data = fetchListData(tenant, null, page, LIST_PAGE_SIZE, null, null);
			JsonNode datasetList = data.path("datasetList");
			if (!datasetList.isArray() || datasetList.isEmpty()) {
				break;
			}
			for (JsonNode dataset : datasetList) {
				String name = dataset.path("name").asText("");
				if (name.isEmpty()) continue;
				out.putIfAbsent(name, dataset.path("displayName").asText(""));
			}
			// A short page counts raw rows, including unnamed ones, and ends the loop.
			if (datasetList.size() < LIST_PAGE_SIZE) {
				break;
			}
		}
		return out;
	}

	void seedForTest(String tenantId, Map<String, String> nameToDisplay) {
		// Stores a copy, so later changes to the caller's map do not reach the seed.
		testSeedsByTenant.put(tenantId, new LinkedHashMap<>(nameToDisplay));
	}

	void clearSeeds() {
		testSeedsByTenant.clear();
	}

	private Map<String, String> findSeed(String tenantId) {
		Map<String, String> seed = testSeedsByTenant.get(tenantId);
		if (seed == null) {
			return null;
		}
		// Read-only view; a later seedForTest replaces the stored map rather than editing it.
		return Collections.unmodifiableMap(seed);
	}

	/**
	 * A null response, or a "success" field that is missing or not true, throws; otherwise the
	 * "data" node is returned.
	 */
	private JsonNode requireSuccess(JsonNode response) {
		if (response == null) {
			throw new UpstreamBusinessException(
					UpstreamBusinessException.Source.ANYMETRICS, "No response from API");
		}
		if (!response.path("success").asBoolean(false)) {
			throw new UpstreamBusinessException(
					UpstreamBusinessException.Source.ANYMETRICS,
					CanErrorMessageExtractor.extractAnymetricsErrorMessage(response));
		}
		return response.path("data");
	}

	/**
	 * Each page element maps a dataset name to its display name.
	 */
	record ThemePage(List<Map.Entry<String, String>> page, boolean hasNext, boolean found) {

		static ThemePage notFound() {
			return new ThemePage(List.of(), false, false);
		}
	}
}
