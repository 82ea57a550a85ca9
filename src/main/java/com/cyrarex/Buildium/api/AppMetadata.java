/*
 * Turns a metadata JSON object into sixteen lookup lists, such as user types, countries and task
 * statuses, each read from the "results" array of a keyed section. fromJson builds each list with
 * the nested TypeIdTextList or FeatureList parser and adds its size to itemCount, so after parsing
 * itemCount is the number of entries across all sections. Getters hand back the stored lists
 * themselves. getTaskStatuses also relabels one status in place before returning it.
 */
package com.cyrarex.Buildium.api;

import com.cyrarex.Buildium.data.Feature;
import com.cyrarex.Buildium.data.TypeIdText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppMetadata {
	private TypeIdTextList userTypes;
	private TypeIdTextList vendorCategories;
	private TypeIdTextList userRoles;
	private TypeIdTextList bathTypes; 
	private TypeIdTextList bedTypes;
	private FeatureList buildingFeatureTypes;
	private FeatureList unitFeatureTypes;
	private TypeIdTextList buildingTypes;
	private TypeIdTextList countries;
	private TypeIdTextList fileTypes;
	private TypeIdTextList leaseTypes;
	private TypeIdTextList entityTypes;
	private TypeIdTextList taskStatuses;
	private TypeIdTextList taskPriorities;
	private TypeIdTextList taskCategories;
	private TypeIdTextList taskTypes;
	
	/**
	 * Total entries across all sixteen lists, summed in fromJson; it stays 0 when the input JSON
	 * is null.
	 */
	public int itemCount;
	
	public AppMetadata()
	{
		itemCount = 0;
	}
	
	/**
	 * A missing section key makes optJSONObject return null, which the list parsers turn into an
	 * empty list, so that section adds 0 to itemCount. For example, UserTypes with 3 results,
	 * Countries with 2 and nothing else gives itemCount 5. When json itself is null, no list is
	 * built and every getter returns null.
	 */
	public static AppMetadata fromJson(JSONObject json) {
		AppMetadata model = new AppMetadata();
		
		if(json != null) {			
			model.userTypes = TypeIdTextList.fromJson(json.optJSONObject("UserTypes"));
			model.itemCount += model.userTypes.getTypeIdTexts().size();
			model.vendorCategories = TypeIdTextList.fromJson(json.optJSONObject("VendorCategories"));
			model.itemCount += model.vendorCategories.getTypeIdTexts().size();
			model.userRoles = TypeIdTextList.fromJson(json.optJSONObject("UserRoles"));
			model.itemCount += model.userRoles.getTypeIdTexts().size();
			model.bathTypes = TypeIdTextList.fromJson(json.optJSONObject("BathTypes"));
			model.itemCount += model.bathTypes.getTypeIdTexts().size();
			model.bedTypes = TypeIdTextList.fromJson(json.optJSONObject("BedTypes"));
			model.itemCount += model.bedTypes.getTypeIdTexts().size();
			// Feature sections use FeatureList rather than TypeIdTextList, so their counts come
			// from getFeatures.
			model.buildingFeatureTypes = FeatureList.fromJson(json.optJSONObject("BuildingFeatureTypes"));
			model.itemCount += model.buildingFeatureTypes.getFeatures().size();
			model.unitFeatureTypes = FeatureList.fromJson(json.optJSONObject("UnitFeatureTypes"));
			model.itemCount += model.unitFeatureTypes.getFeatures().size();
			model.buildingTypes = TypeIdTextList.fromJson(json.optJSONObject("BuildingTypes"));
			model.itemCount += model.buildingTypes.getTypeIdTexts().size();
			model.countries = TypeIdTextList.fromJson(json.optJSONObject("Countries"));
			model.itemCount += model.countries.getTypeIdTexts().size();
			model.fileTypes = TypeIdTextList.fromJson(json.optJSONObject("FileTypes"));
			model.itemCount += model.fileTypes.getTypeIdTexts().size();
			model.leaseTypes = TypeIdTextList.fromJson(json.optJSONObject("LeaseTypes"));
			model.itemCount += model.leaseTypes.getTypeIdTexts().size();
			model.entityTypes = TypeIdTextList.fromJson(json.optJSONObject("EntityTypes"));
			model.itemCount += model.entityTypes.getTypeIdTexts().size();
			model.taskStatuses = TypeIdTextList.fromJson(json.optJSONObject("TaskStatuses"));
			model.itemCount += model.taskStatuses.getTypeIdTexts().size();
			model.taskPriorities = TypeIdTextList.fromJson(json.optJSONObject("TaskPriorities"));
			model.itemCount += model.taskPriorities.getTypeIdTexts().size();
			model.taskCategories = TypeIdTextList.fromJson(json.optJSONObject("TaskCategories"));
			model.itemCount += model.taskCategories.getTypeIdTexts().size();
			model.taskTypes = TypeIdTextList.fromJson(json.optJSONObject("TaskTypes"));
			model.itemCount += model.taskTypes.getTypeIdTexts().size();
		}
		
		return model;
	}

	public TypeIdTextList getUserTypes() {
		return userTypes;
	}

	public TypeIdTextList getVendorCategories() {
		return vendorCategories;
	}

	public TypeIdTextList getUserRoles() {
		return userRoles;
	}

	public TypeIdTextList getBathTypes() {
		return bathTypes;
	}

	public TypeIdTextList getBedTypes() {
		return bedTypes;
	}

	public FeatureList getBuildingFeatureTypes() {
		return buildingFeatureTypes;
	}

	public FeatureList getUnitFeatureTypes() {
		return unitFeatureTypes;
	}

	public TypeIdTextList getBuildingTypes() {
		return buildingTypes;
	}

	public TypeIdTextList getCountries() {
		return countries;
	}

	public TypeIdTextList getFileTypes() {
		return fileTypes;
	}

	public TypeIdTextList getLeaseTypes() {
		return leaseTypes;
	}

	public TypeIdTextList getEntityTypes() {
		return entityTypes;
	}

	public TypeIdTextList getTaskStatuses() {
		
		// Any status whose text value is InProgress has its displayed text rewritten to "In
		// Progress". The change is made on the stored items, so it is redone on every call and is
		// seen by anyone else holding this list.
		for(TypeIdText status : taskStatuses.getTypeIdTexts()) {
			if(status.getTextValue().equals("InProgress")) {
				status.setText("In Progress");
			}
		}
		return taskStatuses;
	}

	public TypeIdTextList getTaskPriorities() {
		return taskPriorities;
	}

	public TypeIdTextList getTaskCategories() {
		return taskCategories;
	}

	public TypeIdTextList getTaskTypes() {
		return taskTypes;
	}

	/**
	 * Holds features parsed from the "results" array of a section. The list is final and never
	 * null, and it is empty when the section or its array is absent.
	 */
	public static class FeatureList {
		private final List<Feature> features = new ArrayList<Feature>();
		
		public List<Feature> getFeatures() {return features;}
		
		public static FeatureList fromJson(JSONObject json) {
			FeatureList list = new FeatureList();
			
			if(json != null) {
				JSONArray featureJson = json.optJSONArray("results");
				
				// The null check in the loop condition turns a missing "results" array into an
				// empty list instead of a failure.
				for (int i = 0; featureJson != null && i < featureJson.length(); i++) {
					list.features.add(Feature.fromJson(featureJson.optJSONObject(i)));
				}
			}
			
			return list;
		}
	}
	
	/**
	 * Same parsing scheme as FeatureList, but each result becomes a TypeIdText through
	 * TypeIdText.parse.
	 */
	public static class TypeIdTextList {
		private final List<TypeIdText> typeIdTexts = new ArrayList<TypeIdText>();
		
		/**
		 * Returns the live backing list, so changes made by callers alter this metadata.
		 */
		public List<TypeIdText> getTypeIdTexts() {return typeIdTexts;}
		
		public static TypeIdTextList fromJson(JSONObject json) {
			TypeIdTextList list = new TypeIdTextList();
			
			if(json != null) {
				JSONArray items = json.optJSONArray("results");
				
				for (int i = 0; items != null && i < items.length(); i++) {
					list.typeIdTexts.add(TypeIdText.parse(items.optJSONObject(i)));
				}
			}
			
			return list;
		}
	}

}
