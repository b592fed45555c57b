package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import java.time.Instant;
import java.util.List;

/** Computes the next fire times of a cron expression. */
public interface CronScheduleClient {
  /** The times after {@code after}, up to {@code count}, at which {@code cron} will fire. */
  List<Instant> nextFireTimes(String cron, Instant after, int count);
}
