/*
 * Seeds a group, two users, a secret document and two deployed policies, then evaluates requests
 * through the evaluate endpoint. The checks cover a batch of decisions and the error reported when
 * a condition reads context the request did not send.
 */
package com.mineza.gamma.authorization;

import static com.mineza.gamma.authorization.AuthzHost.json;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

@EnabledIf("com.mineza.gamma.authorization.AuthzHost#mounted")
class AuthzEvaluateTest {

    private static AuthzHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new AuthzHost();
        host.call("POST", "/entities", json("{'entityId':'eng','kind':'PRINCIPAL','entityType':'Group'}"));
        // alice belongs to group eng and has level 3. bob has level 1 and no group.
        host.call("POST", "/entities", json("{'entityId':'alice','kind':'PRINCIPAL','entityType':'User','attributes':{'level':3},'parents':[{'entityType':'Group','entityId':'eng'}]}"));
        host.call("POST", "/entities", json("{'entityId':'bob','kind':'PRINCIPAL','entityType':'User','attributes':{'level':1}}"));
        host.call("POST", "/entities", json("{'entityId':'doc','kind':'RESOURCE','entityType':'Doc','attributes':{'secret':true}}"));
        // In Java, \\' becomes \' in the policy text, which json() turns into \", giving
        // Group::"eng" inside the JSON string.
        policy("permit(principal in Group::\\'eng\\', action == Action::\\'read\\', resource) when { principal.level >= 2 };");
        // Forbids any access to a secret resource when the request's context says the network is
        // "guest".
        policy("forbid(principal, action, resource) when { resource.secret && context.network == \\'guest\\' };");
    }

    private static void policy(String text) throws Exception {
        // Creates the policy with no targets and deploys it at once. The replies are not checked.
        String id = host.call("POST", "/policies", json("{'name':'p','policyText':'" + text + "'}")).json().get("id").asText();
        host.call("POST", "/policies/" + id + "/deploy", null);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void a_batch_gives_permit_and_forbid() throws Exception {
        // alice in the office matches the permit (eng, level 3 >= 2). bob has no matching permit
        // and gets FORBID. alice on the guest network matches the forbid, which overrides her
        // permit.
        AuthzHost.Reply reply = host.call("POST", "/evaluate", json("{'requests':["
            + "{'principal':'User::\\'alice\\'','action':'Action::\\'read\\'','resource':'Doc::\\'doc\\'','context':{'network':'office'}},"
            + "{'principal':'User::\\'bob\\'','action':'Action::\\'read\\'','resource':'Doc::\\'doc\\'','context':{'network':'office'}},"
            + "{'principal':'User::\\'alice\\'','action':'Action::\\'read\\'','resource':'Doc::\\'doc\\'','context':{'network':'guest'}}]}"));
        assertThat(reply.status()).isEqualTo(200);
        assertThat(reply.json().findValuesAsText("decision")).containsExactly("PERMIT", "FORBID", "FORBID");
    }

    @Test
    void a_condition_on_missing_data_is_reported() throws Exception {
        // No context is sent, so the forbid's condition cannot read context.network. The decision
        // carries that as an error.
        AuthzHost.Reply reply = host.call("POST", "/evaluate", json("{'requests':["
            + "{'principal':'User::\\'alice\\'','action':'Action::\\'read\\'','resource':'Doc::\\'doc\\''}]}"));
        assertThat(reply.json().at("/decisions/0/errors/0").asText()).contains("didn't supply");
    }
}
