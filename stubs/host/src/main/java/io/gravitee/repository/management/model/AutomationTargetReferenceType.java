// Stand-in for the host's type: what an automation target belongs to.
package io.gravitee.repository.management.model;

public enum AutomationTargetReferenceType {
    API,
}
