/*
 * Plain holder for one ride as text fields, plus a list of track points. Nothing here converts
 * units or checks values. The location list is stored and returned as the same reference, so a
 * change made through either side is shared.
 */
package com.elmetro.evercross.sports;

import java.util.List;

/** One saved ride of the history list, with the points of its track. */
public class ActivitiesInfo {

    /**
     * Every figure is kept as the server's string, so sorting or summing rides means parsing
     * first.
     */
    public static class ActivitiesBean {
        /**
         * Text with no format enforced here; callers decide how to read it.
         */
        private String timeInterval;
        private String distance;
        private String time;
        private String topSpeed;
        private String avgSpeed;
        /**
         * Null until setLocation is called, and getLocation returns that same list rather than a
         * copy.
         */
        private List<LocationBean> location;

        public String getTimeInterval() {
            return timeInterval;
        }

        public void setTimeInterval(String timeInterval) {
            this.timeInterval = timeInterval;
        }

        public String getDistance() {
            return distance;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getTopSpeed() {
            return topSpeed;
        }

        public void setTopSpeed(String topSpeed) {
            this.topSpeed = topSpeed;
        }

        public String getAvgSpeed() {
            return avgSpeed;
        }

        public void setAvgSpeed(String avgSpeed) {
            this.avgSpeed = avgSpeed;
        }

        public List<LocationBean> getLocation() {
            return location;
        }

        public void setLocation(List<LocationBean> location) {
            this.location = location;
        }

        /**
         * One point of the track, with altitude, longitude and latitude each kept as a string.
         */
        public static class LocationBean {
            /**
             * Stored as text, so an empty or non-numeric value passes through unchecked.
             */
            private String altitude;
            private String longitude;
            private String latitude;

            public String getAltitude() {
                return altitude;
            }

            public void setAltitude(String altitude) {
                this.altitude = altitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public void setLongitude(String longitude) {
                this.longitude = longitude;
            }

            public String getLatitude() {
                return latitude;
            }

            public void setLatitude(String latitude) {
                this.latitude = latitude;
            }
        }
    }
}
