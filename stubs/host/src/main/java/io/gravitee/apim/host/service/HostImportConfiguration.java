// Stand-in for the host's import settings bean: "import.whitelist" (comma-separated URL prefixes) and "import.allow-from-private".
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.service.spring.ImportConfiguration;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HostImportConfiguration extends ImportConfiguration {

    public HostImportConfiguration(
        @Value("${import.whitelist:}") String whitelist,
        @Value("${import.allow-from-private:false}") boolean allowFromPrivate
    ) {
        super(whitelist.isBlank() ? List.of() : Arrays.stream(whitelist.split(",")).map(String::trim).toList(), allowFromPrivate);
    }
}
