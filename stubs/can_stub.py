#!/usr/bin/env python3
"""Stand-in of the CAN platform, for tests and local runs only (not the real service).

Serves the two CAN APIs the gateway calls (see src/main/java/.../can/client/):
  /anymetrics/...             the "anymetrics" API (catalog reads and resource writes)
  /semantic/metrics/query     the metric query API
Every answer is computed from the seed file (--data, e.g. stubs/can-data.json) and from the writes
received since start; writes are kept in memory and lost on restart. Standard library only.

    python3 stubs/can_stub.py --port 18081 --data stubs/can-data.json
"""
import argparse
import copy
import json
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CATEGORY_TYPES = ("CATEGORY_METRIC", "CATEGORY_DIMENSION", "CATEGORY_DATASET")
# metric write field -> properties group
ATTRIBUTE_GROUPS = (("basicAttributes", "BASE"), ("businessAttributes", "BUSINESS"),
                    ("technicalAttributes", "TECHNOLOGY"), ("managementAttributes", "MANAGE"))
COLUMN_EXPR = re.compile(r"^\['([^']+)'/'([^']+)'\]$")
REF = re.compile(r"\[([^\]]+)\]")
AGG_EXPR = re.compile(r"^\s*(SUM|COUNT|AVG|MAX|MIN)\s*\(\s*(DISTINCT\s+)?(.+?)\s*\)\s*$", re.I)
FILTER_EXPR = re.compile(r"^\s*(\[[^\]]*\]|[\w.]+)\s*(>=|<=|!=|=|>|<|\bIN\b)\s*(.+?)\s*$", re.I)

STATE = {}            # tenantId -> tenant data (seed plus writes)
LOCK = threading.Lock()
TRACE = [0]


class CanError(Exception):
    def __init__(self, message, code="400"):
        super().__init__(message)
        self.code = code


# ---------------------------------------------------------------- helpers

def next_trace():
    TRACE[0] += 1
    return str(TRACE[0])


def ok(data):
    return {"success": True, "code": "200", "errorMsg": None, "traceId": next_trace(), "data": data}


def fail(message, code):
    return {"success": False, "code": code, "errorMsg": message, "detailErrorMsg": None,
            "traceId": next_trace(), "data": None}


def canon(v):
    """Value as text; numbers without a trailing .0."""
    if isinstance(v, bool):
        return "true" if v else "false"
    if isinstance(v, float) and v.is_integer():
        return str(int(v))
    return str(v)


def number(v):
    if isinstance(v, float):
        return round(v, 6)
    return v


def int_param(q, name, default):
    try:
        return int(q.get(name, [default])[0])
    except (TypeError, ValueError):
        return default


def has_keyword(obj, keyword, *fields):
    """Case-insensitive substring of one of the fields; an empty keyword matches all."""
    return any(keyword.lower() in (obj.get(f) or "").lower() for f in fields)


def page(items, number_, size):
    number_, size = max(number_, 1), max(size, 1)
    start = (number_ - 1) * size
    return items[start:start + size], start + size < len(items)


def column_of(expr):
    """A column given bare or as ['dataset'/'column']."""
    expr = (expr or "").strip()
    m = COLUMN_EXPR.match(expr)
    return m.group(2) if m else expr


def category_name(t, ctype, cid):
    if cid is None:
        return None
    if str(cid) == "-1":
        return "未分类"
    for c in t["categories"].get(ctype, []):
        if c["id"] == str(cid):
            return c["name"]
    return None


def find_metric(t, key):
    if not key:
        return None
    for m in t["metrics"]:
        if m["metricName"] == key:
            return m
    for m in t["metrics"]:
        if m.get("code") == key:
            return m
    return None


def find_dimension(t, name):
    return next((d for d in t["dimensions"] if d["dimName"] == name), None)


def find_dataset(t, name):
    return next((d for d in t["datasets"] if d["name"] == name), None)


def require(obj, kind, key):
    if obj is None:
        raise CanError("%s not found: %s" % (kind, key), "404")
    return obj


