/*
 * Serves admin HTTP endpoints that read, edit and generate synonym groups for a tenant's metrics
 * or dimensions, and that report on the background generation jobs. Generation builds inputs from
 * the tenant's cached metrics and submits them to SynonymJobManager. For dimensions, it first
 * folds dimensions shared across metrics into one entry per name. The job, poll and retry
 * endpoints all look up the manager's job for the same tenant and target type. Manual saves go
 * through SynonymService.applyBatch; the matching search service then reloads its synonyms, and a
 * job that is not running is stamped with the save time. Job state is returned only through
 * jobToDto or flattenSynonymJobToRecords, which build insertion-ordered maps for the JSON
 * response.
 */
package com.renvanex.gateway.controller.admin;

import com.renvanex.gateway.dimension.model.DimensionInfo;
import com.renvanex.gateway.dimension.service.DimensionSearchService;
import com.renvanex.gateway.llm.client.LlmClient;
import com.renvanex.gateway.llm.service.LlmConfigManager;
import com.renvanex.gateway.metric.model.MetricIndex;
import com.renvanex.gateway.metric.service.MetricCacheService;
import com.renvanex.gateway.metric.service.MetricSearchService;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.shared.exception.GatewayValidationException;
import com.renvanex.gateway.synonym.model.DimAccumulator;
import com.renvanex.gateway.synonym.model.JobMode;
import com.renvanex.gateway.synonym.model.SynonymBatch;
import com.renvanex.gateway.synonym.model.SynonymJob;
import com.renvanex.gateway.synonym.repository.SynonymRepository;
import com.renvanex.gateway.synonym.service.SynonymJobManager;
import com.renvanex.gateway.synonym.service.SynonymService;
import com.renvanex.gateway.tenant.service.TenantService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mgmt-676f8cbb0cfc")
public class SynonymAdminController {
    private static final Logger log = LoggerFactory.getLogger(SynonymAdminController.class);

    /**
     * Collaborators injected through the constructor; every field is final, so the controller
     * holds no mutable state of its own and all job progress lives in synonymJobManager.
     */
    private final TenantService tenantService;
    private final MetricCacheService metricCacheService;
    private final SynonymService synonymService;
    private final LlmConfigManager llmConfigManager;
    private final MetricSearchService metricSearchService;
    private final SynonymJobManager synonymJobManager;
    private final DimensionSearchService dimensionSearchService;

    public SynonymAdminController(TenantService tenantService,
                                   MetricCacheService metricCacheService,
                                   SynonymService synonymService,
                                   LlmConfigManager llmConfigManager,
                                   MetricSearchService metricSearchService,
                                   SynonymJobManager synonymJobManager,
                                   DimensionSearchService dimensionSearchService) {
        this.tenantService = tenantService;
        this.metricCacheService = metricCacheService;
        this.synonymService = synonymService;
        this.llmConfigManager = llmConfigManager;
        this.metricSearchService = metricSearchService;
        this.synonymJobManager = synonymJobManager;
        this.dimensionSearchService = dimensionSearchService;
    }

