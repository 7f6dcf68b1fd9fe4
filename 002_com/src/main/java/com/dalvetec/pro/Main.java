/*
 * Program entry point: creates an Executor and runs its execute method once.
 */
package com.dalvetec.pro;

import com.syratec.sync.Executor;

public class Main {

    public static void main(String[] args) {
        Executor executor = new Executor();
        executor.execute();
    }
}
