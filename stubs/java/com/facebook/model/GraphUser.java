// Stand-in for the Facebook SDK's GraphUser (com.facebook.model): a user in Facebook's Graph.
package com.facebook.model;

public interface GraphUser extends GraphObject
{
	String getId();

	String getName();
}
