/*
 * Replaces the default disk-space health check with one that watches the working folder and
 * reports down when its free space falls below 200 MB. The subclass only delegates to the parent
 * check.
 */
package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.File;

import org.springframework.boot.health.application.DiskSpaceHealthIndicator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.unit.DataSize;

@Configuration
public class DiskSpaceHealthIndicatorConfiguration {

    @Bean
    public DiskSpaceHealthIndicator diskSpaceHealthIndicator() {
        String path = WorkingFolder.getWorkingFolder();
        File f = new File(path);
        // The value is in megabytes, so the threshold is 200 MB of usable space.
        long lThreshold = 200;
        DataSize threshold = DataSize.ofMegabytes(lThreshold);

        return new MyDiskSpaceHealthIndicator(f, threshold);
    }

    private static class MyDiskSpaceHealthIndicator extends DiskSpaceHealthIndicator {

        public MyDiskSpaceHealthIndicator(File path, DataSize threshold) {
            super(path, threshold);

        }

        @Override
        protected void doHealthCheck(Health.Builder builder) throws Exception {
            // The status comes entirely from the parent check run against the path and threshold
            // passed to the constructor.
            super.doHealthCheck(builder);
        }

    }

}
