// Stand-in for the licensing library's obfuscator interface: turns a value into text that can be kept in
// preferences and back, bound to a key (the preference name).
package com.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
