/*
 * Returns dataset listings and dataset configuration to API callers as plain text built by
 * DatasetService. Each endpoint reads the tenant and any auth override from request attributes and
 * resolves an optional theme that narrows the results. The list endpoint passes the theme to the
 * service, while the info endpoint checks names against theme.datasetNames() itself. Info answers
 * a single name directly, and several names as one text with a header note and a section per
 * dataset.
 */
package com.renvanex.gateway.controller.openapi;

import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.can.service.DatasetService;
import com.renvanex.gateway.shared.exception.GatewayNotFoundException;
import com.renvanex.gateway.theme.model.ThemeIndex;
import com.renvanex.gateway.theme.service.DataThemeService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes endpoints to retrieve dataset lists and dataset configurations.
 * Routes: api/dataset/list, api/dataset/info
 */
@RestController
@RequestMapping("/api/dataset")
public class DatasetController {

  private final DatasetService datasetService;
  private final DataThemeService dataThemeService;

  public DatasetController(DatasetService datasetService, DataThemeService dataThemeService) {
    this.datasetService = datasetService;
    this.dataThemeService = dataThemeService;
  }

  /**
   * Returns a paginated list of datasets as plain text.
   * pageSize 限制在 1~200 之间，越界时回退。
   */
  @GetMapping(value = "/list", produces = "text/plain;charset=UTF-8")
  public String listDatasets(
      @RequestParam(required = false) String keyword,
      @RequestParam(defaultValue = "1") int pageNum,
      @RequestParam(defaultValue = "20") int pageSize,
      @RequestParam(required = false) String themeId,
      HttpServletRequest request) {
    // Clamps paging: pageNum below 1 becomes 1, pageSize below 1 falls back to 20, and pageSize
    // above 200 is capped, so pageSize=0 gives 20 and pageSize=500 gives 200.
    if (pageNum < 1) pageNum = 1;
    if (pageSize < 1) pageSize = 20;
    if (pageSize > 200) pageSize = 200;

    String tenantId = getTenantId(request);
    String authTypeOverride = getAuthTypeOverride(request);
    String authValueOverride = getAuthValueOverride(request);
    // The resolved theme, which may be null, is passed through for the service to apply.
    ThemeIndex theme = dataThemeService.resolveTheme(tenantId, themeId);
    return datasetService.getDatasetListCsv(
        tenantId, keyword, pageNum, pageSize, authTypeOverride, authValueOverride, theme);
  }

  /**
   * Fetches dataset configuration info as plain text.
   * 多选：用逗号分隔（“,” 或 “，”），逐个返回。
   * 可带 themeId（可选）：指定后校验数据集是否在主题范围内。
   */
  @GetMapping(value = "/info", produces = "text/plain;charset=UTF-8")
  public String getDatasetInfo(
      @RequestParam String name,
      @RequestParam(required = false) String themeId,
      HttpServletRequest request) {
    String tenantId = getTenantId(request);
    String authTypeOverride = getAuthTypeOverride(request);
    String authValueOverride = getAuthValueOverride(request);
    ThemeIndex theme = dataThemeService.resolveTheme(tenantId, themeId);

    // Splits on ASCII or full-width commas; "a，b" yields two names and takes the multi-name path.
    String[] names = name.split("[,，]");
    // String.split drops trailing empty pieces, so "a," still takes this single-name path, while
    // ",a" splits into two pieces and goes through the loop. A single name returns the bare
    // service text and throws when outside the theme.
    if (names.length == 1) {
      String only = names[0].trim();
      // Membership is tested with the trimmed name, and only when a theme was resolved.
      if (theme != null && !theme.datasetNames().contains(only)) {
        throw new GatewayNotFoundException("Dataset '" + only + "' not in theme '" + theme.name() + "'");
      }
      return datasetService.getDatasetInfoCsv(tenantId, only, authTypeOverride, authValueOverride);
    }

    StringBuilder sb = new StringBuilder();
    // Written once at the top of the combined answer.
    sb.append("# 注意: 构造SQL查询时，请使用完整\"物理表名(PHYSICAL_TABLE)\"作为表名。PHYSICAL_TABLE为空表示该数据集不可直接查询。\n\n");
    for (String n : names) {
      String trimmed = n.trim();
      if (trimmed.isEmpty()) continue;
      // An excluded dataset becomes a warning line instead of an error, so the remaining names
      // still return.
      if (theme != null && !theme.datasetNames().contains(trimmed)) {
        sb.append("⚠ Dataset '").append(trimmed).append("' excluded by theme '")
            .append(theme.name()).append("'\n\n");
        continue;
      }
      sb.append("[").append(trimmed).append("]\n");
      // The extra false argument selects a different overload from the one used on the single-name
      // path.
      sb.append(datasetService.getDatasetInfoCsv(tenantId, trimmed, authTypeOverride, authValueOverride, false));
      sb.append("\n");
    }
    return sb.toString();
  }

  private String getTenantId(HttpServletRequest request) {
    return (String) request.getAttribute("tenantId");
  }

  /**
   * An explicit authType attribute wins; otherwise a CAN platform key implies APIKEY, and null
   * means no override.
   */
  private String getAuthTypeOverride(HttpServletRequest request) {
    String t = (String) request.getAttribute("authType");
    if (t != null) return t;
    ApiKeyInfo keyInfo = (ApiKeyInfo) request.getAttribute("apiKeyInfo");
    return keyInfo != null && keyInfo.isCanPlatformKey() ? "APIKEY" : null;
  }

  /**
   * Resolved separately from the type, so an explicit authType can pair with a value taken from
   * the platform key.
   */
  private String getAuthValueOverride(HttpServletRequest request) {
    String v = (String) request.getAttribute("authValue");
    if (v != null) return v;
    ApiKeyInfo keyInfo = (ApiKeyInfo) request.getAttribute("apiKeyInfo");
    return keyInfo != null && keyInfo.isCanPlatformKey() ? keyInfo.getKey() : null;
  }
}
