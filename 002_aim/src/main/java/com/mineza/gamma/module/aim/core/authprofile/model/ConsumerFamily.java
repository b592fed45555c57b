/*
 * Each family carries the lowercase label used in messages: PROVIDER reads "provider" in
 * CredentialStillReferencedException.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

/** The kinds of consumers that reference a stored credential. */
public enum ConsumerFamily {
    WORKFLOW_TOOL("workflow-tool"),
    PROVIDER("provider");

    private final String label;

    ConsumerFamily(String label) {
        this.label = label;
    }

    /** The name the family is reported under. */
    public String label() {
        return label;
    }
}
