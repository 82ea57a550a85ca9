/*
 * Fetches one person's details: the request is queued in the constructor, and loadInBackground
 * waits for it, writes the person to the cache and returns it, or null on failure.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.PeopleApi;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.Person;

import java.util.concurrent.ExecutionException;

public class PersonLoader extends CachedLoader {

	private final com.android.volley.toolbox.RequestFuture<Person> personFuture;

	@Override
	public Object loadInBackground() {
		return getPerson();
	}

	public PersonLoader(Context context, long personId) {
		super(context);

		personFuture = com.android.volley.toolbox.RequestFuture.newFuture();
		com.android.volley.Request request = PeopleApi.getPerson(personId, personFuture, personFuture);

		BuildiumApplication.getRequestQueue().add(request);
	}

	public AbstractPerson getPerson() {
		Person person = null;
		try {
			person = personFuture.get();
			// The cache write reports to a new PERSON_DETAILS callback that is never started and
			// never stored in DataSyncManager, so no started event is posted and
			// isLoading(PERSON_DETAILS) does not see it.
			BuildiumApplication.getCacheWriter().cachePerson(person, new LoadCallback(LoadType.PERSON_DETAILS));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
            de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.PERSON_DETAILS, e.getCause()));
		}

		return person;
	}

}
