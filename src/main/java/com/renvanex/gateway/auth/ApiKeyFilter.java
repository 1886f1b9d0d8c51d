/*
 * Authenticates each request by URI path before later filters or controllers run. Static assets,
 * the health check and the favicon pass untouched, and the management prefix needs an admin
 * session or a key with management permission. /api/mgmt/ needs an X-API-Key with management
 * permission plus an existing X-Tenant-Id. Other /api/ paths accept, in order, an admin session
 * with X-Admin-Tenant-Id, the X-User-Id and X-Tenant-Id pair, or an API key. Success stores tenant
 * and credential data as request attributes, while failure writes a status and body and stops the
 * chain.
 */
package com.renvanex.gateway.auth;

import com.renvanex.gateway.auth.model.ApiKeyInfo;
import com.renvanex.gateway.auth.service.ApiKeyManager;
import com.renvanex.gateway.auth.service.CanKeyResolver;
import com.renvanex.gateway.shared.ApiResponse;
import com.renvanex.gateway.shared.ResourceErrorResponse;
import com.renvanex.gateway.tenant.service.TenantService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class ApiKeyFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ApiKeyFilter.class);
    /** 写失败响应体用，filter 单例，避免每次新建。 */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String API_KEY_HEADER = "X-API-Key";
    private static final String API_KEY_PARAM = "apikey";
    /**
     * Prefix for the management console: the exact .html page is public, /login under it is open,
     * and every other sub-path requires admin rights.
     */
    private static final String MGMT_PREFIX = "/mgmt-676f8cbb0cfc";
    /** X-User-Id 不被允许的管理 API 路径（仅 X-API-Key）。 */
    private static final String MGMT_API_PREFIX = "/api/mgmt/";

    /**
     * Request attribute names read by later code. tenantId is set on every accepted /api/ request,
     * and apiKeyInfo is set only when a key was used.
     */
    public static final String ATTR_TENANT_ID = "tenantId";
    public static final String ATTR_API_KEY_INFO = "apiKeyInfo";

    /**
     * 鉴权来源：
     * <ul>
     *   <li>{@link #ATTR_AUTH_TYPE} = "UID"    → {@link #ATTR_AUTH_VALUE} 为 X-User-Id</li>
     *   <li>{@link #ATTR_AUTH_TYPE} = "APIKEY" → {@link #ATTR_AUTH_VALUE} 为 API key</li>
     * </ul>
     * {@code /api/} 下未携带任何凭证时，本 filter 直接 401，不放行到业务方法。
     */
    public static final String ATTR_AUTH_TYPE = "authType";
    public static final String ATTR_AUTH_VALUE = "authValue";

    private static final String HEADER_TENANT_ID = "X-Tenant-Id";
    /** UID 模式鉴权值。 */
    private static final String HEADER_USER_ID = "X-User-Id";
    /**
     * "管理员探测"标记：非空即视为探测请求，此类请求不计入 UID 模式统计。
     *
     * <p>仅当同时带 admin session（{@code HttpSession.admin=true}）时才生效，防伪造 header。
     */
    private static final String HEADER_ADMIN_PROBE = "X-Admin-Probe";

    private final ApiKeyManager keyManager;
    private final CanKeyResolver canKeyResolver;
    private final TenantService tenantService;

    public ApiKeyFilter(ApiKeyManager keyManager, CanKeyResolver canKeyResolver, TenantService tenantService) {
        this.keyManager = keyManager;
        this.canKeyResolver = canKeyResolver;
        this.tenantService = tenantService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String path = req.getRequestURI();

        // Asset paths match by prefix, while health and favicon match only by exact equality; none
        // of them is checked for credentials.
        if (path.startsWith("/css") || path.startsWith("/js")
                || path.equals("/api/health") || path.equals("/favicon.ico")) {
            chain.doFilter(request, response);
            return;
        }

        // The management page itself is public; requests under the management
        // prefix are checked below.
        if (path.equals(MGMT_PREFIX + ".html")) {
            chain.doFilter(request, response);
            return;
        }

        if (path.startsWith(MGMT_PREFIX + "/")) {
            HttpSession session = req.getSession(false);
            if (session != null && Boolean.TRUE.equals(session.getAttribute("admin"))) {
                chain.doFilter(request, response);
                return;
            }
            // Login is checked after the session, so a logged-in admin passes either way, and
            // without a session the login endpoint stays reachable.
            if (path.equals(MGMT_PREFIX + "/login")) {
                chain.doFilter(request, response);
                return;
            }
            // admin session 缺失时，再给一次机会——带管理权限的 API key 可放行。
            String apiKey = extractApiKey(req);
            // Here the key may come from the header or the apikey query parameter, and unlike the
            // /api/ branch there is no platform-key fallback for an unknown key.
            if (apiKey != null) {
                ApiKeyInfo keyInfo = keyManager.validateKey(apiKey);
                if (keyInfo == null) {
                    res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    res.setContentType("text/plain;charset=UTF-8");
                    res.getWriter().write("Unauthorized - API key not recognized.");
                    return;
                }
                if (keyInfo.isCanManageKeys()) {
                    chain.doFilter(request, response);
                    return;
                }
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                res.setContentType("text/plain;charset=UTF-8");
                res.getWriter().write("Forbidden - API key lacks management permission.");
                return;
            }
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            res.setContentType("text/plain;charset=UTF-8");
            res.getWriter().write("Unauthorized - admin session expired or missing.");
            return;
        }

        // 管理 API 仅接受 X-API-Key，拒绝 X-User-Id；错误写成 ApiResponse 包装。
        if (path.startsWith(MGMT_API_PREFIX)) {
            // This branch must run before the general /api/ branch, which would otherwise accept
            // X-User-Id on management paths. Any X-User-Id header, even a blank one, is rejected
            // here.
            String uidUserId = req.getHeader(HEADER_USER_ID);
            if (uidUserId != null) {
                writeMgmtError(res, 403, "this endpoint requires X-API-Key authentication");
                return;
            }
            // Only the header is read here, so an apikey query parameter does not authenticate
            // management calls.
            String apiKey = req.getHeader(API_KEY_HEADER);
            if (apiKey == null || apiKey.isBlank()) {
                writeMgmtError(res, 401, "API key required.");
                return;
            }
            ApiKeyInfo keyInfo = keyManager.validateKey(apiKey);
            if (keyInfo == null) {
                writeMgmtError(res, 401, "Invalid or inactive API key.");
                return;
            }
            if (!keyInfo.isCanManageKeys()) {
                writeMgmtError(res, 403, "admin scope required");
                return;
            }
            // X-Tenant-Id 必填、在 Controller 之前校验。
            String targetTenantId = req.getHeader(HEADER_TENANT_ID);
            // The target tenant comes from this header, not from the key, so one management key
            // can act on any existing tenant.
            if (targetTenantId == null || targetTenantId.isBlank()) {
                writeMgmtError(res, 400, "X-Tenant-Id header is required");
                return;
            }
            // tenant 不存在统一 404
            if (tenantService.findTenant(targetTenantId) == null) {
                writeMgmtError(res, 404, "tenant not found: " + targetTenantId);
                return;
            }
            // Usage is recorded only after every check has passed, so rejected calls are not
            // counted.
            keyManager.recordUsage(keyInfo);
            req.setAttribute(ATTR_TENANT_ID, targetTenantId);
            req.setAttribute(ATTR_API_KEY_INFO, keyInfo);
            // 记录鉴权来源
            req.setAttribute(ATTR_AUTH_TYPE, "APIKEY");
            // authValue holds the key string taken from the validated key info.
            req.setAttribute(ATTR_AUTH_VALUE, keyInfo.getKey());
            logAuthorizedEntry(req, "MGMT_APIKEY", targetTenantId);
            chain.doFilter(request, response);
            return;
        }

        if (path.startsWith("/api/")) {
            // Admin session 短路 —— 网页管理员走 admin 路径免登录
            // 必须同时携带 session admin=true + X-Admin-Tenant-Id header，缺一不可
            String adminTenantId = req.getHeader("X-Admin-Tenant-Id");
            // A non-blank admin tenant header without an admin session is not rejected; the
            // request falls through to the UID and key checks.
            if (adminTenantId != null && !adminTenantId.isBlank()) {
                HttpSession session = req.getSession(false);
                if (session != null && Boolean.TRUE.equals(session.getAttribute("admin"))) {
                    // Admin requests get only the tenant attribute; authType, authValue and
                    // apiKeyInfo stay unset.
                    req.setAttribute(ATTR_TENANT_ID, adminTenantId);
                    logAuthorizedEntry(req, "ADMIN", adminTenantId);
                    chain.doFilter(request, response);
                    return;
                }
            }

            // UID 模式：
            // 双 header 缺一不可（X-User-Id + X-Tenant-Id）；只带 X-User-Id 不带 X-Tenant-Id 视为非法。
            // 业务消费方保证 uid 不碰撞（按租户隔离）；这里只做"双头齐全"校验，没有签名 / token。
            // 状态无关：demo tenant 和普通 tenant 一视同仁。
            String uidUserId = req.getHeader(HEADER_USER_ID);
            // UID mode is tried before the API key, so a request that carries both X-User-Id and a
            // key is handled as UID. A blank X-User-Id counts as absent.
            if (uidUserId != null && !uidUserId.isBlank()) {
                String uidTenantId = req.getHeader(HEADER_TENANT_ID);
                if (uidTenantId == null || uidTenantId.isBlank()) {
                    writeUnauthorized(req, res, 401,
                            "Missing X-Tenant-Id when X-User-Id is provided.");
                    return;
                }
                // 仅校验 tenant 存在（拼写/未注册拦截）
                if (tenantService.findTenant(uidTenantId) == null) {
                    // An unknown tenant gives 401 here, whereas the management API branch answers
                    // 404 for the same case.
                    writeUnauthorized(req, res, 401, "Unknown tenant: " + uidTenantId);
                    return;
                }
                req.setAttribute(ATTR_TENANT_ID, uidTenantId);
                req.setAttribute(ATTR_AUTH_TYPE, "UID");
                req.setAttribute(ATTR_AUTH_VALUE, uidUserId);
                // 告知前端本次采用 UID 模式
                res.setHeader("X-Auth-Mode-Used", "UID");
                // 管理员探测请求不算真实第三方流量，跳过记账。
                if (!isAdminProbe(req)) {
                    // isAdminProbe needs both the probe header and an admin session, so the header
                    // alone never suppresses recording.
                    keyManager.recordUidUsage(uidTenantId, uidUserId);
                }
                logAuthorizedEntry(req, "UID", uidTenantId);
                chain.doFilter(request, response);
                return;
            }

            // Reached only when no usable X-User-Id was sent; the header wins over the query
            // parameter.
            String apiKey = extractApiKey(req);
            if (apiKey == null || apiKey.isBlank()) {
                writeUnauthorized(req, res, 401,
                        "API key required. Pass via X-API-Key header or apikey query parameter.");
                return;
            }

            ApiKeyInfo keyInfo = keyManager.validateKey(apiKey);
            // A key unknown to the key manager is resolved as a platform key, and the cached
            // result replaces the null. The check below then rejects the request when both lookups
            // fail.
            if (keyInfo == null) {
                // 已启用 key 中没有 → 按平台 key 解析归属并缓存
                CanKeyResolver.CanKeyOwner owner = canKeyResolver.resolveOwner(apiKey);
                if (owner != null) {
                    keyInfo = keyManager.cachePlatformKey(apiKey, owner.tenantId(), owner.name());
                }
            }
            if (keyInfo == null) {
                writeUnauthorized(req, res, 401, "Invalid or inactive API key.");
                return;
            }

            keyManager.recordUsage(keyInfo);
            // For key authentication the tenant comes from the key itself, and X-Tenant-Id is
            // ignored on this path.
            req.setAttribute(ATTR_TENANT_ID, keyInfo.getTenantId());
            req.setAttribute(ATTR_API_KEY_INFO, keyInfo);
            // 仅平台 key 记录鉴权来源 authType/authValue。
            if (keyInfo.isCanPlatformKey()) {
                req.setAttribute(ATTR_AUTH_TYPE, "APIKEY");
                req.setAttribute(ATTR_AUTH_VALUE, keyInfo.getKey());
            }
            logAuthorizedEntry(req, "APIKEY", keyInfo.getTenantId());
            chain.doFilter(request, response);
            return;
        }

        // Paths outside /api/ and the management prefix pass through with no credential check and
        // no attributes set.
        chain.doFilter(request, response);
    }

    /** X-Admin-Probe 标记 + 真有 admin session —— 双证一致才算"管理员探测"，跳过 UID 指标记账。 */
    private boolean isAdminProbe(HttpServletRequest req) {
        String probe = req.getHeader(HEADER_ADMIN_PROBE);
        if (probe == null || probe.isBlank()) return false;
        HttpSession session = req.getSession(false);
        return session != null && Boolean.TRUE.equals(session.getAttribute("admin"));
    }

    /**
     * 鉴权通过时落一行审计（mode + tenantId + method + path）。
     * <p>SLF4J 用 {@code {}} 占位符避免热路径上无谓的字符串拼接。
     */
    private void logAuthorizedEntry(HttpServletRequest req, String authMode, String tenantId) {
        // The guard skips the getMethod and getRequestURI calls when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("auth-ok mode={} tenant={} {} {}",
                    authMode, tenantId, req.getMethod(), req.getRequestURI());
        }
    }

    /**
     * The header takes precedence, and a missing or blank header falls back to the query
     * parameter. The result may still be null or blank.
     */
    private String extractApiKey(HttpServletRequest req) {
        String key = req.getHeader(API_KEY_HEADER);
        if (key == null || key.isBlank()) {
            key = req.getParameter(API_KEY_PARAM);
        }
        return key;
    }

    /**
     * 写鉴权失败响应，按路径适配格式：
     *
     * <ul>
     *   <li>{@code /api/can/*} — ApiResponse 形态 JSON
     *       （{@code {"success":false,"code":"401","errorMsg":"...","traceId":null}}）。</li>
     *   <li>资源路径（{@link ResourceErrorResponse#isResourcePath}）— 由 {@link ResourceErrorResponse}
     *       输出错误与 traceId 的 JSON。</li>
     *   <li>其他路径 — {@code ERROR: ...} 纯文本。</li>
     * </ul>
     *
     * @param req     原 servlet 请求（用于按 path 路由）
     * @param res     原 servlet 响应
     * @param status  HTTP 状态码（通常 401）
     * @param message 人类可读错误文本
     */
    private void writeUnauthorized(HttpServletRequest req, HttpServletResponse res,
                                   int status, String message) throws IOException {
        res.setStatus(status);
        String path = req.getRequestURI();
        // The /api/can/ body is built by hand, so the message goes through escapeJson; traceId is
        // always the literal null.
        if (path != null && path.startsWith("/api/can/")) {
            res.setContentType("application/json;charset=UTF-8");
            res.getWriter().write("{\"success\":false,\"code\":\"" + status
                    + "\",\"errorMsg\":\"" + escapeJson(message) + "\",\"traceId\":null}");
        } else if (ResourceErrorResponse.isResourcePath(path)) {
            res.setContentType("application/json;charset=UTF-8");
            // The prefixed text and the raw message are both handed to ResourceErrorResponse,
            // which derives the public error and the trace id from them.
            String error = ResourceErrorResponse.publicError("ERROR: " + message, message);
            String traceId = ResourceErrorResponse.traceId("ERROR: " + message, message);
            res.getWriter().write(ResourceErrorResponse.jsonBody(error, traceId));
        } else {
            res.setContentType("text/plain;charset=UTF-8");
            // The prefix is added only once: "API key required." becomes "ERROR: API key
            // required.", while a message already starting with ERROR: is kept as is.
            res.getWriter().write(message.startsWith("ERROR:") ? message : "ERROR: " + message);
        }
    }

    /**
     * 将鉴权错误写成 {@link ApiResponse} 包装，HTTP 状态码为 status。
     */
    private void writeMgmtError(HttpServletResponse res, int status, String message) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json;charset=UTF-8");
        // Unlike writeUnauthorized, the body is serialized by Jackson from ApiResponse.error, so
        // the message needs no hand escaping.
        res.getWriter().write(OBJECT_MAPPER.writeValueAsString(ApiResponse.error(message)));
    }

    /** 极简 JSON 字符串转义（仅处理引号与反斜杠）。 */
    private static String escapeJson(String s) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example, a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
