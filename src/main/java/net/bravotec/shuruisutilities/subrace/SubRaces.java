package net.bravotec.shuruisutilities.subrace;

import java.io.File;
import java.util.List;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;

/**
 * The sub-races a server offers, as ids in {@code <SU dir>/subraces.json} (a JSON array of
 * strings). Each id is also a race unlock key; a server without the file has none.
 */
public final class SubRaces {

    private SubRaces() {}

    public static List<String> allSubRaceIds() {
        String[] ids = DataManager.load(String[].class, new File(ShuruisUtilities.getSUDirectory(), "subraces.json"));
        return ids == null ? List.of() : List.of(ids);
    }
}
