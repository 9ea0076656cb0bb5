/* Stand-in for Firebase's ComponentRegistrar (not served here): only the member WeatherWidgetHelper calls. */
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {

    List<?> getComponents();

}
