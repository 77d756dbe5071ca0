/*
 * Declares an empty class in the chat command package, with no members or behaviour.
 */
package net.bravotec.shuruisutilities.chat.command;

public class CommandMessageReplacement {
}
