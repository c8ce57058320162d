package com.adobe.air.ipa;

/**
 * An external tool of the AOT compiler ended with an error. The message carries the tool's exit
 * code.
 */
public class ProcessError extends Exception
{
    private final String m_processName;

    public ProcessError(String process, String message, int code)
    {
        super(message + " (exit code " + code + ")");
        m_processName = process;
    }

    /**
     * The path of the tool that failed.
     */
    public String getProcessName()
    {
        return m_processName;
    }
}
