/*
 * Validates and evaluates standard five-field cron expressions in UTC by prepending a zero seconds
 * field and handing the result to Spring's CronExpression. Null, blank, wrongly sized or
 * unparsable input gives empty.
 */
package com.mineza.gamma.authorization.infra.service_provider;

import com.mineza.gamma.authorization.core.scim.service_provider.ScimCronParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Optional;

import org.springframework.scheduling.support.CronExpression;

public class SpringScimCronParser implements ScimCronParser {

    private static final ZoneId ZONE = ZoneId.of("UTC");

    @Override
    public boolean isValid(String cron) {
        return parse(cron).isPresent();
    }

    @Override
    public Optional<Instant> nextAfter(String cron, Instant after) {
        // CronExpression.next returns null when no later match exists; Optional.map turns that
        // into an empty result.
        return parse(cron).map(expression -> expression.next(ZonedDateTime.ofInstant(after, ZONE))).map(ChronoZonedDateTime::toInstant);
    }

    private static Optional<CronExpression> parse(String cron) {
        if (cron == null || cron.isBlank()) {
            return Optional.empty();
        }
        String[] fields = cron.strip().split("\\s+");
        if (fields.length != 5) {
            return Optional.empty();
        }
        try {
            // 6-field Spring expression (leading seconds) to reuse the parser.
            return Optional.of(CronExpression.parse("0 " + String.join(" ", fields)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
