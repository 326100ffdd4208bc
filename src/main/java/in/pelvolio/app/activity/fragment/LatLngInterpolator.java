/*
 * Declares a way to move between two map points and gives one linear implementation that steps
 * latitude and longitude in proportion to the fraction.
 */
package in.pelvolio.app.activity.fragment;

import com.google.android.gms.maps.model.LatLng;

interface LatLngInterpolator {
  LatLng interpolate(float fraction, LatLng a, LatLng b);

  class Linear implements LatLngInterpolator {
    @Override public LatLng interpolate(float fraction, LatLng a, LatLng b) {
      double lat = (b.latitude - a.latitude) * fraction + a.latitude;

      double lngDelta = b.longitude - a.longitude;
      // Take the shorter way across the antimeridian
      if (Math.abs(lngDelta) > 180) {
        lngDelta -= Math.signum(lngDelta) * 360;
      }
      // A result past 180 is left to LatLng, which wraps longitude: from 170 to -170 at fraction
      // 0.5, the delta becomes 20 and 180 wraps to -180.
      double lng = lngDelta * fraction + a.longitude;
      return new LatLng(lat, lng);
    }
  }

}
