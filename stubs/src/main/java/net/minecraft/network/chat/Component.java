// Stand-in for the host (Minecraft): written from StellarCrates' call sites, not the real library.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Chat/UI text: own contents and style, plus sibling components that follow it. */
public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent empty() { return new MutableComponent(PlainTextContents.EMPTY); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    /** The plain text of this component and all its siblings, in order. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    /** Same contents and style, with a fresh sibling list. */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).withStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    /** One literal component per non-empty text run, each carrying its effective (inherited) style. */
    default List<Component> toFlatList() {
        List<Component> out = new ArrayList<>();
        flatten(this, Style.EMPTY, out);
        return out;
    }

    private static void flatten(Component component, Style parent, List<Component> out) {
        Style effective = component.getStyle().applyTo(parent);
        String text = component.getContents().text();
        if (!text.isEmpty()) out.add(literal(text).withStyle(effective));
        for (Component sibling : component.getSiblings()) flatten(sibling, effective, out);
    }

    final class Serializer {
        private static final Gson GSON = new Gson();

        private Serializer() {}

        /**
         * The registries argument is ignored in this stub; Minecraft's serializer encodes through
         * a codec that uses it.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return GSON.toJson(json(component));
        }

        /** Reads what toJson writes (also a bare string or an array); null for JSON null. */
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : component(element);
        }

        private static MutableComponent component(JsonElement element) {
            if (element.isJsonPrimitive()) return literal(element.getAsString());
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                if (array.isEmpty()) throw new JsonParseException("Empty text component array");
                MutableComponent first = component(array.get(0));
                for (int i = 1; i < array.size(); i++) first.append(component(array.get(i)));
                return first;
            }
            if (!element.isJsonObject()) throw new JsonParseException("Not a text component: " + element);
            JsonObject object = element.getAsJsonObject();
            MutableComponent out;
            if (object.has("text")) {
                out = literal(object.get("text").getAsString());
            } else if (object.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (object.has("with")) {
                    for (JsonElement arg : object.getAsJsonArray("with")) {
                        args.add(arg.isJsonPrimitive() ? arg.getAsString() : component(arg));
                    }
                }
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                out = translatableWithFallback(object.get("translate").getAsString(), fallback, args.toArray());
            } else {
                // Only text and translate contents are read here; Minecraft also reads keybind,
                // score, selector and nbt contents, which this stub rejects with this exception.
                throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            }
            Style style = Style.EMPTY;
            if (object.has("color")) {
                String color = object.get("color").getAsString();
                if (color.startsWith("#")) {
                    style = style.withColor(TextColor.fromRgb(Integer.parseInt(color.substring(1), 16)));
                } else {
                    net.minecraft.ChatFormatting named = net.minecraft.ChatFormatting.valueOf(color.toUpperCase(java.util.Locale.ROOT));
                    style = style.withColor(named);
                }
            }
            if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
            if (object.has("clickEvent")) {
                JsonObject click = object.getAsJsonObject("clickEvent");
                // With a single action constant, any clickEvent action other than suggest_command
                // makes valueOf throw IllegalArgumentException, where Minecraft accepts its other
                // actions.
                style = style.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(
                        click.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)), click.get("value").getAsString()));
            }
            // Other style keys Minecraft reads, such as hoverEvent, insertion and font, are
            // ignored here and lost on a round trip through toJson.
            out.withStyle(style);
            if (object.has("extra")) {
                for (JsonElement extra : object.getAsJsonArray("extra")) out.append(component(extra));
            }
            return out;
        }

        private static JsonObject json(Component component) {
            JsonObject out = new JsonObject();
            if (component.getContents() instanceof TranslatableContents translatable) {
                out.addProperty("translate", translatable.getKey());
                if (translatable.getFallback() != null) out.addProperty("fallback", translatable.getFallback());
                if (translatable.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.getArgs()) {
                        if (arg instanceof Component nested) with.add(json(nested));
                        else with.add(String.valueOf(arg));
                    }
                    out.add("with", with);
                }
            } else {
                out.addProperty("text", component.getContents().text());
            }
            Style style = component.getStyle();
            if (style.getColor() != null) out.addProperty("color", style.getColor().serialize());
            if (style.bold != null) out.addProperty("bold", style.bold);
            if (style.italic != null) out.addProperty("italic", style.italic);
            if (style.underlined != null) out.addProperty("underlined", style.underlined);
            if (style.strikethrough != null) out.addProperty("strikethrough", style.strikethrough);
            if (style.obfuscated != null) out.addProperty("obfuscated", style.obfuscated);
            if (style.getClickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.getClickEvent().getAction().name().toLowerCase());
                click.addProperty("value", style.getClickEvent().getValue());
                out.add("clickEvent", click);
            }
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.getSiblings().forEach(sibling -> extra.add(json(sibling)));
                out.add("extra", extra);
            }
            return out;
        }
    }
}
