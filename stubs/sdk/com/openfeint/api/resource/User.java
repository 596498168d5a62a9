/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.resource.User: a player of the service.
 */
package com.openfeint.api.resource;

public class User
{
	public String name;

	private final String id;

	public User( String id, String name )
	{
		this.id = id;
		this.name = name;
	}

	public String resourceID()
	{
		return id;
	}
}
