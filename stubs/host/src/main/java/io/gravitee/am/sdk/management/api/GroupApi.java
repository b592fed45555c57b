// Stand-in for the host's type: the identity server (AM) management SDK's groups API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.GroupPage;
import io.gravitee.am.sdk.management.model.UserPage;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.HashMap;
import java.util.Map;

public class GroupApi {

    private final ApiClient client;

    public GroupApi(ApiClient client) {
        this.client = client;
    }

    private static String base(String org, String env, String domain) {
        return "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain) + "/groups";
    }

    private static Map<String, Object> paging(Integer page, Integer size) {
        Map<String, Object> query = new HashMap<>();
        query.put("page", page);
        query.put("size", size);
        return query;
    }

    public Future<GroupPage> listGroups(String org, String env, String domain, Integer page, Integer size) {
        return client.invoke(HttpMethod.GET, base(org, env, domain), paging(page, size), null, client.getObjectMapper().constructType(GroupPage.class));
    }

    public Future<UserPage> getGroupMembers(String org, String env, String domain, String group, Integer page, Integer size) {
        return client.invoke(HttpMethod.GET, base(org, env, domain) + "/" + segment(group) + "/members", paging(page, size), null,
            client.getObjectMapper().constructType(UserPage.class));
    }
}
