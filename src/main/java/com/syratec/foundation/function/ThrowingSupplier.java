package com.syratec.foundation.function;

/**
 * Like a Supplier, but get may throw any checked exception.
 */
@FunctionalInterface
public interface ThrowingSupplier<T> {

    /**
     * Gets a result.
     *
     * @return a result
     */
    T get() throws Exception;
}
