// Stand-in for the host's type: the identity server (AM) management SDK's applications API, calling its REST API.
package io.gravitee.am.sdk.management.api;

import static io.gravitee.am.sdk.management.ApiClient.segment;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.model.Application;
import io.gravitee.am.sdk.management.model.ApplicationPage;
import io.gravitee.am.sdk.management.model.NewApplication;
import io.gravitee.am.sdk.management.model.PatchApplication;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationApi {

    private final ApiClient client;

    public ApplicationApi(ApiClient client) {
        this.client = client;
    }

    private static String base(String org, String env, String domain) {
        return "/organizations/" + segment(org) + "/environments/" + segment(env) + "/domains/" + segment(domain) + "/applications";
    }

    /**
     * This stub accepts agents, sortBy and order but never puts them in the query, so only page,
     * size, q and type are sent. The SDK method passes its arguments on to the request.
     */
    public Future<ApplicationPage> listApplications(String org, String env, String domain, Integer page, Integer size, String q,
                                                    Boolean agents, String sortBy, String order, List<String> types) {
        Map<String, Object> query = new HashMap<>();
        query.put("page", page);
        query.put("size", size);
        query.put("q", q);
        query.put("type", types);
        return client.invoke(HttpMethod.GET, base(org, env, domain), query, null, client.getObjectMapper().constructType(ApplicationPage.class));
    }

    public Future<Application> findApplication(String org, String env, String domain, String application) {
        return client.invoke(HttpMethod.GET, base(org, env, domain) + "/" + segment(application), Map.of(), null, client.getObjectMapper().constructType(Application.class));
    }

    public Future<Application> createApplication(String org, String env, String domain, NewApplication body) {
        return client.invoke(HttpMethod.POST, base(org, env, domain), Map.of(), body, client.getObjectMapper().constructType(Application.class));
    }

    public Future<Application> patchApplication(String org, String env, String domain, String application, PatchApplication body) {
        return client.invoke(HttpMethod.PATCH, base(org, env, domain) + "/" + segment(application), Map.of(), body, client.getObjectMapper().constructType(Application.class));
    }

    public Future<Void> deleteApplication(String org, String env, String domain, String application) {
        return client.invoke(HttpMethod.DELETE, base(org, env, domain) + "/" + segment(application), Map.of(), null, null);
    }
}
