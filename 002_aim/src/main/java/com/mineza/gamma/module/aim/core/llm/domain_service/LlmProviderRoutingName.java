package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.shared.EntityIdSlug;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.gamma.definition.entityid.EntityId;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Routing name of a provider, used to match a provider across the stored list
 * and the one on the deployed node.
 */
public final class LlmProviderRoutingName {

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}");
    private static final Pattern NON_SLUG_BEFORE_THE_SERVER_RULE = Pattern.compile("[^a-z0-9._-]+");
    private static final Pattern EDGE_DASHES = Pattern.compile("^-+|-+$");

    private LlmProviderRoutingName() {}

    /** An inventory provider routes by its slug. */
    public static String of(Provider inventoryProvider) {
        return inventoryProvider.slug();
    }

    public static String of(LlmProvider.Catalog catalog) {
        // A catalog entry routes by the string form of its catalog source id.
        return catalog.catalogSourceId().toString();
    }

    /** An inline provider routes by its entity id once it has one, otherwise by its name. */
    public static String of(LlmProvider.Inline inline) {
        // A blank entity id counts as none.
        return hasEntityId(inline) ? inline.entityId() : inline.name();
    }

    /**
     * Ids that may identify the provider on the deployed node, most specific
     * first; the name itself comes last.
     */
    public static List<String> candidatesOf(LlmProvider.Inline inline) {
        // With an entity id, no name-based guess is tried.
        if (hasEntityId(inline)) {
            return List.of(inline.entityId());
        }
        var candidates = new LinkedHashSet<String>();
        var wholeName = EntityIdSlug.toSlug(inline.name());
        // When the name yields no slug, the name itself is the only candidate.
        if (wholeName != null) {
            var derived = EntityId.parse(ProxyEntityId.LLM.fromName(inline.name()));
            // Both the id derived from the name and the one built from the plain slug.
            candidates.add(derived.value());
            // Same id type, but a value from the local slug rule. The set drops it when it equals
            // the derived id.
            candidates.add(new EntityId(derived.type(), slugBeforeTheServerRule(inline.name())).value());
        }
        candidates.add(inline.name());
        return List.copyOf(candidates);
    }

    private static boolean hasEntityId(LlmProvider.Inline inline) {
        return inline.entityId() != null && !inline.entityId().isBlank();
    }

    /**
     * Slug derived from a name: combining marks stripped, lower-cased, other
     * characters replaced by dashes, edge dashes trimmed and dots turned into
     * dashes.
     */
    private static String slugBeforeTheServerRule(String name) {
        var withoutMarks = COMBINING_MARKS.matcher(Normalizer.normalize(name, Normalizer.Form.NFD)).replaceAll("");
        var slug = NON_SLUG_BEFORE_THE_SERVER_RULE.matcher(withoutMarks.toLowerCase(Locale.ROOT)).replaceAll("-");
        // Edge dashes are trimmed before dots become dashes. Example: "Café.AI " gives "cafe.ai-",
        // then "cafe.ai", then "cafe-ai". ".x" becomes "-x" and keeps its dash.
        return EDGE_DASHES.matcher(slug).replaceAll("").replace('.', '-');
    }
}