def metric_refs(t, m):
    """(expression key, referenced metric, extra filters) of a COMPOSITE metric."""
    cal = m.get("caliber") or {}
    defs = cal.get("metricDefinitions") or {}
    out = []
    for key in dict.fromkeys(REF.findall(cal.get("expr") or "")):
        if key in defs:
            d = defs[key] or {}
            out.append((key, find_metric(t, d.get("refMetric") or d.get("refMetricCode")), d.get("filters") or []))
        else:
            out.append((key, find_metric(t, key), []))
    return out


def metric_dims(t, m, depth=0):
    """Names of the dimensions a metric can be split by."""
    cal = m.get("caliber") or {}
    names = []
    if depth > 20:
        return names
    if m.get("type") == "DERIVED":
        ref = find_metric(t, cal.get("refMetricCode"))
        names = metric_dims(t, ref, depth + 1) if ref else []
    elif m.get("type") == "COMPOSITE":
        common = None
        for _, ref, _ in metric_refs(t, m):
            d = metric_dims(t, ref, depth + 1) if ref else []
            common = d if common is None else [n for n in common if n in d]
        names = common or []
    else:
        ds = cal.get("datasetName")
        names = [d["dimName"] for d in t["dimensions"]
                 if d.get("system") or (ds and d.get("datasetName") == ds)]
    if m.get("availableDimensions"):
        names = [n for n in names if n in m["availableDimensions"]]
    return [n for n in names if n not in (m.get("disableDimensions") or [])]


def dimension_values(t, d):
    values = set()
    ds = find_dataset(t, d.get("datasetName"))
    if ds:
        col = column_of((d.get("config") or {}).get("value") or d["dimName"])
        values.update(canon(r[col]) for r in ds.get("rows", []) if r.get(col) is not None)
    values.update(canon(v["value"]) for v in d.get("valueList") or [] if v.get("value") is not None)
    values.update("%s_%05d" % (d["dimName"], i) for i in range(1, (d.get("syntheticValueCount") or 0) + 1))
    return sorted(values)


# ---------------------------------------------------------------- views (derived fields)

def metric_view(t, m, detail):
    out = copy.deepcopy(m)
    if not detail:
        out.pop("caliber", None)
    props = out.get("properties") or {}
    out["properties"] = props
    props.setdefault("BUSINESS", {})["metricCategoryId"] = m.get("metricCategoryId")
    out["metricCategoryName"] = category_name(t, "CATEGORY_METRIC", m.get("metricCategoryId"))
    if detail:
        for field, group in ATTRIBUTE_GROUPS:
            out[field] = {k: v for k, v in (props.get(group) or {}).items() if k != "metricCategoryId"}
    return out


def dimension_view(t, d):
    out = copy.deepcopy(d)
    out.pop("syntheticValueCount", None)
    out["name"] = d["dimName"]
    name = category_name(t, "CATEGORY_DIMENSION", d.get("dimCategoryId"))
    out["dimCategoryName"] = name
    out["bizProperties"] = {"dimCategoryId": d.get("dimCategoryId"), "dimCategoryName": name}
    return out


def relation_view(r):
    out = copy.deepcopy(r)
    for cond in out.get("relationConditions") or []:
        for side in ("src", "dst"):
            m = COLUMN_EXPR.match((cond.get(side + "Expr") or "").strip())
            if m:
                cond[side + "Ast"] = json.dumps({"path": [m.group(1), m.group(2)]})
    return out


def dataset_view(t, ds):
    out = {k: copy.deepcopy(v) for k, v in ds.items() if k != "rows"}
    out["defColumns"] = copy.deepcopy(ds.get("defColumns") or ds.get("columns") or [])
    out["relations"] = [relation_view(r) for r in t["relations"] if r.get("srcDatasetName") == ds["name"]]
    out["relationFroms"] = [relation_view(r) for r in t["relations"] if r.get("dstDatasetName") == ds["name"]]
    out["userPrivilegeResultDTO"] = {"canUsage": True}
    return out


# ---------------------------------------------------------------- read endpoints

def user_list(t, ctx):
    return copy.deepcopy(t["users"])


def category_list(t, ctx):
    return copy.deepcopy(t["categories"].get(ctx["q"].get("categoryType", [""])[0], []))


