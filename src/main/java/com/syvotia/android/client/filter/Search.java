/*
 * Turns a space-separated query into search terms, each wrapping an inSearchTokens filter with one
 * tag, and joins those term filters under a single and node.
 */
package com.syvotia.android.client.filter;

import java.util.ArrayList;
import java.util.List;

public class Search
{
    public static List<SearchTerm> fromQueryString(String query)
    {
        ArrayList<SearchTerm> searchTerms = new ArrayList<>();
        // Splits on each single space, so "a  b" yields "a", "" and "b"; a null query throws
        // NullPointerException.
        for (String s : query.split(" "))
        {
            searchTerms.add(new SearchTerm(s));
        }
        return searchTerms;
    }

    public static Filter fromSearchTerms(List<SearchTerm> terms)
    {
        Filter[] filters = new Filter[terms.size()];
        for (int i = 0; i < filters.length; i++)
        {
            filters[i] = terms.get(i).filter;
        }
        return new Filter(Filter.Operator.and, filters);
    }

    static class SearchTerm
    {
        SearchTerm(String term)
        {
            mTerm = term;
            this.filter = new Filter(Filter.Operator.inSearchTokens, new Filter.Tag[]
                    {
                            new Filter.Tag("tag", term, term),
                    });
        }

        Filter filter;
        String mTerm;
    }
}
