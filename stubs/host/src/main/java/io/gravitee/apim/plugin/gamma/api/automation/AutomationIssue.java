// Stand-in for the host's type: a problem found in a declared resource; a severe one stops it being applied.
package io.gravitee.apim.plugin.gamma.api.automation;

public record AutomationIssue(boolean severe, String message) {
    public static AutomationIssue severe(String message) {
        return new AutomationIssue(true, message);
    }

    public static AutomationIssue warning(String message) {
        return new AutomationIssue(false, message);
    }
}
