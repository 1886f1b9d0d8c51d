/*
 * Turns gateway dataset create, update and delete request bodies into mapped JSON bodies,
 * validating fields along the way. Create and update share two mappers. Source info is rebuilt
 * from the request type plus the tenant's CIP datasource. Column definitions are merged by name
 * onto existing ones, and each column's expr is checked against the source name. Update first
 * reads the current dataset detail through CanResourceClient, reports not-found for recognised
 * missing-dataset messages, and otherwise merges request fields over deep copies of that detail.
 * Bad input raises GatewayValidationException, inconsistent upstream data raises
 * GatewayInternalException, and failed upstream replies raise UpstreamBusinessException.
 */
package com.renvanex.gateway.can.service.resource;

import com.renvanex.gateway.can.client.CanErrorMessageExtractor;
import com.renvanex.gateway.can.client.CanResourceClient;
import com.renvanex.gateway.controller.dto.CanResourceRequest;
import com.renvanex.gateway.jdbc.cip.CipDatasourceClient;
import com.renvanex.gateway.jdbc.cip.CipDatasourceConfig;
import com.renvanex.gateway.shared.exception.GatewayInternalException;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.shared.exception.UpstreamBusinessException;
import com.renvanex.gateway.tenant.model.TenantConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Spring creates this bean and supplies the mapper, the resource client and the datasource client
 * through the single constructor.
 */
@Service
public class DatasetBuildService extends AbstractResourceBuildService {

    /**
     * Allowed source_info.type values. TABLE builds content from catalog, schema and table, while
     * SQL and FILE take their content from sql or file_id.
     */
    private static final Set<String> SOURCE_TYPES = Set.of("TABLE", "SQL", "FILE");

    /**
     * Engine types accepted for the tenant datasource's engineType when building datasourceItems;
     * any other value fails the build with a validation error.
     */
    private static final Set<String> DATASET_QUERY_ENGINE_TYPES = Set.of(
        "AIR", "AIR2", "STARROCKS", "DORIS", "MYSQL", "MARIADB", "ADB", "POSTGRESQL",
        "HUAWEI_DWS", "GAUSS", "HOLOGRES", "PRESTO", "SPARK", "DATABRICKS"
    );

    private static final Set<String> DATASET_COLUMN_TYPES = Set.of("DIMENSION", "MEASURE");

    /**
     * Allowed origin_data_type values. Conversion exprs narrow these further: Int(...) accepts
     * only BIGINT and Text(...) only VARCHAR, so INT, TEXT, DATE_TIME and TIMESTAMP pass only with
     * physical or computed exprs.
     */
    private static final Set<String> DATASET_COLUMN_ORIGIN_TYPES = Set.of(
        "INT", "BIGINT", "VARCHAR", "TEXT", "DOUBLE", "DECIMAL", "DATE", "DATETIME",
        "DATE_TIME", "TIMESTAMP", "BOOLEAN", "JSON"
    );

    /**
     * categoryId sent on create when category_id is absent; update leaves categoryId out instead.
     */
    private static final String DEFAULT_RESOURCE_CATEGORY_ID = "-1";

    /**
     * Fragments searched for in the lowercased upstream error message to recognise a missing
     * dataset; entries must stay lowercase or they can never match.
     */
    private static final Set<String> DATASET_DETAIL_MISSING_MESSAGES = Set.of(
        "dataset not found",
        "dataset does not exist or offline"
    );

    /**
     * Matches a bare physical column reference ['table'/'column'], where neither part may contain
     * a single quote or line break; for ['orders'/'amount'], group 1 is orders and group 2 is
     * amount.
     */
    private static final Pattern DATASET_PHYSICAL_COLUMN_EXPR = Pattern.compile("^\\['([^'\\r\\n]+)'/'([^'\\r\\n]+)'\\]$");

    /**
     * Matches a whole expr wrapped in one of eight conversion functions. Group 2 is everything
     * between the first ( and the final ), so Decimal(['t'/'a'], 2) yields Decimal and ['t'/'a'],
     * 2.
     */
    private static final Pattern DATASET_CONVERSION_EXPR = Pattern.compile("^(Text|Int|Double|Decimal|Date|DateTime|Bool|Json)\\((.*)\\)$");

