/*
 * Builds two data sources: the main one used by the application, and a second one that Spring Boot
 * hands to Liquibase. Each uses the configured database when the credentials report themselves
 * complete, and otherwise an embedded Derby database in the working folder's database folder. When
 * the builder returns a Hikari pool, each then tunes that pool. Both go through createFromConfig
 * and createDerbyDb.
 */
package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.db.ManagerDatabaseCredentials;
import com.zaxxer.hikari.HikariDataSource;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.liquibase.LiquibaseDataSource;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Provides the data sources. The configured database credentials are used when
 * they are complete, otherwise an embedded Derby database is used.
 */
@Configuration
public class DbConfig {

    @Primary
    @Bean
    public DataSource userDataSource() {
        ManagerDatabaseCredentials creds = ManagerDatabaseCredentials.getInstance();
        DataSource ret;
        if (creds.allGood()) {
            ret = createFromConfig(creds);
        } else {
            ret = createDerbyDb();
        }

        // Pool settings apply only when the builder returned a Hikari pool. The main pool size
        // comes from the settings file, at least 5 idle connections are kept, and callers wait up
        // to 60000 ms (one minute) for a free connection.
        if (ret instanceof HikariDataSource) {
            //pool settings
            int maxConnections = SettingsFile.getInstance().getMaxDbConnections();
            ((HikariDataSource) ret).setMaximumPoolSize(maxConnections);
            ((HikariDataSource) ret).setMinimumIdle(5);            
            ((HikariDataSource) ret).setPoolName("Main DB Pool");
            ((HikariDataSource) ret).setConnectionTimeout(60000);
        }

        return ret;
    }

    //Data source used by liquibase. This is similar to the normal datasource but with a small pool
    //and a configurable connection timeout.
    @LiquibaseDataSource
    @Bean
    public DataSource liquibaseDataSource() {

        ManagerDatabaseCredentials creds = ManagerDatabaseCredentials.getInstance();

        int liquibaseTimeoutMins = SettingsFile.getInstance().getLiquibaseTimeout();
        Logger.getLogger(DbConfig.class.getName()).log(Level.INFO, "liquibase timeout {0} mins", liquibaseTimeoutMins);

        DataSource ret;
        if (creds.allGood()){
            ret = createFromConfig(creds);
        } else {
            ret = createDerbyDb();
        }

        // Two connections are enough for Liquibase. The wait is set in minutes and converted to
        // milliseconds, so a setting of 5 gives 5*60*1000 = 300000 ms.
        if (ret instanceof HikariDataSource) {
            //pool settings
            ((HikariDataSource) ret).setMaximumPoolSize(2);
            ((HikariDataSource) ret).setPoolName("Liquibase Pool");
            ((HikariDataSource) ret).setConnectionTimeout(liquibaseTimeoutMins*60*1000);
        }

        return ret;
    }

    private DataSource createDerbyDb() {
        // Derby reads these properties when its engine boots, so they are set before the data
        // source is built. With create=true, serverdb is created under derby.system.home on the
        // first connect, and it uses 32768-byte pages.
        System.setProperty("derby.system.home", WorkingFolder.getDbFolder());
        System.setProperty("derby.storage.pageSize", "32768");
        System.setProperty("derby.storage.pageCacheSize", "10000");

        return DataSourceBuilder.create()
                .driverClassName("org.apache.derby.iapi.jdbc.AutoloadedDriver")
                .username("app")
                .password("")
                .url("jdbc:derby:serverdb;create=true")
                .build();
    }

    private DataSource createFromConfig(ManagerDatabaseCredentials creds){
        Logger.getLogger(DbConfig.class.getName()).log(Level.INFO, "loading {0}", creds.getClassName());
        try {
            // A missing driver class is only logged, and the data source is still built with that
            // class name.
            Class.forName(creds.getClassName());   //assume a driver
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(DbConfig.class.getName()).log(Level.SEVERE, null, ex);
        }

        return DataSourceBuilder.create()
                .driverClassName(creds.getClassName())
                .username(creds.getUser())
                .password(creds.getPwd())
                .url(creds.getUrl())
                .build();
    }

}
