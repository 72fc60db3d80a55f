/*
 * Tallies the search-result matches for one day (or, after merging, a period), broken down by
 * status and reason, status-change activity, device type, named area, location and pattern, plus a
 * running sum of days till resolution. record() feeds the matches of one stored result into these
 * tallies, comparing each match's event date and last status change with recordDate. merge() and
 * averageAllCount() fold many records into a sum or a per-record average, and diff() subtracts
 * another record from a serialized clone of this one. Records round-trip through byte arrays with
 * commons-lang3 SerializationUtils, and they sort, hash and compare equal by recordDate alone.
 */
package com.zenrelix.ascema.managerservice.domain;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.managerdomain.domain.DailyRecordMatchDTO;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;

import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;

public class DailyRecord implements Serializable,Comparable<DailyRecord>
{
    /**
     * Fixed at 1 so that bytes written by toByteArray still deserialize after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 1L;
    private final LocalDate recordDate;
    /**
     * Status, then reason, then count. Each call to record adds exactly one per match, under the
     * match's own status, or under FOUND and NONE when its status changed after recordDate.
     */
    private final Map<ResultStatus,Map<ResultStatusReason,Integer>> countsByStatusAndReason;
    /**
     * Same shape as countsByStatusAndReason, but only matches whose last status change falls on
     * recordDate are counted.
     */
    private final Map<ResultStatus,Map<ResultStatusReason,Integer>> activityByStatusAndReason;
    /**
     * These four maps are incremented only for matches that pass the date test in record, so they
     * can total less than countsByStatusAndReason.
     */
    private final Map<DeviceType,Integer> countByDeviceType;
    private final Map<NamedArea,Integer> countByNamedArea;
    private final Map<String,Integer> countByLocation;
    private final Map<String,Integer> countByPattern;
    /**
     * Sum of whole days from event to resolution, over matches resolved on recordDate. With
     * totalresolved it gives a mean: resolutions taking 2, 0 and 4 days give 6 and 3.
     */
    private int totalDaysTillResolved;
    private int totalresolved;
    @Transient
    private LocalDate endDate; //this is the end of the period covered by the record and may be more than a day
    @Transient
    private String label;
    @Transient
    private String yearLabel;
    
    /**
     * endDate starts equal to date, so a fresh record spans a single day, and every tally starts
     * empty.
     */
    public DailyRecord(LocalDate date)
    {
        recordDate = date;
        endDate = date;
        countsByStatusAndReason = new HashMap<>();
        activityByStatusAndReason = new HashMap<>();
        countByDeviceType = new HashMap<>();
        countByLocation = new HashMap<>();
        countByPattern = new HashMap<>();
        countByNamedArea = new HashMap<>();
        totalDaysTillResolved = 0;
        totalresolved = 0;
    }
    
    /**
     * Uses today's date in the system default time zone.
     */
    public DailyRecord()
    {
        recordDate = LocalDate.now();
        endDate = recordDate;
        countsByStatusAndReason = new HashMap<>();
        activityByStatusAndReason = new HashMap<>();
        countByDeviceType = new HashMap<>();
        countByLocation = new HashMap<>();
        countByPattern = new HashMap<>();
        countByNamedArea = new HashMap<>();
        totalDaysTillResolved = 0;
        totalresolved = 0;
    }
    
