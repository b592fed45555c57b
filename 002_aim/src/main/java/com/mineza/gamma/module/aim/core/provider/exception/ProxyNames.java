package com.mineza.gamma.module.aim.core.provider.exception;

import java.util.Collection;
import java.util.List;

/** The names of the LLM proxies a refusal cites: a page of them, not a wall. */
final class ProxyNames {

    static final int SHOWN = 3;

    private ProxyNames() {}

    /**
     * List.copyOf throws on a null collection or null element. The order follows the collection's
     * iteration order.
     */
    static String summarize(Collection<String> names) {
        var list = List.copyOf(names);
        if (list.size() <= SHOWN) {
            return String.join(", ", list);
        }
        // Five names a, b, c, d, e give "a, b, c and 2 more". Three or fewer are all listed.
        return String.join(", ", list.subList(0, SHOWN)) + " and " + (list.size() - SHOWN) + " more";
    }
}
