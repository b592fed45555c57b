// Stand-in for the host's type: an image held inline, with its media type.
package io.gravitee.rest.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InlinePictureEntity {

    private byte[] content;
    private String type;
}
