// Stand-in for the host's type: an item of the next-gen portal navigation.
package io.gravitee.repository.management.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PortalNavigationItem {

    public enum Type {
        FOLDER,
        PAGE,
        LINK,
        API,
    }

    private String id;
    private String environmentId;
    private String parentId;
    private String apiId;
    private Type type;
    private boolean published;
    private String configuration;
}
