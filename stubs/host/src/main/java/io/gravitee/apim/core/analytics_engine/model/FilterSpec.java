// Stand-in for the host's type: the fields an analytics request filters on.
package io.gravitee.apim.core.analytics_engine.model;

public interface FilterSpec {
    enum Name {
        API,
        API_PRODUCT,
        API_TYPE,
        APPLICATION,
        HTTP_STATUS_CODE_GROUP,
    }
}
