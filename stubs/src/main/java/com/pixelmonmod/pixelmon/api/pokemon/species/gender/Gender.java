// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.pixelmon.api.pokemon.species.gender;

public enum Gender {
    MALE, FEMALE, NONE
}