    /**
     * Used only by buildUpdate to fetch the current dataset detail.
     */
    private final CanResourceClient canResourceClient;

    /**
     * Queried per tenant whenever source info is rebuilt, to derive content and datasourceItems.
     */
    private final CipDatasourceClient cipDatasourceClient;

    public DatasetBuildService(
        ObjectMapper objectMapper,
        CanResourceClient canResourceClient,
        CipDatasourceClient cipDatasourceClient
    ) {
        // The parent keeps the mapper as the objectMapper field that every build method here uses.
        super(objectMapper);
        this.canResourceClient = canResourceClient;
        this.cipDatasourceClient = cipDatasourceClient;
    }

    /**
     * Builds the create body from scratch. With no current detail, source_info is mandatory and
     * every column counts as new, which makes source_column required for physical and conversion
     * exprs.
     */
    public ObjectNode buildCreate(String tenantId, JsonNode body) {
        CanResourceRequest.DatasetCreate request = objectMapper.convertValue(
            requireObject(body),
            CanResourceRequest.DatasetCreate.class
        );

        String datasetName = requireText(request.datasetName(), "dataset_name required");
        String datasetDisplayName = requireText(request.datasetDisplayName(), "dataset_display_name required");

        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("name", datasetName);
        mapped.put("displayName", datasetDisplayName);
        putTextIfPresent(mapped, "description", request.description());
        mapped.put("categoryId", resolveCreateCategoryId(request.categoryId()));

        ObjectNode sourceInfo = requireDatasetSourceInfo(tenantId, request.sourceInfo(), datasetName, datasetDisplayName);
        mapped.set("sourceInfo", sourceInfo);

        // Columns are checked against the source name just built: the table name for TABLE,
        // otherwise the dataset name. For a SQL dataset named sales, every ['table'/'column'] must
        // therefore use 'sales'.
        ArrayNode defColumns = mapOrMergeDatasetDefColumns(
            request.defColumns(),
            null,
            textValue(sourceInfo.get("name"))
        );
        // With no def_columns in the request, the mapper returns null and the field is left out.
        if (defColumns != null) {
            mapped.set("defColumns", defColumns);
        }
        return mapped;
    }

    /**
     * Reads the current dataset and merges request fields onto it. The result carries the
     * unmodified current detail, the merged body, and whether a display name was explicitly sent.
     */
    public DatasetUpdateBuildResult buildUpdate(
        TenantConfig tenant,
        String tenantId,
        String authTypeOverride,
        String authValueOverride,
        JsonNode body
    ) {
        CanResourceRequest.DatasetUpdate request = objectMapper.convertValue(
            requireObject(body),
            CanResourceRequest.DatasetUpdate.class
        );

        String name = requireText(request.datasetName(), "dataset_name required");
        // The detail lookup runs before any request field other than dataset_name is validated, so
        // a missing dataset is reported even when the rest of the body would be rejected.
        JsonNode response = canResourceClient.getAnymetrics(
            tenant,
            "/dataset/info",
            Map.of("name", name),
            authTypeOverride,
            authValueOverride
        );
        // Only a failed reply whose error text contains a known missing-dataset phrase becomes
        // notFound; any other failure reaches requireObjectData and throws.
        if (isMissingDatasetResponse(response)) {
            return DatasetUpdateBuildResult.notFound(name);
        }

        ObjectNode current = requireObjectData(response, "dataset detail response must be an object");
        ObjectNode merged = objectMapper.createObjectNode();
        merged.put("name", name);

        // An explicit display name must be valid. Otherwise the current one is reused and must
        // exist, so the merged body always carries displayName.
        boolean displayNameProvided = request.datasetDisplayName() != null;
        String displayName = displayNameProvided
            ? requireText(request.datasetDisplayName(), "displayName required")
            : requireText(textValue(current.get("displayName")), "current dataset detail missing displayName");
        merged.put("displayName", displayName);
        // description and categoryId are written only when sent; an absent value leaves them out
        // of the body rather than copying the current ones.
        putRequiredTextIfPresent(merged, "description", request.description());
        putTextIfPresent(merged, "categoryId", request.categoryId());

        // The resolved display name is passed, not the raw request value, so SQL and FILE sources
        // get a non-blank display name even when the request omits one.
        ObjectNode sourceInfo = mapOrMergeDatasetSourceInfo(
            tenantId,
            request.sourceInfo(),
            objectNode(current.get("sourceInfo")),
            name,
            displayName
        );
        // Reached only when the request has no source_info and the current detail has none either.
        if (sourceInfo == null) {
            throw new GatewayInternalException("current dataset detail missing sourceInfo");
        }
        merged.set("sourceInfo", sourceInfo);

        // Without def_columns in the request, the body carries no defColumns at all; current
        // columns are merged only when new ones are sent.
        if (request.defColumns() != null) {
            ArrayNode defColumns = mapOrMergeDatasetDefColumns(
                request.defColumns(),
                arrayNode(current.get("defColumns")),
                textValue(sourceInfo.get("name"))
            );
            if (defColumns != null) {
                // Runs after merging because existing columns are deep copies of the current
                // detail and bring along its ast, partition and primary-key fields.
                stripUnsupportedDatasetUpdateFields(defColumns);
                merged.set("defColumns", defColumns);
            }
        }

        return DatasetUpdateBuildResult.built(
            name,
            current,
            merged,
            displayNameProvided
        );
    }

