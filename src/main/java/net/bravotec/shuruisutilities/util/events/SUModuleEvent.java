package net.bravotec.shuruisutilities.util.events;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * The lifecycle events the module launcher posts to the SU modules. Starting comes once the
 * permission system exists, so a module registers its permissions and then loads its data;
 * started follows the server's own start; stopping is the modules' cue to save.
 */
public class SUModuleEvent extends Event {

    public static class SUModuleServerStartingEvent extends SUModuleEvent {

        private final ServerStartingEvent event;

        public SUModuleServerStartingEvent(ServerStartingEvent event) {
            this.event = event;
        }

        /** The Forge event this one follows, for the server it carries. */
        public ServerStartingEvent getServerLifecycleEvent() {
            return event;
        }
    }

    public static class SUModuleServerStartedEvent extends SUModuleEvent {
    }

    public static class SUModuleServerStoppingEvent extends SUModuleEvent {
    }
}
