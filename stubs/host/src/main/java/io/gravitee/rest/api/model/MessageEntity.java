// Stand-in for the host's type: a message broadcast to the people of an API (portal, mail) or to a URL (HTTP).
package io.gravitee.rest.api.model;

import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageEntity {

    /** PORTAL, MAIL or HTTP. */
    private String channel;
    private String title;
    private String text;
    /** API role names; API_SUBSCRIBERS names the owners of the subscribed applications. */
    private List<String> recipientRoles;
    private String url;
    private Map<String, String> headers;
    private boolean useSystemProxy;
}
