package com.zenrelix.ascema.managerservice;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A second manager in a JVM of its own, for the tests of primary and secondary managers: loading
 * this class starts the manager as every test JVM starts its own (ManagerTestBase: its own
 * working folder and free ports); then its UI port is written to the file named by the argument.
 */
public final class SecondManager extends ManagerTestBase {

    public static void main(String[] args) throws Exception {
        Files.writeString(Path.of(args[0] + ".tmp"), Integer.toString(uiPort));
        Files.move(Path.of(args[0] + ".tmp"), Path.of(args[0]));
    }
}