def metric_list(t, ctx):
    q = ctx["q"]
    cid = q.get("metricCategoryId", [None])[0]
    items = [m for m in t["metrics"]
             if has_keyword(m, q.get("keyword", [""])[0], "metricName", "code", "metricDisplayName")
             and (cid is None or str(m.get("metricCategoryId")) == cid)]
    chunk, has_next = page(items, int_param(q, "pageNumber", 1), int_param(q, "pageSize", 20))
    return {"hasNext": has_next, "total": len(items), "data": [metric_view(t, m, False) for m in chunk]}


def metric_tree(t, ctx):
    nodes = {c["id"]: dict(c, children=[], metrics=[]) for c in t["categories"].get("CATEGORY_METRIC", [])}
    for m in t["metrics"]:
        node = nodes.get(str(m.get("metricCategoryId")))
        if node is not None:
            node["metrics"].append({k: m.get(k) for k in ("metricName", "code", "metricDisplayName")})
    roots = []
    for node in nodes.values():
        parent = nodes.get(str(node.get("parentId")))
        (parent["children"] if parent is not None else roots).append(node)
    return roots


def metric_batch_detail(t, ctx):
    found = (find_metric(t, name) for name in ctx["q"].get("metricNames", []))
    return [metric_view(t, m, True) for m in found if m is not None]


def metric_dimension_all(t, ctx):
    out = {}
    for name in ctx["q"].get("metricNames", []):
        m = find_metric(t, name)
        if m is None:
            continue
        dims = []
        for dim_name in metric_dims(t, m):
            d = find_dimension(t, dim_name)
            item = {k: d.get(k) for k in ("dimName", "dimDisplayName", "dimDescription", "originDataType")}
            if not d.get("system"):
                item["status"] = d.get("status")
            dims.append(item)
        out[name] = dims
    return out


def metric_detail(t, ctx):
    name = ctx["q"].get("metricName", [""])[0]
    return metric_view(t, require(find_metric(t, name), "metric", name), True)


def dimension_detail(t, ctx):
    name = ctx["q"].get("dimName", [""])[0]
    return dimension_view(t, require(find_dimension(t, name), "dimension", name))


def dimension_list(t, ctx):
    body = ctx["body"] or {}
    cid = body.get("categoryId")
    items = [d for d in t["dimensions"]
             if (cid is None or str(d.get("dimCategoryId")) == str(cid))
             and has_keyword(d, body.get("keyword") or "", "dimName", "dimDisplayName")]
    pager = body.get("pager") or {}
    chunk, has_next = page(items, int(pager.get("pageNumber") or 1), int(pager.get("pageSize") or 20))
    return {"hasNext": has_next, "total": len(items), "data": [dimension_view(t, d) for d in chunk]}


def dimension_value_list(t, ctx):
    body = ctx["body"] or {}
    name = body.get("dimName")
    d = require(find_dimension(t, name), "dimension", name)
    values = dimension_values(t, d)
    keyword = body.get("dimValueKeyword")
    if keyword is not None:
        values = [v for v in values if str(keyword).lower() in v.lower()]
    chunk, _ = page(values, int(body.get("pageNumber") or 1), int(body.get("pageSize") or 20))
    return {"table": {d["dimName"]: [[v] for v in chunk]}, "total": len(values)}


def breakdown(t, ctx):
    key = (ctx["body"] or {}).get("metric")
    root = require(find_metric(t, key), "metric", key)
    if root.get("type") not in ("DERIVED", "COMPOSITE"):
        return {}
    tree, nodes, definitions = {}, {}, {}

    def new_node(code):
        node_id = "n%d" % (len(nodes) + 1)
        nodes[node_id] = code
        return node_id

    def build(m, depth):
        node_id = new_node(m.get("code") or m["metricName"])
        cal = m.get("caliber") or {}
        if depth > 20:
            return node_id
        tree[node_id] = ""   # keeps parents before children in the answer
        if m.get("type") == "DERIVED":
            ref = find_metric(t, cal.get("refMetricCode"))
            if ref:
                tree[node_id] = "[%s]" % build(ref, depth + 1)
        elif m.get("type") == "COMPOSITE":
            defs = cal.get("metricDefinitions") or {}
            child_ids = {}

            def child(match):
                ref_key = match.group(1)
                if ref_key not in child_ids:
                    if ref_key in defs:
                        d = defs[ref_key] or {}
                        ref = find_metric(t, d.get("refMetric") or d.get("refMetricCode"))
                        temp_id = new_node(ref_key)
                        if ref:
                            tree[temp_id] = ""
                            tree[temp_id] = "[%s]" % build(ref, depth + 1)
                            definitions[ref_key] = {"refMetric": ref.get("code"), "filters": d.get("filters") or []}
                        child_ids[ref_key] = temp_id
                    else:
                        ref = find_metric(t, ref_key)
                        child_ids[ref_key] = build(ref, depth + 1) if ref else new_node(ref_key)
                return "[%s]" % child_ids[ref_key]

            tree[node_id] = REF.sub(child, cal.get("expr") or "")
        if not tree[node_id]:
            del tree[node_id]
        return node_id

    build(root, 0)
    return {"rootNode": "n1", "metricTree": tree, "metricTreeNodes": nodes, "metricDefinitions": definitions}


