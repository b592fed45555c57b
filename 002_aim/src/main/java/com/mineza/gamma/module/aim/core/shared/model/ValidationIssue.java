/*
 * Holds one validation finding as an immutable pair of severity and message. The two factories fix
 * the severity, and isSevere lets callers pick out blocking findings.
 */
package com.mineza.gamma.module.aim.core.shared.model;

import java.util.Objects;

/**
 * A single issue raised during validation. An issue is either severe or a warning.
 */
public record ValidationIssue(Severity severity, String message) {

    public enum Severity {
        SEVERE,
        WARNING,
    }

    /**
     * A null severity or message fails at construction with a NullPointerException naming that
     * component.
     */
    public ValidationIssue {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(message, "message");
    }

    public static ValidationIssue severe(String message) {
        return new ValidationIssue(Severity.SEVERE, message);
    }

    public static ValidationIssue warning(String message) {
        return new ValidationIssue(Severity.WARNING, message);
    }

    public boolean isSevere() {
        return severity == Severity.SEVERE;
    }
}
