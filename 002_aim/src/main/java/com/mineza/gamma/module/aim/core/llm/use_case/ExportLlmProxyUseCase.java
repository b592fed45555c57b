/*
 * Exports an LLM proxy as a GammaExportFile. The proxy is fetched for the calling user. The
 * assembler turns its detail and the environment id into an LlmProxyExport block. The export port
 * then builds the file from the proxy id, that block, the set of additional data to exclude, the
 * context and the user id. If the lookup returns nothing, LlmProxyNotFoundException is thrown
 * before any assembling.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExportAssemblerPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExportPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

@UseCase
public class ExportLlmProxyUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyExportAssemblerPort assembler;
    private final LlmProxyExportPort llmProxyExportPort;

    /**
     * Dependencies are wired through this explicit constructor; all three fields are final and are
     * set together here.
     */
    public ExportLlmProxyUseCase(
        LlmProxyLookupDomainService lookupService,
        LlmProxyExportAssemblerPort assembler,
        LlmProxyExportPort llmProxyExportPort
    ) {
        this.lookupService = lookupService;
        this.assembler = assembler;
        this.llmProxyExportPort = llmProxyExportPort;
    }

    public Output execute(Input input) {
        LlmProxyDetail proxy = lookupService
            .findById(input.executionContext(), input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));

        LlmProxyExport gammaBlock = assembler.assemble(proxy, input.executionContext().getEnvironmentId());

        // The export port receives the proxy id again alongside the assembled block, so both refer
        // to the same proxy.
        GammaExportFile file = llmProxyExportPort.export(
            input.llmProxyId(),
            gammaBlock,
            input.excludeAdditionalData(),
            input.executionContext(),
            input.user().id()
        );

        return new Output(file);
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String llmProxyId,
        Set<String> excludeAdditionalData
    ) {}

    public record Output(GammaExportFile file) {}
}
