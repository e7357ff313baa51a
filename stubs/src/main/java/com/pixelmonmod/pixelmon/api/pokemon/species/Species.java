// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import java.util.List;
import java.util.Locale;

/**
 * A species of the stand-in table. malePercent is -1 for genderless species. Abilities are slot 0, 1 and the
 * hidden ability (slot 2). Moves are the learn set, in learning order.
 */
public final class Species {
    private final String name;
    private final int dex;
    private final int baseHp;
    private final int malePercent;
    private final List<String> abilities;
    private final List<Form> forms;
    private final List<String> palettes;
    private final List<String> moves;

    public Species(String name, int dex, int baseHp, int malePercent, List<String> abilities, List<String> forms,
            List<String> specialPalettes, List<String> moves) {
        this.name = name;
        this.dex = dex;
        this.baseHp = baseHp;
        this.malePercent = malePercent;
        this.abilities = List.copyOf(abilities);
        this.forms = java.util.stream.Stream.concat(java.util.stream.Stream.of(""), forms.stream()).map(Form::new).toList();
        this.palettes = java.util.stream.Stream.concat(java.util.stream.Stream.of(Palette.NONE, Palette.SHINY),
                specialPalettes.stream()).toList();
        this.moves = List.copyOf(moves);
    }

    public String getName() {
        return name;
    }

    public int getDex() {
        return dex;
    }

    public int getBaseHp() {
        return baseHp;
    }

    public boolean isGenderless() {
        return malePercent < 0;
    }

    public int getMalePercent() {
        return malePercent;
    }

    public List<String> getAbilities() {
        return abilities;
    }

    public Form getDefaultForm() {
        return forms.getFirst();
    }

    /** "" and "normal"/"base"/"none"/"default" name the base form; others ignore case. Null when unknown. */
    public Form getForm(String name) {
        if (name == null) return null;
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.equals("normal") || key.equals("base") || key.equals("none") || key.equals("default")) key = "";
        for (Form form : forms) {
            if (form.getName().equals(key)) return form;
        }
        return null;
    }

    public List<String> getPalettes() {
        return palettes;
    }

    public List<String> getMoves() {
        return moves;
    }

    @Override
    public String toString() {
        return name;
    }
}
