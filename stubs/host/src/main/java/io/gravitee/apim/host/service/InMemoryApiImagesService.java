// Stand-in for the host's API images: the picture and background are kept on the stored API as data URIs.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.repository.management.model.Api;
import io.gravitee.rest.api.model.InlinePictureEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.v4.ApiImagesService;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiImagesService implements ApiImagesService {

    private static final Pattern DATA_URI = Pattern.compile("^data:([^;,]+);base64,(.*)$", Pattern.DOTALL);

    private final InMemoryApiRepository apis;

    public InMemoryApiImagesService(InMemoryApiRepository apis) {
        this.apis = apis;
    }

    @Override
    public InlinePictureEntity getApiPicture(ExecutionContext executionContext, String apiId) {
        return decode(stored(executionContext, apiId).getPicture());
    }

    @Override
    public void updateApiPicture(ExecutionContext executionContext, String apiId, String picture) {
        Api api = stored(executionContext, apiId);
        decode(picture);
        api.setPicture(picture);
        api.setUpdatedAt(new Date());
    }

    @Override
    public InlinePictureEntity getApiBackground(ExecutionContext executionContext, String apiId) {
        return decode(stored(executionContext, apiId).getBackground());
    }

    @Override
    public void updateApiBackground(ExecutionContext executionContext, String apiId, String background) {
        Api api = stored(executionContext, apiId);
        decode(background);
        api.setBackground(background);
        api.setUpdatedAt(new Date());
    }

    private Api stored(ExecutionContext executionContext, String apiId) {
        return apis.findById(apiId)
            .filter(api -> executionContext.getEnvironmentId() == null || executionContext.getEnvironmentId().equals(api.getEnvironmentId()))
            .orElseThrow(() -> new NotFoundDomainException("API " + apiId + " not found", apiId));
    }

    /** Null for no image; a value that is not a base64 data URI is refused. */
    private static InlinePictureEntity decode(String dataUri) {
        if (dataUri == null || dataUri.isBlank()) {
            return null;
        }
        Matcher m = DATA_URI.matcher(dataUri.trim());
        if (!m.matches()) {
            throw new InvalidDataException("An image must be a base64 data URI");
        }
        try {
            return new InlinePictureEntity(Base64.getDecoder().decode(m.group(2).trim()), m.group(1));
        } catch (IllegalArgumentException e) {
            throw new InvalidDataException("An image must be a base64 data URI");
        }
    }
}
