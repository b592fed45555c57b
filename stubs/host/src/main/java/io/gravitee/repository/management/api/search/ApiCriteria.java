// Stand-in for the host's type: what an API search keeps.
package io.gravitee.repository.management.api.search;

import io.gravitee.definition.model.v4.ApiType;
import java.util.List;

public record ApiCriteria(String environmentId, List<ApiType> apiTypes, java.util.Collection<String> ids, java.util.Date updatedAtFrom) {
    public static class Builder {

        private String environmentId;
        private List<ApiType> apiTypes = List.of();
        private java.util.Collection<String> ids;
        private java.util.Date updatedAtFrom;

        public Builder environmentId(String environmentId) {
            this.environmentId = environmentId;
            return this;
        }

        public Builder apiTypes(List<ApiType> apiTypes) {
            this.apiTypes = apiTypes;
            return this;
        }

        /** Null keeps every id; an empty collection matches no API. */
        public Builder ids(java.util.Collection<String> ids) {
            this.ids = ids;
            return this;
        }

        /** Only the APIs updated at or after this date. */
        public Builder updatedAtFrom(java.util.Date updatedAtFrom) {
            this.updatedAtFrom = updatedAtFrom;
            return this;
        }

        public ApiCriteria build() {
            return new ApiCriteria(environmentId, apiTypes, ids, updatedAtFrom);
        }
    }
}
