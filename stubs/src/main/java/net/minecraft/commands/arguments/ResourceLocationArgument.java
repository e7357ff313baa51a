// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

/** One {@code namespace:path} token; a bare {@code path} lands in the minecraft namespace. */
public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    private ResourceLocationArgument() {}

    public static ResourceLocationArgument id() { return new ResourceLocationArgument(); }

    public static ResourceLocation getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // This stub takes the token up to the next space, unlike Minecraft, which stops at the
        // first character not allowed in a resource location.
        String token = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = null;
        if (!token.isEmpty()) {
            try {
                id = ResourceLocation.tryParse(token.indexOf(':') >= 0 ? token : "minecraft:" + token);
            } catch (RuntimeException ignored) {
                // reported below
            }
        }
        if (id == null) {
            reader.setCursor(start);
            throw reader.error(token.isEmpty() ? "Expected a resource location" : "Invalid resource location '" + token + "'");
        }
        return id;
    }
}