    /**
     * Delete needs only the dataset name; no upstream lookup or existence check happens here.
     */
    public ObjectNode buildDelete(JsonNode body) {
        CanResourceRequest.DatasetDelete request = objectMapper.convertValue(
            requireObject(body),
            CanResourceRequest.DatasetDelete.class
        );
        ObjectNode mapped = objectMapper.createObjectNode();
        mapped.put("name", requireText(request.datasetName(), "dataset_name required"));
        return mapped;
    }

    /**
     * Outcome of buildUpdate. When targetFound is false, current and mappedBody are null and
     * displayNameProvided is false.
     */
    public record DatasetUpdateBuildResult(
        String datasetName,
        ObjectNode current,
        ObjectNode mappedBody,
        boolean targetFound,
        boolean displayNameProvided
    ) {

        /**
         * Infers displayNameProvided from the body. Any body from buildUpdate always holds
         * displayName, so buildUpdate uses built() to pass the real flag.
         */
        public DatasetUpdateBuildResult(String datasetName, ObjectNode current, ObjectNode mappedBody, boolean targetFound) {
            this(datasetName, current, mappedBody, targetFound, mappedBody != null && mappedBody.has("displayName"));
        }

        static DatasetUpdateBuildResult notFound(String datasetName) {
            return new DatasetUpdateBuildResult(datasetName, null, null, false, false);
        }

        static DatasetUpdateBuildResult built(
            String datasetName,
            ObjectNode current,
            ObjectNode mappedBody,
            boolean displayNameProvided
        ) {
            return new DatasetUpdateBuildResult(datasetName, current, mappedBody, true, displayNameProvided);
        }
    }

    /**
     * Null means absent and maps to the default category; any other value goes through
     * requireText.
     */
    private String resolveCreateCategoryId(String categoryId) {
        if (categoryId == null) {
            return DEFAULT_RESOURCE_CATEGORY_ID;
        }
        return requireText(categoryId, "categoryId required");
    }

    /**
     * Create-path guard. Since there is no current detail, the merge builds source info from the
     * request alone.
     */
    private ObjectNode requireDatasetSourceInfo(
        String tenantId,
        CanResourceRequest.DatasetSourceInfo sourceInfo,
        String datasetName,
        String datasetDisplayName
    ) {
        if (sourceInfo == null) {
            throw new GatewayValidationException("source_info required");
        }
        return mapOrMergeDatasetSourceInfo(tenantId, sourceInfo, null, datasetName, datasetDisplayName);
    }

