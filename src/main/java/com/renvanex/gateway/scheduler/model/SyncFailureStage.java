package com.renvanex.gateway.scheduler.model;

/** 同步失败（或部分成功）时所处的阶段；按 name() 存入 sync_history.failure_stage */
public enum SyncFailureStage {
  FETCH_METRICS,
  FETCH_DIMENSIONS,
  WRITE_DB
}
