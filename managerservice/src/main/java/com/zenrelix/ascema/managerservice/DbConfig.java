/*
 * Builds the database connections: a main pool and a separate Liquibase pool, both created from
 * ManagerDatabaseCredentials. If the credentials are not all good, both fall back to an embedded
 * Derby database stored in the working folder's db folder. The two pools get different Hikari
 * sizes and timeouts, and the SpringLiquibase bean runs the master changelog against the
 * DataSource it is given.
 */
package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.db.ManagerDatabaseCredentials;
import com.zaxxer.hikari.HikariDataSource;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DbConfig {

    @Bean
    public SpringLiquibase liquibase(DataSource dataSource) {
        SpringLiquibase springLiquibase = new SpringLiquibase();

        springLiquibase.setChangeLog("classpath:db/changelog/db.changelog-master.xml");
        springLiquibase.setDataSource(dataSource);

        Logger.getLogger(DbConfig.class.getName()).log(Level.INFO, "liquibase configured");

        return springLiquibase;
    }

    @Primary
    @Bean
    public DataSource userDataSource() {
        ManagerDatabaseCredentials creds = ManagerDatabaseCredentials.getInstance();
        DataSource ret;

        // allGood decides between the configured database and embedded Derby, and
        // liquibaseDataSource makes the same choice.
        if (creds.allGood()) {
            ret = createFromConfig(creds);
        } else {
            ret = createDerbyDb();
        }

        // DataSourceBuilder chooses the pool type from the classpath, so the pool settings are
        // applied only when it produced a Hikari pool; the connection timeout is 60000 ms, or 60
        // seconds.
        if (ret instanceof HikariDataSource) {
            int maxConnections = SettingsFile.getInstance().getMaxDbConnections();

            ((HikariDataSource) ret).setMaximumPoolSize(maxConnections);

            ((HikariDataSource) ret).setMinimumIdle(5);
            ((HikariDataSource) ret).setPoolName("Main DB Pool");
            ((HikariDataSource) ret).setConnectionTimeout(60000);
        }

        return ret;
    }

    @LiquibaseDataSource
    @Bean
    public DataSource liquibaseDataSource() {
        ManagerDatabaseCredentials creds = ManagerDatabaseCredentials.getInstance();
        DataSource ret;

        // The setting is in minutes, for example 10 becomes 10 * 60 * 1000 = 600000 ms; the int
        // product overflows above 35791 minutes.
        int liquibaseTimeoutMins = SettingsFile.getInstance().getLiquibaseTimeout();
        Logger.getLogger(DbConfig.class.getName()).log(Level.INFO, "liquibase timeout {0} mins", liquibaseTimeoutMins);

        if (creds.allGood()) {
            ret = createFromConfig(creds);
        } else {
            ret = createDerbyDb();
        }

        // This pool is capped at 2 connections and its connection timeout comes from the Liquibase
        // setting.
        if (ret instanceof HikariDataSource) {
            ((HikariDataSource) ret).setMaximumPoolSize(2);
            ((HikariDataSource) ret).setPoolName("Liquibase Pool");
            ((HikariDataSource) ret).setConnectionTimeout(liquibaseTimeoutMins * 60 * 1000);
        }

        return ret;
    }

    private DataSource createDerbyDb() {
        // The database name serverdb in the URL is relative, so it resolves under this home
        // folder; create=true makes Derby create the database if it does not exist.
        System.setProperty("derby.system.home", WorkingFolder.getDbFolder());
        // Both values are JVM-wide system properties, so when both DataSource beans fall back to
        // Derby, the second call simply sets them again.
        System.setProperty("derby.storage.pageSize", "32768");
        System.setProperty("derby.storage.pageCacheSize", "10000");

        Logger.getLogger(DbConfig.class.getName()).log(Level.INFO, "using derby");

        return DataSourceBuilder.create()
                .driverClassName("org.apache.derby.iapi.jdbc.AutoloadedDriver")
                .username("app")
                .password("")
                .url("jdbc:derby:serverdb;create=true")
                .build();
    }

    private DataSource createFromConfig(ManagerDatabaseCredentials creds) {
        Logger.getLogger(DbConfig.class.getName()).log(Level.INFO, "loading {0}", creds.getClassName());
        
        try {
            // The driver class is loaded up front; if it cannot be found, the error is only logged
            // and the DataSource is still built with that class name.
            Class.forName(creds.getClassName());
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
