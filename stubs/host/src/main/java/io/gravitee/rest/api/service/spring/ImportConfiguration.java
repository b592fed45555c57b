// Stand-in for the host's type: the host's settings for importing API definitions from URLs.
package io.gravitee.rest.api.service.spring;

import java.util.List;

public class ImportConfiguration {

    private final List<String> importWhitelist;
    private final boolean allowImportFromPrivate;

    public ImportConfiguration(List<String> importWhitelist, boolean allowImportFromPrivate) {
        this.importWhitelist = importWhitelist;
        this.allowImportFromPrivate = allowImportFromPrivate;
    }

    public List<String> getImportWhitelist() {
        return importWhitelist;
    }

    public boolean isAllowImportFromPrivate() {
        return allowImportFromPrivate;
    }
}
