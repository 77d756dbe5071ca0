package net.bravotec.shuruisutilities.runes;

/** How strong a rune or an armour piece is, weakest first. */
public enum RuneTier {
    COMMON("Common"), UNCOMMON("Uncommon"), RARE("Rare"), EPIC("Epic"), LEGENDARY("Legendary");

    private final String label;

    RuneTier(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
