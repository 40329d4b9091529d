// Stand-in for com.google.android.gms.plus.model.people.Person (Google+ API of Play services,
// retired, not on Maven Central): the profile fields the app reads.
package com.google.android.gms.plus.model.people;

public interface Person {
    boolean hasBirthday();

    String getBirthday();

    boolean hasAgeRange();

    AgeRange getAgeRange();

    boolean hasGender();

    int getGender();

    interface AgeRange {
        boolean hasMin();

        boolean hasMax();

        int getMin();

        int getMax();
    }
}
