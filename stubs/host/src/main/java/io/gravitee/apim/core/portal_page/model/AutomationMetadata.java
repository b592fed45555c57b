// Stand-in for the host's type: what a portal page content was generated for.
package io.gravitee.apim.core.portal_page.model;

public record AutomationMetadata(ReferenceType referenceType, String referenceId) {
    public enum ReferenceType {
        API,
    }
}
