package com.mineza.gamma.authorization.api;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Reads a schema document into its JSON form, with the errors that stop it and the warnings that do not. */
public interface AuthzSchemaParser {
    Result parse(String text);

    /** @param json namespace ({@code ""} for none) to {@code entityTypes}, {@code actions} and {@code commonTypes}; null when it does not parse */
    record Result(boolean parses, List<String> errors, List<String> warnings, @Nullable Map<String, Object> json) {}
}
