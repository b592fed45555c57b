// Stand-in for the host's type: the identity server (AM) management SDK's protected resources API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.NewProtectedResource;
import io.gravitee.am.sdk.management.model.ProtectedResourceSecret;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.Map;

public class ProtectedResourceApi {

    private final ApiClient client;

    public ProtectedResourceApi(ApiClient client) {
        this.client = client;
    }

    private static String base(String org, String env, String domain) {
        return "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain) + "/protected-resources";
    }

    public Future<ProtectedResourceSecret> createProtectedResource(String org, String env, String domain, NewProtectedResource body) {
        return client.invoke(HttpMethod.POST, base(org, env, domain), Map.of(), body, client.getObjectMapper().constructType(ProtectedResourceSecret.class));
    }

    public Future<Void> deleteProtectedResource(String org, String env, String domain, String protectedResource, String type) {
        return client.invoke(HttpMethod.DELETE, base(org, env, domain) + "/" + segment(protectedResource), Map.of("type", type), null, null);
    }
}
