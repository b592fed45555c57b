// Stand-in for the host's type: the request checks of an HTTP listener.
package io.gravitee.definition.model.v4.listener.http;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestValidation {

    private boolean rejectNullByte;
}
