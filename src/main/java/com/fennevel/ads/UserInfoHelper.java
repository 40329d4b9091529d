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
     * Created when the class loads, so the constructor's client setup runs then.
     * StockSpyApp.getInstance() must already be available at that point.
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
                .b(this)
                .c(this)
                .a(Plus.c)
                .d(Plus.d)
                .e();
        apiClient.d();
    }

    /**
     * Expects yyyy-MM-dd. Unparseable text gives null, leaving hasBirthdate() false, while a null
     * dob makes parse throw NullPointerException.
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

    public int getGender() {
        // Returns 0 when no gender was read.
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
        if (Plus.f.a(apiClient) != null) {
            Person currentPerson = Plus.f.a(apiClient);
            if (currentPerson.h()) {
                if (currentPerson.f()) {
                    String dob = currentPerson.c();
                    birthDate = parseBirthDate(dob);
                } else if (currentPerson.h()) {
                    Person.AgeRange ageRange = currentPerson.g();
                    if (ageRange.d() && ageRange.e()) {
                        double minAge = ageRange.j();
                        double maxAge = ageRange.k();
                        // Without an exact date, today minus the midpoint of the age range,
                        // truncated to whole years. For example, a range of 21 to 30 gives 25.5,
                        // so the date is 25 years ago.
                        double y = (maxAge + minAge) / 2.0;
                        GregorianCalendar c = new GregorianCalendar();
                        c.add(Calendar.YEAR, -(int) y);
                        birthDate = c.getTime();
                    }
                }
            }

            if (currentPerson.i()) {
                gender = currentPerson.getGender();
            }
        }
        apiClient.e();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only the first failure is acted on. resolutionPending is only ever set to true in this
        // class, so later failures are ignored for the life of the singleton.
        if (resolutionPending) {
            return;
        }

        if (connectionResult.D0()) {
            try {
                resolutionPending = true;
                connectionResult.L0(ActivityHolder.getActivity(), 1001);
            } catch (IntentSender.SendIntentException e) {
                apiClient.d();
            }
        } else {
            // Could not resolve connection failure.
            resolutionPending = true;
        }
    }
}
