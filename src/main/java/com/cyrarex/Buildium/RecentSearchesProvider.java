/*
 * Records recent search queries for suggestions, under the authority string that SearchActivity
 * uses when saving queries.
 */
package com.cyrarex.Buildium;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchesProvider extends SearchRecentSuggestionsProvider {
    public RecentSearchesProvider() {
        setupSuggestions("com.cyrarex.Buildium.RecentSearchesProvider", DATABASE_MODE_QUERIES);
    }
}
