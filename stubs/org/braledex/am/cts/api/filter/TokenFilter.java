// Stand-in for the platform's core token store query: a filter on token fields and a size limit.
package org.braledex.am.cts.api.filter;

import java.util.Collection;
import java.util.stream.Collectors;

import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.util.query.QueryFilter;

/**
 * Selects stored tokens.
 */
public final class TokenFilter {

    private final QueryFilter<CoreTokenField> query;
    private final int sizeLimit;

    TokenFilter(QueryFilter<CoreTokenField> query, int sizeLimit) {
        this.query = query;
        this.sizeLimit = sizeLimit;
    }

    /**
     * The tokens that match, at most the size limit of them.
     */
    public Collection<Token> select(Collection<Token> tokens) {
        return tokens.stream().filter(token -> query == null || query.matches(token::getAttribute))
                .limit(sizeLimit).collect(Collectors.toList());
    }
}