def dataset_list(t, ctx):
    q = ctx["q"]
    items = [d for d in t["datasets"] if has_keyword(d, q.get("keyword", [""])[0], "name", "displayName")]
    chunk, has_next = page(items, int_param(q, "pageNum", 1), int_param(q, "pageSize", 20))
    return {"datasetList": [{"name": d["name"], "displayName": d.get("displayName")} for d in chunk],
            "total": len(items), "hasNext": has_next}


def dataset_info(t, ctx):
    name = ctx["q"].get("name", [""])[0]
    return dataset_view(t, require(find_dataset(t, name), "dataset", name))


# ---------------------------------------------------------------- writes

def body_of(ctx, *required):
    body = ctx["body"]
    if not isinstance(body, dict):
        raise CanError("request body must be a JSON object")
    for field in required:
        if body.get(field) in (None, ""):
            raise CanError(field + " is required")
    return body


def apply_publish(obj):
    obj["status"] = "OFFLINE" if obj.get("isPublish") is False else "ONLINE"


def metric_fields(stored, body):
    for field, value in body.items():
        group = dict(ATTRIBUTE_GROUPS).get(field)
        if group:
            stored.setdefault("properties", {})[group] = copy.deepcopy(value)
        else:
            stored[field] = copy.deepcopy(value)


def metric_create(t, ctx):
    body = body_of(ctx, "metricName")
    if find_metric(t, body["metricName"]):
        raise CanError("metric already exists: " + body["metricName"])
    m = {"code": body["metricName"], "owner": ctx["user"], "businessOwner": ctx["user"], "unit": ""}
    metric_fields(m, body)
    apply_publish(m)
    t["metrics"].append(m)
    return metric_view(t, m, True)


def metric_update(t, ctx):
    body = body_of(ctx, "metricName")
    m = require(find_metric(t, body["metricName"]), "metric", body["metricName"])
    metric_fields(m, {k: v for k, v in body.items() if k != "code"})
    if "isPublish" in body:
        apply_publish(m)
    return metric_view(t, m, True)


def metric_delete(t, ctx):
    body = body_of(ctx, "metricName")
    m = require(find_metric(t, body["metricName"]), "metric", body["metricName"])
    t["metrics"].remove(m)
    return {"deleted": m["metricName"]}


def dimension_create(t, ctx):
    body = body_of(ctx, "dimName")
    if find_dimension(t, body["dimName"]):
        raise CanError("dimension already exists: " + body["dimName"])
    d = {"system": False, "isPublish": True}
    d.update(copy.deepcopy(body))
    apply_publish(d)
    t["dimensions"].append(d)
    return dimension_view(t, d)


def dimension_update(t, ctx):
    body = body_of(ctx, "dimName")
    d = require(find_dimension(t, body["dimName"]), "dimension", body["dimName"])
    d.update(copy.deepcopy(body))
    if "isPublish" in body:
        apply_publish(d)
    return dimension_view(t, d)


def dimension_delete(t, ctx):
    body = body_of(ctx, "dimName")
    t["dimensions"].remove(require(find_dimension(t, body["dimName"]), "dimension", body["dimName"]))
    return {"deleted": body["dimName"]}


