/*
 * Keeps the active filter in two parts: a user filter built up by pushes and a separate categories
 * filter. It exposes them combined under an and node for queries, JSON export and descriptions.
 * Calls that replace either part refresh the UI through PQFViewController.updateData and then
 * updateAllFragmentFilters, and most skip that refresh when nothing changed. save() snapshots both
 * parts into a FilterConjunct, so later calls can compare against that state or restore it.
 */
package com.syvotia.android.client.filter;

import com.syvotia.android.client.ui.PQFViewController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterHandler
{

    /**
     * User-built part; each successful push nests it one level deeper under a new and node.
     */
    private Filter filter;
    /**
     * Categories part, kept apart from filter and replaced whole by pushCategories rather than
     * combined with it.
     */
    public Filter filterCategories;

    public FilterHandler()
    {
        filter = new Filter();
        filterCategories = new Filter();
    }

    /**
     * Removes all filters and update view.
     *
     * @return True if the filter list has changed. False otherwise.
     */
    public boolean removeAll()
    {
        // The emptiness check must run before both parts are reset, otherwise it would inspect the
        // fresh Filters. An already empty handler skips the UI refresh and returns false.
        boolean hasChanged = !getFilter().isEmptyRecursive();
        filter = new Filter();
        filterCategories = new Filter();
        if (!hasChanged)
        {
            return false;
        }

        PQFViewController.updateData();
        PQFViewController.updateAllFragmentFilters();

        return true;
    }

    /**
     * Adds a new Filter.
     *
     * @param filters a list of filters
     */
    public boolean pushNoUpdate(List<Filter> filters)
    {
        if (filters == null || filters.size() == 0)
        {
            return false;
        }
        else
        {
            Filter newFilter;

            // A single filter is used as is, and several are grouped under one and node first.
            // Example: pushing [A] and then [B, C] onto the initial Filter() gives
            // and(and(Filter(), A), and(B, C)).
            if (filters.size() == 1)
            {
                newFilter = filters.get(0);
            }
            else
            {
                newFilter = new Filter(Filter.Operator.and, filters.toArray(new Filter[0]));
            }

            filter = new Filter(Filter.Operator.and, filter, newFilter);

            return true;
        }
    }

    /**
     * Adds a new Filter and update view.
     *
     * @param filters a list of filters
     */
    public boolean push(List<Filter> filters)
    {
        // pushNoUpdate also rejects empty lists, so neither case reaches the UI refresh.
        if (filters == null)
        {
            return false;
        }

        if (!pushNoUpdate(filters))
        {
            return false;
        }

        PQFViewController.updateData();
        PQFViewController.updateAllFragmentFilters();

        return true;
    }

    public boolean push(JSONObject[] filters)
    {
        if (filters == null)
        {
            return false;
        }

        // An empty array gives an empty list, so pushNoUpdate returns false and nothing is
        // refreshed.
        ArrayList<Filter> filters2 = new ArrayList<>();
        for (JSONObject json : filters)
        {
            filters2.add(new Filter(json));
        }
        return push(filters2);
    }

    public boolean push(Filter f)
    {
        if (f == null)
        {
            return false;
        }
        else
        {
            // Goes through the list overload, so a single filter is and-ed onto the current one
            // without an extra grouping node.
            return push(new ArrayList<Filter>(Collections.singletonList(f)));
        }
    }

    public boolean push(JSONObject filter)
    {
        return push(new Filter(filter));
    }

    /**
     * Push the provided JSON object (representing a filter) to a new categories filter.
     *
     * @param filter a JSON object representing a filter
     * @return False if the provided JSON object is null. True otherwise
     */
    public boolean pushCategories(JSONObject filter)
    {
        if (filter == null)
        {
            return false;
        }

        // Replaces the categories part instead of combining with it, and a parsed filter without
        // categories is swapped for an empty Filter. The UI is refreshed even when the value did
        // not change.
        filterCategories = new Filter(filter);

        if (filterCategories.getCategories().isEmpty())
        {
            filterCategories = new Filter();
        }

        PQFViewController.updateData();
        PQFViewController.updateAllFragmentFilters();

        return true;
    }

    /**
     * Adopts the snapshot's Filter objects directly, without copying them, so r and the handler
     * then share those objects. The UI refresh is skipped when both parts equal the current ones.
     */
    public void restore(FilterConjunct r)
    {
        if (r == null)
        {
            return;
        }
        Filter f = r.filter;
        Filter fc = r.filterCategories;
        boolean same = f.equals(filter) && fc.equals(filterCategories);
        filter = f;
        filterCategories = fc;
        if (same)
        {
            return;
        }

        PQFViewController.updateData();
        PQFViewController.updateAllFragmentFilters();
    }

    /**
     * Snapshot taken by save(); it stays null until save() has run.
     */
    private FilterConjunct mOldFilter;

    public void save()
    {
        // Stores the results of copy() rather than the live objects the handler keeps using.
        mOldFilter = new FilterConjunct();
        mOldFilter.filter = filter.copy();
        mOldFilter.filterCategories = filterCategories.copy();
    }

    /**
     * Replaces only the user part, keeps the categories part and triggers no UI refresh.
     */
    public void setFilter(Filter f)
    {
        filter = f;
    }

    public Filter getFilter()
    {
        // Builds a new and node on each call around the live parts.
        return new Filter(Filter.Operator.and, filter, filterCategories);
    }

    public FilterConjunct getOldFilter()
    {
        return mOldFilter;
    }

    public boolean isEmpty()
    {
        // Both filter and filter Categories are empty in order to return true
        return getFilter().isEmptyRecursive();
    }

    /**
     * True when no snapshot exists or both snapshot parts report isEmpty(). Unlike isEmpty(), this
     * uses the non-recursive check.
     */
    public boolean oldIsEmpty()
    {
        return mOldFilter == null ||
                mOldFilter.filter.isEmpty() && mOldFilter.filterCategories.isEmpty();
    }

    public boolean isCategories()
    {
        return getFilter().isCategories();
    }

    public boolean oldIsCategories()
    {
        // True when a snapshot exists whose user part is empty but whose categories part is not.
        return !oldIsEmpty() && mOldFilter.filter.isEmpty() && !mOldFilter.filterCategories.isEmpty();
    }

    public boolean isDifferent()
    {
        // Compares the string forms of the current and saved combined filters. getOldFilter() is
        // dereferenced, so save() must have run first.
        return !(getFilter().toString().equals(getOldFilter().getFilter() + ""));
    }

    public Filter getByOperation(Filter.Operator operation)
    {
        return getFilter().findOperator(operation);
    }

    public Filter getByOperation(String operation)
    {
        // Enum.valueOf throws IllegalArgumentException for a name that is not an Operator constant
        // and NullPointerException for null.
        return getByOperation(Filter.Operator.valueOf(operation));
    }

    public JSONObject[] toArrayOfJsonObjects()
    {
        return getFilter().toListOfJsonObjects().toArray(new JSONObject[0]);
    }

    public JSONArray toJSONArray()
    {
        return new JSONArray(getFilter().toListOfJsonObjects());
    }

    public JSONObject getJSONObject()
    {
        return getFilter().getJSONObject();
    }

    /**
     * Wraps the combined filter's JSON list as {"operation":"and","conjuncts":[...]}; a
     * JSONException is rethrown unchecked.
     */
    public JSONObject queryFilter()
    {
        JSONObject filter = new JSONObject();
        try
        {
            filter.putOpt("operation", "and");
            filter.put("conjuncts", toJSONArray());
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        return filter;
    }

    public String getFilterDescription()
    {
        return getFilter().getFilterDescription();
    }

    /**
     * Inner non-static class, so each instance belongs to a FilterHandler. Both parts start as new
     * Filters, and getFilter combines them the same way the handler does.
     */
    public class FilterConjunct
    {
        public Filter filter;
        public Filter filterCategories;

        public FilterConjunct()
        {
            filter = new Filter();
            filterCategories = new Filter();
        }

        public Filter getFilter()
        {
            return new Filter(Filter.Operator.and, filter, filterCategories);
        }
    }


}
