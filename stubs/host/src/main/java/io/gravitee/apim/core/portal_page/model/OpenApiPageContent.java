// Stand-in for the host's type: an OpenAPI portal page content.
package io.gravitee.apim.core.portal_page.model;

public record OpenApiPageContent(String id, Content content) implements PortalPageContent {

    public record Content(String value) {}

    public String getId() {
        return id;
    }

    public Content getContent() {
        return content;
    }
}
