// Stand-in for the host's type: io.gravitee.authz.engine.ast.Policy (one parsed permit or forbid).
package io.gravitee.authz.engine.ast;

import io.gravitee.authz.engine.entity.Entities;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.errors.ErrorKind;
import io.gravitee.authz.engine.value.Value;

import java.util.Map;

/**
 * @param effect    {@code permit} or {@code forbid}
 * @param condition the scope and the when/unless clauses as one boolean expression
 */
public record Policy(PolicyId id, String effect, Expr condition, Map<String, Object> slotEnv, Map<String, String> annotations) {

    /** An expression of the policy language. */
    public interface Expr {
        Value eval(Env env);
    }

    /** What an expression is evaluated against. */
    public record Env(EntityUID principal, EntityUID action, EntityUID resource, Map<String, Value> context, Entities entities) {}

    /** An expression that could not be evaluated: the policy is skipped and the error reported. */
    public static class EvalError extends RuntimeException {
        private final ErrorKind kind;

        public EvalError(ErrorKind kind, String message) {
            super(message);
            this.kind = kind;
        }

        public ErrorKind kind() {
            return kind;
        }
    }
}
