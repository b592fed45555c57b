// Stand-in for the host's type: io.gravitee.authz.engine.parser.AuthzPolicyBuilder (reads policy text).
package io.gravitee.authz.engine.parser;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.ast.Policy.Env;
import io.gravitee.authz.engine.ast.Policy.EvalError;
import io.gravitee.authz.engine.ast.Policy.Expr;
import io.gravitee.authz.engine.ast.PolicyId;
import io.gravitee.authz.engine.entity.Entity;
import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.errors.ErrorKind;
import io.gravitee.authz.engine.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses policies of the form
 * {@code @id("p1") permit(principal == User::"a", action in [Action::"read"], resource in Folder::"f") when { principal.dept == "x" } unless { ... };}.
 * Scope parts: the bare variable, {@code == ref}, {@code in ref} or {@code in [refs]}. Expressions:
 * {@code || && ! == != < <= > >= in has}, {@code + -}, attribute access, {@code .contains/.containsAll/.containsAny},
 * literals (long, string, bool, entity reference, set {@code [..]}, record {@code {k: v}}) and the variables
 * {@code principal action resource context}.
 */
public final class AuthzPolicyBuilder {

    public record Parsed(List<Policy> policies) {}

    private static final Pattern TOKEN = Pattern.compile(
        "\\s+|//[^\\n]*|(\"(?:[^\"\\\\]|\\\\.)*\")|(-?\\d+)|([A-Za-z_][A-Za-z0-9_]*)|(==|!=|<=|>=|&&|\\|\\||::|[()\\[\\]{},;.<>!@:+-])"
    );

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private AuthzPolicyBuilder(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length()) {
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("unexpected character '" + text.charAt(at) + "' at offset " + at);
            }
            for (int g = 1; g <= 4; g++) {
                if (m.group(g) != null) {
                    tokens.add(m.group(g));
                }
            }
            at = m.end();
        }
    }

    public static Parsed parse(String text) {
        AuthzPolicyBuilder p = new AuthzPolicyBuilder(text == null ? "" : text);
        List<Policy> policies = new ArrayList<>();
        while (p.pos < p.tokens.size()) {
            policies.add(p.policy(policies.size()));
        }
        return new Parsed(policies);
    }

    private Policy policy(int index) {
        Map<String, String> annotations = new LinkedHashMap<>();
        while (accept("@")) {
            String key = ident();
            expect("(");
            annotations.put(key, string(next()));
            expect(")");
        }
        String effect = next();
        if (!effect.equals("permit") && !effect.equals("forbid")) {
            throw error("expected permit or forbid but found '" + effect + "'");
        }
        expect("(");
        Expr condition = and(scope("principal"), null);
        expect(",");
        condition = and(condition, scope("action"));
        expect(",");
        condition = and(condition, scope("resource"));
        expect(")");
        while (peek("when") || peek("unless")) {
            boolean when = next().equals("when");
            expect("{");
            Expr clause = expr();
            expect("}");
            condition = and(condition, when ? clause : not(clause));
        }
        expect(";");
        if (condition == null) {
            condition = env -> Value.ofBool(true);
        }
        return new Policy(new PolicyId("policy" + index), effect, condition, Map.of(), annotations);
    }

    private Expr scope(String variable) {
        expect(variable);
        Expr var = variable(variable);
        if (accept("==")) {
            Expr ref = primary();
            return env -> Value.ofBool(var.eval(env).equals(ref.eval(env)));
        }
        if (accept("in")) {
            Expr ref = primary();
            return env -> in(var.eval(env), ref.eval(env), env);
        }
        return null;
    }

    // expr := or
    private Expr expr() {
        Expr left = andExpr();
        while (accept("||")) {
            Expr l = left;
            Expr r = andExpr();
            left = env -> Value.ofBool(bool(l.eval(env)) || bool(r.eval(env)));
        }
        return left;
    }

    private Expr andExpr() {
        Expr left = unary();
        while (accept("&&")) {
            left = and(left, unary());
        }
        return left;
    }

    private Expr unary() {
        if (accept("!")) {
            return not(unary());
        }
        return relation();
    }

    private Expr relation() {
        Expr left = add();
        if (accept("has")) {
            String attr = peek("\"") ? string(next()) : ident();
            return env -> Value.ofBool(attributes(left.eval(env), env, false).containsKey(attr));
        }
        for (String op : List.of("==", "!=", "<=", ">=", "<", ">", "in")) {
            if (accept(op)) {
                Expr right = add();
                return env -> compare(op, left.eval(env), right.eval(env), env);
            }
        }
        return left;
    }

    private Expr add() {
        Expr left = member();
        while (peek("+") || peek("-")) {
            boolean plus = next().equals("+");
            Expr l = left;
            Expr r = member();
            left = env -> Value.ofLong(plus ? number(l.eval(env)) + number(r.eval(env)) : number(l.eval(env)) - number(r.eval(env)));
        }
        return left;
    }

    private Expr member() {
        Expr target = primary();
        while (accept(".") || peek("[")) {
            String name = accept("[") ? string(next()) : ident();
            if (tokens.get(pos - 1).startsWith("\"")) {
                expect("]");
            }
            if (accept("(")) {
                Expr obj = target;
                Expr arg = expr();
                expect(")");
                target = env -> method(name, obj.eval(env), arg.eval(env));
            } else {
                Expr obj = target;
                target = env -> attribute(obj.eval(env), name, env);
            }
        }
        return target;
    }

    private Expr primary() {
        String t = next();
        if (t.equals("(")) {
            Expr inner = expr();
            expect(")");
            return inner;
        }
        if (t.equals("[")) {
            List<Expr> items = new ArrayList<>();
            while (!accept("]")) {
                items.add(expr());
                if (!peek("]")) {
                    expect(",");
                }
            }
            return env -> {
                Set<Value> set = new LinkedHashSet<>();
                items.forEach(i -> set.add(i.eval(env)));
                return Value.ofSet(set);
            };
        }
        if (t.equals("{")) {
            Map<String, Expr> fields = new LinkedHashMap<>();
            while (!accept("}")) {
                String key = peek("\"") ? string(next()) : ident();
                expect(":");
                fields.put(key, expr());
                if (!peek("}")) {
                    expect(",");
                }
            }
            return env -> {
                Map<String, Value> record = new LinkedHashMap<>();
                fields.forEach((k, v) -> record.put(k, v.eval(env)));
                return Value.ofRecord(record);
            };
        }
        if (t.startsWith("\"")) {
            Value s = Value.ofString(string(t));
            return env -> s;
        }
        if (t.matches("-?\\d+")) {
            Value l = Value.ofLong(Long.parseLong(t));
            return env -> l;
        }
        if (t.equals("true") || t.equals("false")) {
            Value b = Value.ofBool(Boolean.parseBoolean(t));
            return env -> b;
        }
        if (List.of("principal", "action", "resource", "context").contains(t)) {
            return variable(t);
        }
        if (t.matches("[A-Za-z_]\\w*")) {
            StringBuilder type = new StringBuilder(t);
            expect("::");
            while (!peek("\"")) {
                type.append("::").append(ident());
                expect("::");
            }
            Value uid = Value.ofEntityUID(new EntityUID(type.toString(), string(next())));
            return env -> uid;
        }
        throw error("unexpected '" + t + "'");
    }

    private static Expr variable(String name) {
        return switch (name) {
            case "principal" -> env -> Value.ofEntityUID(env.principal());
            case "action" -> env -> Value.ofEntityUID(env.action());
            case "resource" -> env -> Value.ofEntityUID(env.resource());
            default -> env -> Value.ofRecord(env.context());
        };
    }

    private static Expr and(Expr left, Expr right) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return env -> Value.ofBool(bool(left.eval(env)) && bool(right.eval(env)));
    }

    private static Expr not(Expr inner) {
        return env -> Value.ofBool(!bool(inner.eval(env)));
    }

    private static Value compare(String op, Value left, Value right, Env env) {
        return switch (op) {
            case "==" -> Value.ofBool(left.equals(right));
            case "!=" -> Value.ofBool(!left.equals(right));
            case "<" -> Value.ofBool(number(left) < number(right));
            case "<=" -> Value.ofBool(number(left) <= number(right));
            case ">" -> Value.ofBool(number(left) > number(right));
            case ">=" -> Value.ofBool(number(left) >= number(right));
            default -> in(left, right, env);
        };
    }

    /** {@code e in x}: e is x or a descendant of it; with a set, of any member of it. */
    private static Value in(Value left, Value right, Env env) {
        if (!(left.raw() instanceof EntityUID child)) {
            throw new EvalError(ErrorKind.TYPE_ERROR, "'in' needs an entity on its left");
        }
        Set<Value> candidates = right.raw() instanceof Set<?> set ? cast(set) : Set.of(right);
        for (Value candidate : candidates) {
            if (candidate.raw() instanceof EntityUID ancestor && env.entities().isIn(child, ancestor)) {
                return Value.ofBool(true);
            }
        }
        return Value.ofBool(false);
    }

    private static Value method(String name, Value target, Value arg) {
        if (!(target.raw() instanceof Set<?> raw)) {
            throw new EvalError(ErrorKind.TYPE_ERROR, name + " needs a set");
        }
        Set<Value> set = cast(raw);
        return switch (name) {
            case "contains" -> Value.ofBool(set.contains(arg));
            case "containsAll" -> Value.ofBool(arg.raw() instanceof Set<?> other && set.containsAll(other));
            case "containsAny" -> Value.ofBool(arg.raw() instanceof Set<?> other && other.stream().anyMatch(set::contains));
            default -> throw new EvalError(ErrorKind.TYPE_ERROR, "unknown method " + name);
        };
    }

    private static Value attribute(Value target, String name, Env env) {
        Map<String, Value> attrs = attributes(target, env, true);
        Value value = attrs.get(name);
        if (value == null) {
            throw target.raw() instanceof EntityUID uid
                ? new EvalError(ErrorKind.MISSING_ATTRIBUTE, uid + " has no attribute '" + name + "'")
                : new EvalError(ErrorKind.RECORD_ATTR_DOES_NOT_EXIST, "the record has no attribute '" + name + "'");
        }
        return value;
    }

    private static Map<String, Value> attributes(Value target, Env env, boolean required) {
        if (target.raw() instanceof EntityUID uid) {
            Entity entity = env.entities().get(uid);
            if (entity == null) {
                if (required) {
                    throw new EvalError(ErrorKind.MISSING_ENTITY, "entity " + uid + " does not exist");
                }
                return Map.of();
            }
            return entity.attrs();
        }
        if (target.raw() instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, Value> record = (Map<String, Value>) map;
            return record;
        }
        throw new EvalError(ErrorKind.TYPE_ERROR, "only entities and records have attributes");
    }

    @SuppressWarnings("unchecked")
    private static Set<Value> cast(Set<?> set) {
        return (Set<Value>) set;
    }

    private static boolean bool(Value v) {
        if (v.raw() instanceof Boolean b) {
            return b;
        }
        throw new EvalError(ErrorKind.TYPE_ERROR, "expected a boolean but got " + v.raw());
    }

    private static long number(Value v) {
        if (v.raw() instanceof Long l) {
            return l;
        }
        throw new EvalError(ErrorKind.TYPE_ERROR, "expected a long but got " + v.raw());
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("unexpected end of policy text");
        }
        return tokens.get(pos++);
    }

    private boolean peek(String token) {
        return pos < tokens.size() && (tokens.get(pos).equals(token) || (token.equals("\"") && tokens.get(pos).startsWith("\"")));
    }

    private boolean accept(String token) {
        if (peek(token) && !token.equals("\"")) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        String t = next();
        if (!t.equals(token)) {
            throw error("expected '" + token + "' but found '" + t + "'");
        }
    }

    private String ident() {
        String t = next();
        if (!t.matches("[A-Za-z_]\\w*")) {
            throw error("expected a name but found '" + t + "'");
        }
        return t;
    }

    private String string(String token) {
        if (!token.startsWith("\"")) {
            throw error("expected a string but found '" + token + "'");
        }
        return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " (token " + pos + ")");
    }
}
