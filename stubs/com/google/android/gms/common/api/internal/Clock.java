/* Stand-in for a Google Play services clock (not served here): only the member WeatherWidgetHelper implements. */
package com.google.android.gms.common.api.internal;

public interface Clock {

    long now();

}
