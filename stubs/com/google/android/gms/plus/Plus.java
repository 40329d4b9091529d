// Stand-in for com.google.android.gms.plus.Plus (Google+ API of Play services, retired, not on
// Maven Central): the API, scope and people lookup the app builds its client with. No one is
// signed in here, so getCurrentPerson gives null.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = client -> null;

    private Plus() {
    }
}
