// Stand-in for the host's type: the state of a declared resource and the issues found.
package io.gravitee.apim.plugin.gamma.api.automation;

import java.util.List;

public record UpsertResult<T>(T state, List<AutomationIssue> issues) {}
