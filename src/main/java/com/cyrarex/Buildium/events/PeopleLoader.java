/*
 * Builds the sectioned people list for an entity. The constructor queues the request into a
 * RequestFuture, and loadInBackground waits for the JSON array. People with flag 1 are split into
 * current and recent by lease-end and move-out dates, and flag 4 people become rental owners. Each
 * group is sorted by display name, and for a property whose stored type isIdZero, current board
 * members move into the first group. The result is a flat list of section headers and
 * PersonListItems, kept in cachedResult.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.PeopleApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.people.PersonListItem;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleLoader extends CachedLoader {

	private final com.android.volley.toolbox.RequestFuture<JSONArray> peopleFuture;
	private final long entityTypeId;
	private final long entityId;
	/**
	 * Used here only to look up the stored PropertySummary that decides the community wording.
	 */
	private final long propertyId;

	@Override
	public Object loadInBackground() {
		return getPeople();
	}


	public PeopleLoader(Context context, long entityTypeId, long entityId, long propertyId) {
		super(context);

		this.entityTypeId = entityTypeId;
		this.entityId = entityId;
		this.propertyId = propertyId;

		peopleFuture = com.android.volley.toolbox.RequestFuture.newFuture();
		com.android.volley.Request request = PeopleApi.getPeopleForEntity(entityTypeId, entityId, peopleFuture, peopleFuture);

		BuildiumApplication.getRequestQueue().add(request);
	}

	public List<DetailAdapter.ListItem> getPeople() {
		try {
			JSONArray result = peopleFuture.get();

			ArrayList<PersonSummary> currentPeople = new ArrayList<PersonSummary>();
			ArrayList<PersonSummary> recentPeople = new ArrayList<PersonSummary>();
			ArrayList<PersonSummary> rentalOwners = new ArrayList<PersonSummary>();

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -1);
			// A lease-end or move-out date earlier than this point, one day before now, counts as
			// passed.
			final BDate refTime = new BDate(cal.getTimeInMillis());

			PersonStorage personStorage = new PersonStorage(getContext());
			final int size = result.length();
			for (int index = 0; index < size; index++) {
				JSONObject jsonObject = result.optJSONObject(index);
				if (jsonObject != null) {
					final BDate leaseEndDate = BDate.parseDate(jsonObject.optString("LeaseEndDate"));
					final BDate moveOutDate = BDate.parseDate(jsonObject.optString("MoveOutDate"));

					PersonSummary personSummary = PersonSummary.parse(jsonObject);
					// A person with both flags lands here; one with neither flag is dropped. A
					// lease that ended a week ago gives recent unless BDate.isStale drops them. A
					// running lease with a move-out three days ago gives recent. Dates within the
					// last day or still ahead give current.
					if (personSummary.hasFlag(1)) {
						if (refTime.compareDate(leaseEndDate) > 0) {
							// End date of lease is more than a day ago
							if (!BDate.isStale(leaseEndDate)) {
								// Lease has not gone stale, so treat them as recent;
								// otherwise they are not displayed.
								recentPeople.add(personSummary);
							}
						} else if(moveOutDate != null && refTime.compareDate(moveOutDate) > 0){
							// Move out date is more than a day ago
							recentPeople.add(personSummary);
						} else {
							// LeaseEndDate has not yet passed
							currentPeople.add(personSummary);
						}

					} else if (personSummary.hasFlag(4)) {
						rentalOwners.add(personSummary);
					}
				}
			}

            // Read once per load, so a change of name order applies on the next load.
            final boolean firstNameFirst = (SignInPrefs.getPersonNameOrder() == SignInPrefs.NameOrder.FIRST_NAME_FIRST);
			Comparator compareNames = new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					return compareSummaries((PersonSummary) object1, (PersonSummary) object2);
				}

				public int compareSummaries(PersonSummary summary1, PersonSummary summary2) {
					String name1 = summary1.getDisplayName(firstNameFirst);
					String name2 = summary2.getDisplayName(firstNameFirst);

					// Case-insensitive, so names differing only in case compare equal and keep
					// their earlier relative order, since Collections.sort is stable.
					return name1.compareToIgnoreCase(name2);
				}
			};

			// Sorting happens before board members move, so they are appended after the sorted
			// owners: owners [Adams, Cole] plus board member Baker give [Adams, Cole, Baker].
			Collections.sort(currentPeople, compareNames);
			Collections.sort(recentPeople, compareNames);
			Collections.sort(rentalOwners, compareNames);

			PropertyStorage storage = new PropertyStorage(getContext());
			final PropertySummary summary = storage.getById(propertyId);
			final boolean isCommunity = summary != null&& summary.getPropertyType().isIdZero();
			if (isCommunity) {
				for (int index = 0; index < currentPeople.size(); index++) {
					PersonSummary person = currentPeople.get(index);
					if (person.isBoardMember()) {
						// The index steps back so the element shifting into the removed slot is
						// checked next: with board members [Baker, Dunn], Baker is removed at 0,
						// Dunn moves to 0 and is removed too.
						rentalOwners.add(currentPeople.remove(index--));
					}
				}
			}

			cachedResult = new ArrayList<DetailAdapter.ListItem>();
			// Sections run owners or board first, then current, then recent; an empty group gets
			// no header, and with nobody at all the list is empty.
			if (!rentalOwners.isEmpty()) {
				((List) cachedResult).add(new DetailAdapter.SectionHeaderItem(isCommunity ? "Board members" : "Rental owners"));

				for (PersonSummary personSummary : rentalOwners) {
					((List) cachedResult).add(new PersonListItem(personSummary, personStorage.getDisplayText(
							personSummary, entityTypeId)));
				}
			}

			if (!currentPeople.isEmpty()) {
				((List) cachedResult).add(new DetailAdapter.SectionHeaderItem(isCommunity ? "Current owners" : "Current tenants"));

				for (PersonSummary personSummary : currentPeople) {
					((List) cachedResult).add(new PersonListItem(personSummary, personStorage.getDisplayText(
							personSummary, entityTypeId)));
				}
			}

			if (!recentPeople.isEmpty()) {
				((List) cachedResult).add(new DetailAdapter.SectionHeaderItem(isCommunity ? "Recent owners (last 60 days)" : "Recent tenants (last 60 days)"));

				for (PersonSummary personSummary : recentPeople) {
					((List) cachedResult).add(new PersonListItem(personSummary, personStorage.getDisplayText(
							personSummary, entityTypeId)));
				}
			}

			return (List<DetailAdapter.ListItem>) cachedResult;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.PEOPLE_FOR_ENTITY, e.getCause()));
		}

		// Unlike the file and note loaders, a failure returns null and leaves cachedResult as it
		// was; an ExecutionException also posts PEOPLE_FOR_ENTITY.
		return null;
	}

}