    /**
     * Returns null only when both the request and the current source info are absent. Without a
     * request source, it returns a copy of the current source info with only column display names
     * filled in.
     */
    private ObjectNode mapOrMergeDatasetSourceInfo(
        String tenantId,
        CanResourceRequest.DatasetSourceInfo request,
        ObjectNode currentSourceInfo,
        String datasetName,
        String datasetDisplayName
    ) {
        if (request == null) {
            if (currentSourceInfo == null) {
                return null;
            }
            ObjectNode copy = currentSourceInfo.deepCopy();
            ensureSourceColumnDisplayNames(copy);
            return copy;
        }

        ObjectNode merged = currentSourceInfo == null ? objectMapper.createObjectNode() : currentSourceInfo.deepCopy();
        // Starts from the current copy so fields such as columns survive, but clears every field
        // rebuilt below. A switch from TABLE to SQL therefore keeps no table-derived values, and
        // description never survives a source change.
        merged.remove(List.of("name", "displayName", "description", "type", "content", "datasourceItems"));

        String type = requireEnumValue(request.type(), "source_info.type", SOURCE_TYPES);
        merged.put("type", type);

        if ("TABLE".equals(type)) {
            String catalog = requireText(request.catalog(), "source_info.catalog required for TABLE");
            String schema = requireText(request.schema(), "source_info.schema required for TABLE");
            String table = requireText(request.table(), "source_info.table required for TABLE");
            // The datasource is looked up only after catalog, schema and table are validated, so
            // missing fields are reported before a missing datasource.
            CipDatasourceConfig datasource = requireCipDatasource(tenantId);
            merged.put("name", table);
            merged.put("displayName", table);
            merged.put("content", buildDatasetTableContent(datasource, catalog, schema, table));
            merged.set("datasourceItems", deriveDatasetDatasourceItems(datasource));
        } else {
            // For SQL and FILE, content is validated before the datasource lookup. The source is
            // named after the dataset, which is the table name that column exprs must then
            // reference.
            String content = sourceContentForType(request, type);
            CipDatasourceConfig datasource = requireCipDatasource(tenantId);
            String sourceName = requireText(datasetName, "dataset_name required");
            String sourceDisplayName = datasetDisplayName != null && !datasetDisplayName.isBlank()
                ? datasetDisplayName
                : sourceName;
            merged.put("name", sourceName);
            merged.put("displayName", sourceDisplayName);
            merged.put("content", content);
            merged.set("datasourceItems", deriveDatasetDatasourceItems(datasource));
        }
        // Applies to both branches because columns kept from the current copy may lack
        // displayName.
        ensureSourceColumnDisplayNames(merged);
        return merged;
    }

    /**
     * Fills each object column's missing displayName from its name. Columns with neither,
     * non-object entries, and a non-array columns field are left as they are.
     */
    private void ensureSourceColumnDisplayNames(ObjectNode sourceInfo) {
        JsonNode columns = sourceInfo.get("columns");
        if (!(columns instanceof ArrayNode array)) {
            return;
        }
        for (JsonNode column : array) {
            if (column instanceof ObjectNode object && textValue(object.get("displayName")) == null) {
                String name = textValue(object.get("name"));
                if (name != null) {
                    object.put("displayName", name);
                }
            }
        }
    }

    /**
     * A tenant without a CIP datasource cannot set source info of any type, since content or
     * datasourceItems depend on it.
     */
    private CipDatasourceConfig requireCipDatasource(String tenantId) {
        CipDatasourceConfig datasource = cipDatasourceClient.findByTenant(tenantId);
        if (datasource == null) {
            throw new GatewayValidationException(
                "source_info.datasource_items cannot be derived: no active CIP datasource found"
            );
        }
        return datasource;
    }

    /**
     * Quotes catalog and schema together in backticks: source name src, catalog c, schema s and
     * table t give src.`c.s`.t. Catalog, schema and table are inserted exactly as given.
     */
    private String buildDatasetTableContent(
        CipDatasourceConfig datasource,
        String catalog,
        String schema,
        String table
    ) {
        String sourceName = requireText(
            datasource.sourceName(),
            "source_info.content cannot be derived: cip_datasource.source_name is blank"
        );
        return sourceName + ".`" + catalog + "." + schema + "`." + table;
    }

