/*
 * Describes a unit within a property: its number, property id, optional property link and resident
 * list, and optional details with size, rent, leases, address, room types and features.
 */
package com.cyrarex.Buildium.data;

import android.support.annotation.Nullable;

import java.util.List;

public interface UnitInfo extends TypedEntity
{

	public interface UnitDetails extends UnitInfo
	{

		Integer getSize();

		String getMarketRent();
		
		String getDescription();


		ResultList<Lease> getLeases();

		Address getAddress();

		TypeIdText getBedType();

		TypeIdText getBathType();


		ResultList<Feature> getFeatures();
		
		
	}

	long getPropertyId();

	String getNumber();
	
	@Nullable
	UnitDetails getDetails();

	@Nullable
	PropertyInfo getProperty();

	@Nullable
	List<PersonSummary> getResidents();

}
