// Stand-in for the host's type: the criteria of a documentation page search.
package io.gravitee.repository.management.api.search;

public record PageCriteria(String referenceType, String type) {

    public static class Builder {
        private String referenceType;
        private String type;

        public Builder referenceType(String referenceType) {
            this.referenceType = referenceType;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public PageCriteria build() {
            return new PageCriteria(referenceType, type);
        }
    }
}
