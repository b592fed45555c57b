// Stand-in for the host's type: which heavy fields an API search leaves out.
package io.gravitee.repository.management.api.search;

public record ApiFieldFilter(boolean excludePicture) {
    public static class Builder {

        private boolean excludePicture;

        public Builder excludePicture() {
            this.excludePicture = true;
            return this;
        }

        public ApiFieldFilter build() {
            return new ApiFieldFilter(excludePicture);
        }
    }
}
