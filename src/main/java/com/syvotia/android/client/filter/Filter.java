/*
 * Models a filter expression tree whose node operator decides which fields matter. and, or and not
 * combine child filters, and the leaf kinds hold categories, content types, provider types, a time
 * period, an area, dent ids or tokens. getJSONObject and init convert between the tree and JSON
 * under the same keys, and copy, equals and toString all go through that JSON form. Expanded
 * groups travel with any node as "start+stop" strings under "expandedMusicSessions".
 */
package com.syvotia.android.client.filter;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.ZynappStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter {
	/**
	 * Names are written with name() and read back with valueOf, so they are the JSON "operation"
	 * values; error marks a filter that failed to parse.
	 */
	public enum Operator {
		error,
		and, or, not,
		inPeriod, inCategories, inContentTypes, inProviderTypes, inArea,
		inDentIds,
		inSearchTokens, inTextTokens,
		unknown
	}
	
	static public class Tag {
		String mName;
		String mValue;
		String mDisplayValue;
		
		Tag(JSONObject json) {
			mName = DarcyUtils.optString(json, "name");
			mValue = DarcyUtils.optString(json, "value");
			mDisplayValue = DarcyUtils.optString(json, "displayValue");
		}
		
		public Tag(String name, String value, String displayValue) {
			mName = name;
			mValue = value;
			mDisplayValue = displayValue;
		}
		
		JSONObject toJSONObject() throws JSONException {
			JSONObject json = new JSONObject();
			
			json.put("name", mName);
			json.put("value", mValue);
			json.put("displayValue", mDisplayValue);
			
			return json;
		}
		
		@Override
		public String toString() {
			try {
				return toJSONObject().toString();
			}
			catch (JSONException ex) {
				return super.toString();
			}
		}
	}
	
	/**
	 * Parses "start+stop", for example "100+200" into 100 and 200; the plus is escaped because
	 * split takes a regex, and a missing part or non-number throws.
	 */
	static public class Group {
		long mStartTime;
		long mStopTime;
		
		public Group(String g_string) {
			String[] t_string = g_string.split("\\+");
			mStartTime = Long.parseLong(t_string[0]);
			mStopTime = Long.parseLong(t_string[1]);
		}
	};
	
	private Operator mOp;
	/**
	 * Starts empty so leaf filters can be iterated safely by the recursive methods.
	 */
	private Filter[] mFilters = {};
	private HashSet<ZynappStyle.Category> mCategories = new HashSet<ZynappStyle.Category>();
	private HashSet<String> mContentTypes = new HashSet<String>();
	private HashSet<String> mProviderTypes = new HashSet<String>();
	private double mMinLatitude;
	private double mMinLongitude;
	private double mLatitudeSpan;
	private double mLongitudeSpan;
	private long mFrom;
	private long mTo;
	/**
	 * Stays null unless set by the tag constructor or parsed for a token operator.
	 */
	private Tag[] mTags;		// used for tokens and fts
	private String mDisplayName;
	private Long[] mIds;
	private ArrayList<Group> mExpandedGroups = new ArrayList<Group>();
	
	public Filter(Operator op, Filter filter1, Filter filter2) {
		this(op, new Filter[] {filter1, filter2});
	}
	
	public Filter(long from, long to) {
		mOp = Operator.inPeriod;
		mFrom = from;
		mTo = to;
	}
	
	public Filter(Operator op, Tag[] tags) {
		mOp = op;
		mTags = tags;
	}
	
	/**
	 * An empty conjunction, which isEmpty reports as empty.
	 */
	public Filter() {
		this(Operator.and, new Filter[] { });
	}
	
	public Filter(Operator op, Filter[] filters) {
		mOp = op;
		mFilters = filters;
	}
	
	public Filter(ZynappStyle.Category category) {
		mOp = Operator.inCategories;
		mCategories.add(category);
	}
	
	/**
	 * Only JSONException is caught here, so an unknown operation name from init reaches the
	 * caller.
	 */
	public Filter(String filter) {
		try {
			init(new JSONObject(filter));
		} catch (JSONException ex) {
			mOp = Operator.error;
		}
	}
	
	/**
	 * Any exception from init, such as a missing array or unknown enum name, turns this node into
	 * error, keeping whatever fields were set before the failure.
	 */
	public Filter(JSONObject filter) {
		try {
			init(filter);
		} catch (Exception ex) {
			mOp = Operator.error;
		}
	}
	
	public Filter(Long[] dentIds) {
		mOp = Operator.inDentIds;
		mIds = dentIds;
		mDisplayName = "";
	}
	
	public List<Group> getExpandedGroups() {
		return mExpandedGroups;
	}
	/**
	 * Preorder search returning the first non-empty list, this node's own first; with none, this
	 * node's own empty list comes back.
	 */
	public List<Group> getExpandedGroupsRecursive() {
		if(mExpandedGroups.size()>0)
			return mExpandedGroups;

		for (Filter f: mFilters) {
			List<Group> gs = f.getExpandedGroupsRecursive();
			if (gs.size()>0)
				return gs;
		}

		return mExpandedGroups;
	}
	
	/**
	 * Adds to a copy, so this filter is unchanged.
	 */
	public Filter expandGroup(Group group) {
		Filter f = copy();
		f.mExpandedGroups.add(group);
		return f;
	}
	
	/**
	 * Preorder search; returns the first node with the operator or null.
	 */
	public Filter findOperator(Operator op) {
		if (mOp == op) return this;
		for (Filter f: mFilters) {
			Filter s = f.findOperator(op);
			if (s != null) return s;
		}
		return null;
	}
	
	/**
	 * Drops direct children equal to f and recurses only into the children kept; this node itself
	 * is never compared.
	 */
	public void removeFilter(Filter f) {
		List<Filter> newFilters = new ArrayList<Filter>();
		for (Filter ft: mFilters) {
			if (!ft.equals(f)) {
				newFilters.add(ft);
				ft.removeFilter(f);
			}
		}
		mFilters = newFilters.toArray(new Filter[] {});
	}
	
	/**
	 * Equality is by serialized JSON text.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Filter)) return false;
		return this.toString().equals(((Filter) o).toString());
	}
	
	public String toString() {
		return getJSONObject().toString();
	}
	
	/**
	 * Exceptions are swallowed, so a partial object can come back, such as a not node without a
	 * child giving only "operation".
	 */
	public JSONObject getJSONObject() {
		JSONObject filter = new JSONObject();
		try {
			if(mExpandedGroups.size()>0) {
				JSONArray expandedGroups = new JSONArray();
				for (Group g : mExpandedGroups ) {
					// Same format Group parses, for example start 100 and stop 200 give "100+200".
					String g_string = String.format("%d+%d", g.mStartTime, g.mStopTime);
					expandedGroups.put(g_string);
				}
				filter.put("expandedMusicSessions", expandedGroups);
			}
			filter.put("operation", mOp.name());
			if (mDisplayName != null && !mDisplayName.isEmpty()) filter.put("displayName", mDisplayName);
			switch (mOp) {
			case and:
				// fall through
			case or:
				JSONArray operand = new JSONArray();
				for (Filter f: mFilters) {
					operand.put(f.getJSONObject());
				}
				filter.put((mOp == Operator.and)?"conjuncts":"disjuncts", operand);
				break;
			case not:
				filter.put("operand", mFilters[0].getJSONObject());
				break;
			case inCategories:
				JSONArray categories = new JSONArray();
				for (ZynappStyle.Category category: mCategories) {
					categories.put(category.name());
				}
				filter.put("categories", categories);
				break;
			case inContentTypes:
				JSONArray contentTypes = new JSONArray();
				for (String category: mContentTypes) {
					contentTypes.put(category);
				}
				filter.put("contentTypes", contentTypes);
				break;
			case inProviderTypes:
				JSONArray providerTypes = new JSONArray();
				for (String category: mProviderTypes) {
					providerTypes.put(category);
				}
				filter.put("providerTypes", providerTypes);
				break;
			case inPeriod:
				filter.put("from", mFrom);
				filter.put("to", mTo);
				break;
			case inArea:
				filter.put("minLatitude", mMinLatitude);
				filter.put("minLongitude", mMinLongitude);
				filter.put("latitudeSpan", mLatitudeSpan);
				filter.put("longitudeSpan", mLongitudeSpan);
				break;
			case inTextTokens:
				JSONArray tokens1 = new JSONArray();
				// Only values are written; init rebuilds each tag with name "fts" and the value as
				// display value, so other names do not survive a round trip.
				for (Tag s: mTags) {
					tokens1.put(s.mValue);
				}
				filter.put("tokens", tokens1);
				break;
			case inDentIds:
				JSONArray ids = new JSONArray();
				for (Long id: mIds) {
					ids.put(id);
				}
				filter.put("ids", ids);
				break;
			case inSearchTokens:
				JSONArray tokens2 = new JSONArray();
				for (Tag s: mTags) {
					tokens2.put(s.toJSONObject());
				}
				filter.put("tokens", tokens2);
				break;
			case error:
			case unknown:
				break;
			}
		} catch (Exception ex) {
			// suppress exceptions
		}
		return filter;
	}
	
	/**
	 * Flattens nested and nodes and wraps each item under a not separately, for example and(A,
	 * not(and(B,C))) gives [A, not B, not C]; an and node's own display name and groups are not
	 * included, and error or unknown give nothing.
	 */
	public List<JSONObject> toListOfJsonObjects() {
		List<JSONObject> filters = new ArrayList<JSONObject>();
		switch (mOp) {
		case and:
			// split the conjunction into the list of its operands
			for (Filter f: mFilters) {
				filters.addAll(f.toListOfJsonObjects());
			}
			break;
		case not:
			Filter f = mFilters[0];
			for (JSONObject jo: f.toListOfJsonObjects()) {
				try {
					JSONObject json = new JSONObject();
					json.put("operation", Operator.not);
					json.put("operand", jo);
					filters.add(json);
				}
				catch (JSONException ex) {
					// shouldn't happen
					throw new RuntimeException("This should not possibly happen.", ex);
				}
			}
			break;
		case or:
		case inCategories:
		case inContentTypes:
		case inProviderTypes:
		case inPeriod:
		case inArea:
		case inSearchTokens:
		case inTextTokens:
		case inDentIds:
			filters.add(getJSONObject());
			break;
		case error:
		case unknown:
			break;
		}
		return filters;
	}
	
	private void init(JSONObject filter) {
		mOp = Operator.valueOf(filter.optString("operation"));
		// optString yields "" when the key is absent, which getJSONObject then omits.
		mDisplayName = filter.optString("displayName");
		JSONArray operand;
		switch (mOp) {
		case and:
			// fall through
		case or:
			// A missing array throws NullPointerException, which the JSONObject constructor turns
			// into error.
			operand = filter.optJSONArray((mOp == Operator.or)?"disjuncts":"conjuncts");
			mFilters = new Filter[operand.length()];
			for (int i = 0; i < operand.length(); ++i) {
				// A malformed child becomes an error node rather than failing its parent.
				mFilters[i] = new Filter(operand.optJSONObject(i));
			}
			break;
		case not:
			JSONObject o = filter.optJSONObject("operand");
			mFilters = new Filter[1];
			mFilters[0] = new Filter(o);
			break;
		case inCategories:
			operand = filter.optJSONArray("categories");
			for (int i = 0; i < operand.length(); ++i) {
				mCategories.add(ZynappStyle.Category.valueOf(operand.optString(i)));
			}
			break;
		case inContentTypes:
			operand = filter.optJSONArray("contentTypes");
			for (int i = 0; i < operand.length(); ++i) {
				mContentTypes.add(operand.optString(i));
			}
			break;
		case inProviderTypes:
			operand = filter.optJSONArray("providerTypes");
			for (int i = 0; i < operand.length(); ++i) {
				mProviderTypes.add(operand.optString(i));
			}
			break;
		case inPeriod:
			mFrom = filter.optLong("from");
			mTo = filter.optLong("to");
			break;
		case inArea:
			mMinLatitude = filter.optDouble("minLatitude");
			mMinLongitude = filter.optDouble("minLongitude");
			mLatitudeSpan = filter.optDouble("latitudeSpan");
			mLongitudeSpan = filter.optDouble("longitudeSpan");
			break;
		case inSearchTokens:
			operand = filter.optJSONArray("tokens");
			mTags = new Tag[operand.length()];
			for (int i = 0; i < operand.length(); ++i) {
				mTags[i] = new Tag(operand.optJSONObject(i));
			}
			break;
		case inTextTokens:
			operand = filter.optJSONArray("tokens");
			mTags = new Tag[operand.length()];
			for (int i = 0; i < operand.length(); ++i) {
				mTags[i] = new Tag("fts", operand.optString(i), operand.optString(i));
			}
			break;
		case inDentIds:
			operand = filter.optJSONArray("ids");
			mIds = new Long[operand.length()];
			for (int i = 0; i < operand.length(); ++i) {
				mIds[i] = operand.optLong(i);
			}
			break;
		case error:
		case unknown:
			break;
		}
		// Read after the switch, so groups attach to a node of any operator.
		operand = filter.optJSONArray("expandedMusicSessions");
		if (operand!=null) {
			for (int i = 0; i < operand.length(); ++i) {
				mExpandedGroups.add(new Group(operand.optString(i)));
			}
		}
	}

	/**
	 * Looks only at this level: and(and()) is not empty here but is in isEmptyRecursive.
	 */
	public boolean isEmpty() {
		return (mOp == Operator.and || mOp == Operator.or) && mFilters.length == 0;
	}
	
	/**
	 * True only for and/or trees whose nodes are all and/or with no other leaves, for example
	 * and(or(), and()).
	 */
	public boolean isEmptyRecursive() {
		switch (mOp) {
		case and:
		case or:
			for (Filter f: mFilters) {
				if (!f.isEmptyRecursive()) return false;
			}
			return true;
		case not:
		case inCategories:
		case inContentTypes:
		case inProviderTypes:
		case inPeriod:
		case inArea:
		case inSearchTokens:
		case inTextTokens:
		case inDentIds:
		case error:
		case unknown:
			return false;
		}
		return false;
	}
	
	/**
	 * Deep copy by JSON round trip; anything getJSONObject failed to write is lost.
	 */
	public Filter copy() {
		return new Filter(getJSONObject());
	}
	
	/**
	 * An and/or with no children returns true, since no child fails the check.
	 */
	public boolean isCategories() {
		switch (mOp) {
		case and:
		case or:
			for (Filter f: mFilters) {
				if (!f.isCategories()) return false;
			}
			return true;
		case not:
		case inContentTypes:
		case inProviderTypes:
		case inPeriod:
		case inArea:
		case inSearchTokens:
		case inTextTokens:
		case inDentIds:
		case unknown:
		case error:
			return false;
		case inCategories:
			return true;
		}
		return false;
	}

	/**
	 * Returns the live set, so changes affect this filter.
	 */
	public HashSet<ZynappStyle.Category> getCategories() {
		return mCategories;
	}
	
	public Filter[] getFilters() {
		return mFilters;
	}
	
	/**
	 * A period anywhere in the tree takes precedence over an area.
	 */
	public String getFilterDescription() {
		Filter inTime = findOperator(Operator.inPeriod);
		if (inTime != null) {
			return getInPeriodDescription(inTime.getJSONObject());
		}
		Filter inArea = findOperator(Operator.inArea);
		if (inArea != null) {
			return getInAreaDescription(inArea.getJSONObject());
		}
		return "";
	}
	
	/**
	 * Values are seconds, multiplied to milliseconds; zero leaves that side blank, so only a start
	 * gives "date-", and both on the same formatted day give one date. Default locale and time
	 * zone apply.
	 */
	private static String getInPeriodDescription(JSONObject filter) {
		long from = filter.optLong("from", 0);
		SimpleDateFormat df = new SimpleDateFormat();
		df.applyPattern("MMM dd, yyyy");
		String f = "";
		String t = "";
		String displayRange = "";
		if (from != 0) {
			f = df.format(new Date(from * 1000));
		}
		long to = filter.optLong("to");
		if (to != 0) {
			t = df.format(new Date(to * 1000));
		}
		if (f.equalsIgnoreCase(t)) {
			displayRange = f;
		} else {
			displayRange = f + "-" + t;
		}
		return displayRange;
	}
	
	private String getInAreaDescription(JSONObject filter) {
		double latitudeSpan = filter.optDouble("latitudeSpan");
		double longitudeSpan = filter.optDouble("longitudeSpan");
		// Uses the center of the box: minimum plus half the span.
		double lx = filter.optDouble("minLatitude") + latitudeSpan / 2.0;
		double ly = filter.optDouble("minLongitude") + longitudeSpan / 2.0;
		// Converts to whole arc seconds truncated toward zero; 37.75 gives 135900, so 37 degrees
		// and 2700/60 = 45 minutes, "37° 45' N"; -12.5 gives -45000, so "12° 30' S".
		int hemX = (int)(lx * (60 * 60));
		int degX = hemX / (60 * 60);
		int minX = Math.abs(hemX % (60 * 60)) / 60;
		// degrees and minutes format
		String xValue = String.format("%d\u00B0 %d' %s", Math.abs(degX), minX, (hemX >= 0)?"N":"S");
		
		int hemY = (int)((60 * 60) * ly);
		int degY = hemY / (60 * 60);
		int minY = Math.abs(hemY % (60 * 60)) / 60;
		// degrees and minutes format
		String yValue = String.format("%d\u00B0 %d' %s", Math.abs(degY), minY, (hemY >= 0)?"E":"W");
		return String.format("%s %s", xValue, yValue);
	}
}