    /**
     * Called only for non-TABLE types, so the default branch is reached only if SOURCE_TYPES gains
     * a type without a case here.
     */
    private String sourceContentForType(CanResourceRequest.DatasetSourceInfo request, String type) {
        return switch (type) {
            case "SQL" -> requireText(request.sql(), "source_info.sql required for SQL");
            case "FILE" -> requireText(request.fileId(), "source_info.file_id required for FILE");
            default -> throw new GatewayValidationException("Unsupported source_info.type: " + type);
        };
    }

    /**
     * Builds a one-item array whose id and name are both the datasource's display name. A blank
     * display name or an engine type outside DATASET_QUERY_ENGINE_TYPES fails the request.
     */
    private ArrayNode deriveDatasetDatasourceItems(CipDatasourceConfig datasource) {
        String sourceDisplayName = requireText(
            datasource.sourceDisplayName(),
            "source_info.datasource_items cannot be derived: cip_datasource.source_display_name is blank"
        );
        ObjectNode item = objectMapper.createObjectNode();
        item.put("id", sourceDisplayName);
        item.put("name", sourceDisplayName);
        item.put(
            "queryEngineType",
            requireEnumValue(
                datasource.engineType(),
                "source_info.datasource_items cannot be derived: cip_datasource.conn_config.engineType",
                DATASET_QUERY_ENGINE_TYPES
            )
        );
        return objectMapper.createArrayNode().add(item);
    }

    /**
     * Merges request columns by name onto current ones. Current columns keep their positions,
     * changed or not, and new names are appended, so current [a, b] with request [b, c] gives [a,
     * merged b, c]. A null request returns a copy of current, or null.
     */
    private ArrayNode mapOrMergeDatasetDefColumns(
        List<CanResourceRequest.DatasetColumn> requestColumns,
        ArrayNode currentDefColumns,
        String expectedSourceName
    ) {
        if (requestColumns == null) {
            return currentDefColumns == null ? null : currentDefColumns.deepCopy();
        }

        LinkedHashMap<String, ObjectNode> byName = new LinkedHashMap<>();
        // Current entries that are not objects or have no name are dropped from the result.
        if (currentDefColumns != null) {
            for (JsonNode currentDefColumn : currentDefColumns) {
                ObjectNode object = objectNode(currentDefColumn);
                String currentName = object == null ? null : textValue(object.get("name"));
                if (currentName != null) {
                    // Deep copies are stored so later edits never touch the caller's current
                    // detail.
                    byName.put(currentName, object.deepCopy());
                }
            }
        }

        for (int i = 0; i < requestColumns.size(); i++) {
            CanResourceRequest.DatasetColumn requestColumn = requestColumns.get(i);
            if (requestColumn == null) {
                throw new GatewayValidationException("def_columns[" + i + "] must be an object");
            }

            String name = requireText(requestColumn.name(), "def_columns[" + i + "].name required");
            ObjectNode currentColumn = byName.get(name);
            // An existing column is edited in place inside byName. Fields the request omits, such
            // as originDataType or sourceColumn, keep their current values and take part in
            // validation.
            ObjectNode mergedColumn = currentColumn != null ? currentColumn : objectMapper.createObjectNode();

            mergedColumn.put("name", name);
            mergedColumn.put("displayName", requireText(requestColumn.displayName(), "def_columns[" + i + "].display_name required"));
            // A null description keeps the current one; any non-null string, including an empty
            // one, replaces it.
            if (requestColumn.description() != null) {
                mergedColumn.put("description", requestColumn.description());
            }
            mergedColumn.put("type", requireEnumValue(requestColumn.type(), "def_columns[" + i + "].type", DATASET_COLUMN_TYPES));

            String fieldPrefix = "def_columns[" + i + "]";
            mergedColumn.put("expr", requireText(requestColumn.expr(), fieldPrefix + ".expr required"));
            if (requestColumn.originDataType() != null) {
                mergedColumn.put(
                    "originDataType",
                    requireEnumValue(requestColumn.originDataType(), fieldPrefix + ".origin_data_type", DATASET_COLUMN_ORIGIN_TYPES)
                );
            }
            if (requestColumn.sourceColumn() != null) {
                mergedColumn.put("sourceColumn", requireText(requestColumn.sourceColumn(), fieldPrefix + ".source_column required"));
            }

            // A column counts as new only if its name was not already in byName. A name repeated
            // in the request is therefore treated as existing the second time and merges onto the
            // first occurrence.
            validateDatasetDefColumn(
                mergedColumn,
                fieldPrefix,
                currentColumn == null,
                expectedSourceName
            );

            // For a name already present, this put keeps the original position in the
            // LinkedHashMap.
            byName.put(name, mergedColumn);
        }

        ArrayNode merged = objectMapper.createArrayNode();
        byName.values().forEach(merged::add);
        return merged;
    }