    /**
     * Each match needs a non-null last status change and status, and sr needs a non-null event
     * date. All instants become dates in the system default zone, so day boundaries match
     * recordDate. The status tally, activity tally and resolution totals are updated for every
     * match, and the four breakdown maps only when the date test below passes.
     */
    public void record(List<DailyRecordMatchDTO> matches,SearchResultStored sr,DeviceType deviceType,String location)
    {
        LocalDate eventDate = sr.getEventDate().atZone(ZoneId.systemDefault()).toLocalDate();
        for(DailyRecordMatchDTO pmr : matches)
        {
            incrementStatusAndReason(pmr);
            incrementActivity(pmr);
            incrementTotalDaysTillResolution(sr.getEventDate().atZone(ZoneId.systemDefault()).toLocalDate(),pmr);
            //count if.
            //if status is not confirmed resolved : regardless of dates - increment
            //or
            //If it is confirmed resolved :
            //increment only if record date is equal to event date, or if it is beyond the event date and before the latest status
            //so this accounts for alerts that are created and resolved on a day other than that on which they were created
            //in other words, their influence on the geography of alerts is short-lived
            LocalDate laststatuschange = pmr.getLastStatusChange().atZone(ZoneId.systemDefault()).toLocalDate();
            boolean incrementcounts = false;
            // A match that is not resolved is counted on any record date, even one before its
            // event date.
            if(!pmr.getStatus().equals(ResultStatus.CONFIRMED_RESOLVED))
                incrementcounts = true;
            else
            {
                // Event 1 Mar, resolved 3 Mar: the 1 Mar and 2 Mar records count it, and 3 Mar
                // does not because isBefore is strict. A match raised and resolved on the same day
                // is never counted here.
                if((recordDate.equals(eventDate) || (recordDate.isAfter(eventDate) && recordDate.isBefore(laststatuschange))) && !eventDate.equals(laststatuschange))
                    incrementcounts = true;
            }
            if(incrementcounts)
            {
                // Unlike location and named area, the device type is counted even when null, and
                // it then becomes a null key.
                incrementByDeviceType(deviceType);
                incrementByLocation(location);
                incrementByNamedArea(sr.getNamedArea());
                incrementPatterns(pmr);                
            }
        }        
    }

    /**
     * Uses the same field as equals and hashCode, so ordering agrees with equality.
     */
    @Override
    public int compareTo(DailyRecord o) 
    {
        return recordDate.compareTo(o.recordDate);
    }
    
    public byte[] toByteArray()
    {
        return SerializationUtils.serialize(this);
    }
    
    /**
     * Any exception thrown while reading, including bytes that hold some other type, becomes this
     * checked exception. Only the message is carried over.
     */
    public static DailyRecord fromByteArray(byte[] bytes) throws DailyRecordDeserializationException 
    {
        try
        {
            return SerializationUtils.deserialize(bytes);
        }
        catch(Exception e)
        {
            throw new DailyRecordDeserializationException(e.getMessage());
        }
    }

