/*
 * Describes a property: a typed entity with a property type and optional details, where the
 * details add description, build year, reserve, operating account, address and features.
 */
package com.cyrarex.Buildium.data;

import android.support.annotation.Nullable;

public interface PropertyInfo extends TypedEntity
{

	@Nullable
	PropertyDetails getDetails();

	TypeIdText getPropertyType();

	interface PropertyDetails extends PropertyInfo
	{

		String getDescription();

		String getYearBuilt();

		int getDayOfMonth();

		String getReserve();


		NamedEntity getOperatingAccount();

		Address getAddress();

		ResultList<Feature> getFeatures();
		
		
	}
	
}
