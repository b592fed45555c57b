/*
 * Expands a cron expression into its next fire times after an instant, evaluating the expression
 * in UTC.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.CronScheduleClient;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

/**
 * Fire times of a six-field cron expression (seconds first), in UTC. An expression that does not
 * parse throws IllegalArgumentException.
 */
@Component
public class SpringCronScheduleClient implements CronScheduleClient {

    @Override
    public List<Instant> nextFireTimes(String cron, Instant after, int count) {
        CronExpression expression = CronExpression.parse(cron);
        List<Instant> times = new ArrayList<>(count);
        // Each search starts from the previous fire time, so the times are strictly after `after`
        // and successive, e.g. count 3 gives the next three fires.
        ZonedDateTime next = after.atZone(ZoneOffset.UTC);
        while (times.size() < count) {
            next = expression.next(next);
            // Spring's CronExpression.next returns null when no later time exists; the list then
            // holds fewer than count entries.
            if (next == null) {
                break;
            }
            times.add(next.toInstant());
        }
        return times;
    }
}
