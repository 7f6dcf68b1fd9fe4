package com.syratec.crypto;

/**
 * A data key could not be wrapped or unwrapped under a master key.
 */
public class EncryptionException extends Exception
{
    public EncryptionException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, such as a cipher or key store failure.
     */
    public EncryptionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
