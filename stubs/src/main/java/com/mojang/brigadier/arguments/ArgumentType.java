// Stand-in for brigadier's ArgumentType: reads one argument's value from the command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Reads the value at the reader's cursor and leaves the cursor just after it.
     *
     * @throws CommandSyntaxException when the text there is not a valid value
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
