// Stand-in for the host's type: the key under which an audit search reports a name.
package io.gravitee.apim.core.audit.domain_service;

public final class SearchAuditDomainService {

    private SearchAuditDomainService() {}

    public static String nameMetadataKey(String referenceType, String referenceId) {
        return referenceType + ":" + referenceId + ":name";
    }
}
