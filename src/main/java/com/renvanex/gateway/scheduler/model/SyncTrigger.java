package com.renvanex.gateway.scheduler.model;

/** 触发一次同步的来源；按 name() 存入 sync_history.trigger_type */
public enum SyncTrigger {
  STARTUP,
  SCHEDULED,
  MANUAL,
  AUTO_ON_CREATE,
  TENANT_UPDATE,
  RESOURCE_WRITE
}
