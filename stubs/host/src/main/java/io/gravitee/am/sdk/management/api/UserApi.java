// Stand-in for the host's type: the identity server (AM) management SDK's users API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.UserPage;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.HashMap;
import java.util.Map;

public class UserApi {

    private final ApiClient client;

    public UserApi(ApiClient client) {
        this.client = client;
    }

    public Future<UserPage> listUsers(String org, String env, String domain, Integer page, Integer size) {
        Map<String, Object> query = new HashMap<>();
        query.put("page", page);
        query.put("size", size);
        String path = "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain) + "/users";
        return client.invoke(HttpMethod.GET, path, query, null, client.getObjectMapper().constructType(UserPage.class));
    }
}
