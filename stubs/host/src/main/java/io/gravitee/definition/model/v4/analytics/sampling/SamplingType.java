// Stand-in for the host's type: the kinds of message sampling, each with its label.
package io.gravitee.definition.model.v4.analytics.sampling;

public enum SamplingType {
    PROBABILITY("probability"),
    TEMPORAL("temporal"),
    COUNT("count"),
    WINDOWED_COUNT("windowed_count");

    private final String label;

    SamplingType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The type with this label, or null. */
    public static SamplingType fromLabel(String label) {
        for (SamplingType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }
}
