/*
 * Keeps the latest diagnostics reported by each agent, keyed by device id, and turns them into
 * display data for a web view. Static data must be saved before live samples are accepted, and
 * saving static data again starts a fresh record with no live data. getData formats memory,
 * version, load averages and uptime. When a live sample exists, it also sets warning and critical
 * levels for memory and load.
 */
package com.zenrelix.ascema.managerservice.controllers.devices;

import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsStaticData;
import com.zenrelix.ascema.endpointcommon.util.UnitFormatter;
import com.zenrelix.ascema.managerdomain.web.AgentDiagnosticLevel;
import com.zenrelix.ascema.managerdomain.web.WebAgentDiagnosticData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class AgentDiagnosticsManager {

    Map<String, DiagnosticData> map = new HashMap<>();

    /**
     * Replaces any existing record, which discards the device's earlier live samples.
     */
    void saveStaticData(String deviceId, AgentDiagnosticsStaticData staticData) {
        map.put(deviceId, new DiagnosticData(staticData));
    }

    /**
     * Samples for a device that has no static data yet are dropped.
     */
    void saveLiveData(String deviceId, AgentDiagnosticsLiveData data) {
        DiagnosticData dd = map.get(deviceId);
        if (dd != null) {
            dd.addLiveData(data);
        }
    }

    public WebAgentDiagnosticData getData(String deviceId) {
        WebAgentDiagnosticData ret = new WebAgentDiagnosticData();

        DiagnosticData dd = map.get(deviceId);
        if (dd == null) {
            // An unknown device gets an empty object, not null.
            return ret;
        }

        AgentDiagnosticsStaticData stat = dd.getStaticdata();
        ret.setAgentMaxMemory(UnitFormatter.toHumanReadableBinaryPrefixes(stat.getAgentMaxMemoryBytes()));
        ret.setAgentVersion(stat.getAgentVersion());
        ret.setArch(stat.getArch());
        ret.setNumProcessors(stat.getNumProcessors());
        ret.setOsName(stat.getOsName());
        ret.setOsVersion(stat.getOsVersion());
        ret.setSystemMemory(UnitFormatter.toHumanReadableBinaryPrefixes(stat.getSystemMemoryBytes()));

        // live data.
        Optional<AgentDiagnosticsLiveData> current = dd.getCurrentLiveData();
        if (current.isPresent()) {

            ret.setAgentFreeMemory(UnitFormatter.toHumanReadableBinaryPrefixes(current.get().getAgentFreeMemoryBytes()));
            String comma = "";
            StringBuilder sb = new StringBuilder();
            double[] arr = current.get().getLoadAverages();
            for (int i = 0; i < arr.length; i++) {
                // Each load average is printed with two decimals and joined with ", ", so [0.5,
                // 1.234] becomes "0.50, 1.23".
                sb.append(comma).append(String.format("%.2f", arr[i]));
                comma = ", ";
            }
            ret.setLoadAverages(sb.toString());

            String durationUptime = DurationFormatUtils.formatDurationWords(current.get().getAgentUptimeMs(), true, true);

            ret.setAgentUptime(durationUptime);
            ret.setSystemFreeMemory(UnitFormatter.toHumanReadableBinaryPrefixes(current.get().getSystemFreeMemoryBytes()));

            setLevels(dd, ret);

        }

        return ret;
    }

    /**
     * A level is set only when a threshold is crossed; otherwise the field keeps its default. As
     * an example, an agent with a 1024 MiB maximum and 200 MiB free is 80.47% used, which is a
     * WARNING (above 75% and under 500 MiB).
     */
    private void setLevels(DiagnosticData dd, WebAgentDiagnosticData ret) {

        if (dd.getCurrentLiveData().isEmpty()) {
            return;
        }
        double systemTotalMemory = dd.getStaticdata().getSystemMemoryBytes();
        double agentTotalMemory = dd.getStaticdata().getAgentMaxMemoryBytes();

        double availableSystemMemory = dd.getCurrentLiveData().get().getSystemFreeMemoryBytes();
        double availableAgentMemory = dd.getCurrentLiveData().get().getAgentFreeMemoryBytes();

        double agentPercentage = (100.0 * ((agentTotalMemory - availableAgentMemory) / agentTotalMemory));
        double systemPercentage = (100.0 * ((systemTotalMemory - availableSystemMemory) / systemTotalMemory));
        // CRITICAL means more than 90% used or less than 100 MiB free. WARNING means more than 75%
        // used or less than 500 MiB free.
        if (agentPercentage > 90.0 || availableAgentMemory < (1024.0 * 1024.0 * 100)) {
            ret.setAgentMemoryDiagnosticLevel(AgentDiagnosticLevel.CRITICAL.ordinal());
        } else if (agentPercentage > 75.0 || availableAgentMemory < (1024.0 * 1024.0 * 500)) {
            ret.setAgentMemoryDiagnosticLevel(AgentDiagnosticLevel.WARNING.ordinal());
        }

        if (systemPercentage > 90.0 || availableSystemMemory < (1024.0 * 1024.0 * 100)) {
            ret.setSystemMemoryDiagnosticLevel(AgentDiagnosticLevel.CRITICAL.ordinal());
        } else if (systemPercentage > 75.0 || availableSystemMemory < (1024.0 * 1024.0 * 700)) {
            ret.setSystemMemoryDiagnosticLevel(AgentDiagnosticLevel.WARNING.ordinal());
        }

        
        // load levels.
        double[]arr=dd.getCurrentLiveData().get().getLoadAverages();
        // Reads the second load average, so the array needs at least two values. A shorter array
        // leaves the load level unset.
        if (arr.length>1){
            double oneMin=arr[1];
            if (oneMin>90.0){
                ret.setLoadDiagnosticLevel(AgentDiagnosticLevel.CRITICAL.ordinal());
            } else if (oneMin>65.0){
                ret.setLoadDiagnosticLevel(AgentDiagnosticLevel.WARNING.ordinal());
            }
        }

    }

}
