// Stand-in for the host's type: broadcasts messages about an API.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.MessageEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;

public interface MessageService {
    /** The number of recipients the message went to. */
    int create(ExecutionContext executionContext, String apiId, MessageEntity message);
}