    /**
     * Classifies expr in order: a bare physical reference, then a conversion call, then anything
     * else as computed. Only new columns must supply source_column for physical and conversion
     * exprs and omit it for computed ones; existing columns may keep what they already have.
     */
    private void validateDatasetDefColumn(
        ObjectNode column,
        String fieldPrefix,
        boolean creatingColumn,
        String expectedSourceName
    ) {
        String expr = requireText(textValue(column.get("expr")), fieldPrefix + ".expr required");
        String sourceColumn = textValue(column.get("sourceColumn"));
        String originDataType = textValue(column.get("originDataType"));

        Matcher physicalMatcher = DATASET_PHYSICAL_COLUMN_EXPR.matcher(expr);
        if (physicalMatcher.matches()) {
            validateDatasetTableReference(fieldPrefix + ".expr", physicalMatcher.group(1), expectedSourceName);
            validateDatasetPhysicalSourceColumn(fieldPrefix, sourceColumn, physicalMatcher.group(2), creatingColumn);
            return;
        }

        Matcher conversionMatcher = DATASET_CONVERSION_EXPR.matcher(expr);
        if (conversionMatcher.matches()) {
            validateDatasetConversionExpr(
                fieldPrefix,
                conversionMatcher.group(1),
                conversionMatcher.group(2),
                originDataType,
                sourceColumn,
                creatingColumn,
                expectedSourceName
            );
            return;
        }

        // Computed exprs are not parsed further; the only rule here is that new columns may not
        // give a source_column.
        if (creatingColumn && sourceColumn != null) {
            throw new GatewayValidationException(fieldPrefix + ".source_column must be omitted for computed expr");
        }
    }

    /**
     * A present source_column must equal the column the expr references, case-sensitively. An
     * absent one is an error only for new columns.
     */
    private void validateDatasetPhysicalSourceColumn(
        String fieldPrefix,
        String sourceColumn,
        String referencedColumn,
        boolean creatingColumn
    ) {
        if (sourceColumn == null) {
            if (creatingColumn) {
                throw new GatewayValidationException(fieldPrefix + ".source_column required for physical column expr");
            }
            return;
        }
        if (!sourceColumn.equals(referencedColumn)) {
            throw new GatewayValidationException(
                fieldPrefix + ".source_column must match expr referenced column '" + referencedColumn + "'"
            );
        }
    }

    /**
     * Each function fixes the required origin_data_type: Int(['t'/'id']) needs BIGINT and
     * Date(['t'/'d'], "yyyy-MM-dd") needs DATE. The first argument must be a column on the source
     * table, and source_column follows the physical-expr rule.
     */
    private void validateDatasetConversionExpr(
        String fieldPrefix,
        String functionName,
        String rawArgs,
        String originDataType,
        String sourceColumn,
        boolean creatingColumn,
        String expectedSourceName
    ) {
        List<String> args = splitDatasetExprArgs(rawArgs);
        // The pattern admits only these eight names, so this default fires only if the pattern and
        // this switch drift apart, not on bad input.
        String expectedType = switch (functionName) {
            case "Text" -> "VARCHAR";
            case "Int" -> "BIGINT";
            case "Double" -> "DOUBLE";
            case "Decimal" -> "DECIMAL";
            case "Date" -> "DATE";
            case "DateTime" -> "DATETIME";
            case "Bool" -> "BOOLEAN";
            case "Json" -> "JSON";
            default -> throw new GatewayInternalException("unsupported dataset expr conversion function " + functionName);
        };

        // Argument counts are checked first; every case demands at least one argument, so
        // args.get(0) below always exists.
        validateDatasetConversionArgs(fieldPrefix, functionName, args);
        if (originDataType == null) {
            throw new GatewayValidationException(
                fieldPrefix + ".origin_data_type required when expr uses " + functionName + "(...)"
            );
        }
        if (!expectedType.equals(originDataType)) {
            throw new GatewayValidationException(
                fieldPrefix + ".origin_data_type must be " + expectedType + " when expr uses " + functionName + "(...)"
            );
        }

        String referencedColumn = requireDatasetColumnReference(args.get(0), fieldPrefix + ".expr", expectedSourceName);
        validateDatasetPhysicalSourceColumn(fieldPrefix, sourceColumn, referencedColumn, creatingColumn);
    }

