// Stand-in for the host's mapping of management-service exceptions to JSON error responses.
package io.gravitee.apim.host.rest;

import io.gravitee.rest.api.service.exceptions.AbstractManagementException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import java.util.LinkedHashMap;
import java.util.Map;

public class ManagementExceptionMapper implements ExceptionMapper<AbstractManagementException> {

    @Override
    public Response toResponse(AbstractManagementException exception) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", exception.getMessage());
        body.put("http_status", exception.getHttpStatusCode());
        if (exception.getTechnicalCode() != null) {
            body.put("technicalCode", exception.getTechnicalCode());
        }
        body.put("parameters", exception.getParameters());
        return Response.status(exception.getHttpStatusCode()).type(MediaType.APPLICATION_JSON).entity(body).build();
    }
}
