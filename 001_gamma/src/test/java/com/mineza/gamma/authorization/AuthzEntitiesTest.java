/*
 * Drives the entity endpoints of one environment over HTTP: create and replace, parent links,
 * cycle refusal, bulk and planned import, filtered paging, partial update, bulk activation and
 * deletion. All tests in the class share one server and environment, so each test uses its own
 * entity ids or prefixes. One test also checks the migration changelog and the stored parent rows
 * through the authz JdbcTemplate.
 */
package com.mineza.gamma.authorization;

import static com.mineza.gamma.authorization.AuthzHost.json;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;
import org.springframework.jdbc.core.JdbcTemplate;

@EnabledIf("com.mineza.gamma.authorization.AuthzHost#mounted")
class AuthzEntitiesTest {

    private static AuthzHost host;

    @BeforeAll
    static void start() {
        host = new AuthzHost();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Always posts attributes {dept: eng}. The parents argument is pasted raw into the array, so
     * "" gives no parents and entries use single quotes that json() turns into double quotes.
     */
    private static AuthzHost.Reply upsert(String entityId, String type, String kind, String parents) throws Exception {
        return host.call("POST", "/entities", json("{'entityId':'" + entityId + "','kind':'" + kind + "','entityType':'" + type + "','attributes':{'dept':'eng'},'parents':[" + parents + "]}"));
    }

    @Test
    void migration_at_start_creates_the_tables() {
        JdbcTemplate jdbc = host.server.context().getBean("authzJdbcTemplate", JdbcTemplate.class);
        // Ten changesets whose ids start with "authz-1-" must be recorded in the changelog table.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM authz_databasechangelog WHERE id LIKE 'authz-1-%'", Integer.class)).isEqualTo(10);
    }

    @Test
    void create_then_replace_stores_the_entity_with_its_parent() throws Exception {
        // A new entity id gives 201. Posting the same id again, two lines below, replaces it and
        // gives 200.
        assertThat(upsert("team-a", "Group", "PRINCIPAL", "").status()).isEqualTo(201);
        assertThat(upsert("alice", "User", "PRINCIPAL", "{'entityType':'Group','entityId':'team-a'}").status()).isEqualTo(201);
        AuthzHost.Reply replaced = upsert("alice", "User", "PRINCIPAL", "{'entityType':'Group','entityId':'team-a'}");
        assertThat(replaced.status()).isEqualTo(200);
        assertThat(replaced.json().at("/parents/0/entityId").asText()).isEqualTo("team-a");
        JdbcTemplate jdbc = host.server.context().getBean("authzJdbcTemplate", JdbcTemplate.class);
        // Reads the parent link from the join table, filtered by this environment, to confirm it
        // was stored and not only echoed.
        assertThat(jdbc.queryForObject("SELECT parent_entity_id FROM authz_entity_parents p JOIN authz_entities e ON e.id = p.entity_id WHERE e.environment_id = ? AND e.entity_id = 'alice'", String.class, host.env))
            .isEqualTo("team-a");
    }

    @Test
    void a_parent_cycle_is_refused() throws Exception {
        // g2 is a child of g1. Making g1 a child of g2 would close the loop, so that third call
        // must give 400 and name both groups.
        upsert("g1", "Group", "PRINCIPAL", "");
        upsert("g2", "Group", "PRINCIPAL", "{'entityType':'Group','entityId':'g1'}");
        AuthzHost.Reply cycle = upsert("g1", "Group", "PRINCIPAL", "{'entityType':'Group','entityId':'g2'}");
        assertThat(cycle.status()).isEqualTo(400);
        assertThat(cycle.json().get("message").asText()).contains("circular reference", "g1", "g2");
    }

    @Test
    void bulk_import_writes_the_valid_items_and_reports_the_others() throws Exception {
        // "doc 2" contains a space and is refused at index 1. "doc-1" is still written, and the
        // reply is 200 with status "partial".
        AuthzHost.Reply reply = host.call("POST", "/entities/_bulk", json(
            "{'entities':[{'entityId':'doc-1','kind':'RESOURCE','entityType':'Doc'},{'entityId':'doc 2','kind':'RESOURCE','entityType':'Doc'}]}"));
        assertThat(reply.status()).isEqualTo(200);
        assertThat(reply.json().get("status").asText()).isEqualTo("partial");
        assertThat(reply.json().at("/errors/0/index").asInt()).isEqualTo(1);
        assertThat(host.call("GET", "/entities/doc-1", null).status()).isEqualTo(200);
    }

    @Test
    void import_previews_then_writes_the_plan() throws Exception {
        // The body has no closing brace so it can end with or without a planHash. In Java, \\'
        // becomes \' and json() turns it into \", so owner arrives as User::"bob".
        String body = "{'format':'RAW','content':[{'uid':{'type':'Doc','id':'imp-1'},'attrs':{'owner':'User::\\'bob\\''},'parents':[]}]";
        AuthzHost.Reply preview = host.call("POST", "/entities/_import", json(body + "}"));
        assertThat(preview.json().get("outcome").asText()).isEqualTo("PREVIEW");
        // A preview writes nothing, so the entity still gives 404.
        assertThat(host.call("GET", "/entities/imp-1", null).status()).isEqualTo(404);

        String hash = preview.json().get("planHash").asText();
        // The real import sends back the planHash from the preview.
        AuthzHost.Reply imported = host.call("POST", "/entities/_import?dryRun=false", json(body + ",'planHash':'" + hash + "'}"));
        assertThat(imported.json().get("outcome").asText()).isEqualTo("IMPORTED");
        assertThat(host.call("GET", "/entities/imp-1", null).json().at("/attributes/owner").asText()).isEqualTo("User::\"bob\"");
    }

    @Test
    void import_limits_give_the_bulk_maximum() throws Exception {
        // The import limit reported is 500 entities.
        assertThat(host.call("GET", "/entities/_import/_limits", null).json().get("maxEntities").asInt()).isEqualTo(500);
    }

    @Test
    void list_filters_and_pages() throws Exception {
        for (String id : new String[] { "page-1", "page-2", "page-3" }) {
            upsert(id, "Doc", "RESOURCE", "");
        }
        // Three ids match the prefix. With perPage 2, page 2 holds the third id only, so pages
        // start at 1 and totalCount stays 3. The prefix keeps other tests' entities out of the
        // count.
        AuthzHost.Reply page = host.call("GET", "/entities?entityIdPrefix=page-&kind=RESOURCE&page=2&perPage=2", null);
        assertThat(page.json().at("/pagination/totalCount").asInt()).isEqualTo(3);
        assertThat(page.json().get("data")).hasSize(1);
    }

    @Test
    void update_changes_only_the_given_fields() throws Exception {
        upsert("upd", "User", "PRINCIPAL", "");
        // The PUT carries only attributes, so entityType stays "User". A PUT on an unknown id
        // gives 404 instead of creating it.
        AuthzHost.Reply updated = host.call("PUT", "/entities/upd", json("{'attributes':{'dept':'ops'}}"));
        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().at("/attributes/dept").asText()).isEqualTo("ops");
        assertThat(updated.json().get("entityType").asText()).isEqualTo("User");
        assertThat(host.call("PUT", "/entities/missing", json("{'attributes':{}}")).status()).isEqualTo(404);
    }

