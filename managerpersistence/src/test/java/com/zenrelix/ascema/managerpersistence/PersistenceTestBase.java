package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the stores against a database built by the Liquibase changelog, which Hibernate then
 * validates against the entities.
 *
 * <p>Embedded in-memory Derby by default. With {@code -Dascema.test.db=postgres} (or the
 * environment variable ASCEMA_TEST_DB=postgres) the tests run against PostgreSQL at
 * {@code jdbc:postgresql://127.0.0.1:5432/ascematest} as user ascema, password ascema; the URL,
 * user and password can be changed with ascema.test.db.url, ascema.test.db.user and
 * ascema.test.db.password (ASCEMA_TEST_DB_URL, ASCEMA_TEST_DB_USER, ASCEMA_TEST_DB_PASSWORD).
 * Tests use fresh ids, so a database kept from an earlier run does no harm.
 */
@SpringBootTest(classes = PersistenceTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
    "spring.liquibase.change-log=classpath:db/changelog/db.changelog-master.xml",
    "spring.jpa.hibernate.ddl-auto=validate"
})
abstract class PersistenceTestBase {

    static {
        // Settings files go to the test folder, not the manager's working folder.
        WorkingFolder.setBasePathForTesting();
    }

    // Runs before the context starts, so the datasource is fixed for the whole run. Only
    // "postgres", in any case, selects PostgreSQL; any other value, or none, keeps Derby.
    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) {
        if ("postgres".equalsIgnoreCase(setting("ascema.test.db", ""))) {
            registry.add("spring.datasource.url", () -> setting("ascema.test.db.url", "jdbc:postgresql://127.0.0.1:5432/ascematest"));
            registry.add("spring.datasource.username", () -> setting("ascema.test.db.user", "ascema"));
            registry.add("spring.datasource.password", () -> setting("ascema.test.db.password", "ascema"));
            registry.add("spring.datasource.driver-class-name", () -> "org.postgresql.Driver");
        } else {
            // "memory:" keeps the database inside the JVM and create=true makes it on first
            // connect, so every test JVM starts from an empty database that the changelog then
            // fills.
            registry.add("spring.datasource.url", () -> "jdbc:derby:memory:ascematest;create=true");
            registry.add("spring.datasource.username", () -> "app");
            registry.add("spring.datasource.password", () -> "");
            registry.add("spring.datasource.driver-class-name", () -> "org.apache.derby.iapi.jdbc.AutoloadedDriver");
        }
    }

    /**
     * The system property, else the environment variable of the same name in upper case with
     * underscores, else the default.
     */
    private static String setting(String name, String def) {
        String value = System.getProperty(name);
        if (value == null) {
            // Example: ascema.test.db.url is looked up as ASCEMA_TEST_DB_URL.
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        // A value that is set but empty is returned as it is, not replaced by the default.
        return value == null ? def : value;
    }
}
