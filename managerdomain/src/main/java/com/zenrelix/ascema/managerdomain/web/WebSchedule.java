package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.Schedule;

import java.io.Serializable;

/**
 * Web form of a {@link Schedule}: when a template runs and the run command it runs with.
 * <br>
 * type is the ordinal of a ScheduleType, dayOfWeek counts from 0 for Sunday, month is 1 to 12 and
 * timezone is a zone id such as "Europe/London".
 */
public class WebSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;
    private int minute;
    private int hour;
    private int dayOfWeek;
    private int day;
    private int month;
    private boolean runNow;
    private boolean overrideQuietTime;
    private boolean onlySinceLastRun;
    private String timezone;
    private RunCommand command;

    public WebSchedule() {
    }

    public WebSchedule(Schedule s) {
        // The type travels as its ordinal, so reordering the ScheduleType constants changes what
        // stored or sent numbers mean.
        this.type = s.getType().ordinal();
        this.minute = s.getTminute();
        this.hour = s.getThour();
        this.dayOfWeek = s.getAtdayOfWeek();
        this.day = s.getAtday();
        this.month = s.getAtmonth();
        this.runNow = s.isRunNow();
        this.overrideQuietTime = s.isOverrideQuietTime();
        this.onlySinceLastRun = s.isOnlySinceLastRun();
        this.timezone = s.getZoneId();
        // The command repeats the schedule's template, name, priority and device choice, so the UI
        // gets timing and run settings in one object.
        this.command = new RunCommand(s.getTemplateId(), s.getName(), s.getPriority(), s.isRunOnAllDevices(),
                s.getDeviceIds(), s.isAlertAutomatically(), s.isOverrideQuietTime());
    }

    /**
     * There are only getters, so a schedule sent from the UI is filled by the JSON reader.
     */
    public int getType() {
        return type;
    }

    public int getMinute() {
        return minute;
    }

    public int getHour() {
        return hour;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public boolean isRunNow() {
        return runNow;
    }

    public boolean isOverrideQuietTime() {
        return overrideQuietTime;
    }

    public boolean isOnlySinceLastRun() {
        return onlySinceLastRun;
    }

    public String getTimezone() {
        return timezone;
    }

    public RunCommand getCommand() {
        return command;
    }
}
