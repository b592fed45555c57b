/*
 * Runs the schema endpoints of the authorization module end to end through one AuthzHost: it
 * creates schema documents with optional PDP targets, then updates, lists and deletes them, reads
 * the parsed form, asks for conflicts with the meetings query and uses the older single-schema
 * API. The host and the two PDP entries are set up once for the whole class. Documents created by
 * one test therefore stay in place for the others, and the targets every test names refer to those
 * two entries.
 */
package com.mineza.gamma.authorization;

import static com.mineza.gamma.authorization.AuthzHost.json;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/**
 * JUnit runs the class only when the static AuthzHost#mounted method returns true; otherwise every
 * test here is skipped.
 */
@EnabledIf("com.mineza.gamma.authorization.AuthzHost#mounted")
class AuthzSchemasTest {

    /**
     * This is shared by all tests, so they all work against one data set.
     */
    private static AuthzHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new AuthzHost();
        // Both entries share the PDP id and differ only in tag; targets refer to them as the PDP
        // id, an @ and the tag.
        host.call("POST", "/pdps", json("{'name':'a','targetPdpId':'sch-pdp','tag':'tag-a'}"));
        host.call("POST", "/pdps", json("{'name':'b','targetPdpId':'sch-pdp','tag':'tag-b'}"));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * The target is placed between the brackets as given, so callers pass it already quoted, or
     * pass an empty string to create the document with no target.
     */
    private static AuthzHost.Reply create(String name, String schema, String target) throws Exception {
        return host.call("POST", "/schemas", json("{'name':'" + name + "','schema':'" + schema + "','targets':[" + target + "]}"));
    }

    @Test
    void create_two_with_targets_then_list_update_and_delete() throws Exception {
        AuthzHost.Reply first = create("people", "namespace Hr { entity User in [Group] { level: Long }; entity Group; }", "'sch-pdp@tag-a'");
        assertThat(first.status()).isEqualTo(201);
        assertThat(first.json().get("parses").asBoolean()).isTrue();
        // The test expects a second document placed on the target already used by the first one to
        // be refused with 409.
        assertThat(create("clash", "entity Doc;", "'sch-pdp@tag-a'").status()).isEqualTo(409);
        String id = first.json().get("id").asText();

        // Only the schema text is sent, and the check on the next lines shows that the stored name
        // is kept.
        AuthzHost.Reply updated = host.call("PUT", "/schemas/" + id, json("{'schema':'namespace Hr { entity User in [Group]; entity Group; entity Team; }'}"));
        assertThat(updated.json().get("text").asText()).contains("Team");
        assertThat(updated.json().get("name").asText()).isEqualTo("people");
        // findValuesAsText gathers every name field anywhere in the listing, so other tests'
        // documents don't matter here.
        assertThat(host.call("GET", "/schemas", null).json().findValuesAsText("name")).contains("people");

        assertThat(host.call("DELETE", "/schemas/" + id, null).status()).isEqualTo(204);
        // Deleting an id that is already gone gives 404, so deletion here is not repeatable.
        assertThat(host.call("DELETE", "/schemas/" + id, null).status()).isEqualTo(404);
    }

    @Test
    void a_text_that_does_not_parse_is_kept_and_flagged() throws Exception {
        // A document that does not parse is still stored with 201 and flagged, and the parsed view
        // for it then answers 409 instead of a body.
        AuthzHost.Reply reply = create("broken", "entity User in [;", "");
        assertThat(reply.status()).isEqualTo(201);
        assertThat(reply.json().get("parses").asBoolean()).isFalse();
        assertThat(reply.json().get("warnings").get(0).asText()).contains("expected a name");
        assertThat(host.call("GET", "/schemas/" + reply.json().get("id").asText() + "/parsed", null).status()).isEqualTo(409);
    }

    @Test
    void parsed_form_gives_the_declarations() throws Exception {
        String id = create("parsed", "entity Doc { owner: User, tags?: Set<String> }; entity User; action read appliesTo { principal: [User], resource: Doc };", "")
            .json().get("id").asText();
        AuthzHost.Reply parsed = host.call("GET", "/schemas/" + id + "/parsed", null);
        // The pointer's first, empty segment holds the declarations outside any namespace, since
        // this text declares none; the trailing question mark on tags shows up as required false.
        assertThat(parsed.json().at("//entityTypes/Doc/shape/attributes/tags/required").asBoolean()).isFalse();
        assertThat(parsed.json().at("//actions/read/appliesTo/resourceTypes/0").asText()).isEqualTo("Doc");
    }

    @Test
    void meetings_show_the_conflicts_of_two_documents_on_one_pdp() throws Exception {
        // Declares Shared at the top level and again inside namespace X, placed on the other tag
        // of the same PDP.
        create("m1", "entity Shared { a: Long }; namespace X { entity Shared; }", "'sch-pdp@tag-b'");
        // Refused because Shared is given a different attribute type while the document is placed
        // on the same PDP under another tag.
        assertThat(create("m2", "entity Shared { a: String };", "'sch-pdp@tag-a'").status()).isEqualTo(409);
        // Stored unplaced, so the meetings query can report what placing it would meet without
        // changing anything.
        String unplaced = create("m2", "entity Shared { a: String };", "").json().get("id").asText();

        AuthzHost.Reply meetings = host.call("GET", "/schemas/meetings?documentId=" + unplaced + "&target=sch-pdp@tag-a", null);
        // Conflicts are reported per place, and here the place is the whole PDP, not a single tag.
        assertThat(meetings.json().at("/0/place").asText()).isEqualTo("PDP sch-pdp");
        assertThat(meetings.json().at("/0/conflicts/0/key").asText()).isEqualTo("Shared");
        assertThat(meetings.json().at("/0/ambiguities/0/keys").toString()).contains("X::Shared");
    }

    @Test
    void the_single_schema_of_the_older_api_is_read_saved_and_validated() throws Exception {
        // The validate endpoint only reports validity and stores nothing; the PUT that follows
        // does the saving, and the GET returns the text exactly as it was sent.
        assertThat(host.call("POST", "/schema/_validate", json("{'schema':'entity ;'}")).json().get("valid").asBoolean()).isFalse();
        assertThat(host.call("PUT", "/schema", json("{'schema':'entity Legacy;'}")).status()).isEqualTo(200);
        assertThat(host.call("GET", "/schema", null).json().get("schema").asText()).isEqualTo("entity Legacy;");
    }
}