    /**
     * Text, Int, Double, Bool and Json take exactly one argument. Decimal takes two, the second an
     * optionally negative whole number. Date and DateTime take one or two, the second a
     * double-quoted format string.
     */
    private void validateDatasetConversionArgs(String fieldPrefix, String functionName, List<String> args) {
        switch (functionName) {
            case "Text", "Int", "Double", "Bool", "Json" -> {
                if (args.size() != 1) {
                    throw new GatewayValidationException(
                        fieldPrefix + ".expr " + functionName + "(...) must contain exactly one column reference"
                    );
                }
            }
            case "Decimal" -> {
                if (args.size() != 2) {
                    throw new GatewayValidationException(
                        fieldPrefix + ".expr Decimal(...) must contain column reference and integer precision"
                    );
                }
                if (!args.get(1).matches("-?\\d+")) {
                    throw new GatewayValidationException(fieldPrefix + ".expr Decimal(...) precision must be an integer");
                }
            }
            case "Date", "DateTime" -> {
                if (args.size() < 1 || args.size() > 2) {
                    throw new GatewayValidationException(
                        fieldPrefix + ".expr " + functionName + "(...) must contain column reference and optional format string"
                    );
                }
                if (args.size() == 2 && !isQuotedDatasetExprString(args.get(1))) {
                    throw new GatewayValidationException(
                        fieldPrefix + ".expr " + functionName + "(...) format must be a quoted string"
                    );
                }
            }
            default -> throw new GatewayInternalException("unsupported dataset expr conversion function " + functionName);
        }
    }

    /**
     * Accepts only a bare ['table'/'column'] argument, checks the table against the source name,
     * and returns the column part.
     */
    private String requireDatasetColumnReference(String value, String fieldName, String expectedSourceName) {
        Matcher matcher = DATASET_PHYSICAL_COLUMN_EXPR.matcher(value);
        if (!matcher.matches()) {
            throw new GatewayValidationException(fieldName + " must reference a column as ['table'/'column']");
        }
        validateDatasetTableReference(fieldName, matcher.group(1), expectedSourceName);
        return matcher.group(2);
    }

    /**
     * With no expected source name the check is skipped; otherwise the table must match it
     * exactly.
     */
    private void validateDatasetTableReference(String exprFieldName, String actualTable, String expectedSourceName) {
        if (expectedSourceName == null || expectedSourceName.isBlank()) {
            return;
        }
        if (!expectedSourceName.equals(actualTable)) {
            throw new GatewayValidationException(
                exprFieldName + " must reference source table '" + expectedSourceName + "', got '" + actualTable + "'"
            );
        }
    }

    /**
     * Checks only the outer quotes, so a two-character "" counts as quoted and the content inside
     * is not examined.
     */
    private boolean isQuotedDatasetExprString(String value) {
        return value.length() >= 2
            && value.startsWith("\"")
            && value.endsWith("\"");
    }