def columns_from(def_columns):
    columns = []
    for c in def_columns or []:
        col = {k: c.get(k) for k in ("name", "displayName", "type", "originDataType") if k in c}
        if c.get("description") is not None:
            col["description"] = c["description"]
        col["isPartition"] = False
        columns.append(col)
    return columns


def dataset_create(t, ctx):
    body = body_of(ctx, "name")
    if find_dataset(t, body["name"]):
        raise CanError("dataset already exists: " + body["name"])
    ds = copy.deepcopy(body)
    ds["columns"] = columns_from(body.get("defColumns"))
    ds["rows"] = []
    t["datasets"].append(ds)
    return dataset_view(t, ds)


def dataset_update(t, ctx):
    body = body_of(ctx, "name")
    ds = require(find_dataset(t, body["name"]), "dataset", body["name"])
    ds.update(copy.deepcopy(body))
    if "defColumns" in body:
        ds["columns"] = columns_from(body["defColumns"])
    return dataset_view(t, ds)


def dataset_delete(t, ctx):
    body = body_of(ctx, "name")
    t["datasets"].remove(require(find_dataset(t, body["name"]), "dataset", body["name"]))
    return {"deleted": body["name"]}


def next_id(items):
    return str(max([int(i["id"]) for i in items if str(i.get("id", "")).isdigit()] + [0]) + 1)


def category_type(body):
    ctype = body.get("categoryType")
    if ctype not in CATEGORY_TYPES:
        raise CanError("unknown categoryType: %s" % ctype)
    return ctype


def find_category(t, ctype, cid):
    return next((c for c in t["categories"][ctype] if c["id"] == str(cid)), None)


def category_create(t, ctx):
    body = body_of(ctx, "categoryType", "name")
    ctype = category_type(body)
    if any(c["name"] == body["name"] for c in t["categories"][ctype]):
        raise CanError("category already exists: " + body["name"])
    if body.get("parentId") not in (None, ""):
        require(find_category(t, ctype, body["parentId"]), "category", body["parentId"])
    c = {"id": next_id([c for lst in t["categories"].values() for c in lst]), "name": body["name"],
         "parentId": body.get("parentId") or None}
    if body.get("frontId") is not None:
        c["frontId"] = body["frontId"]
    t["categories"][ctype].append(c)
    return copy.deepcopy(c)


def category_update(t, ctx):
    body = body_of(ctx, "id", "categoryType")
    c = require(find_category(t, category_type(body), body["id"]), "category", body["id"])
    for field in ("name", "parentId", "frontId"):
        if field in body:
            c[field] = body[field]
    c["parentId"] = c.get("parentId") or None
    return copy.deepcopy(c)


def category_delete(t, ctx):
    body = body_of(ctx, "id", "categoryType")
    ctype = category_type(body)
    c = require(find_category(t, ctype, body["id"]), "category", body["id"])
    if any(other.get("parentId") == c["id"] for other in t["categories"][ctype]):
        raise CanError("category has children")
    t["categories"][ctype].remove(c)
    # its resources move to "-1" (未分类), as the gateway's delete warning says
    kind, field = {"CATEGORY_METRIC": ("metrics", "metricCategoryId"), "CATEGORY_DIMENSION": ("dimensions", "dimCategoryId"),
                   "CATEGORY_DATASET": ("datasets", "categoryId")}[ctype]
    for item in t[kind]:
        if str(item.get(field)) == c["id"]:
            item[field] = "-1"
    return {"deleted": c["id"]}


def find_relation(t, rid):
    return next((r for r in t["relations"] if r["id"] == str(rid)), None)


def relation_create(t, ctx):
    body = body_of(ctx, "relationName", "srcDatasetName", "dstDatasetName")
    if any(r.get("relationName") == body["relationName"] for r in t["relations"]):
        raise CanError("relation already exists: " + body["relationName"])
    r = copy.deepcopy(body)
    r["id"] = next_id(t["relations"])
    t["relations"].append(r)
    return relation_view(r)


def relation_update(t, ctx):
    body = body_of(ctx, "id")
    r = require(find_relation(t, body["id"]), "relation", body["id"])
    r.update({k: copy.deepcopy(v) for k, v in body.items() if k != "id"})
    return relation_view(r)


