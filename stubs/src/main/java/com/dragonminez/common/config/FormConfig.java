// Stand-in for DragonMineZ's form group config: the forms of one race form file.
package com.dragonminez.common.config;

import java.util.Map;

/**
 * One form group, as {@code config/dragonminez/races/<race>/forms/<group>.json} holds it:
 * {@code {"forms": {"<form>": {"strMultiplier": 1.5, ..., "requiredLevel": 100}}}}.
 */
public class FormConfig {

    private Map<String, FormData> forms = Map.of();

    /** The group's forms by name, in file order. */
    public Map<String, FormData> getForms() {
        return forms;
    }

    /** One form: how it multiplies each stat (absent = unchanged) and the level that unlocks it. */
    public static class FormData {

        private Double strMultiplier;
        private Double skpMultiplier;
        private Double stmMultiplier;
        private Double defMultiplier;
        private Double vitMultiplier;
        private Double pwrMultiplier;
        private Double eneMultiplier;
        private Double speedMultiplier;
        private int requiredLevel;

        public Double getStrMultiplier() {
            return strMultiplier;
        }

        public Double getSkpMultiplier() {
            return skpMultiplier;
        }

        public Double getStmMultiplier() {
            return stmMultiplier;
        }

        public Double getDefMultiplier() {
            return defMultiplier;
        }

        public Double getVitMultiplier() {
            return vitMultiplier;
        }

        public Double getPwrMultiplier() {
            return pwrMultiplier;
        }

        public Double getEneMultiplier() {
            return eneMultiplier;
        }

        public Double getSpeedMultiplier() {
            return speedMultiplier;
        }

        public int getRequiredLevel() {
            return requiredLevel;
        }
    }
}
