package com.calvodor.clientlibrary.data;

/**
 * One trip as the server, the local store and the screens know it. Unknown values carry the same
 * markers that DBTripsAdapter stores as NULL: -1 for ids, fares and times, 0 for coordinates and
 * null for text. A new trip has no local row yet (localTripId -1).
 */
public class Trip implements Cloneable {
    /**
     * The value is -1 until the trip is stored locally; setLocalTripId then records its row id.
     */
    private long localTripId = -1;
    /**
     * Unlike the ids below, tripId, tripStatusId, specialFlags and tripSourceId start at 0, not
     * -1.
     */
    private long tripId;
    private int tripStatusId;
    private String pickUpAddress;
    private String pickUpCity;
    private String pickUpState;
    private String dropOffAddress;
    private String dropOffCity;
    private String dropOffState;
    private int driverId = -1;
    private int carNumber = -1;
    /**
     * -1 marks an unknown amount, so 0 is a real amount of nothing.
     */
    private double dispatcherFare = -1;
    private double driverFare = -1;
    private double roadTolls = -1;
    private double driverTip = -1;
    private double convenienceFee = -1;
    /**
     * fareTotal is stored as given and is never summed from the fares, tolls, tip and fee. It can
     * disagree with them.
     */
    private double fareTotal = -1;
    private int operatorId = -1;
    private int dispatcherId = -1;
    /**
     * Every time field starts at -1 for unknown, and its setter stores any value unchecked.
     */
    private long dispatchDateTime = -1;
    private long scheduledPickUpDateTime = -1;
    private long acceptedDateTime = -1;
    private long arrivalDateTime = -1;
    private long pickUpDateTime = -1;
    private long dropOffDateTime = -1;
    private String notes;
    private long requestedPickUpDateTime = -1;
    private int specialFlags;
    private int tripSourceId;
    private String externalAccessKey;
    /**
     * Coordinates start at 0 for unknown, so a real point at latitude 0 and longitude 0 cannot be
     * told apart from a missing one.
     */
    private double pickUpLatitude;
    private double pickUpLongitude;
    private double dropOffLatitude;
    private double dropOffLongitude;
    private double customerGpsLatitude;
    private double customerGpsLongitude;
    private double vehicleGpsLatitude;
    private double vehicleGpsLongitude;
    /**
     * Accuracy also starts at 0, the same value as a perfect fix.
     */
    private double vehicleGpsAccuracy;
    private long vehicleGpsDateTime = -1;
    private String contactNumber;

    public long getLocalTripId() {
        return localTripId;
    }

