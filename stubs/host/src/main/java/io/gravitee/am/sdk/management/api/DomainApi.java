// Stand-in for the host's type: the identity server (AM) management SDK's domains API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.CimdValidationRequest;
import io.gravitee.am.sdk.management.model.Domain;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.Map;

public class DomainApi {

    private final ApiClient client;

    public DomainApi(ApiClient client) {
        this.client = client;
    }

    private static String base(String org, String env, String domain) {
        return "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain);
    }

    public Future<Domain> findDomain(String org, String env, String domain) {
        return client.invoke(HttpMethod.GET, base(org, env, domain), Map.of(), null, client.getObjectMapper().constructType(Domain.class));
    }

    /** Has AM fetch and check a client ID metadata document; answers the document's fields. */
    public Future<Map<String, Object>> validateCimdUrl(String org, String env, String domain, CimdValidationRequest body) {
        return client.invoke(HttpMethod.POST, base(org, env, domain) + "/cimd/validate", Map.of(), body,
            client.getObjectMapper().getTypeFactory().constructMapType(Map.class, String.class, Object.class));
    }
}