    @Test
    void bulk_active_deactivates_and_reports_unknown_ids() throws Exception {
        upsert("act-1", "User", "PRINCIPAL", "");
        // Unknown ids go into notFoundEntityIds and do not fail the request for the known ones.
        AuthzHost.Reply reply = host.call("POST", "/entities/_bulk-active", json("{'entityIds':['act-1','nope'],'active':false}"));
        assertThat(reply.json().get("updatedEntityIds").get(0).asText()).isEqualTo("act-1");
        assertThat(reply.json().get("notFoundEntityIds").get(0).asText()).isEqualTo("nope");
        assertThat(host.call("GET", "/entities/act-1", null).json().get("active").asBoolean()).isFalse();
    }

    @Test
    void delete_detaches_the_children() throws Exception {
        upsert("del-group", "Group", "PRINCIPAL", "");
        upsert("del-member", "User", "PRINCIPAL", "{'entityType':'Group','entityId':'del-group'}");
        // Deleting a group removes the parent link from its member instead of deleting the member.
        AuthzHost.Reply reply = host.call("DELETE", "/entities/del-group", null);
        assertThat(reply.json().get("deletedEntityIds").get(0).asText()).isEqualTo("del-group");
        assertThat(reply.json().get("detachedEntityIds").get(0).asText()).isEqualTo("del-member");
        assertThat(host.call("GET", "/entities/del-member", null).json().get("parents")).isEmpty();
        assertThat(host.call("GET", "/entities/del-group", null).status()).isEqualTo(404);
    }

    @Test
    void bulk_delete_removes_members_before_their_group() throws Exception {
        upsert("bd-group", "Group", "PRINCIPAL", "");
        upsert("bd-member", "User", "PRINCIPAL", "{'entityType':'Group','entityId':'bd-group'}");
        // The group is listed first, yet the member is deleted first. The unknown id appears as a
        // NOT_FOUND failure, not a deleted id.
        AuthzHost.Reply reply = host.call("POST", "/entities/_bulk-delete", json("{'entityIds':['bd-group','bd-member','bd-none']}"));
        assertThat(reply.json().get("deletedEntityIds").toString()).isEqualTo("[\"bd-member\",\"bd-group\"]");
        assertThat(reply.json().at("/failures/0/reason").asText()).isEqualTo("NOT_FOUND");
    }
}