    /**
     * Checks the tenant before anything else, so an unknown tenant gets 404 whatever targetType
     * says. Any GatewayValidationException from the lookup, including one about the type, becomes
     * a 400 with an ApiResponse error body.
     */
    @GetMapping("/tenants/{id}/synonyms")
    public ResponseEntity<?> getTenantSynonyms(
            @PathVariable("id") String id,
            @RequestParam("targetType") String targetType) {
        if (tenantService.findTenant(id) == null) return ResponseEntity.notFound().build();
        try {
            return ResponseEntity.ok(synonymService.getSynonymsForTenantAndType(id, targetType));
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * Checks run in a fixed order: type (400), tenant (404), then LLM configuration (400). A bad
     * targetType therefore yields 400 even for an unknown tenant, and no metrics are read until
     * the LLM is known to be configured.
     */
    @PostMapping("/tenants/{id}/synonyms/generate")
    public ResponseEntity<?> generateSynonyms(
            @PathVariable("id") String id,
            @RequestParam("targetType") String targetType) {
        try {
            synonymService.requireValidType(targetType);
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
        if (!tenantExists(id)) return ResponseEntity.notFound().build();
        if (!llmConfigManager.isConfigured())
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("LLM is not configured. Please configure LLM settings first."));

        // Any type that passed requireValidType and is not exactly METRIC goes to dimension
        // generation.
        if ("METRIC".equals(targetType)) return generateMetricSynonyms(id);
        return generateDimensionSynonyms(id);
    }

    /**
     * Read-only: lists the active auto jobs.
     */
    @GetMapping("/synonyms/jobs/active")
    public ResponseEntity<?> getActiveAutoJobs() {
        // Each active job is converted with the same jobToDto used by the per-tenant endpoint, so
        // both endpoints return jobs in one shape.
        List<SynonymJob> active = synonymJobManager.listActiveAutoJobs();
        List<Map<String, Object>> body = new ArrayList<>(active.size());
        for (SynonymJob j : active) body.add(jobToDto(j));
        return ResponseEntity.ok(body);
    }

    @GetMapping("/tenants/{id}/synonyms/jobs/current")
    public ResponseEntity<?> getCurrentSynonymJob(
            @PathVariable("id") String id,
            @RequestParam("targetType") String targetType) {
        // Unlike generateSynonyms, this endpoint checks the tenant first, so an unknown tenant
        // gets 404 even with an invalid targetType.
        if (!tenantExists(id)) return ResponseEntity.notFound().build();
        try {
            synonymService.requireValidType(targetType);
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
        SynonymJob job = synonymJobManager.getJob(id, targetType);
        // No job yields 200 with an empty body rather than 404; the groups endpoint below answers
        // 404 in the same case.
        if (job == null) return ResponseEntity.ok().build();
        return ResponseEntity.ok(jobToDto(job));
    }

    /**
     * Poll endpoint: returns flattened successful groups plus progress metadata.
     * 404 if no job exists for this tenant/type.
     */
    @GetMapping("/tenants/{id}/synonyms/jobs/current/groups")
    public ResponseEntity<?> getCurrentSynonymJobGroups(
            @PathVariable("id") String id,
            @RequestParam("targetType") String targetType) {
        if (!tenantExists(id)) return ResponseEntity.notFound().build();
        try {
            synonymService.requireValidType(targetType);
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
        SynonymJob job = synonymJobManager.getJob(id, targetType);
        if (job == null) return ResponseEntity.notFound().build();

        // Only SUCCESS batches contribute, so the records list grows as batches finish
        // successfully and stays empty while every batch is pending, running or failed.
        List<Map<String, String>> records = flattenSynonymJobToRecords(job);

        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("records", records);
        data.put("successBatches", job.getSuccessBatches());
        data.put("failedBatches", job.getFailedBatches());
        data.put("status", job.getStatus().name());
        return ResponseEntity.ok(data);
    }

    /**
     * Retries failed synonym batches. Returns 404 if no job, 409 if the
     * retry is rejected.
     */
    @PostMapping("/tenants/{id}/synonyms/jobs/current/retry-failed")
    public ResponseEntity<?> retryFailed(
            @PathVariable("id") String id,
            @RequestParam("targetType") String targetType) {
        if (!tenantExists(id)) return ResponseEntity.notFound().build();
        try {
            synonymService.requireValidType(targetType);
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }

        try {
            // retryingBatches lists every batch whose status is PENDING or RUNNING after the call.
            // It can therefore include batches that were already in progress, not only the ones
            // that had failed.
            SynonymJob job = synonymJobManager.retryFailedBatches(id, targetType);
            List<Integer> retrying = job.getBatches().stream()
                    .filter(b -> b.getStatus() == com.renvanex.gateway.synonym.model.BatchStatus.PENDING
                              || b.getStatus() == com.renvanex.gateway.synonym.model.BatchStatus.RUNNING)
                    .map(b -> b.getIndex())
                    .toList();
            return ResponseEntity.accepted().body(Map.of(
                    "jobId", job.getJobId(),
                    "retryingBatches", (Object) retrying,
                    "status", job.getStatus().name()
            ));
        } catch (IllegalStateException e) {
            // A missing job is told apart from other rejections only by the exception message
            // prefix "No job for tenant". Any other IllegalStateException, or one with a different
            // wording, is answered with 409.
            String msg = e.getMessage();
            if (msg != null && msg.startsWith("No job for tenant")) {
                return ResponseEntity.notFound().build();
            }
            return ResponseEntity.status(409).body(Map.of("error", msg));
        }
    }

    @PostMapping("/tenants/{id}/synonyms")
    public ResponseEntity<?> saveTenantSynonyms(
            @PathVariable("id") String id,
            @RequestParam("targetType") String targetType,
            @RequestBody java.util.Map<String, Object> body) {
        // Error bodies on this endpoint are plain {"error": ...} maps rather than ApiResponse. All
        // three lists are parsed before any write, so one malformed item in any list rejects the
        // whole request with nothing applied.
        if (tenantService.findTenant(id) == null) return ResponseEntity.notFound().build();
        try {
            synonymService.requireValidType(targetType);
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        List<SynonymRepository.UpdateRow> updates;
        List<SynonymService.InsertItem> inserts;
        List<Long> deletes;
        try {
            updates = parseUpdates(body.get("updates"));
            inserts = parseInserts(body.get("inserts"));
            deletes = parseDeletes(body.get("deletes"));
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        // A body whose three lists are all absent or empty is rejected, so applyBatch is never
        // called with nothing to do.
        if (updates.isEmpty() && inserts.isEmpty() && deletes.isEmpty())
            return ResponseEntity.badRequest().body(Map.of("error", "empty batch"));
        SynonymService.BatchResult r;
        try {
            r = synonymService.applyBatch(id, targetType, updates, inserts, deletes);
        } catch (GatewayValidationException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        // The reload runs only after applyBatch returns, so searches see the saved groups. It is
        // skipped when applyBatch throws, because that path has already returned a 400.
        if ("METRIC".equals(targetType)) {
            metricSearchService.reloadSynonyms(id);
        } else {
            dimensionSearchService.reloadSynonyms(id);
        }
        // Record the user save only on jobs that are no longer running.
        SynonymJob job = synonymJobManager.getJob(id, targetType);
        // job is null when no job was ever submitted for this tenant and type.
        if (job != null && job.getStatus() != com.renvanex.gateway.synonym.model.JobStatus.RUNNING) {
            // Epoch milliseconds from the wall clock; jobToDto reports this as userSavedAt.
            job.markUserSaved(System.currentTimeMillis());
        }
        // totalSynonyms is counted again after the write, not derived from the returned row
        // counts.
        return ResponseEntity.ok(Map.of(
                "success", true,
                "updatedRows", r.updatedRows(),
                "insertedRows", r.insertedRows(),
                "deletedRows", r.deletedRows(),
                "totalSynonyms", synonymService.countByTenantAndType(id, targetType)));
    }

    private ResponseEntity<?> generateMetricSynonyms(String id) {
        // Each cached metric becomes one MetricInput carrying its name, display name, description,
        // type and unit. Splitting these into totalBatches is done by the manager.
        java.util.Collection<MetricIndex> metrics = metricCacheService.getAllMetrics(id);
        // An empty cache returns 200 with a null jobId and status NO_METRICS instead of submitting
        // a job. A LinkedHashMap is used here because Map.of rejects null values.
        if (metrics.isEmpty()) {
            log.info("No metrics for tenant {}, skipping METRIC synonym generation", id);
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("jobId", null);
            body.put("status", "NO_METRICS");
            body.put("warning", "No synced metrics for this tenant. Please sync metrics first.");
            return ResponseEntity.ok(body);
        }
        List<LlmClient.MetricInput> inputs = metrics.stream()
                .map(m -> new LlmClient.MetricInput(m.metricName(), m.displayName(), m.description(), m.type(), m.unit()))
                .toList();

        try {
            // Any IllegalStateException from submitting is answered as "Job already running" with
            // 409. The body carries the current METRIC job's id when getJob finds one, or null
            // otherwise.
            SynonymJob job = synonymJobManager.submitMetricJob(id, inputs, JobMode.MANUAL);
            log.info("METRIC synonym job started: tenantId={} jobId={} totalBatches={}",
                    id, job.getJobId(), job.getTotalBatches());
            return ResponseEntity.accepted().body(Map.of(
                    "jobId", job.getJobId(),
                    "status", job.getStatus().name(),
                    "totalBatches", job.getTotalBatches()
            ));
        } catch (IllegalStateException e) {
            SynonymJob existing = synonymJobManager.getJob(id, "METRIC");
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("error", "Job already running");
            body.put("jobId", existing == null ? null : existing.getJobId());
            return ResponseEntity.status(409).body(body);
        }
    }

    private ResponseEntity<?> generateDimensionSynonyms(String id) {
        // Dimensions come only from the cached metrics, so a tenant whose metrics carry no named
        // dimensions also gets NO_DIMENSIONS.
        DimCollectResult r = collectDimensionsWithConflictGuard(id);
        List<LlmClient.DimensionInput> inputs = r.inputs();
        if (inputs.isEmpty()) {
            log.info("No dimensions for tenant {}, skipping DIMENSION synonym generation", id);
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("jobId", null);
            body.put("status", "NO_DIMENSIONS");
            body.put("warning", "No synced dimensions for this tenant. Please sync metrics first.");
            return ResponseEntity.ok(body);
        }

        try {
            SynonymJob job = synonymJobManager.submitDimensionJob(id, inputs, JobMode.MANUAL);
            log.info("DIMENSION synonym job started: tenantId={} jobId={} totalBatches={} conflicts={}",
                    id, job.getJobId(), job.getTotalBatches(), r.conflictCount());
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("jobId", job.getJobId());
            body.put("status", job.getStatus().name());
            body.put("totalBatches", job.getTotalBatches());
            // conflictCount is the sum of the set sizes returned by every merge, not a count of
            // distinct dimensions. For example, merges returning sets of sizes 0, 1 and 1 for the
            // same dimension add 2.
            if (r.conflictCount() > 0) {
                body.put("conflictWarning",
                        r.conflictCount() + " dim(s) had conflicting metadata across metrics; used lex-first values.");
            }
            return ResponseEntity.accepted().body(body);
        } catch (IllegalStateException e) {
            // Same already-running handling as metric generation, with the existing job looked up
            // under DIMENSION.
            SynonymJob existing = synonymJobManager.getJob(id, "DIMENSION");
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("error", "Job already running");
            body.put("jobId", existing == null ? null : existing.getJobId());
            return ResponseEntity.status(409).body(body);
        }
    }

    /**
     * Pairs the merged inputs with the total conflict count so the caller can both log it and add
     * a warning to the response.
     */
    private record DimCollectResult(List<LlmClient.DimensionInput> inputs, int conflictCount) {}

    /**
     * Groups dimensions by name across all of a tenant's metrics. The first occurrence of a name
     * creates its DimAccumulator and later occurrences merge into it. The LinkedHashMap keeps the
     * resulting inputs in first-seen order.
     */
    private DimCollectResult collectDimensionsWithConflictGuard(String tenantId) {
        java.util.Collection<MetricIndex> metrics = metricCacheService.getAllMetrics(tenantId);
        java.util.Map<String, DimAccumulator> accumulators = new java.util.LinkedHashMap<>();
        int totalConflicts = 0;

        for (MetricIndex m : metrics) {
            // Metrics with a null dimension list, and dimensions with a null or blank name, are
            // skipped, so they add neither inputs nor conflicts.
            if (m.dimensions() == null) continue;
            for (DimensionInfo d : m.dimensions()) {
                if (d.dimName() == null || d.dimName().isBlank()) continue;
                // computeIfAbsent passes the dimension name to the DimAccumulator constructor, so
                // a name that appears in several metrics yields one accumulator and one input.
                DimAccumulator acc = accumulators.computeIfAbsent(d.dimName(), DimAccumulator::new);
                java.util.Set<String> conflicts = acc.merge(d);
                totalConflicts += conflicts.size();
            }
        }

        // Inputs are built only after every metric has been merged, so each DimensionInput
        // reflects the final merged state of its accumulator.
        List<LlmClient.DimensionInput> inputs = accumulators.values().stream()
                .map(DimAccumulator::toInput)
                .toList();
        return new DimCollectResult(inputs, totalConflicts);
    }

    /**
     * Flatten the successful batches of a {@link SynonymJob} into the records used by the polling endpoint.
     * Dedup by targetName, first occurrence wins.
     */
    static List<Map<String, String>> flattenSynonymJobToRecords(SynonymJob j) {
        // putIfAbsent keeps, for each targetName, the record from the earliest successful batch in
        // getBatches order. For example, if batches 0 and 2 both return a group for "revenue",
        // batch 0's group text is kept and batch 2's is dropped.
        java.util.LinkedHashMap<String, SynonymRepository.SynonymRecord> seen = new java.util.LinkedHashMap<>();
        for (SynonymBatch b : j.getBatches()) {
            if (b.getStatus() == com.renvanex.gateway.synonym.model.BatchStatus.SUCCESS) {
                for (SynonymRepository.SynonymRecord r : b.getGroups()) {
                    seen.putIfAbsent(r.targetName(), r);
                }
            }
        }
        List<Map<String, String>> records = new java.util.ArrayList<>();
        for (SynonymRepository.SynonymRecord r : seen.values()) {
            // Only targetName, targetDisplayName and groupText reach the client. A null display
            // name stays in the map as a null value, which LinkedHashMap permits.
            Map<String, String> rec = new java.util.LinkedHashMap<>();
            rec.put("targetName", r.targetName());
            rec.put("targetDisplayName", r.targetDisplayName());
            rec.put("groupText", r.groupText());
            records.add(rec);
        }
        return records;
    }

    /**
     * Serialize a {@link SynonymJob} to the dashboard/poll DTO, including a
     * TRUNCATED warning when any failed batch was truncated.
     */
    static Map<String, Object> jobToDto(SynonymJob j) {
        // A LinkedHashMap keeps the JSON keys in insertion order and allows the null timestamps
        // set below.
        Map<String, Object> dto = new java.util.LinkedHashMap<>();
        dto.put("jobId", j.getJobId());
        dto.put("tenantId", j.getTenantId());
        dto.put("entityType", j.getEntityType());
        dto.put("mode", j.getMode().name());
        dto.put("status", j.getStatus().name());
        dto.put("totalBatches", j.getTotalBatches());
        dto.put("concurrency", j.getConcurrency());
        dto.put("startedAt", j.getStartedAt());
        // Zero timestamps are treated as unset and sent as null. For example, a job still running
        // with finishedAt 0 is shown as finishedAt: null.
        dto.put("finishedAt", j.getFinishedAt() == 0 ? null : j.getFinishedAt());
        dto.put("userSavedAt", j.getUserSavedAt() == 0 ? null : j.getUserSavedAt());
        dto.put("doneBatches", j.getDoneBatches());
        dto.put("successBatches", j.getSuccessBatches());
        dto.put("failedBatches", j.getFailedBatches());
        dto.put("groupsAccumulated", j.getGroupsAccumulated());
        dto.put("elapsedMs", j.getElapsedMs());
        dto.put("dismissed", j.isDismissed());

        List<Map<String, Object>> batches = new java.util.ArrayList<>();
        boolean anyTruncated = false;
        // Batches are listed in getBatches order; each error message is copied as returned and may
        // be null.
        for (SynonymBatch b : j.getBatches()) {
            Map<String, Object> bd = new java.util.LinkedHashMap<>();
            bd.put("index", b.getIndex());
            bd.put("status", b.getStatus().name());
            bd.put("groupCount", b.getGroups().size());
            bd.put("attempts", b.getAttempts());
            bd.put("costMs", b.getCostMs());
            bd.put("error", b.getErrorMessage());
            batches.add(bd);
            // Truncation counts only on FAILED batches, so a truncated batch with any other status
            // does not raise the warning.
            if (b.isTruncated() && b.getStatus() == com.renvanex.gateway.synonym.model.BatchStatus.FAILED) {
                anyTruncated = true;
            }
        }
        dto.put("batches", batches);
        // The warning key is added only when set, so its absence is how the response signals no
        // truncation.
        if (anyTruncated) dto.put("warning", "TRUNCATED");
        return dto;
    }

    /**
     * Same lookup that getTenantSynonyms and saveTenantSynonyms perform inline; a null result
     * means the tenant is unknown.
     */
    private boolean tenantExists(String id) {
        return tenantService.findTenant(id) != null;
    }

    @SuppressWarnings("unchecked")
    private List<SynonymRepository.UpdateRow> parseUpdates(Object raw) {
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> arr)) throw new GatewayValidationException("updates must be an array");
        List<SynonymRepository.UpdateRow> out = new ArrayList<>();
        for (Object o : arr) {
            if (!(o instanceof java.util.Map<?, ?> mRaw)) throw new GatewayValidationException("update item must be object");
            java.util.Map<String, Object> m = (java.util.Map<String, Object>) mRaw;
            Object idObj = m.get("id");
            Object gtObj = m.get("groupText");
            if (!(idObj instanceof Number) || !(gtObj instanceof String))
                throw new GatewayValidationException("update requires numeric id and string groupText");
            // Ids are narrowed with longValue, so a fractional JSON number such as 12.7 becomes id
            // 12.
            out.add(new SynonymRepository.UpdateRow(((Number) idObj).longValue(), (String) gtObj));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<SynonymService.InsertItem> parseInserts(Object raw) {
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> arr)) throw new GatewayValidationException("inserts must be an array");
        List<SynonymService.InsertItem> out = new ArrayList<>();
        for (Object o : arr) {
            if (!(o instanceof java.util.Map<?, ?> mRaw)) throw new GatewayValidationException("insert item must be object");
            java.util.Map<String, Object> m = (java.util.Map<String, Object>) mRaw;
            Object tnObj = m.get("targetName");
            Object gtObj = m.get("groupText");
            Object srcObj = m.get("source");
            if (!(tnObj instanceof String) || !(gtObj instanceof String) || !(srcObj instanceof String))
                throw new GatewayValidationException("insert requires string targetName, groupText, and source");
            // Optional display name; null when omitted.
            String targetDisplayName = m.get("targetDisplayName") instanceof String s ? s : null;
            out.add(new SynonymService.InsertItem(
                    (String) tnObj, targetDisplayName, (String) gtObj, (String) srcObj));
        }
        return out;
    }

    /**
     * Deletes are a bare array of ids rather than objects. Each element must be a JSON number and
     * is narrowed to long in the same way as update ids.
     */
    private List<Long> parseDeletes(Object raw) {
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> arr)) throw new GatewayValidationException("deletes must be an array");
        List<Long> out = new ArrayList<>();
        for (Object o : arr) {
            if (!(o instanceof Number)) throw new GatewayValidationException("delete id must be numeric");
            out.add(((Number) o).longValue());
        }
        return out;
    }
}
