/*
 * Checks that parseTimeReadable turns a duration into milliseconds, summing several units, and
 * throws SUCommandParsingException for malformed input.
 */
package net.bravotec.shuruisutilities.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import net.bravotec.shuruisutilities.core.commands.registration.SUCommandParsingException;

/** The durations /jail and /tempmute take. */
class CommandUtilsTest {

    @Test
    void readsUnitsAndTheirSums() throws SUCommandParsingException {
        assertEquals(30 * 60_000L, CommandUtils.parseTimeReadable("30m"));
        assertEquals(36 * 3_600_000L, CommandUtils.parseTimeReadable("1d12h"));
        // An upper-case unit is accepted: 2W is two weeks, 14 days.
        assertEquals(14 * 86_400_000L, CommandUtils.parseTimeReadable("2W"));
    }

    @Test
    void refusesWhatIsNotADuration() {
        for (String bad : new String[] {"", "10", "1x", "1d x2h", "m30"}) {
            // The bad input is passed as the message, so a failure names which string was
            // accepted.
            assertThrows(SUCommandParsingException.class, () -> CommandUtils.parseTimeReadable(bad), bad);
        }
    }
}
