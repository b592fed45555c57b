// Stand-in for the host's type: the identity server (AM) management SDK's scopes API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.NewScope;
import io.gravitee.am.sdk.management.model.Scope;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.Map;

public class ScopeApi {

    private final ApiClient client;

    public ScopeApi(ApiClient client) {
        this.client = client;
    }

    private static String base(String org, String env, String domain) {
        return "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain) + "/scopes";
    }

    public Future<Scope> createScope(String org, String env, String domain, NewScope body) {
        return client.invoke(HttpMethod.POST, base(org, env, domain), Map.of(), body, client.getObjectMapper().constructType(Scope.class));
    }

    public Future<Void> deleteScope(String org, String env, String domain, String scope) {
        return client.invoke(HttpMethod.DELETE, base(org, env, domain) + "/" + segment(scope), Map.of(), null, null);
    }
}