    public LocalDate getRecordDate() 
    {
        return recordDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getYearLabel() {
        return yearLabel;
    }

    public void setYearLabel(String yearLabel) {
        this.yearLabel = yearLabel;
    }

    /**
     * All the map getters return the live maps, so changes made through them alter this record.
     * diff writes into its clone this way.
     */
    public Map<ResultStatus,Map<ResultStatusReason,Integer>> getCountsByStatusAndReason() {
        return countsByStatusAndReason;
    }

    public Map<ResultStatus,Map<ResultStatusReason,Integer>> getActivityByStatusAndReason() {
        return activityByStatusAndReason;
    }

    public Map<DeviceType,Integer> getCountByDeviceType() {
        return countByDeviceType;
    }

    public Map<String,Integer> getCountByLocation() {
        return countByLocation;
    }

    public Map<String,Integer> getCountByPattern() {
        return countByPattern;
    }

    public Map<NamedArea,Integer> getCountByNamedArea() 
    {
        return countByNamedArea;
    }

    /**
     * Falls back to recordDate when endDate has been set to null.
     */
    public LocalDate getEndDate() 
    {
        if(endDate == null) return recordDate;
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    /**
     * The int sum is widened to double. It is not divided by totalresolved.
     */
    public double getTotalDaysTillResolution() 
    {
        return totalDaysTillResolved;
    }

    public int getTotalresolved() 
    {
        return totalresolved;
    }
    
    /**
     * Adds every tally of in into this record. When a status is absent here, a copy of the inner
     * map from in is stored, so later increments or averaging leave in as it was. Null keys such
     * as a null deviceType are merged like any other key.
     */
    public void merge(DailyRecord in)
    {
        Map<ResultStatus,Map<ResultStatusReason,Integer>> csrIn = in.getCountsByStatusAndReason();
        for(ResultStatus status : csrIn.keySet())
        {
            Map<ResultStatusReason,Integer> val = csrIn.get(status);
            if(!countsByStatusAndReason.containsKey(status))
            {
                countsByStatusAndReason.put(status, new HashMap<>(val));
            }
            else
            {
                Map<ResultStatusReason,Integer> existing = countsByStatusAndReason.get(status);
                for(ResultStatusReason reason : val.keySet())
                {
                    if(!existing.containsKey(reason))
                    {
                        existing.put(reason, val.get(reason));
                    }
                    else
                    {
                        Integer i = existing.get(reason);
                        i += val.get(reason);
                        existing.put(reason, i);
                    }
                }
            }
        }
        Map<ResultStatus,Map<ResultStatusReason,Integer>> activityIn = in.getActivityByStatusAndReason();
        for(ResultStatus status : activityIn.keySet())
        {
            Map<ResultStatusReason,Integer> val = activityIn.get(status);
            if(!activityByStatusAndReason.containsKey(status))
            {
                activityByStatusAndReason.put(status, new HashMap<>(val));
            }
            else
            {
                Map<ResultStatusReason,Integer> existing = activityByStatusAndReason.get(status);
                for(ResultStatusReason reason : val.keySet())
                {
                    if(!existing.containsKey(reason))
                    {
                        existing.put(reason, val.get(reason));
                    }
                    else
                    {
                        Integer i = existing.get(reason);
                        i += val.get(reason);
                        existing.put(reason, i);
                    }
                }
            }
        }
        Map<DeviceType,Integer> deviceTypeIn = in.countByDeviceType;
        for(DeviceType dt : deviceTypeIn.keySet())
        {
            if(!countByDeviceType.containsKey(dt))
            {
                countByDeviceType.put(dt,deviceTypeIn.get(dt));
            }
            else
            {
                Integer i = countByDeviceType.get(dt);
                i+= deviceTypeIn.get(dt);
                countByDeviceType.put(dt,i);
            }
        }
        Map<NamedArea,Integer> namedAreaIn = in.countByNamedArea;
        for(NamedArea na : namedAreaIn.keySet())
        {
            if(!countByNamedArea.containsKey(na))
            {
                countByNamedArea.put(na,namedAreaIn.get(na));
            }
            else
            {
                Integer i = countByNamedArea.get(na);
                i+= namedAreaIn.get(na);
                countByNamedArea.put(na,i);
            }
        }
        Map<String,Integer> locationIn = in.countByLocation;
        for(String loc : locationIn.keySet())
        {
            if(!countByLocation.containsKey(loc))
            {
                countByLocation.put(loc,locationIn.get(loc));
            }
            else
            {
                Integer i = countByLocation.get(loc);
                i+= locationIn.get(loc);
                countByLocation.put(loc, i);
            }
        }
        Map<String,Integer> patternIn = in.countByPattern;
        for(String pat : patternIn.keySet())
        {
            if(!countByPattern.containsKey(pat))
            {
                countByPattern.put(pat, patternIn.get(pat));
            }
            else
            {
                Integer i = countByPattern.get(pat);
                i+= patternIn.get(pat);
                countByPattern.put(pat, i);
            }
        }    
        // Summing both totals keeps their ratio a valid mean across the merged records.
        totalDaysTillResolved += in.totalDaysTillResolved;
        totalresolved += in.totalresolved;
    }
    
    /**
     * Divides every tally in place with integer division, which truncates: 7 over 3 records gives
     * 2, and 2 over 3 gives 0, which stays as an entry. A count of zero leaves the record
     * unchanged. The resolution totals and endDate are not divided, so the days-till-resolution
     * mean stays intact.
     */
    public void averageAllCount(int numRecords)
    {
        if(numRecords == 0) return;
        for(Map<ResultStatusReason,Integer> m : countsByStatusAndReason.values())
        {
            for(Entry<ResultStatusReason,Integer> entry : m.entrySet())
            {
                Integer i = entry.getValue();
                i = i/numRecords;
                // setValue changes the value without changing the map's structure, so it is
                // allowed during iteration.
                entry.setValue(i);
            }
        }
        for(Map<ResultStatusReason,Integer> m : activityByStatusAndReason.values())
        {
            for(Entry<ResultStatusReason,Integer> entry : m.entrySet())
            {
                Integer i = entry.getValue();
                i = i/numRecords;
                entry.setValue(i);
            }
        }   
        for(Entry<DeviceType,Integer> entry : countByDeviceType.entrySet())
        {
            Integer i = entry.getValue();
            i = i/numRecords;
            entry.setValue(i);
        }
        for(Entry<NamedArea,Integer> entry : countByNamedArea.entrySet())
        {
            Integer i = entry.getValue();
            i = i/numRecords;
            entry.setValue(i);
        }
        for(Entry<String,Integer> entry : countByLocation.entrySet())
        {
            Integer i = entry.getValue();
            i = i/numRecords;
            entry.setValue(i);
        }   
        for(Entry<String,Integer> entry : countByPattern.entrySet())
        {
            Integer i = entry.getValue();
            i = i/numRecords;
            entry.setValue(i);
        }     
    }
    
    /**
     * Counts a match only on the day it became confirmed resolved. For an event on 1 Mar resolved
     * on 4 Mar, the 4 Mar record adds 3 days and one resolution.
     */
    private void incrementTotalDaysTillResolution(LocalDate eventDate,DailyRecordMatchDTO pmr)
    {
        LocalDate statuschange = pmr.getLastStatusChange().atZone(ZoneId.systemDefault()).toLocalDate();
        if(statuschange.equals(recordDate) && pmr.getStatus().equals(ResultStatus.CONFIRMED_RESOLVED))
        {
            long daysBetween = ChronoUnit.DAYS.between(eventDate,statuschange);
            // The compound assignment narrows the long from ChronoUnit to int implicitly.
            totalDaysTillResolved += daysBetween;
            totalresolved ++;
        }   
    }
    
    private void incrementPatterns(DailyRecordMatchDTO pmr)
    {
        // A null display name is stored as a null key, which HashMap permits.
        String name = pmr.getPatternDisplayName();
        Integer i = countByPattern.get(name);
        if(i == null)
            i = 1;
        else
            i++;
        countByPattern.put(name, i);
    }
    
    private void incrementByNamedArea(NamedArea area)
    {
        // Null areas and NamedArea.none() are not counted.
        if(area == null || area.equals(NamedArea.none())) return;
        Integer i = countByNamedArea.get(area);
        if(i == null)
            i = 1;
        else
            i++;
        countByNamedArea.put(area, i);
    }
    
    private void incrementByLocation(String location)
    {
        // Null or empty locations are not counted.
        if(location == null || location.isEmpty()) return;
        Integer i = countByLocation.get(location);
        if(i == null)
            i = 1;
        else
            i++;
        countByLocation.put(location, i);
    }
    
    private void incrementByDeviceType(DeviceType deviceType)
    {
        Integer i = countByDeviceType.get(deviceType);
        if(i == null)
            i = 1;
        else
            i++;
        countByDeviceType.put(deviceType, i);
    }
    
    private void incrementActivity(DailyRecordMatchDTO pmr)
    {
        //only count activity if the last status change was on this day
        if(pmr.getLastStatusChange().atZone(ZoneId.systemDefault()).toLocalDate().equals(recordDate))
        {
            // The inner map for a status is created on first use, so statuses with no activity
            // have no key at all.
            Map<ResultStatusReason,Integer> reasoncounts = activityByStatusAndReason.get(pmr.getStatus());
            if(reasoncounts == null)
            {
                reasoncounts = new HashMap<>();
                activityByStatusAndReason.put(pmr.getStatus(), reasoncounts);
            }
            Integer i = reasoncounts.get(pmr.getResultStatusReason());
            if(i == null)
                i = 1;
            else
                i++;
            reasoncounts.put(pmr.getResultStatusReason(), i);
        }
    }
    
    /**
     * Records a match under the status it had as of recordDate. For a match resolved on 5 Mar, the
     * 2 Mar record counts it as FOUND and NONE, while the 5 Mar and 6 Mar records use
     * CONFIRMED_RESOLVED with its reason.
     */
    private void incrementStatusAndReason(DailyRecordMatchDTO pmr)
    {
        ResultStatus status = ResultStatus.FOUND;
        ResultStatusReason statusreason = ResultStatusReason.NONE;
        LocalDate laststatuschange = pmr.getLastStatusChange().atZone(ZoneId.systemDefault()).toLocalDate();
        if(laststatuschange.equals(recordDate) || laststatuschange.isBefore(recordDate))
        {
            status = pmr.getStatus();
            statusreason = pmr.getResultStatusReason();
        }
        Map<ResultStatusReason,Integer> reasoncounts = countsByStatusAndReason.get(status);
        if(reasoncounts == null)
        {
            reasoncounts = new HashMap<>();
            countsByStatusAndReason.put(status, reasoncounts);
        }
        Integer i = reasoncounts.get(statusreason);
        if(i == null)
            i = 1;
        else
            i++;
        reasoncounts.put(statusreason, i);
    }
    
    /**
     * SerializationUtils.clone deep-copies this record, so subtracting from ret leaves this record
     * untouched. For FOUND and NONE, 10 here minus 4 in in gives 6, and results can go negative
     * when in holds more.
     */
    @SuppressWarnings("unchecked")
    public DailyRecord diff(DailyRecord in)
    {
        DailyRecord ret = SerializationUtils.clone(this);
        //check if we're in the future
        if(in.getRecordDate().isAfter(recordDate))
            return ret;
        Map<ResultStatus,Map<ResultStatusReason,Integer>> csrIn = in.getCountsByStatusAndReason();
        for(ResultStatus status : csrIn.keySet())
        {
            Map<ResultStatusReason,Integer> val = csrIn.get(status);
            if(!ret.getCountsByStatusAndReason().containsKey(status))
            {
                ret.getCountsByStatusAndReason().put(status, val);
            }
            else
            {
                Map<ResultStatusReason,Integer> existing = ret.getCountsByStatusAndReason().get(status);
                for(ResultStatusReason reason : val.keySet())
                {
                    if(!existing.containsKey(reason))
                    {
                        existing.put(reason, val.get(reason));
                    }
                    else
                    {
                        Integer i = existing.get(reason);
                        i -= val.get(reason);
                        existing.put(reason, i);
                    }
                }
            }
        }
        Map<ResultStatus,Map<ResultStatusReason,Integer>> activityIn = in.getActivityByStatusAndReason();
        for(ResultStatus status : activityIn.keySet())
        {
            Map<ResultStatusReason,Integer> val = activityIn.get(status);
            if(!ret.getActivityByStatusAndReason().containsKey(status))
            {
                ret.getActivityByStatusAndReason().put(status, val);
            }
            else
            {
                Map<ResultStatusReason,Integer> existing = ret.getActivityByStatusAndReason().get(status);
                for(ResultStatusReason reason : val.keySet())
                {
                    if(!existing.containsKey(reason))
                    {
                        existing.put(reason, val.get(reason));
                    }
                    else
                    {
                        Integer i = existing.get(reason);
                        i -= val.get(reason);
                        existing.put(reason, i);
                    }
                }
            }
        }
        Map<DeviceType,Integer> deviceTypeIn = in.getCountByDeviceType();
        for(DeviceType dt : deviceTypeIn.keySet())
        {
            if(!ret.getCountByDeviceType().containsKey(dt))
            {
                ret.getCountByDeviceType().put(dt,deviceTypeIn.get(dt));
            }
            else
            {
                Integer i = ret.getCountByDeviceType().get(dt);
                i-= deviceTypeIn.get(dt);
                ret.getCountByDeviceType().put(dt,i);
            }
        }
        Map<NamedArea,Integer> namedAreaIn = in.getCountByNamedArea();
        for(NamedArea na : namedAreaIn.keySet())
        {
            if(!ret.getCountByNamedArea().containsKey(na))
            {
                ret.getCountByNamedArea().put(na,namedAreaIn.get(na));
            }
            else
            {
                Integer i = ret.getCountByNamedArea().get(na);
                i-= namedAreaIn.get(na);
                ret.getCountByNamedArea().put(na,i);
            }
        }
        Map<String,Integer> locationIn = in.getCountByLocation();
        for(String loc : locationIn.keySet())
        {
            if(!ret.getCountByLocation().containsKey(loc))
            {
                ret.getCountByLocation().put(loc,locationIn.get(loc));
            }
            else
            {
                Integer i = ret.getCountByLocation().get(loc);
                i-= locationIn.get(loc);
                ret.getCountByLocation().put(loc, i);
            }
        }  
        
        Map<String,Integer> patternIn = in.getCountByPattern();
        for(String pat : patternIn.keySet())
        {
            if(!ret.getCountByPattern().containsKey(pat))
            {
                ret.getCountByPattern().put(pat,patternIn.get(pat));
            }
            else
            {
                Integer i = ret.getCountByPattern().get(pat);
                i-= patternIn.get(pat);
                ret.getCountByPattern().put(pat, i);
            }
        }
        // The resolution totals are subtracted as well, so the clone's mean covers only the
        // difference.
        ret.totalDaysTillResolved -= in.totalDaysTillResolved;
        ret.totalresolved -= in.totalresolved;
        return ret;
    }
    
    /**
     * Each reduce is seeded with the running total, which carries it across statuses. FOUND
     * {NONE:3} plus CONFIRMED_RESOLVED {one reason:2} gives 5. Before any merge or average, this
     * equals the number of matches recorded.
     */
    public int getTotalCountsByStatusAndReason()
    {
        int ret = 0;
        for(Map<ResultStatusReason,Integer> rsr : countsByStatusAndReason.values())
        {
            ret = rsr.values().stream().map(i -> i).reduce(ret, Integer::sum);
        }
        return ret;        
    }
    
    /**
     * Sums every status except CONFIRMED_RESOLVED, so it plus getTotalResolvedByCount equals
     * getTotalCountsByStatusAndReason.
     */
    public int getTotalOutstandingByCount()
    {
        int ret = 0;
        for(ResultStatus status : countsByStatusAndReason.keySet())
        {
            if(!status.equals(ResultStatus.CONFIRMED_RESOLVED))
            {
               Map<ResultStatusReason,Integer> rsr = countsByStatusAndReason.get(status);
               ret = rsr.values().stream().map(i -> i).reduce(ret, Integer::sum); 
            }
        }
        return ret;
    }
    
    public int getTotalResolvedByCount()
    {
        int ret = 0;
        for(ResultStatus status : countsByStatusAndReason.keySet())
        {
            if(status.equals(ResultStatus.CONFIRMED_RESOLVED))
            {
               Map<ResultStatusReason,Integer> rsr = countsByStatusAndReason.get(status);
               ret = rsr.values().stream().map(i -> i).reduce(ret, Integer::sum); 
            }
        }
        return ret;
    }
    
    /**
     * Converts in the system default zone, the same zone record uses.
     */
    public static LocalDate asLocalDate(Date date) 
    {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
    
    /**
     * Returns local midnight at the start of the day, so asLocalDate(asDate(d)) gives d back.
     */
    public static Date asDate(LocalDate localDate) 
    {
        return Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Hashes recordDate only, matching equals. Two records for the same date are equal whatever
     * their counts, so a set keeps just one.
     */
    @Override
    public int hashCode() 
    {
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.recordDate);
        return hash;
    }

    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj) 
        {
            return true;
        }
        if (obj == null) 
        {
            return false;
        }
        // An exact class check, so a subclass instance never equals a DailyRecord.
        if (getClass() != obj.getClass()) 
        {
            return false;
        }
        final DailyRecord other = (DailyRecord) obj;
        if (!Objects.equals(this.recordDate, other.recordDate)) 
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // endDate, label and yearLabel are left out.
        return "DailyRecord{" + "recordDate=" + recordDate + ", countsByStatusAndReason=" + countsByStatusAndReason + ", activityByStatusAndReason=" + activityByStatusAndReason + ", countByDeviceType=" + countByDeviceType + ", countByNamedArea=" + countByNamedArea + ", countByLocation=" + countByLocation + ", countByPattern=" + countByPattern + ", totalDaysTillResolved=" + totalDaysTillResolved + ", totalresolved=" + totalresolved + '}';
    }

    /**
     * Keeps pattern entries only when their key is in the given set. An empty set clears every
     * pattern count.
     */
    public void removePatternsNotIn(Set<String> top5Patterns)
    {
        countByPattern.entrySet().removeIf(e -> !top5Patterns.contains(e.getKey()));
    }
}
