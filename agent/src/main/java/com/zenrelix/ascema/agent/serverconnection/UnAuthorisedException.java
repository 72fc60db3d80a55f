/*
 * Checked exception that carries only a message string.
 */
package com.zenrelix.ascema.agent.serverconnection;

public class UnAuthorisedException extends Exception
{

    private static final long serialVersionUID = 1L;

    public UnAuthorisedException(String message)
    {
        super(message);
    }
}