    /**
     * Setting -1 again marks the trip as having no local row.
     */
    public void setLocalTripId(long localTripId) {
        this.localTripId = localTripId;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public int getTripStatusId() {
        return tripStatusId;
    }

    public void setTripStatusId(int tripStatusId) {
        this.tripStatusId = tripStatusId;
    }

    public String getPickUpAddress() {
        return pickUpAddress;
    }

    public void setPickUpAddress(String pickUpAddress) {
        this.pickUpAddress = pickUpAddress;
    }

    public String getPickUpCity() {
        return pickUpCity;
    }

    public void setPickUpCity(String pickUpCity) {
        this.pickUpCity = pickUpCity;
    }

    public String getPickUpState() {
        return pickUpState;
    }

    public void setPickUpState(String pickUpState) {
        this.pickUpState = pickUpState;
    }

    public String getDropOffAddress() {
        return dropOffAddress;
    }

    public void setDropOffAddress(String dropOffAddress) {
        this.dropOffAddress = dropOffAddress;
    }

    public String getDropOffCity() {
        return dropOffCity;
    }

    public void setDropOffCity(String dropOffCity) {
        this.dropOffCity = dropOffCity;
    }

    public String getDropOffState() {
        return dropOffState;
    }

    public void setDropOffState(String dropOffState) {
        this.dropOffState = dropOffState;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public int getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(int carNumber) {
        this.carNumber = carNumber;
    }

    public double getDispatcherFare() {
        return dispatcherFare;
    }

    /**
     * Setters do no checks: negative values other than -1 are kept as they come.
     */
    public void setDispatcherFare(double dispatcherFare) {
        this.dispatcherFare = dispatcherFare;
    }

    public double getDriverFare() {
        return driverFare;
    }

    public void setDriverFare(double driverFare) {
        this.driverFare = driverFare;
    }

    public double getRoadTolls() {
        return roadTolls;
    }

    public void setRoadTolls(double roadTolls) {
        this.roadTolls = roadTolls;
    }

    public double getDriverTip() {
        return driverTip;
    }

    public void setDriverTip(double driverTip) {
        this.driverTip = driverTip;
    }

    public double getConvenienceFee() {
        return convenienceFee;
    }

    public void setConvenienceFee(double convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public double getFareTotal() {
        return fareTotal;
    }

    public void setFareTotal(double fareTotal) {
        this.fareTotal = fareTotal;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getDispatcherId() {
        return dispatcherId;
    }

    public void setDispatcherId(int dispatcherId) {
        this.dispatcherId = dispatcherId;
    }

    public long getDispatchDateTime() {
        return dispatchDateTime;
    }

    public void setDispatchDateTime(long dispatchDateTime) {
        this.dispatchDateTime = dispatchDateTime;
    }

    public long getScheduledPickUpDateTime() {
        return scheduledPickUpDateTime;
    }

    public void setScheduledPickUpDateTime(long scheduledPickUpDateTime) {
        this.scheduledPickUpDateTime = scheduledPickUpDateTime;
    }

    public long getAcceptedDateTime() {
        return acceptedDateTime;
    }

    public void setAcceptedDateTime(long acceptedDateTime) {
        this.acceptedDateTime = acceptedDateTime;
    }

    public long getArrivalDateTime() {
        return arrivalDateTime;
    }

    public void setArrivalDateTime(long arrivalDateTime) {
        this.arrivalDateTime = arrivalDateTime;
    }

    public long getPickUpDateTime() {
        return pickUpDateTime;
    }

    public void setPickUpDateTime(long pickUpDateTime) {
        this.pickUpDateTime = pickUpDateTime;
    }

    public long getDropOffDateTime() {
        return dropOffDateTime;
    }

    public void setDropOffDateTime(long dropOffDateTime) {
        this.dropOffDateTime = dropOffDateTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getRequestedPickUpDateTime() {
        return requestedPickUpDateTime;
    }

    public void setRequestedPickUpDateTime(long requestedPickUpDateTime) {
        this.requestedPickUpDateTime = requestedPickUpDateTime;
    }

    public int getSpecialFlags() {
        return specialFlags;
    }

    public void setSpecialFlags(int specialFlags) {
        this.specialFlags = specialFlags;
    }

    public int getTripSourceId() {
        return tripSourceId;
    }

    public void setTripSourceId(int tripSourceId) {
        this.tripSourceId = tripSourceId;
    }

    public String getExternalAccessKey() {
        return externalAccessKey;
    }

    public void setExternalAccessKey(String externalAccessKey) {
        this.externalAccessKey = externalAccessKey;
    }

    public double getPickUpLatitude() {
        return pickUpLatitude;
    }

    public void setPickUpLatitude(double pickUpLatitude) {
        this.pickUpLatitude = pickUpLatitude;
    }

    public double getPickUpLongitude() {
        return pickUpLongitude;
    }

    public void setPickUpLongitude(double pickUpLongitude) {
        this.pickUpLongitude = pickUpLongitude;
    }

    public double getDropOffLatitude() {
        return dropOffLatitude;
    }

    public void setDropOffLatitude(double dropOffLatitude) {
        this.dropOffLatitude = dropOffLatitude;
    }

    public double getDropOffLongitude() {
        return dropOffLongitude;
    }

    public void setDropOffLongitude(double dropOffLongitude) {
        this.dropOffLongitude = dropOffLongitude;
    }

    public double getCustomerGpsLatitude() {
        return customerGpsLatitude;
    }

    public void setCustomerGpsLatitude(double customerGpsLatitude) {
        this.customerGpsLatitude = customerGpsLatitude;
    }

    public double getCustomerGpsLongitude() {
        return customerGpsLongitude;
    }

    public void setCustomerGpsLongitude(double customerGpsLongitude) {
        this.customerGpsLongitude = customerGpsLongitude;
    }

    public double getVehicleGpsLatitude() {
        return vehicleGpsLatitude;
    }

    public void setVehicleGpsLatitude(double vehicleGpsLatitude) {
        this.vehicleGpsLatitude = vehicleGpsLatitude;
    }

    public double getVehicleGpsLongitude() {
        return vehicleGpsLongitude;
    }

    public void setVehicleGpsLongitude(double vehicleGpsLongitude) {
        this.vehicleGpsLongitude = vehicleGpsLongitude;
    }

    public double getVehicleGpsAccuracy() {
        return vehicleGpsAccuracy;
    }

    public void setVehicleGpsAccuracy(double vehicleGpsAccuracy) {
        this.vehicleGpsAccuracy = vehicleGpsAccuracy;
    }

    public long getVehicleGpsDateTime() {
        return vehicleGpsDateTime;
    }

    public void setVehicleGpsDateTime(long vehicleGpsDateTime) {
        this.vehicleGpsDateTime = vehicleGpsDateTime;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    /**
     * The copy is shallow, but every field is a primitive or a String, so a change to the clone
     * never reaches the original.
     */
    @Override
    public Trip clone() {
        try {
            return (Trip) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since Trip implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
