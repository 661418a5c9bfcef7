/*
 * Pairs a point in time with the summed seat count for that moment. The setters store the Calendar
 * reference exactly as passed.
 */
package com.talnolio.ls.dto;

import java.util.Calendar;

public class SeatsSampleDto {

    public Calendar sampleTime;
    public int seatsSum;

    public SeatsSampleDto(Calendar time, int seats) {
        setSampleTime(time);
        setSeatsSum(seats);
    }

    public Calendar getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(Calendar sampleTime) {
        this.sampleTime = sampleTime;
    }

    public int getSeatsSum() {
        return seatsSum;
    }

    public void setSeatsSum(int seatsSum) {
        this.seatsSum = seatsSum;
    }

}
