/*
 * Builds a 200 response whose body is the CSV text and whose Content-Disposition names an
 * attachment subscriptions-<apiId>-<epoch millis>.csv.
 */
package com.mineza.gamma.module.aim.rest.resource;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

final class SubscriptionCsvResponse {

    private SubscriptionCsvResponse() {}

    static Response of(final String csv, final String apiId) {
        return Response.ok(csv)
            .header(
                HttpHeaders.CONTENT_DISPOSITION,
                "attachment;filename=subscriptions-%s-%d.csv".formatted(apiId, System.currentTimeMillis())
            )
            .build();
    }
}
