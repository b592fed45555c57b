// Stand-in for the host's type: the API-type label the search index keeps for an API.
package io.gravitee.rest.api.service.impl.search.lucene.utils;

import io.gravitee.apim.core.api.model.Api;

public final class LuceneTransformerUtils {

    private LuceneTransformerUtils() {}

    /** "V4_" and the v4 API type (e.g. "V4_LLM_PROXY"); "V2" for an API without a v4 type. */
    public static String generateApiType(Api api) {
        return api.getType() == null ? "V2" : "V4_" + api.getType().name();
    }
}
