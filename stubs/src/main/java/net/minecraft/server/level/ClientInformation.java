// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.server.level;

/** What the client told the server about itself; only the language is used. */
public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}
