// Stand-in for the host's type: the identity server (AM) management SDK's identity providers API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.FilteredIdentityProviderInfo;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.List;
import java.util.Map;

public class IdentityProviderApi {

    private final ApiClient client;

    public IdentityProviderApi(ApiClient client) {
        this.client = client;
    }

    public Future<List<FilteredIdentityProviderInfo>> listIdentityProviders(String org, String env, String domain, Boolean userProvider) {
        String path = "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain) + "/identities";
        return client.invoke(HttpMethod.GET, path, userProvider == null ? Map.of() : Map.of("userProvider", userProvider), null,
            client.getObjectMapper().getTypeFactory().constructCollectionType(List.class, FilteredIdentityProviderInfo.class));
    }
}
