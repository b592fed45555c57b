// Stand-in for the host's type: the organization and environment an automation request runs in, and how it resolves
// the human readable ids (hrids) of other declared resources.
package io.gravitee.apim.plugin.gamma.api.automation;

public record AutomationContext(String organizationId, String environmentId, Hrids hrids) {
    @FunctionalInterface
    public interface Hrids {
        /** The id of the resource of the kind declared under the hrid. */
        String idOf(String kindPath, String hrid);
    }
}
