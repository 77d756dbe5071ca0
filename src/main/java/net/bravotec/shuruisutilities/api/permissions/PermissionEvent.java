package net.bravotec.shuruisutilities.api.permissions;

import net.minecraftforge.eventbus.api.Event;
import net.bravotec.shuruisutilities.api.UserIdent;

/**
 * Posted on the Forge event bus after the permission tree changed through the API, so the store
 * is saved, command trees are re-sent and the shard bridge publishes the change.
 */
public class PermissionEvent extends Event {

    /** A player's own permissions or group memberships changed. */
    public static class User extends PermissionEvent {
        public final UserIdent ident;

        public User(UserIdent ident) {
            this.ident = ident;
        }

        /** A node in the player's own list of one zone. */
        public static class ModifyPermission extends User {
            public final net.bravotec.shuruisutilities.api.permissions.Zone zone;
            public final String permissionNode;

            public ModifyPermission(UserIdent ident, net.bravotec.shuruisutilities.api.permissions.Zone zone,
                    String permissionNode) {
                super(ident);
                this.zone = zone;
                this.permissionNode = permissionNode;
            }
        }

        /** The groups the player is in. */
        public static class ModifyGroups extends User {
            public ModifyGroups(UserIdent ident) {
                super(ident);
            }
        }
    }

    /** A group changed. */
    public static class Group extends PermissionEvent {
        public final String group;

        public Group(String group) {
            this.group = group;
        }

        /** A node in the group's list of one zone. */
        public static class ModifyPermission extends Group {
            public final net.bravotec.shuruisutilities.api.permissions.Zone zone;

            public ModifyPermission(net.bravotec.shuruisutilities.api.permissions.Zone zone, String group) {
                super(group);
                this.zone = zone;
            }
        }

        public static class Create extends Group {
            public Create(String group) {
                super(group);
            }
        }

        public static class Delete extends Group {
            public Delete(String group) {
                super(group);
            }
        }
    }

    /** A zone was added to or removed from the tree. */
    public static class Zone extends PermissionEvent {
        public final net.bravotec.shuruisutilities.api.permissions.Zone zone;

        public Zone(net.bravotec.shuruisutilities.api.permissions.Zone zone) {
            this.zone = zone;
        }

        public static class Create extends Zone {
            public Create(net.bravotec.shuruisutilities.api.permissions.Zone zone) {
                super(zone);
            }
        }

        public static class Delete extends Zone {
            public Delete(net.bravotec.shuruisutilities.api.permissions.Zone zone) {
                super(zone);
            }
        }
    }
}
