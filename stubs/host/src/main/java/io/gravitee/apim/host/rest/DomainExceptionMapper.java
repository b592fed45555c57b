// Stand-in for the host's mapping of domain exceptions to JSON error responses.
package io.gravitee.apim.host.rest;

import io.gravitee.apim.core.exception.AbstractDomainException;
import io.gravitee.apim.core.exception.ConflictDomainException;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import java.util.LinkedHashMap;
import java.util.Map;

public class DomainExceptionMapper implements ExceptionMapper<AbstractDomainException> {

    @Override
    public Response toResponse(AbstractDomainException exception) {
        // The error body carries only message and http_status, without the technicalCode and
        // parameters fields of the host's errors.
        int status = exception instanceof NotFoundDomainException ? 404 : exception instanceof ValidationDomainException ? 400
            : exception instanceof ConflictDomainException ? 409 : 500;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", exception.getMessage());
        body.put("http_status", status);
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(body).build();
    }
}
