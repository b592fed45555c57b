// Stand-in for the host's type: the fields an analytics request groups by.
package io.gravitee.apim.core.analytics_engine.model;

public interface FacetSpec {
    enum Name {
        API,
        APPLICATION,
    }
}
