/*
 * Builds the HTTP response for a member spend export. It refuses with a 503 JSON message when
 * spend is unknown, and otherwise streams a CSV made of optional note lines, a "Users" heading, a
 * header row and one row per member. The method of chooses between the two outcomes and wraps
 * write in a StreamingOutput, so the rows are written only when the runtime sends the entity,
 * after of has returned. Every free-text cell passes through field, which neutralizes formula
 * triggers and applies CSV quoting.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RankWorkspaceMembersBySpendUseCase;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Renders a member spend ranking as CSV.
 *
 * <p>Notes are written before the data when the export is partial or when member names could not
 * be resolved.
 */
final class MemberSpendCsvResponse {

    static final int MAX_MEMBERS = 10_000;

    static final String PARTIAL_NOTE =
        "Partial export: this workspace holds more members than one read covers.";

    static final String NAMES_UNKNOWN_NOTE =
        "Names unavailable: the user directory could not be read and members are listed by application id.";

    /**
     * This matches values whose first character is =, +, -, @, a tab or a carriage return. DOTALL
     * lets the trailing .* span line breaks, so multi-line values are still caught.
     */
    private static final Pattern FORMULA_TRIGGER = Pattern.compile("^[=+\\-@\\t\\r].*", Pattern.DOTALL);
    /**
     * This matches any value containing a double quote, comma, CR or LF. DOTALL lets the wildcards
     * cross line breaks, so values with several newlines also match.
     */
    private static final Pattern NEEDS_QUOTES = Pattern.compile(".*[\",\\r\\n].*", Pattern.DOTALL);

    private MemberSpendCsvResponse() {}

    static Response of(RankWorkspaceMembersBySpendUseCase.Output output, String aiWorkspaceId) {
        if (!output.spendKnown()) {
            // A 200 CSV here would read as a workspace that spent nothing; unknown is not zero.
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                .type(MediaType.APPLICATION_JSON)
                .entity(Map.of("message",
                    "Spend is unknown right now, so the export would read as a workspace that spent nothing. Try again shortly."))
                .build();
        }
        // The lambda runs when JAX-RS writes the response. Try-with-resources flushes the
        // BufferedWriter on close, and without that flush buffered rows would never reach the
        // client.
        StreamingOutput body = stream -> {
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8))) {
                write(writer, output);
            }
        };
        // The filename combines the workspace id with the current epoch milliseconds, so repeated
        // exports get different names.
        return Response.ok(body, "text/csv")
            .header("Content-Disposition",
                "attachment;filename=ai-workspace-%s-spend-%d.csv".formatted(
                    aiWorkspaceId, System.currentTimeMillis()))
            .build();
    }

    private static void write(Writer writer, RankWorkspaceMembersBySpendUseCase.Output output) throws IOException {
        List<RankWorkspaceMembersBySpendUseCase.MemberSpend> members = output.members();
        // Notes come before the table, one cell per line. Neither note contains a comma or quote,
        // so field leaves them unquoted.
        if (!output.complete()) {
            writer.write(field(PARTIAL_NOTE));
            writer.write("\n");
        }
        if (!output.namesKnown()) {
            writer.write(field(NAMES_UNKNOWN_NOTE));
            writer.write("\n");
        }
        writer.write(field("Users"));
        // The header row is a fixed literal with four columns, matching the four values written
        // for each member.
        writer.write("\nName,Requests,Tokens,Spend (USD)\n");
        for (RankWorkspaceMembersBySpendUseCase.MemberSpend member : members) {
            writer.write(field(member.name()));
            writer.write(',');
            // Requests and tokens are written as plain longs, which never need quoting.
            writer.write(Long.toString(member.usage().requests()));
            writer.write(',');
            writer.write(Long.toString(member.usage().tokens()));
            writer.write(',');
            // Locale.ROOT keeps '.' as the decimal separator, because a comma-decimal locale would
            // split the cost into two columns. For example, cost 0.5 is written as 0.500000.
            writer.write(String.format(Locale.ROOT, "%.6f", member.usage().cost()));
            writer.write('\n');
        }
    }

    /** Neutralizes spreadsheet formula injection, then RFC 4180-quotes when required. */
    private static String field(String value) {
        // The formula guard runs before quoting, so the added apostrophe ends up inside the
        // quotes. For example, =1,2 becomes '=1,2 and then "'=1,2", and He said "hi" becomes "He
        // said ""hi""".
        String text = FORMULA_TRIGGER.matcher(value).matches() ? "'" + value : value;
        return NEEDS_QUOTES.matcher(text).matches()
            ? "\"" + text.replace("\"", "\"\"") + "\""
            : text;
    }
}
