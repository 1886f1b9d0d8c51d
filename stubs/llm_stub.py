#!/usr/bin/env python3
"""Stand-in of an OpenAI-style chat-completions LLM, for tests and local runs only.

Answers POST .../chat/completions the way llm/client/LlmHttpGateway calls it: it finds
the input JSON array in the prompt (metrics, dimensions or datasets) and computes synonyms or
summaries from each item; a prompt without such an array (e.g. the connection test "Hi") gets "ok".
Standard library only.

    python3 stubs/llm_stub.py --port 18082      # gateway llm-config baseUrl http://127.0.0.1:18082/v1
"""
import argparse
import json
import threading
from http.server import ThreadingHTTPServer

from can_stub import JsonHandler

NAME_KEYS = ("metricName", "dimName", "datasetName")
COUNTER = [0]
LOCK = threading.Lock()


def input_items(text):
    """The last JSON array in the text whose objects name metrics, dimensions or datasets."""
    decoder = json.JSONDecoder()
    found = None
    i = text.find("[")
    while i != -1:
        try:
            value, _ = decoder.raw_decode(text, i)
        except ValueError:
            value = None
        if (isinstance(value, list) and value
                and all(isinstance(o, dict) and any(k in o for k in NAME_KEYS)
                        and "synonyms" not in o and "summary" not in o for o in value)):
            found = value
        i = text.find("[", i + 1)
    return found


def synonyms(name, display, suffix):
    reference = (display or name).lower()
    candidates = [name, name.replace("_", " "), (display or name) + suffix]
    out = []
    for i, c in enumerate(candidates):
        if c and c not in out and (i == 2 or c.lower() != reference):
            out.append(c)
    return out


def answer(item):
    display = str(item.get("displayName") or "").strip()
    if "datasetName" in item:
        name = str(item["datasetName"])
        columns = item.get("columns") or []
        shown = [str(c.get("displayName") or c.get("name") or "") for c in columns[:5]]
        return {"datasetName": name,
                "summary": "%s：含 %d 个字段（%s）" % (display or name, len(columns), "、".join(shown))}
    if "metricName" in item:
        name = str(item["metricName"])
        return {"metricName": name, "synonyms": synonyms(name, display, "指标")}
    name = str(item["dimName"])
    return {"dimName": name, "synonyms": synonyms(name, display, "维度")}


class Handler(JsonHandler):
    server_version = "LlmStub/1.0"

    def do_GET(self):
        self.send_json(404, {"error": {"message": "no such path", "type": "invalid_request_error"}})

    def do_POST(self):
        raw = self.read_body()
        if not self.path.split("?")[0].endswith("/chat/completions"):
            self.do_GET()
            return
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer ") or not auth[len("Bearer "):].strip():
            self.send_json(401, {"error": {"message": "missing API key", "type": "invalid_request_error"}})
            return
        try:
            body = json.loads(raw.decode("utf-8"))
            prompt = str(body["messages"][-1]["content"])
        except (ValueError, KeyError, IndexError, TypeError):
            self.send_json(400, {"error": {"message": "bad request body", "type": "invalid_request_error"}})
            return
        items = input_items(prompt)
        if items is None:
            content = "ok"
        else:
            content = "```json\n" + json.dumps([answer(o) for o in items], ensure_ascii=False) + "\n```"
        with LOCK:
            COUNTER[0] += 1
            n = COUNTER[0]
        self.send_json(200, {
            "id": "chatcmpl-%d" % n, "object": "chat.completion", "model": body.get("model"),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}],
        })


def main():
    parser = argparse.ArgumentParser(description="LLM stand-in for tests and local runs")
    parser.add_argument("--port", type=int, default=18082)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("LLM stand-in listening on http://127.0.0.1:%d/v1" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
