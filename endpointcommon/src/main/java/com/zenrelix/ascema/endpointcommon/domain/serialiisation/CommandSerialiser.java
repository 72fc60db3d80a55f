package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns commands into the bytes that task templates and instances store and that jobs carry to
 * agents, and back. The form is Java serialisation, so the concrete command class and all its
 * state come back; every class a command holds must therefore be Serializable.
 */
public final class CommandSerialiser {

    private static final Logger LOG = Logger.getLogger(CommandSerialiser.class.getName());

    /**
     * Bytes also come from imported task files, so reading them may create only the program's own
     * classes and the JDK's; any other class in the stream makes the read fail.
     */
    private static final ObjectInputFilter FILTER =
            ObjectInputFilter.Config.createFilter("com.zenrelix.ascema.**;java.**;!*");

    private CommandSerialiser() {
    }

    /**
     * @throws UncheckedIOException if the command holds something that cannot be serialised
     */
    public static byte[] toByteArray(BaseCommand command) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data into the byte array, so the bytes are taken
        // only after the try block.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(command);
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot serialise command " + command.getCommandType(), ex);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns null for null or empty bytes (a job without a command) and for bytes that cannot be
     * read back as a command; the latter is logged. Callers treat a null command as missing.
     */
    public static BaseCommand fromByteArray(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The filter has to be in place before the first readObject; the stream refuses one
            // once objects have been read.
            in.setObjectInputFilter(FILTER);
            return (BaseCommand) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            LOG.log(Level.WARNING, "Cannot read command from " + bytes.length + " bytes", ex);
            return null;
        }
    }
}