def relation_delete(t, ctx):
    body = body_of(ctx, "relationId")
    t["relations"].remove(require(find_relation(t, body["relationId"]), "relation", body["relationId"]))
    return {"deleted": str(body["relationId"])}


# ---------------------------------------------------------------- metric query

def literal(text):
    text = text.strip()
    if len(text) >= 2 and text[0] == text[-1] and text[0] in "'\"":
        return text[1:-1]
    try:
        return float(text) if "." in text else int(text)
    except ValueError:
        return text


def compare(value, op, target):
    """SQL-like comparison; NULL never matches."""
    if value is None:
        return False
    if op == "IN":
        return canon(value) in [canon(x) for x in target]
    if op in ("=", "!="):
        return (canon(value) == canon(target)) == (op == "=")
    try:
        a, b = float(value), float(target)
    except (TypeError, ValueError):
        a, b = canon(value), canon(target)
    return {">": a > b, ">=": a >= b, "<": a < b, "<=": a <= b}[op]


def parse_filter(text):
    """'<col> <op> <literal>' of a metric caliber → row predicate."""
    m = FILTER_EXPR.match(text or "")
    if not m:
        raise CanError("bad filter: %s" % text)
    col, op, raw = column_of(m.group(1)), m.group(2).upper(), m.group(3).strip()
    if op == "IN":
        target = [literal(x) for x in raw.strip("()").split(",") if x.strip()]
    else:
        target = literal(raw)
    return lambda row: compare(row.get(col), op, target)


def tokenize(expr):
    tokens, i = [], 0
    expr = expr.replace("×", "*").replace("−", "-").replace("÷", "/")
    while i < len(expr):
        ch = expr[i]
        if ch.isspace():
            i += 1
        elif ch == "[":
            end = expr.index("]", i)
            tokens.append(("ref", expr[i + 1:end]))
            i = end + 1
        elif ch.isdigit() or ch == ".":
            j = i
            while j < len(expr) and (expr[j].isdigit() or expr[j] == "."):
                j += 1
            tokens.append(("num", float(expr[i:j])))
            i = j
        elif ch in "+-*/()":
            tokens.append(("op", ch))
            i += 1
        else:
            raise CanError("bad expression: %s" % expr)
    return tokens


def arithmetic(expr, lookup):
    """Evaluate + - * / ( ) over numbers and [ref] values; None propagates, x/0 gives None."""
    tokens = tokenize(expr)
    pos = [0]

    def peek():
        return tokens[pos[0]] if pos[0] < len(tokens) else (None, None)

    def take():
        pos[0] += 1
        return tokens[pos[0] - 1]

    def apply(op, a, b):
        if a is None or b is None:
            return None
        if op == "/":
            return None if b == 0 else a / b
        return {"+": a + b, "-": a - b, "*": a * b}[op]

    def factor():
        kind, value = take() if pos[0] < len(tokens) else (None, None)
        if kind == "num":
            return value
        if kind == "ref":
            return lookup(value)
        if (kind, value) == ("op", "-"):
            v = factor()
            return None if v is None else -v
        if (kind, value) == ("op", "("):
            v = expression()
            take()
            return v
        raise CanError("bad expression: %s" % expr)

    def term():
        v = factor()
        while peek() in (("op", "*"), ("op", "/")):
            v = apply(take()[1], v, factor())
        return v

    def expression():
        v = term()
        while peek() in (("op", "+"), ("op", "-")):
            v = apply(take()[1], v, term())
        return v

    return expression()


def aggregate(func, distinct, values):
    values = [v for v in values if v is not None]
    if distinct:
        values = list({canon(v): v for v in values}.values())
    if func == "COUNT":
        return len(values)
    if not values:
        return None
    if func == "SUM":
        return sum(values)
    if func == "AVG":
        return sum(values) / len(values)
    return max(values) if func == "MAX" else min(values)


