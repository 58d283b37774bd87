// Stand-in for the Facebook SDK's GraphObject (com.facebook.model): an object of Facebook's Graph.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject
{
	JSONObject getInnerJSONObject();

	Object getProperty(String propertyName);
}
