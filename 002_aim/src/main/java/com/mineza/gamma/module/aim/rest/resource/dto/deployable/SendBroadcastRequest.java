package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mineza.gamma.module.aim.core.deployable.model.BroadcastChannel;
import com.mineza.gamma.module.aim.core.deployable.model.SendBroadcastCommand;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Wire shape for the broadcast endpoint. Implements the core command interface. Field requirements are
 * enforced at the REST boundary by Bean Validation: {@code channel} / {@code text} /
 * {@code recipientRoleNames} are unconditional, while {@code title} and the recipients are required only
 * for the non-HTTP channels, and {@code url} only for the HTTP channel — see the {@code is*WhenRequired}
 * cross-field assertions below. Header names and values are validated whenever headers are given.
 */
public record SendBroadcastRequest(
        @NotNull BroadcastChannel channel,
        @Nullable String title,
        @NotBlank @Size(max = TEXT_MAX_LENGTH) String text,
        @NotNull List<String> recipientRoleNames,
        @Nullable String url,
        boolean useSystemProxy,
        @Nullable Map<String, String> headers) implements SendBroadcastCommand {

    public static final int TEXT_MAX_LENGTH = 4000;

    /** RFC 7230 {@code tchar}: the characters allowed in an HTTP header name. */
    private static final Pattern HEADER_NAME = Pattern.compile("^[!#$%&'*+\\-.^_`|~0-9A-Za-z]+$");

    /**
     * Only HTTP skips the title and recipient checks and needs a url. Every other channel counts
     * as non-HTTP.
     */
    private boolean isHttp() {
        return channel == BroadcastChannel.HTTP;
    }

    /**
     * A blank title counts as missing, so "  " fails for PORTAL or MAIL.
     */
    @JsonIgnore
    @AssertTrue(message = "title is required for the PORTAL and MAIL channels")
    public boolean isTitlePresentWhenRequired() {
        return isHttp() || (title != null && !title.isBlank());
    }

    @JsonIgnore
    @AssertTrue(message = "at least one recipient is required for the PORTAL and MAIL channels")
    public boolean isRecipientPresentWhenRequired() {
        return isHttp() || recipientRoleNames == null || !recipientRoleNames.isEmpty();
    }

    /**
     * For HTTP a blank url fails; other channels skip this check.
     */
    @JsonIgnore
    @AssertTrue(message = "url is required for the HTTP channel")
    public boolean isUrlPresentWhenRequired() {
        return !isHttp() || (url != null && !url.isBlank());
    }

    /**
     * Each header name must be a non-empty run of tchar characters, so a name containing a space
     * or colon fails.
     */
    @JsonIgnore
    @AssertTrue(message = "header names must be valid HTTP header names")
    public boolean isHeaderNamesValid() {
        return headers == null || headers.keySet().stream().allMatch(name -> HEADER_NAME.matcher(name).matches());
    }

    /**
     * A null header value fails, but an empty string is accepted.
     */
    @JsonIgnore
    @AssertTrue(message = "header values must not be null")
    public boolean isHeaderValuesNotNull() {
        return headers == null || headers.values().stream().noneMatch(Objects::isNull);
    }
}
