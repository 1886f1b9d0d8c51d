#!/usr/bin/env bash
# Runs the gateway locally against the stand-ins (for trying it out and manual tests, not production):
# sets up the stand-in databases (setup-db.sh), starts the CAN stand-in (127.0.0.1:18081) and the LLM
# stand-in (127.0.0.1:18082) in the background, then the gateway in the foreground, with an H2 database
# and its config files under ./run/. The stand-ins stop when this script exits.
# Admin login: the code's default user (@exampleco, see controller/admin/AdminSessionController.java)
# with password admin123.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
JAR="$ROOT/target/can-gateway-1.0.0.jar"
RUN_DIR="$ROOT/run"

bash "$ROOT/stubs/setup-db.sh"

if [ ! -f "$JAR" ]; then
    (cd "$ROOT" && mvn -B -q -DskipTests package)
fi

mkdir -p "$RUN_DIR"
STUB_PIDS=()
stop_stubs() {
    for pid in "${STUB_PIDS[@]}"; do
        kill "$pid" 2>/dev/null || true
    done
}
trap stop_stubs EXIT

python3 "$ROOT/stubs/can_stub.py" --port 18081 --data "$ROOT/stubs/can-data.json" > "$RUN_DIR/can-stub.log" 2>&1 &
STUB_PIDS+=("$!")
python3 "$ROOT/stubs/llm_stub.py" --port 18082 > "$RUN_DIR/llm-stub.log" 2>&1 &
STUB_PIDS+=("$!")

echo "run-local: CAN stand-in http://127.0.0.1:18081, LLM stand-in http://127.0.0.1:18082/v1 (logs in $RUN_DIR)"
echo "run-local: admin login @exampleco / admin123"

cd "$RUN_DIR"
java -Xmx1g -jar "$JAR" \
    "--spring.datasource.url=jdbc:h2:file:./data/can-gateway;AUTO_SERVER=TRUE" \
    --spring.datasource.username=sa \
    --spring.datasource.password= \
    --gateway.admin.password=admin123 \
    --gateway.admin.secret=local-run-secret-not-for-production
