// Stand-in for the host's type: what a module offers the host's automation API, one kind of resource at a time.
package io.gravitee.apim.plugin.gamma.api.automation;

import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Optional;

public interface GammaAutomationPort {
    UpsertResult<ObjectNode> validate(AutomationContext context, String kindPath, String id, ObjectNode spec);

    UpsertResult<ObjectNode> upsert(AutomationContext context, String kindPath, String id, ObjectNode spec);

    Optional<ObjectNode> findById(AutomationContext context, String kindPath, String id);

    boolean deleteById(AutomationContext context, String kindPath, String id);
}
