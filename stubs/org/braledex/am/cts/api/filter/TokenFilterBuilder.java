// Stand-in for the platform's core token store query builder.
package org.braledex.am.cts.api.filter;

import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.util.query.QueryFilter;

/**
 * Builds a token filter.
 */
public class TokenFilterBuilder {

    private QueryFilter<CoreTokenField> query;
    private int sizeLimit = Integer.MAX_VALUE;

    /**
     * Sets the query tokens must match.
     */
    public TokenFilterBuilder withQuery(QueryFilter<CoreTokenField> query) {
        this.query = query;
        return this;
    }

    /**
     * Sets the most tokens to return.
     */
    public TokenFilterBuilder withSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        return this;
    }

    /**
     * Builds the filter.
     */
    public TokenFilter build() {
        return new TokenFilter(query, sizeLimit);
    }
}
