/*
 * Immutable value object for one attendee. AttendanceV2DataHelper builds it from the attendee
 * table joined with lecturer check-ins, so status holds that check-in's status when there is one
 * and the stored attendee status otherwise.
 */
package com.pelnobex.campusm.attendanceV2;

/**
 * One attendee of a lecturer's event, with the latest known check-in status.
 */
public class AttendanceV2Student {
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String personId;
    /**
     * May be null when neither source has a status.
     */
    private final String status;

    public AttendanceV2Student(String firstName, String lastName, String email, String personId, String status) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.personId = personId;
        this.status = status;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPersonId() {
        return personId;
    }

    public String getStatus() {
        return status;
    }
}
