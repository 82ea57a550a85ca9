/*
 * Decides photo edit and full permission by mapping an entity id to a year and asking the given
 * PermissionLevels whether every level of that kind is granted for that year.
 */
package com.cyrarex.Buildium.attachment;

import com.cyrarex.Buildium.data.PermissionLevels;

public class PhotoPermissions
{
	private static final int cSecondaryYear = 2010;

	static public boolean hasEditLevel(PermissionLevels levels, long entityId)
	{
		int year = yearForCode(entityId);
		return levels.hasAllEditLevel(year);
	}


	static public boolean hasFullLevel(PermissionLevels levels, long entityId)
	{
		int year = yearForCode(entityId);
		return levels.hasAllFullLevel(year);
	}


	// Codes 2 and 3 map to the secondary year; any other code yields -1.
	static private int yearForCode(long entityId)
	{
		// The cast keeps only the low 32 bits, so an id such as 4294967298, whose low bits equal
		// 2, also maps to 2010.
		switch ((int) entityId)
		{
		case 2:
		case 3:
			return cSecondaryYear;

		default:
			return -1;
		}
	}
}
