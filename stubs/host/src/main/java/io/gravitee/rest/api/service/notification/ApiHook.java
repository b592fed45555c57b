// Stand-in for the host's type: the events of an API that notifications can follow.
package io.gravitee.rest.api.service.notification;

/**
 * This stub lists only some of the host's hooks; the host enum has more, such as those for support
 * tickets and ratings.
 */
public enum ApiHook {
    APIKEY_EXPIRED("API-Key Expired", "Triggered when an API Key is expired.", "API KEY", false),
    APIKEY_RENEWED("API-Key Renewed", "Triggered when an API Key is renewed.", "API KEY", false),
    APIKEY_REVOKED("API-Key Revoked", "Triggered when an API Key is revoked.", "API KEY", false),
    SUBSCRIPTION_NEW("New Subscription", "Triggered when a Subscription is created.", "SUBSCRIPTION", false),
    SUBSCRIPTION_ACCEPTED("Subscription Accepted", "Triggered when a Subscription is accepted.", "SUBSCRIPTION", false),
    SUBSCRIPTION_CLOSED("Subscription Closed", "Triggered when a Subscription is closed.", "SUBSCRIPTION", false),
    SUBSCRIPTION_PAUSED("Subscription Paused", "Triggered when a Subscription is paused.", "SUBSCRIPTION", false),
    SUBSCRIPTION_RESUMED("Subscription Resumed", "Triggered when a Subscription is resumed.", "SUBSCRIPTION", false),
    SUBSCRIPTION_REJECTED("Subscription Rejected", "Triggered when a Subscription is rejected.", "SUBSCRIPTION", false),
    SUBSCRIPTION_TRANSFERRED("Subscription Transferred", "Triggered when a Subscription is transferred.", "SUBSCRIPTION", false),
    API_STARTED("API Started", "Triggered when an API is started.", "LIFECYCLE", false),
    API_STOPPED("API Stopped", "Triggered when an API is stopped.", "LIFECYCLE", false),
    API_DEPLOYED("API Deployed", "Triggered when an API is deployed.", "LIFECYCLE", false),
    API_UPDATED("API Updated", "Triggered when an API is updated.", "LIFECYCLE", true);

    private final String label;
    private final String description;
    private final String category;
    private final boolean hidden;

    ApiHook(String label, String description, String category, boolean hidden) {
        this.label = label;
        this.description = description;
        this.category = category;
        this.hidden = hidden;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public boolean isHidden() {
        return hidden;
    }
}
