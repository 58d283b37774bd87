// Stand-in for the Facebook SDK's GraphMultiResult (com.facebook.model): a Graph answer that holds a
// list in its "data".
package com.facebook.model;

public interface GraphMultiResult extends GraphObject
{
	GraphObjectList<GraphObject> getData();
}
