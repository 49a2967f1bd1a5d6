// Stand-in for the licensing library: thrown when a stored value was not written by this obfuscator.
package com.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
