/*
 * Downloads a remote text document over HTTP or HTTPS under a byte cap and returns it with a
 * derived name, a one-line summary, cleaned content and its size. fetch parses and host-checks the
 * input and rewrites a repository file-page URL into its raw form. It then follows up to five
 * redirects, checking each hop's host through PublicHostValidator and the injected HostResolver
 * before requesting it. Bad URIs, disallowed hosts, failing statuses, oversize bodies, read errors
 * and interruption each raise RemoteKnowledgeFetchException with a rule code. The body is decoded
 * with the charset named in Content-Type, and the stored URI keeps only scheme, authority and
 * path.
 */
package com.mineza.gamma.module.aim.core.knowledge.domain_service;

import com.mineza.gamma.module.aim.core.knowledge.exception.RemoteKnowledgeFetchException;
import com.mineza.gamma.module.aim.core.knowledge.model.RemoteKnowledgeFetch;
import com.mineza.gamma.module.aim.core.knowledge.port.service_provider.RemoteKnowledgeClient;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidationException;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidator;

import io.gravitee.apim.core.DomainService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

@DomainService
@RequiredArgsConstructor
public class RemoteKnowledgeFetchDomainService {

    /**
     * With the loop bound below, this allows at most six requests per fetch, and the sixth is sent
     * only after five redirects have been followed.
     */
    private static final int MAX_REDIRECTS = 5;

    private final RemoteKnowledgeClient client;
    /**
     * Used by PublicHostValidator to resolve the host of every URI checked, both at parse time and
     * on each hop.
     */
    private final HostResolver hostResolver;

