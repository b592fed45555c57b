// Stand-in for the host's type: the identity server (AM) management SDK's trust domains API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.NewTrustDomain;
import io.gravitee.am.sdk.management.model.TrustDomain;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.List;
import java.util.Map;

public class TrustDomainApi {

    private final ApiClient client;

    public TrustDomainApi(ApiClient client) {
        this.client = client;
    }

    private static String base(String org, String env, String domain) {
        return "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain) + "/trust-domains";
    }

    public Future<List<TrustDomain>> listTrustDomains(String org, String env, String domain) {
        return client.invoke(HttpMethod.GET, base(org, env, domain), Map.of(), null,
            client.getObjectMapper().getTypeFactory().constructCollectionType(List.class, TrustDomain.class));
    }

    public Future<TrustDomain> createTrustDomain(String org, String env, String domain, NewTrustDomain body) {
        return client.invoke(HttpMethod.POST, base(org, env, domain), Map.of(), body, client.getObjectMapper().constructType(TrustDomain.class));
    }
}
