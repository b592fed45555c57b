// Stand-in for the host's type: the metrics and measures of an analytics request.
package io.gravitee.apim.core.analytics_engine.model;

public interface MetricSpec {
    enum Name {
        HTTP_REQUESTS,
        HTTP_ERRORS,
        HTTP_GATEWAY_RESPONSE_TIME,
        LLM_PROMPT_TOTAL_TOKEN,
        LLM_PROMPT_TOKEN_TOTAL_COST,
    }

    enum Measure {
        COUNT,
        P95,
    }
}