    /**
     * maxBytes caps both the declared length and the bytes actually read, and the returned size is
     * the raw byte count before decoding and normalization.
     */
    public RemoteKnowledgeFetch fetch(String value, int maxBytes) {
        URI requestedUri = parseRemoteUri(value);
        // The rewrite may change the host, so the loop checks currentUri again even though
        // parseRemoteUri already checked the requested URI.
        URI currentUri = toFetchableDocumentUri(requestedUri);
        RemoteKnowledgeClient.RemoteHttpResponse response = null;
        try {
            for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
                // Re-check every hop so an allowed URI cannot redirect to a private target.
                validatePublicHost(currentUri);
                response = client.get(currentUri);
                if (!isRedirect(response.statusCode())) {
                    break;
                }
                // Each intermediate redirect body is closed before the next request is made, so no
                // stream is left open across hops.
                response.body().close();
                // Example: after five redirects in a row, the sixth request runs at count 5, and
                // if it also redirects the fetch fails here instead of following it.
                if (redirectCount == MAX_REDIRECTS) {
                    throw new RemoteKnowledgeFetchException(
                        "remote.content.too-many-redirects",
                        "Remote fetch followed too many redirects"
                    );
                }
                // A missing Location header becomes an empty string, which resolveRedirectUri
                // rejects as invalid-redirect.
                currentUri = resolveRedirectUri(currentUri, response.location().orElse(""));
            }

            if (response == null) {
                throw new RemoteKnowledgeFetchException("remote.content.fetch-failed", "Remote fetch failed");
            }
            // A 404 gets its own rule code. Every other status outside 200–299, including a 3xx
            // not listed in isRedirect such as 304, maps to fetch-failed with the status in the
            // message.
            if (response.statusCode() == 404) {
                response.body().close();
                throw new RemoteKnowledgeFetchException("remote.content.not-found", "Remote document was not found");
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                response.body().close();
                throw new RemoteKnowledgeFetchException(
                    "remote.content.fetch-failed",
                    "Remote fetch failed with HTTP " + response.statusCode()
                );
            }

            // A declared length above maxBytes is rejected before any body is read. Any other
            // value still goes through readBounded, which enforces the cap as bytes arrive.
            long declaredLength = response.declaredContentLength();
            if (declaredLength > maxBytes) {
                response.body().close();
                throw new RemoteKnowledgeFetchException(
                    "remote.content.too-large",
                    "Fetched remote content must be <= " + maxBytes + " bytes (got " + declaredLength + ")"
                );
            }

            byte[] bytes = readBounded(response.body(), maxBytes);
            // Without a Content-Type the document is treated as text/plain, and charsetFrom then
            // falls back to UTF-8.
            String contentType = response.contentType() != null ? response.contentType() : "text/plain";
            String content = normalizeFetchedContent(new String(bytes, charsetFrom(contentType)));
            // The name and stored URI come from the final hop, after rewriting and redirects, not
            // from the value the caller passed.
            URI storedUri = withoutQueryAndFragment(currentUri);
            return new RemoteKnowledgeFetch(remoteName(storedUri), summarizeText(content), storedUri.toString(), contentType, content, bytes.length);
        } catch (IOException e) {
            throw new RemoteKnowledgeFetchException(
                "remote.content.invalid-response",
                "Remote document returned an unreadable response",
                e
            );
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the thrown exception cleared, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new RemoteKnowledgeFetchException("remote.content.fetch-interrupted", "Remote fetch was interrupted", e);
        }
    }

    /**
     * Accepts only absolute URIs whose scheme is http or https, in any case. A relative value such
     * as "docs/a.md" has no scheme and is rejected as unsupported, and a string URI.create cannot
     * parse, such as "a b", is rejected as invalid.
     */
    URI parseRemoteUri(String value) {
        URI uri;
        try {
            uri = URI.create(value.trim());
        } catch (IllegalArgumentException e) {
            throw new RemoteKnowledgeFetchException("remote.uri.invalid", "Remote URI must be a valid HTTP or HTTPS URL", e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new RemoteKnowledgeFetchException("remote.uri.unsupported", "Remote fetch supports HTTP and HTTPS URLs");
        }
        validatePublicHost(uri);
        return uri;
    }

    /**
     * Resolves a redirect target, re-validating the scheme and host so a public URI
     * cannot redirect the fetch to a non-public host.
     */
    URI resolveRedirectUri(URI currentUri, String location) {
        if (location == null || location.isBlank()) {
            throw new RemoteKnowledgeFetchException(
                "remote.content.invalid-redirect",
                "Remote fetch returned a redirect without a location"
            );
        }
        URI redirectUri;
        try {
            redirectUri = currentUri.resolve(URI.create(location.trim()));
        } catch (IllegalArgumentException e) {
            throw new RemoteKnowledgeFetchException(
                "remote.content.invalid-redirect",
                "Remote fetch returned an invalid redirect",
                e
            );
        }
        // Either http or https is accepted on every hop, so a redirect may move between the two
        // schemes.
        String scheme = redirectUri.getScheme() == null ? "" : redirectUri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new RemoteKnowledgeFetchException("remote.uri.unsupported", "Remote fetch supports HTTP and HTTPS URLs");
        }
        validatePublicHost(redirectUri);
        return redirectUri;
    }

    /**
     * Removes leading decoration before the first real line: blank and br lines, rules of three or
     * more dashes, image and badge lines, and div blocks. Example: "![logo](a.png)\n---\n# Title"
     * yields "# Title".
     */
    static String normalizeFetchedContent(String content) {
        if (content == null || content.isBlank()) {
            return "";
        }
        // Leading whitespace, including line breaks, is stripped first. \R splits on any line
        // terminator, and the -1 limit keeps trailing empty lines, which the final trim then
        // removes.
        String[] lines = content.replaceFirst("^\\s+", "").split("\\R", -1);
        int start = 0;
        while (start < lines.length) {
            String trimmed = lines[start].trim();
            if (
                trimmed.isBlank() ||
                "<br/>".equalsIgnoreCase(trimmed) ||
                "<br>".equalsIgnoreCase(trimmed) ||
                trimmed.matches("^-{3,}$") ||
                trimmed.startsWith("![") ||
                trimmed.startsWith("[![")
            ) {
                start++;
                continue;
            }
            // Skips from the opening div through the first line, the opening one included, containing
            // </div>; if none follows, all remaining lines are dropped.
            if (trimmed.startsWith("<div")) {
                // A one-line block such as <div align="center"></div> stops this loop at once, so
                // the increment below skips only that line.
                while (start < lines.length && !lines[start].contains("</div>")) {
                    start++;
                }
                if (start < lines.length) {
                    start++;
                }
                continue;
            }
            break;
        }
        // Span, strong and br tags are removed anywhere in the text, and other tags remain. strong
        // matches only without attributes, br matching ignores case, and span matching is
        // case-sensitive.
        return String
            .join("\n", Arrays.copyOfRange(lines, start, lines.length))
            .trim()
            .replaceAll("</?span[^>]*>", "")
            .replaceAll("</?strong>", "")
            .replaceAll("(?i)<br\\s*/?>", "")
            .trim();
    }

    /**
     * The validator's exception becomes the cause. Every reason other than an unresolvable host
     * maps to disallowed-host.
     */
    void validatePublicHost(URI uri) {
        try {
            PublicHostValidator.validate(uri.getHost(), hostResolver);
        } catch (PublicHostValidationException e) {
            if (e.reason() == PublicHostValidationException.Reason.UNRESOLVABLE_HOST) {
                throw new RemoteKnowledgeFetchException(
                    "remote.uri.unresolvable-host",
                    "Remote URI host could not be resolved",
                    e
                );
            }
            throw new RemoteKnowledgeFetchException(
                "remote.uri.disallowed-host",
                "Remote fetch requires a public HTTP or HTTPS host",
                e
            );
        }
    }

    /**
     * Closes the body on every path, including the too-large throw. Reads in 8192-byte chunks:
     * with maxBytes 10000, two full chunks bring the total to 16384, which throws before the
     * second chunk is buffered.
     */
    private static byte[] readBounded(InputStream body, int maxBytes) throws IOException {
        try (InputStream in = body) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            int total = 0;
            while ((read = in.read(chunk)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new RemoteKnowledgeFetchException(
                        "remote.content.too-large",
                        "Fetched remote content must be <= " + maxBytes + " bytes"
                    );
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Only these five codes are followed, so 300 and 304 fall through to the status checks in
     * fetch.
     */
    private static boolean isRedirect(int statusCode) {
        return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
    }

    /**
     * Uses the first charset= parameter, matched case-insensitively, so "text/html;
     * charset=ISO-8859-1" decodes as ISO-8859-1. An unknown or illegal name, including a quoted
     * one, gives UTF-8, and so does a type with no charset.
     */
    private static Charset charsetFrom(String contentType) {
        for (String part : contentType.split(";")) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                try {
                    return Charset.forName(trimmed.substring("charset=".length()));
                } catch (IllegalArgumentException ignored) {
                    return StandardCharsets.UTF_8;
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Uses the last path segment and ignores one trailing slash: "/docs/guide/" gives "guide" and
     * "/docs/a.md" gives "a.md". An empty or root path gives the host instead.
     */
    private static String remoteName(URI uri) {
        String path = uri.getPath();
        if (path != null && !path.isBlank() && !"/".equals(path)) {
            String cleaned = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            int lastSlash = cleaned.lastIndexOf('/');
            return cleaned.substring(lastSlash + 1);
        }
        return uri.getHost();
    }

    /**
     * Drops the query and fragment, keeping scheme, authority and path. The decoded
     * components are passed because this constructor quotes them itself.
     */
    static URI withoutQueryAndFragment(URI uri) {
        try {
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null);
        } catch (URISyntaxException e) {
            throw new RemoteKnowledgeFetchException("remote.uri.invalid", "Remote URI must be a valid HTTP or HTTPS URL", e);
        }
    }

    /**
     * Translates a GitHub repo <em>file page</em> into its raw-document host so it can
     * be fetched: {@code https://github.com/{owner}/{repo}/blob/{branch}/{path}} becomes
     * {@code https://raw.githubusercontent.com/{owner}/{repo}/{branch}/{path}}.
     * Non-GitHub URIs, non-blob GitHub pages (e.g. {@code /tree/}, repo roots), and
     * malformed paths are returned unchanged.
     */
    static URI toFetchableDocumentUri(URI uri) {
        // Only the exact host github.com matches, compared case-insensitively, so subdomains such
        // as www are left unchanged.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        if ("github.com".equals(host)) {
            // The limit of 6 keeps a nested file path whole in parts[5], so
            // "/o/r/blob/main/docs/a.md" splits into "", "o", "r", "blob", "main", "docs/a.md".
            // The raw path keeps percent escapes valid for URI.create. The page's query and
            // fragment are not carried over, and the result is always https.
            String[] parts = rawPath.split("/", 6);
            if (
                parts.length == 6 &&
                "blob".equals(parts[3]) &&
                !parts[1].isBlank() &&
                !parts[2].isBlank() &&
                !parts[4].isBlank()
            ) {
                return URI.create(
                    "https://raw.githubusercontent.com/" + parts[1] + "/" + parts[2] + "/" + parts[4] + "/" + parts[5]
                );
            }
        }
        return uri;
    }

    /**
     * Takes the first line that is not blank, an image, a badge or a table separator. Heading
     * marks, tags, &nbsp; and backslashes are removed, and lines over 180 chars become 177 plus
     * "...".
     */
    private static String summarizeText(String content) {
        if (content == null || content.isBlank()) {
            return "Fetched remote document.";
        }
        try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Any line starting with "!" or "[!" is skipped, not only lines in image syntax.
                if (
                    !trimmed.isBlank() &&
                    !trimmed.startsWith("!") &&
                    !trimmed.startsWith("[!")
                ) {
                    if (trimmed.startsWith("#")) {
                        trimmed = trimmed.replaceFirst("^#+\\s*", "");
                    }
                    trimmed = trimmed.replaceAll("<[^>]+>", "").replace("&nbsp;", " ").replace("\\", "").trim();
                    // Table separators such as "|---|:--:|" are skipped, as are lines left empty
                    // after tag removal, such as "<br/>". A 181-character line is cut to 177
                    // characters plus "...", 180 in all.
                    if (!trimmed.isBlank() && !trimmed.matches("^[-|: ]+$")) {
                        return trimmed.length() > 180 ? trimmed.substring(0, 177) + "..." : trimmed;
                    }
                }
            }
        } catch (IOException ignored) {
            return "Fetched remote document.";
        }
        // Content with no usable line gets the same fallback text as empty input and as an
        // IOException from readLine.
        return "Fetched remote document.";
    }
}
