// Part of the Facebook SDK stand-in (com.facebook.model): the one Graph object it answers, over a
// JSON object; it serves as each Graph type that FuseFaceBook reads.
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class JsonGraphObject implements GraphUser, GraphMultiResult
{
	private final JSONObject mJson;

	public JsonGraphObject(JSONObject json)
	{
		mJson = json;
	}

	public JSONObject getInnerJSONObject()
	{
		return mJson;
	}

	public Object getProperty(String propertyName)
	{
		return mJson.opt(propertyName);
	}

	public String getId()
	{
		return mJson.optString("id", null);
	}

	public String getName()
	{
		return mJson.optString("name", null);
	}

	public GraphObjectList<GraphObject> getData()
	{
		Items<GraphObject> items = new Items<GraphObject>();
		JSONArray data = mJson.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++)
			items.add(new JsonGraphObject(data.optJSONObject(i)));
		return items;
	}

	static class Items<T> extends ArrayList<T> implements GraphObjectList<T>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Casts each item and may throw ClassCastException, where the SDK wraps items.
		 */
		public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass)
		{
			Items<U> items = new Items<U>();
			for (T item : this)
				items.add(graphObjectClass.cast(item));
			return items;
		}
	}
}