def evaluate(t, m, dim_columns, predicates, depth=0):
    """Metric value per group (tuple of dimension values) over its dataset rows."""
    cal = m.get("caliber") or {}
    if depth > 20:
        raise CanError("metric definition too deep: " + m["metricName"])
    extra = [parse_filter(f) for f in cal.get("filters") or []]
    if m.get("type") == "DERIVED":
        ref = require(find_metric(t, cal.get("refMetricCode")), "metric", cal.get("refMetricCode"))
        return evaluate(t, ref, dim_columns, predicates + extra, depth + 1)
    if m.get("type") == "COMPOSITE":
        parts = {}
        for key, ref, filters in metric_refs(t, m):
            require(ref, "metric", key)
            parts[key] = evaluate(t, ref, dim_columns, predicates + [parse_filter(f) for f in filters], depth + 1)
        groups = dict.fromkeys(g for part in parts.values() for g in part)
        return {g: arithmetic(cal.get("expr") or "", lambda k, g=g: parts[k].get(g)) for g in groups}
    agg = AGG_EXPR.match(cal.get("expr") or "")
    if not agg:
        raise CanError("unsupported metric expression: %s" % cal.get("expr"))
    column = column_of(agg.group(3))
    ds = find_dataset(t, cal.get("datasetName"))
    buckets = {}
    for row in ds.get("rows", []) if ds else []:
        if all(p(row) for p in predicates + extra):
            buckets.setdefault(tuple(row.get(c) for c in dim_columns), []).append(row.get(column))
    return {g: aggregate(agg.group(1).upper(), bool(agg.group(2)), values) for g, values in buckets.items()}


def sort_key(group):
    return tuple((2, 0, "") if v is None else (0, v, "") if isinstance(v, (int, float)) else (1, 0, str(v))
                 for v in group)


def metric_query(t, ctx):
    body = ctx["body"] if isinstance(ctx["body"], dict) else {}
    keys = body.get("metrics") or []
    if not isinstance(keys, list) or not keys:
        raise CanError("metrics is required")
    metrics = [require(find_metric(t, k), "metric", k) for k in keys]
    dims = [require(find_dimension(t, n), "dimension", n) for n in body.get("dimensions") or []]
    filters = body.get("filters") or []
    filter_dims = [require(find_dimension(t, f.get("dimension")), "dimension", f.get("dimension")) for f in filters]
    for m in metrics:
        available = metric_dims(t, m)
        for d in dims + filter_dims:
            if d["dimName"] not in available:
                raise CanError("dimension %s not available for metric %s" % (d["dimName"], m["metricName"]))
    predicates = []
    for f, d in zip(filters, filter_dims):
        op = (f.get("operator") or "=").upper()
        values = f.get("values") or []
        col = column_of((d.get("config") or {}).get("value") or d["dimName"])
        target = values if op == "IN" else (values[0] if values else None)
        predicates.append(lambda row, col=col, op=op, target=target: compare(row.get(col), op, target))
    columns = [column_of((d.get("config") or {}).get("value") or d["dimName"]) for d in dims]
    results = [evaluate(t, m, columns, predicates) for m in metrics]
    groups = sorted(dict.fromkeys(g for r in results for g in r), key=sort_key)[:int(body.get("limit") or 1000)]
    metas, table = [], {}
    for i, d in enumerate(dims):
        metas.append({"name": d["dimName"], "displayName": d.get("dimDisplayName")})
        table[d["dimName"]] = [{"value": g[i]} for g in groups]
    for m, r in zip(metrics, results):
        metas.append({"name": m["metricName"], "displayName": m.get("metricDisplayName")})
        table[m["metricName"]] = [{"value": number(r.get(g))} for g in groups]
    return {"metas": metas, "table": {"columns": table}}


# ---------------------------------------------------------------- HTTP

ROUTES = {
    ("GET", "/user/queryUserList"): user_list,
    ("GET", "/category/list"): category_list,
    ("GET", "/metrics/list"): metric_list,
    ("GET", "/metrics/dimensionAll"): metric_dimension_all,
    ("GET", "/metrics/detail"): metric_detail,
    ("GET", "/metrics/treeList"): metric_tree,
    ("GET", "/metrics/batchDetail"): metric_batch_detail,
    ("GET", "/dimension/detail"): dimension_detail,
    ("POST", "/dimension/list"): dimension_list,
    ("POST", "/dimension/values"): dimension_value_list,
    ("POST", "/attribution/breakdown"): breakdown,
    ("GET", "/dataset/list"): dataset_list,
    ("GET", "/dataset/info"): dataset_info,
    ("POST", "/metrics/create"): metric_create,
    ("POST", "/metrics/update"): metric_update,
    ("POST", "/metrics/delete"): metric_delete,
    ("POST", "/dimension/create"): dimension_create,
    ("POST", "/dimension/update"): dimension_update,
    ("POST", "/dimension/delete"): dimension_delete,
    ("POST", "/dataset/create"): dataset_create,
    ("POST", "/dataset/update"): dataset_update,
    ("POST", "/dataset/delete"): dataset_delete,
    ("POST", "/category/create"): category_create,
    ("POST", "/category/update"): category_update,
    ("POST", "/category/delete"): category_delete,
    ("POST", "/relation/create"): relation_create,
    ("POST", "/relation/update"): relation_update,
    ("POST", "/relation/delete"): relation_delete,
}


