// Stand-in for the host's type: the content of a next-gen portal page.
package io.gravitee.apim.core.portal_page.model;

public interface PortalPageContent {
    String getId();
}
