// Stand-in for the host's command output: whoever receives what a command says.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** Output that goes nowhere (f_80164_: NULL), for entities that run commands. */
    CommandSource f_80164_ = new CommandSource() {
        @Override
        public void m_213846_(Component message) {
            // Nobody listens to a non-player entity's command output.
        }

        @Override
        public boolean m_6999_() {
            return false;
        }

        @Override
        public boolean m_7028_() {
            return false;
        }
    };

    /** m_213846_: sendSystemMessage. */
    void m_213846_(Component message);

    /** m_6999_: acceptsSuccess. */
    boolean m_6999_();

    /** m_7028_: acceptsFailure. */
    boolean m_7028_();
}
