// Stand-in for brigadier's built-in errors: those the reader, the argument types and the dispatcher raise.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Here the errors are static fields. Brigadier instead reaches them through
 * CommandSyntaxException.BUILT_IN_EXCEPTIONS, with accessors such as integerTooLow(). It also has
 * kinds this class lacks, such as float bounds and a wrong literal.
 */
public final class BuiltInExceptions {
    private BuiltInExceptions() {}

    public static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = tooLow("Integer");
    public static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = tooHigh("Integer");
    public static final Dynamic2CommandExceptionType LONG_TOO_LOW = tooLow("Long");
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_LOW = tooLow("Double");
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_HIGH = tooHigh("Double");

    public static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    public static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_ESCAPE =
            dynamic("Invalid escape sequence '%s' in quoted string");
    public static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    public static final DynamicCommandExceptionType READER_INVALID_INT = dynamic("Invalid integer '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_LONG = simple("Expected long");
    public static final DynamicCommandExceptionType READER_INVALID_LONG = dynamic("Invalid long '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
    public static final DynamicCommandExceptionType READER_INVALID_DOUBLE = dynamic("Invalid double '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected bool");
    public static final DynamicCommandExceptionType READER_INVALID_BOOL =
            dynamic("Invalid bool, expected true or false but found '%s'");

    /** The first word names no command, or the line ends where the command needs more. */
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    /** A later word fits none of the arguments the command takes there. */
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(String.format(format, value)));
    }

    private static Dynamic2CommandExceptionType tooLow(String kind) {
        return new Dynamic2CommandExceptionType((min, found) ->
                new LiteralMessage(kind + " must not be less than " + min + ", found " + found));
    }

    private static Dynamic2CommandExceptionType tooHigh(String kind) {
        return new Dynamic2CommandExceptionType((max, found) ->
                new LiteralMessage(kind + " must not be more than " + max + ", found " + found));
    }
}
