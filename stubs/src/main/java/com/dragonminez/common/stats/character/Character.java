// Stand-in for DragonMineZ's character: the race, gender and body a player chose, and the form they are in.
package com.dragonminez.common.stats.character;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.nbt.CompoundTag;

/** The player's character, kept in the "character" compound of their DragonMineZ data. */
public class Character {

    private final StatsData owner;

    public Character(StatsData owner) {
        this.owner = owner;
    }

    private CompoundTag tag() {
        return owner.data(false).m_128469_("character");
    }

    public String getRace() {
        return tag().m_128461_("race");
    }

    public String getGender() {
        return tag().m_128461_("gender");
    }

    public int getBodyType() {
        return tag().m_128451_("bodyType");
    }

    /** The form the character is transformed into, empty in base form. */
    public String getActiveForm() {
        return tag().m_128461_("activeForm");
    }

    /** The group (race form file) the active form belongs to, empty in base form. */
    public String getActiveFormGroup() {
        return tag().m_128461_("activeFormGroup");
    }

    /** Transforms the character into a form of a group; empty strings return it to base form. */
    public void setActiveForm(String group, String form) {
        CompoundTag t = StatsData.section(owner.data(true), "character");
        t.m_128359_("activeFormGroup", group);
        t.m_128359_("activeForm", form);
    }

    /** Fills in a new character as the player made it on the creation screen; it starts in base form. */
    public void create(String race, String gender, int bodyType) {
        CompoundTag t = StatsData.section(owner.data(true), "character");
        t.m_128359_("race", race);
        t.m_128359_("gender", gender);
        t.m_128405_("bodyType", bodyType);
        t.m_128359_("activeForm", "");
        t.m_128359_("activeFormGroup", "");
        owner.getStatus().setHasCreatedCharacter(true);
    }
}
