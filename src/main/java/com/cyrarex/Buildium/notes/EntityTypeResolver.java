/*
 * Builds display text for notes and maps entity type ids to the securable items that PermissionLevels
 * is queried with. formatUpdatedHeader and resolveEntityLabel turn a Note into its header and
 * entity label, looking up properties, people or units in local storage for some entity types. The
 * three permission methods share toSecurableItem for the id-to-code step.
 */
package com.cyrarex.Buildium.notes;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.data.UnitSummary;
import com.cyrarex.Buildium.data.UserTypes;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.UnitStorage;

public class EntityTypeResolver {
	public static String formatUpdatedHeader(Note note) {
		// A missing timestamp is written back onto the note itself with the current time, so later
		// calls on the same note see that same stamp.
		if (note.getLastUpdated() == null) {
			note.setLastUpdated(new BDate(System.currentTimeMillis()));
		}
		return BuildiumApplication.getDateTimeFormat().format(note.getLastUpdated().getTimeMillis()) +
				" - " + note.getUpdatedBy();
	}

	public static String resolveEntityLabel(Context context, Note note) {
		String entityLabel;
		// Type ids 2, 5 and 3 are resolved through storage, and any other type falls back to its
		// name. For id 2, a property missing from storage yields "Rental"; for id 5, a person
		// missing from storage yields "Tenant".
		if (note.getAssociatedEntityType().getId() == 2L) {
			PropertySummary property = new PropertyStorage(context).getById(note.getAssociatedEntityId());
			entityLabel = property == null ? "Rental" : property.getPropertyType().isIdZero() ? "Association" : "Rental";
		} else if (note.getAssociatedEntityType().getId() == 5L) {
			PersonSummary person = new PersonStorage(context).getById(note.getAssociatedEntityId());
			entityLabel = person != null && person.isAssociationOwner() ? "Association owner" : "Tenant";
		} else if (note.getAssociatedEntityType().getId() == 3L) {
			// Gives "Association unit" only when the unit exists and its property has an
			// association type. Every other path gives "Rental unit".
			UnitSummary unit = new UnitStorage(context).getById(note.getAssociatedEntityId());
			if (unit == null) {
				entityLabel = "Rental unit";
			} else {
				PropertySummary property = new PropertyStorage(context).getById(unit.getPropertyId());
				entityLabel = property == null ? "Rental unit" : property.getPropertyType().isIdZero() ? "Association unit" : "Rental unit";
			}
		} else {
			entityLabel = toRoleLabel(note.getAssociatedEntityType().getName());
		}
		return entityLabel;
	}

	public static long findHighestLevelTypeId(PermissionLevels permissionLevels, AbstractPerson person) {
		// Keeps a type only when its level is strictly above the best so far, so a tie keeps the
		// earlier one. It returns -1 when no level exceeds 0, and levels are always looked up with
		// associable false.
		long latestUserType = -1L;
		int permissionLevelToBeat = 0;
		for (UserTypes userType : UserTypes.listFromFlags(person.getType())) {
			long entityTypeId = userType.getLevelId(person.isAssociationOwner());
			int level = permissionLevels.getLevel(toSecurableItem(entityTypeId, false));
			if (level > permissionLevelToBeat) {
				latestUserType = entityTypeId;
				permissionLevelToBeat = level;
			}
		}
		return latestUserType;
	}

	public static boolean hasEditLevel(PermissionLevels permissionLevels, long entityTypeId,
			boolean associable) {
		return permissionLevels.hasAllEditLevel(toSecurableItem(entityTypeId, associable));
	}

	public static boolean hasFullLevel(PermissionLevels permissionLevels, long entityTypeId,
			boolean isAssociable) {
		return permissionLevels.hasAllFullLevel(toSecurableItem(entityTypeId, isAssociable));
	}

	private static int toSecurableItem(long entityTypeId, boolean associable) {
		// 4050 is the default that case 16 keeps, and case 3 keeps it when associable is true.
		// Case 3 with associable false gives 2010, and any id not listed gives 0.
		int securableItem = 4050;
		switch ((int) entityTypeId) {
			case 1:
				securableItem = 2020;
				break;
			case 2:
				securableItem = 2010;
				break;
			case 3:
				if (!associable) {
					securableItem = 2010;
				}
				break;
			case 5:
				securableItem = 3010;
				break;
			case 6:
				securableItem = 4010;
				break;
			case 7:
				securableItem = 6060;
				break;
			case 16:
				break;
			default:
				securableItem = 0;
		}
		return securableItem;
	}

	private static String toRoleLabel(String roleName) {
		// Null stays null, and names not listed are returned unchanged.
		String type = roleName;
		if (roleName == null) {
			type = null;
		} else if (roleName.equals("RentalUnit")) {
			type = "Rental unit";
		} else if (roleName.equals("AssociationOwner")) {
			type = "Association owner";
		} else if (roleName.equals("RentalOwner")) {
			type = "Rental owner";
		} else if (roleName.equals("StaffMember")) {
			type = "Staff";
		} else if (roleName.equals("Tenant")) {
			type = "Tenant";
		} else if (roleName.equals("Vendor")) {
			type = "Vendor";
		}
		return type;
	}
}
