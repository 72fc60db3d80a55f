/*
 * Checked exception that fromByteArray throws when bytes cannot be deserialized.
 */
package com.zenrelix.ascema.managerservice.domain;

public class DailyRecordDeserializationException extends Exception 
{
    public DailyRecordDeserializationException(String message)
    {
        super(message);
    }
}
