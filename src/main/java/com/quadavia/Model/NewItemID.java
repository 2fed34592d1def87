/*
 * Creates an ItemID for the given user and type with a random UUID as guid.
 */
package com.quadavia.Model;

import com.quadavia.Controllers.Sync.WishUser;

import java.util.UUID;

public class NewItemID extends ItemID
{
	public NewItemID(WishUser user, String type)
	{
		super(user, type, UUID.randomUUID().toString());
	}
}
