/*
 * Replaces the default disk-space health check with one that watches the working folder. It
 * reports the service as down when free space there falls below 200 MB.
 */
package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.File;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.system.DiskSpaceHealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.unit.DataSize;

@Configuration
public class DiskSpaceHealthIndicatorConfiguration {
    @Bean
    public DiskSpaceHealthIndicator diskSpaceHealthIndicator() {
        String path = WorkingFolder.getWorkingFolder();
        
        File f = new File(path);
        
        DataSize threshold = DataSize.ofMegabytes(200);
        return new MyDiskSpaceHealthIndicator(f, threshold);
    }
    
    private static class MyDiskSpaceHealthIndicator extends DiskSpaceHealthIndicator {

        public MyDiskSpaceHealthIndicator(File path, DataSize threshold) {
            super(path, threshold);
        }
        
        /**
         * Delegates unchanged to the parent check, so this subclass behaves like the standard
         * indicator with the working-folder path and threshold.
         */
        @Override
        protected void doHealthCheck(Health.Builder builder) throws Exception {
            super.doHealthCheck(builder);
        }
    }
    
}
