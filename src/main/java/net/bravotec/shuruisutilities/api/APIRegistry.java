package net.bravotec.shuruisutilities.api;

import net.bravotec.shuruisutilities.api.economy.Economy;
import net.bravotec.shuruisutilities.permissions.core.ZonedPermissionHelper;

/**
 * Where the suite's shared services are found. Either may be null: {@link #perms} while the
 * permission system is not started, {@link #economy} until the economy module
 * registers it at server start.
 */
public final class APIRegistry {

    private APIRegistry() {
    }

    /** The permission system: registered nodes, the zone tree, groups and checks. */
    public static ZonedPermissionHelper perms;

    /** The server's currency. */
    public static Economy economy;
}
