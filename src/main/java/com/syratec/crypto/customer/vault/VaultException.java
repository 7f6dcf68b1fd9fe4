/*
 * Checked error of vault operations; the cause form keeps the SQL or crypto error.
 */
package com.syratec.crypto.customer.vault;

public class VaultException extends Exception
{
    public VaultException(String message)
    {
        super(message);
    }

    public VaultException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
