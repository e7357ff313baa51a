// Stand-in for the host (NeoForge): written from StellarCrates' call sites, not the real library.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