    /**
     * Splits on commas outside double quotes, parentheses and brackets, trimming each part:
     * ['t'/'a'], 2 gives ['t'/'a'] and 2. Empty middle parts stay as empty strings, a trailing
     * empty part is dropped, and empty input yields an empty list that the count checks reject.
     */
    private List<String> splitDatasetExprArgs(String rawArgs) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int parenDepth = 0;
        int bracketDepth = 0;
        boolean inDoubleQuotes = false;
        for (int i = 0; i < rawArgs.length(); i++) {
            char ch = rawArgs.charAt(i);
            // A quote preceded by a backslash does not toggle quoting. The quote stays in the
            // argument text so isQuotedDatasetExprString can see it.
            if (ch == '"' && (i == 0 || rawArgs.charAt(i - 1) != '\\')) {
                inDoubleQuotes = !inDoubleQuotes;
                current.append(ch);
                continue;
            }
            if (!inDoubleQuotes) {
                if (ch == '(') {
                    parenDepth++;
                } else if (ch == ')') {
                    parenDepth--;
                } else if (ch == '[') {
                    bracketDepth++;
                } else if (ch == ']') {
                    bracketDepth--;
                } else if (ch == ',' && parenDepth == 0 && bracketDepth == 0) {
                    args.add(current.toString().trim());
                    current.setLength(0);
                    continue;
                }
            }
            current.append(ch);
        }
        String last = current.toString().trim();
        if (!last.isEmpty()) {
            args.add(last);
        }
        return args;
    }

    /**
     * The text from requireText must be a member of allowedValues, compared case-sensitively; the
     * error message lists the whole allowed set.
     */
    private String requireEnumValue(String value, String fieldName, Set<String> allowedValues) {
        String text = requireText(value, fieldName + " required");
        if (!allowedValues.contains(text)) {
            throw new GatewayValidationException(fieldName + " must be one of " + allowedValues);
        }
        return text;
    }

    /**
     * Non-object entries are skipped, and removing an absent field does nothing.
     */
    private void stripUnsupportedDatasetUpdateFields(ArrayNode defColumns) {
        for (JsonNode item : defColumns) {
            ObjectNode object = objectNode(item);
            if (object == null) {
                continue;
            }
            object.remove("ast");
            object.remove("isPartition");
            object.remove("isFirstPartition");
            object.remove("isPrimaryKey");
        }
    }

    /**
     * Unlike putTextIfPresent, an explicit value goes through requireText, so it can be rejected
     * instead of written as sent.
     */
    private void putRequiredTextIfPresent(ObjectNode target, String fieldName, String value) {
        if (value != null) {
            target.put(fieldName, requireText(value, fieldName + " required"));
        }
    }

    /**
     * Null replies and successful replies never count as missing. Otherwise the lowercased error
     * message must contain a listed phrase, so Dataset Not Found matches. A missing or blank
     * message returns false, leaving requireObjectData to throw.
     */
    private boolean isMissingDatasetResponse(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            return false;
        }
        if (upstream.path("success").asBoolean(false)) {
            return false;
        }
        String message = CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream);
        if (message == null || message.isBlank()) {
            return false;
        }
        String normalized = message.toLowerCase();
        for (String candidate : DATASET_DETAIL_MISSING_MESSAGES) {
            if (normalized.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a deep copy of the data object so later merging never changes the parsed reply;
     * missing or non-object data is an internal error.
     */
    private ObjectNode requireObjectData(JsonNode upstream, String message) {
        JsonNode data = requireSuccessData(upstream);
        if (data instanceof ObjectNode object) {
            return object.deepCopy();
        }
        throw new GatewayInternalException(message);
    }

    /**
     * A null reply, or one whose success field does not read as true, becomes
     * UpstreamBusinessException with the trace id appended. A successful reply without data yields
     * NullNode rather than null.
     */
    private JsonNode requireSuccessData(JsonNode upstream) {
        if (upstream == null || upstream.isNull()) {
            throw new UpstreamBusinessException(UpstreamBusinessException.Source.ANYMETRICS, "empty response from AnyMetrics");
        }
        if (!upstream.path("success").asBoolean(false)) {
            throw new UpstreamBusinessException(
                UpstreamBusinessException.Source.ANYMETRICS,
                appendTraceId(
                    CanErrorMessageExtractor.extractAnymetricsErrorMessage(upstream),
                    upstream.path("traceId").asText(null)
                )
            );
        }
        return upstream.has("data") ? upstream.get("data") : NullNode.getInstance();
    }

    /**
     * Message boom with trace id abc gives boom traceId=abc; a null or blank id returns the
     * message unchanged.
     */
    private String appendTraceId(String message, String traceId) {
        if (traceId == null || traceId.isBlank()) {
            return message;
        }
        return message + " traceId=" + traceId;
    }
}
