/*
 * JPA entity for a scheduled job, keyed by template id and built from a WebSchedule plus the
 * creating user. It keeps the run time, the day, weekday and month it targets, the schedule type,
 * and job settings copied from the schedule's command. isToday checks a date against the schedule
 * by type. It uses dayIsLastDay so a day-of-month past the end of a short month still fires on
 * that month's last day, and dayOfWeekIsToday for weekly runs. lastRun starts null and changes
 * only through setLastRun. Equality and hash use templateId alone.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.managerdomain.web.WebSchedule;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Objects;

@Entity
public class Schedule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * templateId is both the primary key and the only input to equals and hashCode, so two
     * schedules for one template count as the same entity.
     */
    @Id
    private String templateId;
    private ScheduleType type;

    /**
     * Minute and hour of the run time, copied from the web schedule.
     */
    private int tminute;
    private int thour;

    /**
     * Weekday numbered 0 for Sunday and 1 to 6 for Monday to Saturday, as dayOfWeekIsToday reads
     * it.
     */
    private int atdayOfWeek;
    /**
     * Day of month. It can exceed a month's length, and dayIsLastDay handles that case.
     */
    private int atday;
    private int atmonth;

    private boolean overrideQuietTime;
    private boolean runNow;

    private boolean onlySinceLastRun;
    private LocalDate lastRun;

    private String name;
    @Enumerated(EnumType.ORDINAL)
    private JobPriority priority;
    private boolean runOnAllDevices;
    private boolean alertAutomatically;
    @ElementCollection(fetch = FetchType.EAGER)
    private List<String> deviceIds;
    private String createdBy;
    /**
     * Timezone id text from the web schedule, stored as given.
     */
    private String zoneId;

    public Schedule(WebSchedule sc, String createdBy) {
        overrideQuietTime = sc.isOverrideQuietTime();
        tminute = sc.getMinute();
        thour = sc.getHour();
        atday = sc.getDay();
        atdayOfWeek = sc.getDayOfWeek();
        atmonth = sc.getMonth();
        runNow = sc.isRunNow();
        // The web type number indexes ScheduleType in declaration order: 0 is YEARLY, 3 is DAILY
        // and 5 is HOURLY. A number outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        type = ScheduleType.values()[sc.getType()];
        templateId = sc.getCommand().getTemplateId();
        name = sc.getCommand().getName();
        priority = sc.getCommand().getPriority();
        deviceIds = sc.getCommand().getDeviceIds();
        runOnAllDevices = sc.getCommand().isRunOnAllDevices();
        alertAutomatically = sc.getCommand().isAlertAutomatically();
        zoneId = sc.getTimezone();
        this.createdBy = createdBy;
        this.onlySinceLastRun = sc.isOnlySinceLastRun();
        // A new schedule has no recorded run, so hasRun stays false until setLastRun is called.
        this.lastRun = null;
    }

    public Schedule() {
    }

    public boolean isOnlySinceLastRun() {
        return onlySinceLastRun;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public JobPriority getPriority() {
        return priority;
    }

    public boolean isAlertAutomatically() {
        return alertAutomatically;
    }

    public boolean isRunOnAllDevices() {
        return runOnAllDevices;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public ScheduleType getType() {
        return type;
    }

    public int getTminute() {
        return tminute;
    }

    public int getThour() {
        return thour;
    }

    public int getAtdayOfWeek() {
        return atdayOfWeek;
    }

    public int getAtday() {
        return atday;
    }

    public LocalDate getLastRun() {
        return lastRun;
    }

    public void setLastRun(LocalDate lastRun) {
        this.lastRun = lastRun;
    }

    /**
     * True once setLastRun has stored a non-null date; setting it back to null makes this false
     * again.
     */
    public boolean hasRun() {
        return this.lastRun != null;
    }

    public int getAtmonth() {
        return atmonth;
    }

    public boolean isRunNow() {
        return runNow;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean isOverrideQuietTime() {
        return overrideQuietTime;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * YEARLY needs the month to match and the day to match or the last-day rule to hold. For
     * example, with atmonth 2 and atday 30, 28 February of a non-leap year matches because 28 is
     * the last day and 30 >= 28. MONTHLY uses the same day test without the month. DAILY and
     * HOURLY match every date, and WEEKDAYS excludes Saturday and Sunday.
     */
    public boolean isToday(LocalDate now) {
        switch (type) {
            case YEARLY:
                return atmonth == now.getMonthValue() && (now.getDayOfMonth() == atday || dayIsLastDay(now));
            case MONTHLY:
                return now.getDayOfMonth() == atday || dayIsLastDay(now);
            case WEEKLY:
                return dayOfWeekIsToday(now.getDayOfWeek());
            case DAILY:
                return true;
            case WEEKDAYS:
                return !now.getDayOfWeek().equals(DayOfWeek.SATURDAY) && !now.getDayOfWeek().equals(DayOfWeek.SUNDAY);
            case HOURLY:
                return true;
        }
        return false;
    }

    /**
     * True only on the month's last day, and only when atday is at least that day. A schedule for
     * the 31st therefore fires on 30 April, since 30 is the last day and 31 >= 30. A schedule for
     * the 15th does not pass this check on 30 April.
     */
    boolean dayIsLastDay(LocalDate now) {
        LocalDate lastOfMonth = now.with(TemporalAdjusters.lastDayOfMonth());
        return lastOfMonth.getDayOfMonth() == now.getDayOfMonth() && atday >= now.getDayOfMonth();
    }

    /**
     * Uses 0 for Sunday, unlike DayOfWeek.getValue, which gives 7 for Sunday. A Sunday schedule
     * must store 0 to match.
     */
    public boolean dayOfWeekIsToday(DayOfWeek d) {
        switch (d) {
            case MONDAY:
                return atdayOfWeek == 1;
            case TUESDAY:
                return atdayOfWeek == 2;
            case WEDNESDAY:
                return atdayOfWeek == 3;
            case THURSDAY:
                return atdayOfWeek == 4;
            case FRIDAY:
                return atdayOfWeek == 5;
            case SATURDAY:
                return atdayOfWeek == 6;
            case SUNDAY:
                return atdayOfWeek == 0;
        }
        return false;
    }

    /**
     * Hashes templateId alone so it agrees with equals.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 47 * hash + Objects.hashCode(this.templateId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Schedule other = (Schedule) obj;
        if (!Objects.equals(this.templateId, other.templateId)) {
            return false;
        }
        return true;
    }

}
