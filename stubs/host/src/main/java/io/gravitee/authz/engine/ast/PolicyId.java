// Stand-in for the host's type: io.gravitee.authz.engine.ast.PolicyId.
package io.gravitee.authz.engine.ast;

public record PolicyId(String value) {}
