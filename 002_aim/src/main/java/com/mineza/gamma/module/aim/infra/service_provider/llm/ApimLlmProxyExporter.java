/*
 * Serializes an LLM proxy export block to a JSON tree with a mapper set up here. It then passes
 * the tree, the exclusion set and the caller context to the shared envelope writer, which produces
 * the export file.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExportPort;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.GammaExportEnvelopeWriter;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ApimLlmProxyExporter implements LlmProxyExportPort {

    /**
     * This mapper is built here and not injected. It writes java.time values as ISO-8601 text
     * instead of numeric timestamps, drops null fields, and applies the mixin's annotations to how
     * Provider entries serialize.
     */
    private final ObjectMapper gammaMapper = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .addMixIn(LlmProxyExport.Provider.class, LlmProxyExportProviderMixin.class);

    private final GammaExportEnvelopeWriter envelopeWriter;

    @Override
    public GammaExportFile export(
        String apiId,
        LlmProxyExport gammaBlock,
        Set<String> excludeAdditionalData,
        ExecutionContext executionContext,
        String userId
    ) {
        return envelopeWriter.export(apiId, gammaMapper.valueToTree(gammaBlock), excludeAdditionalData, executionContext, userId);
    }
}
