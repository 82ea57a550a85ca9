package com.cyrarex.Buildium.data;

import android.support.annotation.Nullable;

import java.util.List;

public interface UnitInfo extends TypedEntity
{

	public interface UnitDetails extends UnitInfo
	{

		Integer getBedrooms();

		String getBathrooms();
		
		String getNotes();


		ResultList<Lease> getLeases();

		Address getAddress();

		TypeIdText getUnitType();

		TypeIdText getUnitStatus();


		ResultList<Feature> getFeatures();
		
		
	}

	long getPropertyId();

	String getNumber();
	
	@Nullable
	UnitDetails getDetails();

	@Nullable
	PropertyInfo getPropertyInfo();

	@Nullable
	List<PersonSummary> getResidents();

}
