package net.bravotec.shuruisutilities.runes;

/** The DragonMineZ stat a rune or an armour arrow raises or lowers. */
public enum RuneStat {
    STR("Strength"), SKP("Strike Power"), RES("Resistance"), STM("Stamina"), VIT("Vitality"), PWR("Ki Power"), ENE("Energy");

    private final String label;

    RuneStat(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
