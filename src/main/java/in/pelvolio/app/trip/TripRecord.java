/*
 * Holds one trip as display-ready strings and round-trips it through a twelve-field "::"-joined
 * string. TripActivity builds a record and calls toString for the list values and the map intent
 * extra, and TripAdapter calls parse to get it back. The order in parse must match toString field
 * for field.
 */
package in.pelvolio.app.trip;

import android.util.Log;

public class TripRecord {
    private String startTime;
    private String endTime;
    private String distance;
    private String startPoint;
    private String endPoint;
    private String timeTaken;
    private String stoppageTime;
    private String tripName;
    private String tripNo;
    private String routeId;
    private String startDate;
    private String endDate;

    public String getEndDate() {
        return endDate;
    }

    public void parse(String feed){
        // A field that itself contains "::" shifts every later index. String.split also drops
        // trailing empty parts, so an empty end date leaves eleven parts and split[11] throws.
        String[] split=feed.split("::");

        setStartTime(split[0]);
        setEndTime(split[1]);
        setDistance(split[2]);
        setStartPoint(split[3]);
        setEndPoint(split[4]);
        setStoppageTime(split[5]);
        setTimeTaken(split[6]);
        setTripName(split[7]);
        setTripNo(split[8]);
        setRouteId(split[9]);
        setStartDate(split[10]);
        setEndDate(split[11]);
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    // Idle time is not stored.
    public void setIdleTime(String idleTime){

    }

    public String getStoppageTime() {
        return stoppageTime;
    }

    public void setStoppageTime(String stoppageTime){

        // Only a bare "0" gains a unit and becomes "0 mins"; other values stay as given, and "0
        // mins" is left alone when parsed back.
        this.stoppageTime = stoppageTime.equals("0")?stoppageTime+" mins":stoppageTime;
    }

    public String getDistance() {
        // The unit is added only on read, so "12.5" is shown as "12.5 Km" while toString keeps
        // "12.5" and parsing never doubles the unit.
        return distance+" Km";
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getTimeTaken() {

        return timeTaken;
    }

    public void setEndTime(String endTime) {

        this.endTime = endTime;
    }

    public String getTripNo() {
        return tripNo;
    }

    public void setDistance(String distance) {

        this.distance = distance;
    }

    public String getEndPoint(){
        return this.endPoint;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setTimeTaken(String timeTaken) {

        this.timeTaken = timeTaken;
    }

    public void setTripName(String tripName) {

        this.tripName = tripName;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTripNo(String tripNo) {
        Log.d("StringLog", tripNo);
        this.tripNo = tripNo;
    }

    @Override
    public String toString() {
        // A null field is written as the text "null", which parse then reads back as that text.
        return startTime+"::"+
                endTime+"::"+
                distance+"::"+
                startPoint+"::"+
                endPoint+"::"+
                stoppageTime+"::"+
                timeTaken+"::"+
                tripName+"::"+
                tripNo+"::"+
                routeId+"::"+
                startDate+"::"+
                endDate;
    }
}
