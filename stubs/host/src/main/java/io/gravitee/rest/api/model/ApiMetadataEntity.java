// Stand-in for the host's type: a metadata entry of an API (value null when only the environment's default applies).
package io.gravitee.rest.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiMetadataEntity {

    private String apiId;
    private String key;
    private String name;
    private MetadataFormat format;
    private String value;
    private String defaultValue;
}
