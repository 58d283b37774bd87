// Stand-in for the Facebook SDK's GraphObjectList (com.facebook.model): a list of Graph objects.
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T>
{
	<U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);
}
