// Stand-in for the host's type: the picture and background image of an API.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.model.InlinePictureEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiImagesService {
    /** Null when the API has no picture. */
    InlinePictureEntity getApiPicture(ExecutionContext executionContext, String apiId);

    /** A data URI, or null to remove the picture. */
    void updateApiPicture(ExecutionContext executionContext, String apiId, String picture);

    InlinePictureEntity getApiBackground(ExecutionContext executionContext, String apiId);

    void updateApiBackground(ExecutionContext executionContext, String apiId, String background);
}
