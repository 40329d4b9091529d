/*
 * Builds and connects a Google API client for the Plus API as soon as an instance is created,
 * including the shared singleton made at class load. On connect it reads the current person's
 * birthday or, when there is none, estimates a birth date from the age range; it then records the
 * gender and disconnects. When a connection failure has a resolution, it is launched once from the
 * current activity. The getters return whatever has been gathered so far, which stays empty until
 * onConnected runs.
 */
package com.fennevel.ads;

import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.fennevel.StockSpyApp;

import app.core.ActivityHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Collects user info, where feasible.
 */
public class UserInfoHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created when the class loads, which also starts a connection.
     */
    private static final UserInfoHelper singleton = new UserInfoHelper();

    private Date birthDate;
    private Location location;
    private Integer gender;
    private boolean resolutionPending;
    private GoogleApiClient apiClient;

    public UserInfoHelper() {
        apiClient = new GoogleApiClient
                .Builder(StockSpyApp.getInstance())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        apiClient.connect();
    }

    /**
     * Expects yyyy-MM-dd text and returns null when the text does not parse.
     */
    private Date parseBirthDate(String dob) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return format.parse(dob);
        } catch (ParseException e) {
            return null;
        }
    }

    public static UserInfoHelper getSingleton() {
        return singleton;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Returns 0 when no gender has been read.
     */
    public int getGender() {
        if (gender == null) return 0;
        return gender;
    }

    public Location getLocation() {
        return location;
    }

    public boolean hasBirthdate() {
        return birthDate != null;
    }

    public boolean hasGender() {
        return gender != null;
    }

    public boolean hasLocation() {
        return location != null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(apiClient);
            // Both the birthday and the age-range estimate are read only when the person reports
            // an age range.
            if (currentPerson.hasAgeRange()) {
                if (currentPerson.hasBirthday()) {
                    String dob = currentPerson.getBirthday();
                    birthDate = parseBirthDate(dob);
                } else if (currentPerson.hasAgeRange()) {
                    Person.AgeRange ageRange = currentPerson.getAgeRange();
                    if (ageRange.hasMax() && ageRange.hasMin()) {
                        double minAge = ageRange.getMin();
                        double maxAge = ageRange.getMax();
                        // Uses the midpoint of the range, truncated to whole years. For example,
                        // min 25 and max 34 give 29.5, so the birth date is set 29 years before
                        // now.
                        double y = (maxAge + minAge) / 2.0;
                        GregorianCalendar c = new GregorianCalendar();
                        c.add(Calendar.YEAR, -(int) y);
                        birthDate = c.getTime();
                    }
                }
            }

            if (currentPerson.hasGender()) {
                gender = currentPerson.getGender();
            }
        }
        // Disconnects after one read, whether or not a person was found.
        apiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only one resolution attempt is made. After that attempt, or when no resolution exists,
        // later failures are ignored.
        if (resolutionPending) {
            return;
        }

        if (connectionResult.hasResolution()) {
            try {
                resolutionPending = true;
                connectionResult.startResolutionForResult(ActivityHolder.getActivity(), 1001);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution can't be started, the client reconnects; resolutionPending
                // stays true, so any further failure is ignored.
                apiClient.connect();
            }
        } else {
            // Could not resolve connection failure.
            resolutionPending = true;
        }
    }
}
