package in.pelvolio.app.activity;

import com.google.android.gms.maps.model.LatLng;

/**
 * An interface to generalise the interpolation of LatLngs
 */
interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class LinearLatLngInterpolator implements LatLngInterpolator {

        /**
         * Latitude moves linearly: fraction 0 gives a and 1 gives b. Example: longitudes 170 and
         * -170 differ by -340, which becomes 20, so halfway is 180 instead of 0.
         */
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lng) > 180) {
                lng -= Math.signum(lng) * 360;
            }
            lng = lng * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
