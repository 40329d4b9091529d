// Stand-in for com.google.android.gms.plus.People (Google+ API of Play services, retired, not on
// Maven Central): looks up the signed-in person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {
    Person getCurrentPerson(GoogleApiClient client);
}
