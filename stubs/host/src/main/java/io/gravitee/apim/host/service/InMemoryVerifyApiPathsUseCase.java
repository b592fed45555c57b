// Stand-in for the host's path check use case: the paths of the current environment's other APIs are taken.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.domain_service.VerifyApiPathDomainService;
import io.gravitee.apim.core.api.exception.InvalidPathsException;
import io.gravitee.apim.core.api.use_case.VerifyApiPathsUseCase;
import io.gravitee.rest.api.service.common.GraviteeContext;
import org.springframework.stereotype.Component;

@Component
public class InMemoryVerifyApiPathsUseCase implements VerifyApiPathsUseCase {

    private final VerifyApiPathDomainService verifyApiPath;

    public InMemoryVerifyApiPathsUseCase(VerifyApiPathDomainService verifyApiPath) {
        this.verifyApiPath = verifyApiPath;
    }

    @Override
    public Response execute(Request request) {
        var result = verifyApiPath.validateAndSanitize(
            new VerifyApiPathDomainService.Input(GraviteeContext.getCurrentEnvironment(), request.apiId(), request.paths())
        );
        result.severe().ifPresent(errors -> {
            throw new InvalidPathsException(String.join("; ", errors.stream().map(io.gravitee.apim.core.validation.Validator.Error::getMessage).toList()));
        });
        return new Response(result.value().paths());
    }
}
