package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExposedUrlsPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/**
 * Reads the effective entrypoint configuration of an LLM proxy.
 *
 * <p>The deployed listener read from APIM is served first. The stored intent is served
 * <em>only</em> when the deployed listener cannot be read; the two are never merged.
 *
 * <p>When there is no stored intent either, the original APIM failure is rethrown. The
 * response carries the proxy's exposed URLs alongside.
 *
 * <p>When the stored intent serves the response, the result is flagged {@code degraded}.
 */
@DomainService
@AllArgsConstructor
public class LlmProxyEntrypointsReadDomainService {

    /**
     * Node logger rather than a plain SLF4J factory; the fallback warning below is its only use.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyEntrypointsReadDomainService.class);

    /**
     * The config, the exposed URLs, and whether the stored intent (not the deployed listener)
     * served it.
     */
    public record Result(LlmEntrypointConfig entrypointConfig, List<String> exposedUrls, boolean degraded) {}

    private final LlmProxyRepository llmProxyRepository;
    private final LlmProxyApimWriterPort apimWriter;
    private final LlmProxyExposedUrlsPort exposedUrlsPort;

    public Result read(String llmProxyId, ExecutionContext ctx) {
        // The stored intent is read before APIM is tried, so a repository failure fails the read
        // even when the deployed listener is readable.
        Optional<LlmEntrypointConfig> intent = llmProxyRepository.findEntrypointConfig(llmProxyId, ctx.getEnvironmentId());
        try {
            LlmEntrypointConfig deployed = apimWriter.readLlmProxyEntrypoints(llmProxyId, ctx);
            // A RuntimeException from the exposed-URLs lookup here is also caught and treated like
            // an unreadable listener.
            return new Result(deployed, exposedUrlsPort.get(llmProxyId, ctx), false);
        } catch (RuntimeException apimUnavailable) {
            if (intent.isEmpty()) {
                // Rethrowing the original exception keeps its type and stack for callers.
                throw apimUnavailable; // nothing stored to fall back to
            }
            log.warn("Could not read the deployed listener of llm proxy {}; serving the stored intent instead", llmProxyId, apimUnavailable);
            // The exposed URLs are fetched again outside the try, so a failure here propagates
            // unhandled.
            return new Result(intent.get(), exposedUrlsPort.get(llmProxyId, ctx), true);
        }
    }
}
