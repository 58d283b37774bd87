// Stand-in for the Facebook SDK's Response (com.facebook): the answer of a Graph request, an object
// or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error)
	{
		mGraphObject = graphObject;
		mError = error;
	}

	public GraphObject getGraphObject()
	{
		return mGraphObject;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass)
	{
		// A plain cast, which throws ClassCastException where the SDK would wrap the object.
		return graphObjectClass.cast(mGraphObject);
	}

	public FacebookRequestError getError()
	{
		return mError;
	}
}
