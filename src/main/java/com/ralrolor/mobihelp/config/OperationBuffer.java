/*
 * Package-private abstract base holding a public int op and a byte array output.
 */
package com.ralrolor.mobihelp.config;

abstract class OperationBuffer {
    public int op;
    public byte[] output;
}
