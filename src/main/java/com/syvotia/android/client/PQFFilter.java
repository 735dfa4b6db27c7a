/*
 * Keeps an ordered list of JSON filter expressions, normally one per operation, and renders the
 * list as a single "and" expression. Pushing flattens a top-level "and" into its conjuncts, then
 * replaces any entry whose operation matches; a single "not" wrapper is ignored on both sides of
 * that match. Lookups and removals use the same matching, done in get. save, restore and put
 * snapshot or swap the whole list, and two helpers turn an inPeriod or inArea entry into display
 * text.
 */
package com.syvotia.android.client;

import com.syvotia.android.client.ui.ZynappStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PQFFilter {

    /**
     * Entries stay in insertion order, and replace keeps a replaced entry at its old position;
     * inSearchTokens entries whose first tokens differ can sit side by side.
     */
    private List<JSONObject> mStack = new ArrayList<>();
    /**
     * Shallow copy set by save(); the JSON objects in it are shared with the live list.
     */
    public List<JSONObject> mOldStack;
    public boolean mGroupsExpanded;
    public HashSet<Long> mIndividualGroupsExpanded = new HashSet<>();

    public PQFFilter() {

    }

    public PQFFilter(String filter) {
        push(filter);
    }

    // Get a filter expression by performing an equality test on the given expression.
    public JSONObject get(JSONObject filterIn) {
        // One "not" wrapper is peeled from the input and from each stored entry, so the negated
        // and plain forms of an operation match each other; the stored entry is returned with its
        // wrapper intact.
        String operationIn = DarcyUtils.optString(filterIn, "operation");
        JSONObject filterInExcludingNot = filterIn;
        if (operationIn.equals("not")) {
            filterInExcludingNot = filterIn.optJSONObject("operand");
            operationIn = DarcyUtils.optString(filterInExcludingNot, "operation");
        }
        for (JSONObject filter : mStack) {

            JSONObject filterExcludingNot = filter;
            String operation = DarcyUtils.optString(filter, "operation");
            if (operation.equals("not")) {
                filterExcludingNot = filter.optJSONObject("operand");
                operation = DarcyUtils.optString(filterExcludingNot, "operation");
            }

            // For search tokens only the "value" of the first token is compared; if either value
            // is null, the scan stops with null instead of trying later entries.
            if (operation.equals("inSearchTokens")) {
                if (operationIn.equals("inSearchTokens")) {
                    // just check first token
                    String value0 = DarcyUtils.optString(filterInExcludingNot.optJSONArray("tokens").optJSONObject(0), "value");
                    String value1 = DarcyUtils.optString(filterExcludingNot.optJSONArray("tokens").optJSONObject(0), "value");
                    if (value0 != null && value1 != null) {
                        if (value0.equals(value1)) {
                            return filter;
                        }
                    } else {
                        return null;
                    }
                }
            } else if (operation.equals(operationIn)) {
                return filter;
            }
        }

        return null;
    }

    /**
     * Matches on the operation name alone, so for inSearchTokens it returns the first such entry
     * whatever its tokens are.
     */
    public JSONObject getByOperation(String operationIn) {
        for (JSONObject filter : mStack) {
            String operation = DarcyUtils.optString(filter, "operation");
            if (operation.equals("not")) {
                operation = DarcyUtils.optString(filter.optJSONObject("operand"), "operation");
            }
            if (operation.equals(operationIn)) {
                return filter;
            }
        }
        return null;
    }

    public void removeByOperation(String operation) {
        remove(getByOperation(operation));
    }

    // Remove a filter expression by performing an equality test on the given expression.
    public void remove(JSONObject filterIn) {
        if (filterIn == null) {
            return;
        }
        JSONObject filter = get(filterIn);
        if (filter != null) {
            mStack.remove(filter);
        }
    }

    // Push a filter expression onto the stack
    // If expression matches an existing plain (i.e. not `and`) expression - replace
    public void push(String filter) {
        try {
            push(new JSONObject(filter));
        } catch (JSONException ex) {
            // intentionally ignored
        }
    }

    /**
     * Only the top level is flattened: a conjunct that is itself an "and" is stored whole as one
     * filter.
     */
    public void push(JSONObject filterIn) {
        if (filterIn == null) {
            return;
        }

        if (DarcyUtils.optString(filterIn, "operation").equals("and")) {
            JSONArray nodes = filterIn.optJSONArray("conjuncts");
            for (int i=0; i<nodes.length(); ++i) {
                JSONObject conjunct = nodes.optJSONObject(i);
                pushSingleFilter(conjunct);
            }
        } else {
            pushSingleFilter(filterIn);
        }
    }

    private void pushSingleFilter(JSONObject filterIn) {
        // The lookup runs before the categories check, so a clearing category filter can still
        // find and remove the existing entry.
        JSONObject filter = get(filterIn);

        // The operation is read without unwrapping "not", so a negated inCategories filter skips
        // this rule. Example with N categories: a list of 0 or N entries clears the filter, and
        // any length from 1 to N-1 is stored.
        if (DarcyUtils.optString(filterIn, "operation").equals("inCategories") &&
                (filterIn.optJSONArray("categories").length() == 0 ||
                filterIn.optJSONArray("categories").length() == ZynappStyle.Category.values().length)) {
            // Empty categories as well as full list of categories effectively removes the filter.
            filterIn = null;
        }

        if (filter != null) {
            replace(filter, filterIn);
        } else {
            if (filterIn != null) {
                mStack.add(filterIn);
            }
        }
    }

    public void restore(ArrayList<JSONObject> stack) {
        // Adopts the caller's list itself rather than a copy, so later changes through either
        // reference affect both; unlike put, it also resets mGroupsExpanded.
        this.mStack = stack;
        mGroupsExpanded = false;
    }

    public void save() {
        mOldStack = new ArrayList<>(mStack);
    }

    public List<JSONObject> get() {
        return new ArrayList<>(mStack);
    }
    public void put(List<JSONObject> stack) {
        mStack = stack;
    }

    private void replace(JSONObject oldFilter, JSONObject newFilter) {
        if (oldFilter == null || newFilter == null) {
            // A null replacement means removal, which is how pushSingleFilter clears a category
            // filter.
            remove(oldFilter);
        } else {
            try {
                // If get no longer finds the old entry, indexOf returns -1, set throws, and the
                // new filter is dropped.
                mStack.set(mStack.indexOf(get(oldFilter)), newFilter);
            } catch (IndexOutOfBoundsException e) {
                // intentionally ignored
            }
        }
    }

    public void clear() {
        mStack.clear();
    }

    /**
     * Only one "not" layer is removed, so for not(not(x)) the result is "not".
     */
    public static String getOperation(JSONObject filterIn) {
        JSONObject filter = filterIn;
        // handle "not" wrapped filters
        if (DarcyUtils.optString(filter, "operation").equals("not")) {
            filter = filter.optJSONObject("operand");
        }
        return DarcyUtils.optString(filter, "operation");
    }

    private JSONObject getOperation(String operation) {
        for (JSONObject filter : mStack) {
            if (getOperation(filter).equals(operation)) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Walks "and" conjuncts, "or" disjuncts and a "not" operand recursively, and returns true at
     * the first node whose operation equals the target. Example: and[not(inArea)] searched for
     * inArea reaches the inner node and returns true. A missing conjuncts, disjuncts or operand
     * key raises JSONException, which is rethrown unchecked.
     */
    public static boolean deepSearchOperation(JSONObject expression, String operation) {

        if (expression == null) return false;

        Object candidate = DarcyUtils.optString(expression, "operation");
        if (candidate == null) return false;
        String candidateString = candidate.toString();

        if (candidateString.equals(operation)) return true;

        try {
            switch (candidateString) {
                case "and":
                    JSONArray conjucts = expression.getJSONArray("conjuncts");
                    for (int i = 0; i < conjucts.length(); i++) {
                        if (deepSearchOperation(conjucts.getJSONObject(i), operation)) {
                            return true;
                        }
                    }
                    break;
                case "or":
                    JSONArray disjuncts = expression.getJSONArray("disjuncts");
                    for (int i = 0; i < disjuncts.length(); i++) {
                        if (deepSearchOperation(disjuncts.getJSONObject(i), operation)) {
                            return true;
                        }
                    }
                    break;
                case "not":
                    return deepSearchOperation(expression.getJSONObject("operand"), operation);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    private static JSONObject[] toArray(List<JSONObject> stack) {
        return stack.toArray(new JSONObject[stack.size()]);
    }

    public JSONObject[] toArrayOfJsonObjects() {
        return toArray(mStack);
    }

    public JSONArray toJSONJsonArray() {
        return new JSONArray(mStack);
    }


    /**
     * An empty stack yields an "and" with an empty conjuncts array.
     */
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The outbound filter is always a conjunction of the filters in mStack.
            jsonObject.putOpt("operation", "and");
            jsonObject.put("conjuncts", toJSONJsonArray());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObject.toString();
    }

    public void setCategories(Iterable<ZynappStyle.Category> categories) {
        // Any earlier category filter is removed first, so a null argument simply leaves no
        // category filter.
        removeByOperation("inCategories");

        if (categories == null) return;

        JSONArray categoriesJsonArray = new JSONArray();
        for (ZynappStyle.Category category : categories) {
            categoriesJsonArray.put(category.name());
        }

        JSONObject categoryFilter = new JSONObject();
        try {
            categoryFilter.put("operation", "inCategories");
            categoryFilter.put("categories", categoriesJsonArray);
        } catch (Exception e) {
        }
        // push applies the empty-or-full rule, so passing no categories or every category leaves
        // none stored.
        push(categoryFilter);
    }

    private static String getInPeriodDescription(JSONObject filter) {
        // from and to are read as seconds since the epoch and multiplied by 1000 for Date; a 0 or
        // missing value leaves that side blank. Equal formatted dates collapse into one, so a
        // single-day range shows one date, a range with only from gives "date-", and a range with
        // neither gives an empty string.
        long from = filter.optLong("from", 0);
        long to;

        SimpleDateFormat df = new SimpleDateFormat();
        df.applyPattern("MMM dd, yyyy");
        String fromStr = "";
        if (from != 0) {
            fromStr = df.format(new Date(from*1000));
        }
        String toStr = "";
        to = filter.optLong("to");
        if (to != 0) {
            toStr = df.format(new Date(to*1000));
        }
        String filterText;
        if (fromStr.equalsIgnoreCase(toStr)) {
            filterText = fromStr;
        } else {
            filterText = fromStr + "-" + toStr;
        }
        return filterText;
    }

    private String getInAreaDescription(JSONObject filter){
        int latD, latM, longD, longM;
        double latSpan = filter.optDouble("latitudeSpan");
        double longSpan = filter.optDouble("longitudeSpan");
        // The centre of the box is shown, truncated toward zero to whole arc-seconds and then
        // split into degrees and minutes, with the seconds dropped. Example: a centre latitude of
        // 48.8566 gives 175883 s, which is 48 degrees with 3083 s left, or 51 minutes, shown as
        // "48° 51' N"; -33.8688 gives -121927 s, shown as "33° 52' S".
        double displayLat = filter.optDouble("minLatitude") + latSpan/2;
        double displayLong = filter.optDouble("minLongitude") + longSpan/2;
        int latSec = (int)(displayLat * 3600);
        latD = (latSec / 3600);
        latM = Math.abs((latSec % 3600) / 60);
        int longSec = (int)(displayLong * 3600);
        longD = (longSec / 3600);
        longM = Math.abs((longSec % 3600) / 60);
        // The hemisphere comes from the sign of the truncated seconds, so a centre just south of
        // the equator that truncates to 0 shows N; missing keys give NaN, which casts to 0.
        return String.format("%d° %d' %s %d° %d' %s", Math.abs(latD), latM, latSec >= 0 ? "N" : "S",
                Math.abs(longD), longM, longSec >= 0 ? "E" : "W");
    }

    public String getFilterDescription(){
        // inPeriod takes precedence over inArea; with neither present the description is empty.
        JSONObject inP = getOperation("inPeriod");
        if (inP != null){
            return getInPeriodDescription(inP);
        } else {
            JSONObject inA = getOperation("inArea");
            if (inA != null) {
                return getInAreaDescription(inA);
            } else {
                return "";
            }
        }
    }

}