def authenticate(headers):
    """Tenant from tenant-id; auth-type APIKEY needs a known key, UID a known user. Returns (tenant, user)."""
    tenant_id = headers.get("tenant-id") or ""
    t = STATE.get(tenant_id)
    if t is None:
        raise CanError("unknown tenant: " + tenant_id, "404")
    auth_type = (headers.get("auth-type") or "").upper()
    value = headers.get("auth-value") or ""
    if auth_type == "APIKEY":
        key = next((k for k in t["apiKeys"] if k["key"] == value), None)
        if key is not None:
            return t, key.get("userId") or "system"
    elif auth_type == "UID" and any(u["userId"] == value for u in t["users"]):
        return t, value
    raise CanError("authentication failed", "401")


class JsonHandler(BaseHTTPRequestHandler):
    """Reads request bodies and writes JSON answers (shared with llm_stub.py)."""

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def send_json(self, status, obj):
        raw = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(raw)))
        # HTTP/1.0 closes after each answer; saying so keeps pooling clients from reusing the socket
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(raw)


class Handler(JsonHandler):
    server_version = "CanStub/1.0"

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        raw = self.read_body() if method == "POST" else b""
        url = urlsplit(self.path)
        if url.path.startswith("/anymetrics/"):
            api, path = "anymetrics", url.path[len("/anymetrics"):]
            handler = ROUTES.get((method, path))
        elif url.path == "/semantic/metrics/query" and method == "POST":
            api, handler = "semantic", metric_query
        else:
            handler = None
        if handler is None:
            self.send_json(404, {"success": False, "errorMsg": "no such path"})
            return
        try:
            with LOCK:
                t, user = authenticate(self.headers)
                if "x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
                    body = {k: v[0] for k, v in parse_qs(raw.decode("utf-8")).items()}
                else:
                    try:
                        body = json.loads(raw.decode("utf-8")) if raw.strip() else None
                    except ValueError:
                        raise CanError("invalid JSON body")
                ctx = {"q": parse_qs(url.query, keep_blank_values=True), "body": body, "user": user}
                data = handler(t, ctx)
            if api == "semantic":
                self.send_json(200, {"success": True, "message": "ok", "data": data})
            else:
                self.send_json(200, ok(data))
        except CanError as e:
            if api == "semantic":
                self.send_json(200, {"success": False, "message": str(e), "data": None})
            else:
                self.send_json(200, fail(str(e), e.code))
        except Exception as e:  # a stand-in bug: answer instead of dropping the connection
            self.send_json(500, {"success": False, "errorMsg": "stand-in error: %r" % e})


def load(path):
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    for tenant_id, t in seed["tenants"].items():
        for key in ("apiKeys", "users", "datasets", "relations", "dimensions", "metrics"):
            t.setdefault(key, [])
        categories = t.setdefault("categories", {})
        for ctype in CATEGORY_TYPES:
            for c in categories.setdefault(ctype, []):
                c["id"] = str(c["id"])
                c["parentId"] = None if c.get("parentId") is None else str(c["parentId"])
        for r in t["relations"]:
            r["id"] = str(r["id"])
        STATE[tenant_id] = t


def main():
    parser = argparse.ArgumentParser(description="CAN stand-in for tests and local runs")
    parser.add_argument("--port", type=int, default=18081)
    parser.add_argument("--data", default="stubs/can-data.json")
    args = parser.parse_args()
    load(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("CAN stand-in listening on http://127.0.0.1:%d (data %s)" % (args.port, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
